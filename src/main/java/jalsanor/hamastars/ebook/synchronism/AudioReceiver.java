package jalsanor.hamastars.ebook.synchronism;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

/**
 * 語音接收播放：plays the audio stream of a sync member. ServiceManager hands it the payload of
 * every Audio frame that arrives over UDP (getByteFromRemote); the bytes are raw PCM,
 * 16-bit signed little-endian, mono, 8000 Hz, the format the sending side records in.
 *
 * The frames are queued and written to an AudioTrack on a thread of its own, so the UDP thread
 * that delivers them never waits for the speaker. When the queue runs more than about two
 * seconds behind, the oldest frames are dropped, so the sound stays live.
 */
public class AudioReceiver {
	static final String DEV = "AudioReceiver";
	/** 取樣頻率 */
	static final int SAMPLE_RATE = 8000;
	/** frames kept at most while the speaker is behind */
	private final int maxQueuedFrames = 50;

	/** 是否正在接收播放 */
	public boolean isReceiving = false;
	/** UID of the member whose voice this plays (several play at once in the multi-audio mode) */
	public String userID;

	private AudioTrack audioTrack;
	private Thread playThread;
	private final LinkedBlockingQueue<byte[]> audioQueue = new LinkedBlockingQueue<byte[]>();

	public AudioReceiver() {
	}

	/**
	 * 開始接收：opens the speaker and starts playing what arrives.
	 */
	public synchronized void startReceive() {
		if (isReceiving)
			return;
		try {
			int minBufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
			// getMinBufferSize gives a negative error code when the format is not supported. The
			// fallback 8000 * 2 / 5 = 3200 bytes is 200 ms of 16-bit mono audio.
			if (minBufferSize <= 0)
				minBufferSize = SAMPLE_RATE * 2 / 5;
			// The track buffer is twice the minimum. Example: 3200 gives 6400 bytes, 400 ms of
			// sound.
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, minBufferSize * 2, AudioTrack.MODE_STREAM);
			audioTrack.play();
		} catch (Exception e) {
			Log.e(DEV, "startReceive " + e.toString());
			audioTrack = null;
			return;
		}
		audioQueue.clear();
		isReceiving = true;

		// The thread keeps its own reference, because stopReceive sets the field to null while the
		// loop may still be writing.
		final AudioTrack track = audioTrack;
		playThread = new Thread(new Runnable() {
			public void run() {
				while (isReceiving) {
					try {
						// The 200 ms timeout lets the loop see isReceiving turn false even when no
						// frames arrive.
						byte[] data = audioQueue.poll(200, TimeUnit.MILLISECONDS);
						// A trailing odd byte is left out, since each 16-bit sample needs two
						// bytes.
						if (data != null && data.length > 0)
							track.write(data, 0, data.length - (data.length % 2));
					} catch (InterruptedException e) {
						break;
					} catch (Exception e) {
						Log.e(DEV, "play " + e.toString());
					}
				}
				Log.d(DEV, "play thread end " + userID);
			}
		});
		playThread.start();
		Log.d(DEV, "startReceive " + userID);
	}

	/**
	 * 停止接收：stops playing and frees the speaker.
	 */
	public synchronized void stopReceive() {
		// The flag is cleared before the interrupt, so the loop ends whether it is waiting in poll
		// or writing.
		isReceiving = false;
		if (playThread != null) {
			playThread.interrupt();
			playThread = null;
		}
		// Frames still queued are thrown away, not played out.
		audioQueue.clear();
		if (audioTrack != null) {
			try {
				audioTrack.stop();
			} catch (Exception e) {
				Log.e(DEV, "stopReceive " + e.toString());
			}
			audioTrack.release();
			audioTrack = null;
		}
		Log.d(DEV, "stopReceive " + userID);
	}

	/**
	 * 收到遠端語音：one frame of PCM; ignored while not receiving.
	 */
	public void getByteFromRemote(byte[] data) {
		if (!isReceiving || data == null)
			return;
		// The oldest frames go first, so the newest 50 remain.
		while (audioQueue.size() >= maxQueuedFrames)
			audioQueue.poll();
		audioQueue.offer(data);
	}
}
