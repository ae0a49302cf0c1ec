package jalsanor.hamastars.ebook.Media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import jalsanor.hamastars.ebook.Main;

/**
 * 麥克風吹氣偵測：listens to the microphone while a page with blow animations is shown
 * (Controller.microphoneStart / microphoneStop) and plays the page's blow animation
 * (Controller.playBlowAnimation) when the user blows into it.
 *
 * A blow is a loud, steady sound: the level of the microphone (the RMS of each buffer, in dB
 * below full scale) must stay above BLOW_LEVEL_DB for BLOW_BUFFER_COUNT buffers in a row, which
 * a short click or a word does not. After a blow the listener waits BLOW_PAUSE_MS before it takes
 * the next one, so one long blow starts the animation once. Nothing is recorded or kept.
 */
public class MicroPhoneController {
	private static final String DEV = "MicroPhoneController";

	private static final int SAMPLE_RATE = 8000;
	/** Level (dBFS) above which a buffer counts as blowing. */
	private static final double BLOW_LEVEL_DB = -12.0;
	/** Buffers in a row above the level that make a blow (each about 64 ms). */
	private static final int BLOW_BUFFER_COUNT = 4;
	private static final long BLOW_PAUSE_MS = 1500;

	private AudioRecord audioRecord = null;
	private Thread listenThread = null;
	private volatile boolean isListening = false;
	private Handler mainHandler = new Handler(Looper.getMainLooper());

	public MicroPhoneController() {
	}

	/**
	 * 開始偵測. Does nothing while it is already listening; when the microphone cannot be opened
	 * the page simply gets no blow animation.
	 */
	public synchronized void start() {
		if (isListening)
			return;
		int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// The size is at least 8000 / 16 * 2 = 1000 bytes, which is 500 16-bit samples or 62.5 ms
		// of sound. Four such buffers make a blow of at least 250 ms.
		final int bufferSize = Math.max(minBuffer, SAMPLE_RATE / 16 * 2);
		try {
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
				Log.e(DEV, "start: the microphone cannot be opened");
				releaseRecord();
				return;
			}
			audioRecord.startRecording();
		} catch (Exception e) {
			// SecurityException without the permission, IllegalStateException on a busy device
			Log.e(DEV, "start " + e.toString());
			releaseRecord();
			return;
		}
		isListening = true;
		// The thread keeps its own reference because stop sets audioRecord to null while the loop
		// may still be reading.
		final AudioRecord record = audioRecord;
		listenThread = new Thread(new Runnable() {
			@Override
			public void run() {
				listen(record, bufferSize / 2);
			}
		}, DEV);
		listenThread.start();
	}

	/**
	 * 停止偵測 and free the microphone.
	 */
	public synchronized void stop() {
		isListening = false;
		if (listenThread != null) {
			listenThread.interrupt();
			try {
				// The wait is at most 500 ms. The thread also checks isListening, so it leaves
				// after its current read.
				listenThread.join(500);
			} catch (InterruptedException e) {
			}
			listenThread = null;
		}
		releaseRecord();
	}

	private void listen(AudioRecord record, int samples) {
		short[] buffer = new short[Math.max(1, samples)];
		int loudBuffers = 0;
		long lastBlowTime = 0;
		while (isListening && !Thread.currentThread().isInterrupted()) {
			int read;
			try {
				read = record.read(buffer, 0, buffer.length);
			} catch (Exception e) {
				Log.e(DEV, "read " + e.toString());
				break;
			}
			// A read of zero samples is tried again. A negative value is an error code and ends
			// listening.
			if (read <= 0) {
				if (read < 0)
					break;
				continue;
			}
			double level = levelOf(buffer, read);
			if (level > BLOW_LEVEL_DB)
				loudBuffers++;
			else
				loudBuffers = 0;

			long now = System.currentTimeMillis();
			// lastBlowTime starts at 0, so the first blow is always taken.
			if (loudBuffers >= BLOW_BUFFER_COUNT && now - lastBlowTime > BLOW_PAUSE_MS) {
				lastBlowTime = now;
				// The count starts again, so a blow that goes on has to build up four loud buffers
				// again after the pause.
				loudBuffers = 0;
				Log.d(DEV, "blow " + level + " dB");
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// The posted task can run after stop, so listening is checked again on the
						// main thread.
						if (isListening && Main.controller != null)
							Main.controller.playBlowAnimation();
					}
				});
			}
		}
	}

	/**
	 * The RMS level of the samples in dB below full scale (0 is the loudest possible sound).
	 */
	static double levelOf(short[] buffer, int count) {
		double sum = 0;
		for (int i = 0; i < count; i++)
			sum += (double) buffer[i] * buffer[i];
		double rms = Math.sqrt(sum / count);
		// A buffer of silence has rms 0, and log10(0) would give minus infinity; -96 keeps it far
		// below the blow level. count must be above 0, which listen ensures.
		if (rms < 1)
			return -96.0;
		// For example, rms 8192 gives 20 * log10(0.25) ≈ -12.04 dB, just below BLOW_LEVEL_DB, and
		// rms 16384 gives ≈ -6.02 dB.
		return 20 * Math.log10(rms / 32768.0);
	}

	private void releaseRecord() {
		if (audioRecord != null) {
			try {
				// stop is called only while recording, because stopping a record that never
				// started throws IllegalStateException.
				if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
					audioRecord.stop();
			} catch (IllegalStateException e) {
			}
			audioRecord.release();
			audioRecord = null;
		}
	}
}
