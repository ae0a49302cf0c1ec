/*
 * Shows a black control bar pinned to the bottom of its parent for an externally supplied
 * MediaPlayer. The top row holds slow and normal speed labels with play and pause image buttons;
 * the bottom row holds elapsed time, a seek bar and total time. play() binds the player, fills the
 * labels and seek range, applies the chosen speed and starts one background thread that posts
 * position updates to the UI thread while playingState is 1. pause() and stop() change that state,
 * and stop() also interrupts the thread and resets the speed to normal.
 */
package jalsanor.hamastars.ebook.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import jalsanor.hamastars.ebook.MediaPlayController;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;

public class MediaPlayerView extends LinearLayout{
    /**
     * Multiplies every pixel size in the bar, so at a ratio of 1.5 the 30-unit buttons become 45
     * px.
     */
    private float scaledRatio = 1.0f;
    private Context context = null;
    private RelativeLayout playButton = null;
    private RelativeLayout pauseButton = null;
    private TextView normalSpeed = null;
    private TextView slowSpeed = null;
    private TextView currentTime = null;
    private SeekBar seekBar = null;
    private TextView totalTime = null;
    /**
     * True while the user drags the thumb; it stops the background loop from overwriting the bar
     * and lets the drag update the elapsed label instead.
     */
    private boolean isSeeking = false;
    /**
     * 0 means not started, 1 playing and 2 paused; only 1 keeps the update loop posting and lets a
     * speed tap take effect at once.
     */
    private int playingState = 0;
    /**
     * play() creates a thread only when this is null and stop() clears it, so at most one update
     * thread is started per play/stop cycle.
     */
    private Thread videoPlayThread = null;
    private PlayRunnable playRunnable = null;
    private MediaPlayer mediaPlayer = null;
    private MediaPlayController mediaPlayController = null;
    /**
     * Remembered speed, 0.8 for slow and 1.0 for normal, reapplied by every play() call.
     */
    private float playeingRatio = 1.0f;

