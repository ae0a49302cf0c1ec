/*
 * Keeps one shared MediaPlayer for the book's per-slice audio and extra music, and picks its data
 * source by Config flags: a decryption URI, a decrypted temporary copy, a plain file path, or an
 * asset descriptor inside a single-book package. Callers load with loadSound and then start
 * playback with one of the playSound overloads. The overload that takes a listener also creates a
 * MediaPlayerView, adds it to Main.mainLayout and sets withController, so that resume, stop and
 * destroy keep the view in step. stopAdditionalMusic and pauseAdditionalMusic halt playback and
 * restore the AdditionalFileObject's playing-state colours on the UI thread.
 */
package jalsanor.hamastars.ebook;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.crypto.CipherInputStream;

import jalsanor.hamastars.ebook.EnAndDecryption.CipherInit;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.WhiteBoardObject.AdditionalFileObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.EmptyObject;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.FileOperation;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.view.MediaPlayerView;

public class MediaPlayController {
	private final String DEV = MediaPlayController.class.getSimpleName();
	/**
	 * Created once in the constructor and reused: each load calls reset() instead of building a
	 * new player, and onDestroy releases it.
	 */
	public MediaPlayer SoundPlayer;
	/**
	 * Set to true by the constructor, setSoundVolume and turnOnSound; nothing in this class sets
	 * it to false.
	 */
	public boolean enableSound;
	/**
	 * Object whose music plays under the on-screen controller; set by the listener overload of
	 * playSound and cleared by stopSound and onDestroy.
	 */
	public AdditionalFileObject additionalMusicObject;

	private String filename;

	private Context context;

	/**
	 * Built on the first controller playback, then kept and reused for later calls.
	 */
	private MediaPlayerView mediaPlayerView = null;
	/**
	 * Records which playSound overload ran last, so resume, stop and destroy only touch
	 * mediaPlayerView after controller playback.
	 */
	private boolean withController = false;

	private MediaPlayController mediaPlayController = null;

	public MediaPlayController(Context context) {
		mediaPlayController = MediaPlayController.this;
		SoundPlayer = new MediaPlayer();
		enableSound = true;
		additionalMusicObject = null;
		this.context = context;
	}

