package jalsanor.hamastars.ebook.Media;

import android.content.Context;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;

import jalsanor.hamastars.ebook.utility.ToastMsg;
import jalsanor.hamastars.ebook.utility.Utility;

/**
 * 錄音：records the microphone into one file for a voice memo (Controller.recordingVoiceController).
 *
 * startRecord begins recording into targetFilePath, endRecord stops it and closes the file. The
 * file is AAC in an MPEG-4 container, whatever its name (the book stores its resources as .dat),
 * so that MediaPlayer plays it back as the page's audio memo. A recording that cannot start (no
 * microphone, permission refused) leaves no file behind; the caller then finds none to add.
 */
public class MediaRecorderClass {
	private static final String DEV = "MediaRecorderClass";

	/** 錄音檔的完整路徑 */
	public String targetFilePath;

	private Context context;
	private MediaRecorder mediaRecorder = null;
	private boolean isRecording = false;

	public MediaRecorderClass(Context context, String targetPath) {
		this.context = context;
		this.targetFilePath = targetPath;
	}

	/**
	 * 開始錄音。The folder of the file is made when it is missing.
	 */
	public void startRecord() {
		// A second start while recording would open another recorder on the same file, so a call
		// made while recording does nothing.
		if (isRecording)
			return;
		File target = new File(targetFilePath);
		File folder = target.getParentFile();
		if (folder != null && !folder.exists())
			folder.mkdirs();

		mediaRecorder = new MediaRecorder();
		try {
			// MediaRecorder takes its settings in this order: source, then output format, then
			// encoder, rates and file, then prepare and start. Setting the encoder before the
			// format throws IllegalStateException.
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mediaRecorder.setAudioSamplingRate(44100);
			mediaRecorder.setAudioEncodingBitRate(96000);
			mediaRecorder.setOutputFile(targetFilePath);
			mediaRecorder.prepare();
			mediaRecorder.start();
			isRecording = true;
			Log.d(DEV, "startRecord " + targetFilePath);
		} catch (Exception e) {
			// IOException from prepare, IllegalStateException or RuntimeException from start
			// when the microphone cannot be used.
			Log.e(DEV, "startRecord " + e.toString());
			// The recorder is released before the file is deleted, so nothing writes into it any
			// more.
			releaseRecorder();
			if (target.exists())
				target.delete();
			new ToastMsg(context, Utility.getString("recordingFailed", "無法錄音"));
		}
	}

	/**
	 * 結束錄音。A recording too short to hold any sound makes stop fail; its file is then removed.
	 */
	public void endRecord() {
		// Called without a start, or after a start that failed, this does nothing.
		if (mediaRecorder == null)
			return;
		if (isRecording) {
			try {
				mediaRecorder.stop();
				Log.d(DEV, "endRecord " + targetFilePath);
			} catch (RuntimeException e) {
				Log.e(DEV, "endRecord " + e.toString());
				File target = new File(targetFilePath);
				if (target.exists())
					target.delete();
			}
		}
		// The recorder is released even when stop failed, so the native recorder is freed and
		// isRecording is cleared.
		releaseRecorder();
	}

	private void releaseRecorder() {
		isRecording = false;
		if (mediaRecorder != null) {
			try {
				// reset can throw in a broken state. release still has to run, so the error is
				// ignored.
				mediaRecorder.reset();
			} catch (RuntimeException e) {
			}
			mediaRecorder.release();
			mediaRecorder = null;
		}
	}
}
