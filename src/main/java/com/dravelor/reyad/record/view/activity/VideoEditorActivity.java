/*
 * Lets the user trim one video and records the trimmed file as an edited entry. start() measures
 * the video's length and launches the screen with its path, name and length in seconds. onCreate
 * sets up the trimmer view with that length as the limit, this activity as its listener, and an
 * output path. The trimmer then calls back: onTrimStarted shows the progress dialog, and
 * onTrimResult, onError or onTrimCancelled cancel it. A successful result is saved through
 * FileDao, then exitEditor moves on to the edited-videos screen.
 */
package com.dravelor.reyad.record.view.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import app.ads.loader.AdDisplayCallback;
import app.ads.loader.BaseAdActivity;
import app.ads.loader.InterstitialAdManager;
import app.data.files.FileDao;
import app.data.files.FileRecord;
import app.util.MediaUtils;
import app.util.RecorderUtils;

import com.dravelor.reyad.record.R;
import com.dravelor.screencapture.videoedit.HgLVideoTrimmer;
import com.dravelor.screencapture.videoedit.listener.OnHgLVideoListener;
import com.dravelor.screencapture.videoedit.listener.OnTrimVideoListener;
import com.dravelor.screencapture.videoedit.utils.TrimOutput;

import java.text.SimpleDateFormat;

public class VideoEditorActivity extends BaseAdActivity implements OnTrimVideoListener, OnHgLVideoListener{


    /**
     * Taken from R.id.timeLine in onCreate; listeners and settings are applied only when the view
     * was found.
     */
    private HgLVideoTrimmer trimmer;
    private FileDao videoSaver;
    /**
     * Cannot be dismissed by the user, so it stays up from onTrimStarted until a result, error or
     * cancel callback cancels it.
     */
    private ProgressDialog progressDialog;
    private String videoName;
    /**
     * Output path handed to the trimmer, built from the video name plus "_edited", e.g. name
     * "clip" gives buildOutputPath("clip_edited").
     */
    private String destinationPath;

    /**
     * When an interstitial is ready, this only registers a callback; opening the edited list and
     * finishing wait until onAdDismissed. Otherwise the list opens at once and the superclass back
     * handling runs.
     */
    private void exitEditor() {
        if (InterstitialAdManager.getInstance().isReady()) {
            InterstitialAdManager.getInstance().setCallback(new AdDisplayCallback() {
                @Override
                public void onAdDismissed() {
                    VideoEditorActivity.this.openEditedVideos();
                    VideoEditorActivity.this.finish();
                }
            });
        } else {
            openEditedVideos();
            super.onBackPressed();
        }

    }

    private void openEditedVideos() {
        openActivity(EditedVideoActivity.class);
    }

    @Override
    public void onVideoPrepared() {
        // runOnUiThread lets the trimmer deliver this callback from any thread, since a Toast
        // needs the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(VideoEditorActivity.this, "onVideoPrepared", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onTrimStarted() {
        this.progressDialog.show();
    }

    @Override
    public void onTrimCancelled() {
        // The dialog is cancelled and the trimmer released before leaving, so nothing shown or
        // held by onTrimStarted outlives the screen.
        this.progressDialog.cancel();
        this.trimmer.release();
        onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only logs the result code and data; no result is acted on here.
        Log.e("tg", "resultCode = " + resultCode + " data " + data);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Defaults used when there is no intent: an empty path and a 10-second limit.
        String videoPath = "";
        int totalDuration = 10;
        setupActivity(R.layout.activity_editor, savedInstanceState);
        Intent intent = getIntent();
        videoSaver = new FileDao(this);
        if (intent != null) {
            videoName = intent.getStringExtra("video_name");
            destinationPath = RecorderUtils.buildOutputPath(videoName + "_edited");
            videoPath = intent.getStringExtra("video_path");
            // Falls back to 10 seconds when the extra is absent.
            totalDuration = intent.getIntExtra("video_total_dur", 10);
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        this.trimmer = (HgLVideoTrimmer) findViewById(R.id.timeLine);
        if (trimmer != null) {
            // The trimmer takes milliseconds, so a 42-second video gives a limit of 42000.
            trimmer.setMaxDuration(totalDuration * 1000);
            this.trimmer.setOnTrimVideoListener(this);
            this.trimmer.setOnHgLVideoListener(this);
            this.trimmer.setDestinationPath(destinationPath);
            this.trimmer.setVideoURI(Uri.parse(videoPath));
            this.trimmer.setVideoInformationVisibility(true);
        }
        findViewById(R.id.container_view).setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // TrimOutput.filePath is static and shared, and onTrimResult saves it as the record's
        // path, so it is cleared to keep this session's value from carrying over.
        TrimOutput.filePath = "";
    }

    /**
     * Measures the duration before launching; a result of 0 seconds shows a toast and starts
     * nothing, so the editor never opens with a zero-length limit.
     */
    public static void start(Activity activity, String videoPath, String videoName) {
        Intent intent = new Intent(activity, VideoEditorActivity.class);
        intent.putExtra("video_path", videoPath);
        intent.putExtra("video_name", videoName);

        int totalDur = MediaUtils.getDurationSeconds(videoPath, new MediaMetadataRetriever());
        if (totalDur == 0) {
            Toast.makeText(activity, "Video length is too short", Toast.LENGTH_SHORT).show();
            return;
        }
        intent.putExtra("video_total_dur", totalDur);
        activity.startActivity(intent);
    }

    @Override
    public void onError(final String message) {
        this.progressDialog.cancel();
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(VideoEditorActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }


    @Override
    public void onTrimResult(Uri uri) {
        // Cancelled first, whatever the outcome, since onTrimStarted showed it.
        progressDialog.cancel();
        // A null uri means the trim produced no output; nothing is saved and the user stays in the
        // editor.
        if (uri == null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(VideoEditorActivity.this, "Fail to edit video!!!!", Toast.LENGTH_LONG).show();
                }
            });
            return;
        }

        // add video database item
        FileRecord videoItem = new FileRecord();
        long currentTimeMillis = System.currentTimeMillis();
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
        // The id comes from the current time, e.g. 1234 ms gives "edited_1234"; the same value is
        // the creation date.
        videoItem.setFileId("edited_" + currentTimeMillis);
        videoItem.setCreateDate(currentTimeMillis);
        // The path comes from the shared TrimOutput.filePath, not from the uri passed in.
        videoItem.setFilePath(TrimOutput.filePath);
        videoItem.setEdit(true);
        videoSaver.insertFile(videoItem);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(VideoEditorActivity.this, "Video edit successfully", Toast.LENGTH_LONG).show();
                // Runs after the success toast in the same UI-thread task, so leaving happens only
                // after a record was inserted.
                exitEditor();
            }
        });
    }
}