	/**
	 * Returns false, with the player reset to idle, when the slice has no audio name (null or
	 * empty). Otherwise it delegates to the string overload and returns true.
	 */
	public boolean loadSound(int index) {
		filename = Main.bookXmlDecoder.getAudioFileName(index);
		SoundPlayer.reset();
		if (filename == null || filename.equals(""))
			return false;

		loadSound(filename);
		// The listener only logs the what/extra codes and returns false, which by MediaPlayer's
		// contract lets the completion listener run after an error.
		if (!Config.resourceIsSingleBook || Config.apkExpansionFilesEnable)
			try {
				SoundPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						Log.d("MediaPlayController", what+" "+extra);
						return false;
					}
				});
			} catch (Exception e) {
				Log.e(DEV, "loadSound(int sliceIndex) = " + e.toString());
			}

		return true;
	}

	/**
	 * Sets the data source but does not prepare. Any non-empty name returns true because failures
	 * inside are only logged. filename is stored even for an empty name, so currentFileName always
	 * reports the last request.
	 */
	public boolean loadSound(String BackgroundMusicFileName) {
		filename = BackgroundMusicFileName;
		boolean result = false;
		if (BackgroundMusicFileName == null || BackgroundMusicFileName.equals(""))
			return false;

		String filePath = Main.loader.LoadMedia(BackgroundMusicFileName);
		DebugMessage.informationLog(DEV, "loadSound", filePath);

		try {
			if (!Config.resourceIsSingleBook || Config.apkExpansionFilesEnable) {
				if(Config.isLeadconnCipher) {
					// The decryption helper is given a path built from the target and resource
					// directories, not filePath, and returns a URI that the player reads.
					String filePath2 = Config.getTargetDirectoryPath()+File.separator+Config.ResourceDirectoryPath+File.separator+BackgroundMusicFileName;
					Log.d(DEV, "BackgroundMusicFileName filePath2 = " + filePath2);
					SoundPlayer.reset();
					SoundPlayer.setDataSource(Config.lcde.get_uri(filePath2));
				} else {
					SoundPlayer.reset();
					// Decrypts into a temporary file, because the player needs a readable file
					// descriptor rather than a cipher stream.
					if (Config.cipherEnable && GlobalSetting.isCipherEnable) {
						try {
							File tmpFile = File.createTempFile("audio", null);// 得到一個暫時檔案, 而音樂會放這
							// 個暫時新建檔案裡
							tmpFile.deleteOnExit();// 結束時刪除
							FileOutputStream out = new FileOutputStream(tmpFile);
							// The whole decrypted content is read into memory first, then written
							// out in one call.
							CipherInputStream cin = new CipherInputStream(new FileInputStream(filePath),CipherInit.getDeCipher());// 打開檔案解密
							out.write(FileOperation.getBytesFromInputStream(cin));
									out.close();
						Log.d(DEV, "BackgroundMusicFileName"+" tmpFile="+tmpFile.getAbsolutePath());
					@ SuppressWarnings("resource")
					FileInputStream input = new FileInputStream(tmpFile);// 通過暫時檔案,實例化一個檔案串流來播放MP3
					SoundPlayer.setDataSource(input.getFD());// 設定播放來源
					result = true;
				} catch (IllegalStateException e) {
					Log.e(DEV, e.toString());
				} catch (IOException e) {
					Log.e(DEV, e.toString());
				}
				// result is still false if any exception was caught above, so the player falls
				// back to the undecrypted path.
				if (!result)
					SoundPlayer.setDataSource(filePath);// 解密失敗時直接使用原檔
			} else {
				SoundPlayer.setDataSource(filePath);
			}
		}
			} else {
				SoundPlayer.reset();
				AssetFileDescriptor afd = null;
				// Keeps only the last path segment; for example a path ending in /Resource/a.mp3
				// gives a.mp3, which is then looked for under singleBookRootPath + "Resource/".
				String resourceName = filePath.substring(filePath.lastIndexOf("/") + 1);
				if (new File(Config.singleBookRootPath + "Resource/"
						+ resourceName).exists()) {
					// The asset descriptor can point inside a larger file, so the start offset and
					// length are passed along with it.
					afd = Config.assetManager.openFd(Config.singleBookRootPath
							+ "Resource/" + resourceName);
					SoundPlayer.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(), afd.getLength());
				} else {
					// When the resolved path does not exist, the same base name with .dat is
					// tried; for example x/song.mp3 becomes x/song.dat.
					if(!new File(filePath).exists()) {
						filePath = filePath.substring(0, filePath.lastIndexOf("."));
						filePath += ".dat";
					}

					SoundPlayer.setDataSource(filePath);
				}
			}

		}
		catch(Exception e){
			Log.e(DEV, "loadSound = " + e.toString());
		}

		return true;
	}

	public String currentFileName() {
		return filename;
	}

	/**
	 * Prepares synchronously and starts at once, so loadSound must have set a source first. With
	 * lastSoundReplay the controller's completion handler is attached; otherwise any earlier
	 * completion listener is cleared.
	 */
	public void playSound(boolean lastSoundReplay) {
		withController = false;
        try {
            SoundPlayer.prepare();
			SoundPlayer.start();
			if (lastSoundReplay)
				SoundPlayer.setOnCompletionListener
						(Main.controller.mediaEventFunction.midiaComplete);
			else
				SoundPlayer.setOnCompletionListener(null);
		}
		catch(Exception e){
			Log.e(DEV, "playSound = " + e.toString());
		}
	}

	/**
	 * additionalFileObject is used without a null check, so a null argument ends in the logged
	 * exception. Starting happens in the prepared callback, which also hands the player to the
	 * overlay view.
	 */
	public void playSound(final MediaPlayer.OnCompletionListener userFunction,AdditionalFileObject additionalFileObject) {
		withController = true;
		try {
			if(mediaPlayerView==null) {
				mediaPlayerView = new MediaPlayerView(context,mediaPlayController);
				Main.mainLayout.addView(mediaPlayerView);
			}
			this.additionalMusicObject = additionalFileObject;
			additionalFileObject.setMediaPlayerView(mediaPlayerView);
            SoundPlayer.prepare();
			SoundPlayer.setOnCompletionListener(userFunction);
			SoundPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					mediaPlayerView.play(SoundPlayer);
					SoundPlayer.start();
				}
			});
		}
		catch(Exception e){
			Log.e(DEV, "playSound = " + e.toString());
		}
	}
	
	public void resumeSound(){
		try {
			SoundPlayer.start();
			if(withController)mediaPlayerView.play(SoundPlayer);
		}
		catch(Exception e){
			Log.e(DEV, "playSound = " + e.toString());
		}
	}

	/**
	 * reset() returns the player to idle, so loadSound is needed before the next playSound.
	 */
	public void stopSound() {
		if(withController)mediaPlayerView.stop();
		additionalMusicObject = null;
		try {
			SoundPlayer.reset();
		}
		catch(Exception e){
			Log.e(DEV, "stopSound = " + e.toString());
		}
	}


	/**
	 * After release() the player cannot be used again; each later call in this class just logs its
	 * exception.
	 */
	public void onDestroy() {
		if(withController)mediaPlayerView.stop();
		additionalMusicObject = null;
		try {
			SoundPlayer.release();
		}
		catch(Exception e){
			Log.e(DEV, "onDestroy = " + e.toString());
		}
	}

	/**
	 * Takes a 0–100 percentage, clamps it, and scales it to MediaPlayer's 0.0–1.0 range on both
	 * channels; for example 150 → 100 → 1.0, and 40 → 0.4.
	 */
	public void setSoundVolume(float soundVolume) {
		if (soundVolume > 100)
			soundVolume = 100;
		else if (soundVolume < 0)
			soundVolume = 0;

		soundVolume = soundVolume / 100;
		enableSound = true;
		try {
			SoundPlayer.setVolume(soundVolume, soundVolume);
		}
		catch(Exception e){
			Log.e(DEV, "setSoundVolume = " + e.toString());
		}
	}

	public void turnOffSound() {
		try {
			// Once the overlay view exists, the pause goes through pauseAdditionalMusic so that
			// the playing-state colours are also reset.
			if(mediaPlayerView!=null)pauseAdditionalMusic();
			SoundPlayer.pause();
		}
		catch(Exception e){
			Log.e(DEV, "turnOffSound = " + e.toString());
		}
	}

	public void turnOnSound() {
		enableSound = true;
		try {
			SoundPlayer.start();
		}
		catch(Exception e){
			Log.e(DEV, "turnOnSound = " + e.toString());
		}
	}

	public void stopAdditionalMusic() {
		// Stops only while playing; after stop() the player needs prepare before it can start
		// again.
		if (SoundPlayer != null && SoundPlayer.isPlaying()) {
			SoundPlayer.stop();
			if(mediaPlayerView!=null && mediaPlayerView.getVisibility()==View.VISIBLE) mediaPlayerView.stop();
		}
		if (this.additionalMusicObject != null) {
			this.additionalMusicObject.isOpening = false;
			if(this.additionalMusicObject.getIsShowPlayingState()) {
				((Activity)context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						additionalMusicObject.setBackgroundColor(additionalMusicObject.getPlayingStateInitBrushColor());
						if (additionalMusicObject.childrenList != null) {
							for (EmptyObject childObject : additionalMusicObject.childrenList) {
								childObject.hideBgColor();
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Same as stopAdditionalMusic but pauses, so resumeSound or turnOnSound continue from the same
	 * position.
	 */
	public void pauseAdditionalMusic() {
		if (SoundPlayer != null && SoundPlayer.isPlaying()) {
			SoundPlayer.pause();
			if(mediaPlayerView!=null&&mediaPlayerView.getVisibility()==View.VISIBLE) mediaPlayerView.pause();
		}
		if (this.additionalMusicObject != null) {
			this.additionalMusicObject.isOpening = false;
			if(this.additionalMusicObject.getIsShowPlayingState()) {
				((Activity)context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						additionalMusicObject.setBackgroundColor(additionalMusicObject.getPlayingStateInitBrushColor());
						if (additionalMusicObject.childrenList != null) {
							for (EmptyObject childObject : additionalMusicObject.childrenList) {
								childObject.hideBgColor();
							}
						}
					}
				});
			}
		}
	}
}
