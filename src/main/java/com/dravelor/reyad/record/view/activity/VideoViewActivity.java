/*
 * Plays one recorded video full screen, taken from the "video_path" extra. It starts at once when
 * "is_auto_start" is set, or else shows a thumbnail and a play button. Playback begins in the
 * prepared callback, which also stores the MediaPlayer that onPause and onResume use to pause and
 * resume it. Back presses may go through an interstitial ad before the screen finishes. While this
 * screen is paused it brings up the floating view, and on resume it stops that service again.
 */
package com.dravelor.reyad.record.view.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import app.ads.loader.AdDisplayCallback;
import app.ads.loader.AdSettings;
import app.ads.loader.InterstitialAdManager;
import app.job.BaseJob;
import app.util.Logger;
import app.util.MediaUtils;
import app.util.PointUtils;
import app.util.PrefsHelper;
import app.util.RecorderUtils;

import com.dravelor.reyad.record.R;
import com.dravelor.reyad.record.service.FloatingViewService;
import com.dravelor.reyad.record.view.App;
import com.startapp.sdk.adsbase.StartAppAd;

public class VideoViewActivity extends AppCompatActivity implements View.OnClickListener {

    private VideoView videoView;
    /**
     * Null until the video is first prepared; onClick, onPause and onResume check it before use.
     */
    private MediaPlayer mediaPlayer;
    private ImageView thumbView;
    private ImageView playButton;
    private String videoPath;
    /**
     * Length in seconds, read in onCreate and used only for the log line in onResume.
     */
    private int totalDuration = 0;
    private RelativeLayout mainBackground;

    /**
     * Hides the thumbnail and play button, clears the background, and loads the video from
     * videoPath each time it is called. Playing starts only in onPrepared, which is also where
     * mediaPlayer gets set.
     */
    private void startPlayback() {
        thumbView.setVisibility(View.GONE);
        playButton.setVisibility(View.GONE);
        mainBackground.setBackgroundResource(R.color.transparent);
        videoView.setMediaController(new MediaController(this, false));
        videoView.setVideoURI(Uri.parse(videoPath));
        videoView.requestFocus();
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mediaPlayer = mp;
                videoView.start();
            }
        });
    }

    /**
     * Finishes the activity only after the ad is dismissed, so leaving waits on the ad.
     */
    private AdDisplayCallback finishListener = new AdDisplayCallback() {
        @Override
        public void onAdDismissed() {
            VideoViewActivity.this.finish();
        }

    };

    @Override
    public void onBackPressed() {
        // Ads apply only when AdSettings.adLimit is 1. With adMode 5, StartAppAd handles the back
        // press and the activity leaves at once. Otherwise a ready interstitial defers finishing
        // to finishListener, and with no ad ready the default back handling runs.
        if (AdSettings.adLimit == 1) {
            if (AdSettings.adMode == 5) {
                StartAppAd.onBackPressed(this);
                super.onBackPressed();
            } else if (InterstitialAdManager.getInstance().isReady()) {
                InterstitialAdManager.getInstance().setCallback(finishListener);
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }


    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        switch (viewId) {
            case R.id.close_btn: {
                onBackPressed();
                break;
            }
            case R.id.imb_rotate: {
                try {
                    // Flips between sensor portrait and sensor landscape based on the current
                    // orientation; any exception shows a toast instead.
                    int orientation = getResources().getConfiguration().orientation;
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    }
                } catch (Exception e) {
                    Toast.makeText(this, "This device not support this option", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case R.id.play_btn: {
                // Restarts playback only when nothing has been prepared yet or the player is not
                // playing, so a tap during playback does nothing.
                if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
                    startPlayback();
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window flags and requestWindowFeature come before setContentView, because window
        // features must be requested before content is set.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_view_activity);

        mainBackground = (RelativeLayout) findViewById(R.id.main_bg);
        videoPath = getIntent().getStringExtra("video_path");
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();

        totalDuration = MediaUtils.getDurationSeconds(videoPath, metaRetriever);
        boolean isAutoStart = getIntent().getBooleanExtra("is_auto_start", false);
        videoView = (VideoView) findViewById(R.id.video_view);
        thumbView = (ImageView) findViewById(R.id.image_view_thumb);
        ImageView closeButton = (ImageView) findViewById(R.id.close_btn);
        closeButton.setOnClickListener(this);
        ImageView rotateButton = (ImageView) findViewById(R.id.imb_rotate);
        rotateButton.setOnClickListener(this);
        playButton = (ImageView) findViewById(R.id.play_btn);
        playButton.setOnClickListener(this);
        // Auto-start skips the thumbnail and play button and plays right away; otherwise both are
        // shown and wait for a tap.
        if (isAutoStart) {
            playButton.setVisibility(View.GONE);
            startPlayback();
        } else {
            thumbView.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.VISIBLE);
        }
        RecorderUtils.loadThumbnail(videoPath, thumbView);
        InterstitialAdManager.getInstance().preload();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both the view and the player are paused; any exception is swallowed so pausing can't
        // crash the screen.
        if (mediaPlayer != null) {
            try {
                videoView.pause();
                mediaPlayer.pause();
            } catch (Exception e) {
            }
        }
        // With "key_floating_show" enabled, the floating view is started as the screen goes to the
        // background: through the "floating_job" job on Android O and later, and directly as a
        // service on older versions.
        if (PrefsHelper.getInstance(App.getAppContext()).isEnabled("key_floating_show")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                BaseJob.scheduleJob("floating_job");
            } else {
                startService(new Intent(this, FloatingViewService.class));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mediaPlayer != null) {
            try {
                // Resumes only a player that was prepared; an IllegalStateException from a player
                // in the wrong state is ignored.
                mediaPlayer.start();
            } catch (IllegalStateException e1) {
            }
        }
        if (PrefsHelper.getInstance(App.getAppContext()).isEnabled("key_floating_show")) {
            // Stops the floating view started in onPause, so it shows only while this screen is
            // not in front.
            stopService(new Intent(this, FloatingViewService.class));
        }
        Logger.log("VideoScreen", "onResume>>>" + totalDuration + ":value:" + PointUtils.canReward(totalDuration));
    }
}