    public MediaPlayerView(Context context, MediaPlayController mediaPlayController){
        super(context);
        this.context = context;
        this.mediaPlayController = mediaPlayController;
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(Color.BLACK);
        scaledRatio = CheckDeviceLayout.scaledRatioByDpi();
        // These parameters only take effect when the parent is a RelativeLayout, which pins the
        // bar to the bottom and centers it.
        RelativeLayout.LayoutParams mediaPlayerViewParams = new RelativeLayout.LayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        mediaPlayerViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mediaPlayerViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        setLayoutParams(mediaPlayerViewParams);
        int buttonWidth = (int)((float)30 * scaledRatio);
        int buttonHeight = (int)((float)30 * scaledRatio);
        int textIconWidth = (int)((float)80 * scaledRatio);
        LinearLayout horizontalLinearLayout1 = new LinearLayout(context);
        horizontalLinearLayout1.setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams horizontalLinearLayoutLayoutParams1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        horizontalLinearLayoutLayoutParams1.gravity = Gravity.CENTER_HORIZONTAL;
        addView(horizontalLinearLayout1 ,horizontalLinearLayoutLayoutParams1);
        slowSpeed = new TextView(context);
        slowSpeed.setText("慢速");
        slowSpeed.setTextColor(Color.WHITE);
        slowSpeed.setGravity(Gravity.CENTER);
        // The label height reuses buttonWidth so the text lines up with the 30-unit square
        // buttons.
        LinearLayout.LayoutParams slowSpeedLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, buttonWidth);
        slowSpeedLayoutParams.rightMargin = (int)((float)10 * scaledRatio);
        slowSpeed.setLayoutParams(slowSpeedLayoutParams);
        horizontalLinearLayout1.addView(slowSpeed);
        slowSpeed.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaPlayer != null){
                    playeingRatio = 0.8f;
                    // When paused or not started, only the stored ratio and the highlight change;
                    // play() applies the ratio later. Green marks the selected speed.
                    if (playingState == 1)
                        mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(playeingRatio));
                    slowSpeed.setTextColor(Color.GREEN);
                    normalSpeed.setTextColor(Color.WHITE);
                }
            }
        });

        playButton = new RelativeLayout(context);
        playButton.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("videostart.png")));
        playButton.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonHeight));
        // Starts hidden because the bar is first shown by play(), which leaves the pause button
        // visible.
        playButton.setVisibility(View.GONE);
        horizontalLinearLayout1.addView(playButton);
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaPlayer != null){
                    // The player is resumed first, then play() refreshes the labels, swaps the
                    // buttons to pause and reapplies the speed.
                    mediaPlayer.start();
                    play(mediaPlayer);
                }
            }
        });


        pauseButton = new RelativeLayout(context);
        pauseButton.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("videostop.png")));
        pauseButton.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonHeight));
        horizontalLinearLayout1.addView(pauseButton);
        pauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap is only forwarded; the swap back to the play button happens only when
                // pause() is called on this view.
                if (mediaPlayController != null)
                    mediaPlayController.pauseAdditionalMusic();
            }
        });

        normalSpeed = new TextView(context);
        normalSpeed.setText("一般");
        normalSpeed.setTextColor(Color.GREEN);
        normalSpeed.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams normalSpeedLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, buttonWidth);
        normalSpeedLayoutParams.leftMargin = (int)((float)10 * scaledRatio);
        normalSpeed.setLayoutParams(normalSpeedLayoutParams);
        horizontalLinearLayout1.addView(normalSpeed);
        normalSpeed.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaPlayer != null){
                    playeingRatio = 1.0f;
                    if (playingState == 1)
                        mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(playeingRatio));
                    normalSpeed.setTextColor(Color.GREEN);
                    slowSpeed.setTextColor(Color.WHITE);
                }
            }
        });
        LinearLayout horizontalLinearLayout2 = new LinearLayout(context);
        horizontalLinearLayout2.setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams horizontalLinearLayoutLayoutParams2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        horizontalLinearLayoutLayoutParams2.gravity = Gravity.CENTER_HORIZONTAL;
        addView(horizontalLinearLayout2 ,horizontalLinearLayoutLayoutParams2);

        currentTime = new TextView(context);
        currentTime.setTextSize(12);
        currentTime.setTextColor(Color.WHITE);
        currentTime.setGravity(Gravity.CENTER_HORIZONTAL);
        currentTime.setLayoutParams(new LinearLayout.LayoutParams(textIconWidth, buttonWidth));
        horizontalLinearLayout2.addView(currentTime);

        seekBar = new SeekBar(context);
        seekBar.setLayoutParams(new LinearLayout.LayoutParams((int)((float)150 * scaledRatio), buttonWidth));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags update the label here; during playback the background loop sets the
                // label itself.
                if(isSeeking){
                    currentTime.setText(timeFormat(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isSeeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The seek is sent once on release rather than on every move of the thumb.
                isSeeking = false;
                if(mediaPlayer != null)
                    mediaPlayer.seekTo(seekBar.getProgress());
            }
        });
        horizontalLinearLayout2.addView(seekBar);

        totalTime = new TextView(context);
        totalTime.setTextSize(12);
        totalTime.setTextColor(Color.WHITE);
        totalTime.setGravity(Gravity.CENTER_HORIZONTAL);
        totalTime.setLayoutParams(new LinearLayout.LayoutParams((int)((float)80 * scaledRatio), buttonWidth));
        horizontalLinearLayout2.addView(totalTime);

        // One runnable instance is shared by every thread that play() creates.
        playRunnable = new PlayRunnable();
    }

    public void show(){
        setVisibility(View.VISIBLE);
        bringToFront();
    }

    public void hide(){
        setVisibility(View.GONE);
    }

    public void pause(){
        playButton.setVisibility(View.VISIBLE);
        pauseButton.setVisibility(View.GONE);
        // The update thread keeps running; its inner loop simply stops posting until play() sets
        // the state back to 1.
        playingState = 2; // 設定為暫停播放中
    }

    /**
     * Requires a non-null player whose duration is known, since both are read before anything
     * else.
     */
    public void play(final MediaPlayer mediaPlayer){
        show();
        this.mediaPlayer = mediaPlayer;
        currentTime.setText(timeFormat(mediaPlayer.getCurrentPosition()));
        totalTime.setText(timeFormat(mediaPlayer.getDuration()));
        seekBar.setMax(mediaPlayer.getDuration());
        playButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.VISIBLE);
        playingState = 1; // 設定為播放中
        try {  // 設定播放速度

            // A failure here is only logged, so the buttons, state and update thread are still set
            // up.
            mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(this.playeingRatio));
        } catch (Exception e){
            Log.e("Exception", e.toString());
        }
        // A pause leaves the thread alive, so resuming reuses it instead of starting a second one.
        if(videoPlayThread == null){
            videoPlayThread = new Thread(playRunnable);
            videoPlayThread.start();
        }
    }

    public void stop(){
        hide();
        playingState = 0; // 設定為還沒播放狀態
        if (videoPlayThread != null) {
            videoPlayThread.interrupt();
            videoPlayThread = null;
        }
        // Resets the speed and highlight so the next play() starts at normal speed.
        playeingRatio = 1.0f;
        normalSpeed.setTextColor(Color.GREEN);
        slowSpeed.setTextColor(Color.WHITE);
    }

    /**
     * Converts milliseconds to mm:ss, adding an hh: prefix above one hour; 75,000 ms gives 75 s
     * and "01:15", and 3,725,000 ms gives 3725 s, 62 min, 1 h and "01:02:05".
     */
    private String timeFormat(int milSeconds)
    {
        String timeString = "";
        String secondString = "";
        String minuteString = "";
        String hourString = "";
        int seconds = milSeconds / 1000;
        int minutes = seconds / 60;
        int hours = minutes / 60;
        seconds = seconds % 60;
        secondString = String.format("%02d", seconds);
        // Below one hour the minutes are not wrapped, so they can be shown whole.
        if (hours > 0) {
            minutes = minutes % 60;
        }
        minuteString = String.format("%02d", minutes);
        if (milSeconds > 3600000) {
            hourString = String.format("%02d", hours) + ":";
        }
        timeString = hourString + minuteString + ":" + secondString;
        return timeString;
    }

    /**
     * Background loop that mirrors the player position onto the seek bar and elapsed label until
     * its thread is interrupted.
     */
    private class PlayRunnable implements Runnable{
        public void run() {
            while(!Thread.currentThread().isInterrupted()){
                // Spins in the outer loop while paused or not started and posts updates only while
                // playing.
                while(playingState == 1) {
                    try {
                        // A 100 ms pause gives roughly ten position updates per second.
                        Thread.sleep(100);
                        if (!isSeeking){
                            ((Activity) context).runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        seekBar.setProgress(mediaPlayer.getCurrentPosition());
                                        currentTime.setText(timeFormat(mediaPlayer.getCurrentPosition()));
                                    } catch (Exception e){
                                        DebugMessage.errorLog("PlayRunnable", "run()", "大大!!又有人再惡搞了啦!!!" + e.toString());
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        // An interrupt during sleep, as sent by stop(), lands here; stop() sets
                        // the state to 0, which ends the inner loop.
                        stop();
                    }
                }
            }
        }
    }
}
