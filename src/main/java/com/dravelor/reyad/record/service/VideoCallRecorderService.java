/*
 * Records the screen, and with it audio, into a file through a MediaProjection held by App.
 * onCreate reads the screen size and density, opens the file store and registers a shake listener.
 * Each onStartCommand takes the call type and calls startRecording. That sets up audio routing,
 * stores a FileRecord, prepares a MediaRecorder, feeds it the screen through a virtual display and
 * starts it. A failure either retries once or ends the service through finishService. Recording
 * stops in stopRecording, reached from onDestroy or the projection callback, and tearDown may
 * relaunch the floating widget.
 */
package com.dravelor.reyad.record.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.IBinder;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.WindowManager;
import android.widget.Toast;

import app.data.files.FileDao;
import app.data.files.FileRecord;
import app.job.BaseJob;
import app.util.Logger;
import app.util.NotificationHelper;
import app.util.PrefsHelper;
import app.util.RecorderHelper;
import app.util.RecorderUtils;
import app.util.ShakeDetector;

import com.dravelor.reyad.record.broadcastreceiver.RecordingBroadcastReceiver;
import com.dravelor.reyad.record.view.App;
import com.dravelor.reyad.record.view.activity.VideoViewActivity;
import com.dravelor.reyad.record.view.activity.WindowPermissionActivity;

import java.io.IOException;

public class VideoCallRecorderService extends Service {
    private MediaProjection mediaProjection;
    private MediaRecorder mediaRecorder;
    private VirtualDisplay virtualDisplay;
    /**
     * Set from the start intent. A value of 1 names the file "Audio-" and is passed to
     * buildOutputPath and configureRecorder.
     */
    private int callType = 0;
    private ProjectionCallback projectionCallback;
    private int screenWidth;
    private int screenHeight;
    private int densityDpi;
    private String outputPath;
    private FileDao recordingStore;
    private WindowManager windowManager;
    private OrientationListener orientationListener;
    /**
     * Starts at 0 and is compared with display.getRotation, so the virtual display is rebuilt only
     * on a real rotation change.
     */
    private int lastRotation;
    private Display display;
    /**
     * Passed to NotificationHelper.hideRecording in tearDown. finishService clears it, and each
     * start and completed stop sets it back to true.
     */
    private boolean readyToRecord = true;
    private SensorManager sensorManager;
    private ShakeDetector shakeDetector;
    AudioManager audioManager;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A null intent throws inside the try, so callType keeps its previous value.
            callType = intent.getIntExtra("extra_call_type", 0);
        } catch (Exception ex) {
        }
        startRecording(true);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Counts failed attempts from both the prepare and start failure paths, and onDestroy resets
     * it. This gives each service lifetime one retry before a second failure ends it.
     */
    int retryCount = 0;
    private void startRecording(boolean displayShow) {
        try {
            // True only on the first attempt. Retries skip the notification update and pass false
            // to configureRecorder.
            if (displayShow) {
                NotificationHelper.updateRecordingNotification(this);
            }

            readyToRecord = true;
            if (projectionCallback == null)
                projectionCallback = new ProjectionCallback();

            // With no projection held by App, finishService(false) stops the service and opens
            // WindowPermissionActivity with the call type.
            if ((mediaProjection = App.getMediaProjection()) == null) {
                finishService(false);
                return;
            }

            mediaRecorder = new MediaRecorder();
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // In-call mode with speakerphone on and voice-call volume at maximum; stopRecording
            // turns the speakerphone off and puts the mode back to normal again.
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            audioManager.setSpeakerphoneOn(true);

            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, maxVolume, 0);


            // Registered before recording starts, so a projection stopped from outside reaches
            // stopRecording through ProjectionCallback.
            mediaProjection.registerCallback(projectionCallback, null);

            orientationListener = new OrientationListener(this);

            if (orientationListener.canDetectOrientation())
                orientationListener.enable();
            long time = System.currentTimeMillis();
            // Ids have one-second resolution. Example: a time of 12345678 ms gives
            // "Recording-12345", or "Audio-12345" when callType is 1.
            String id = "Recording-" + (time / 1000);
            if (callType == 1) {
                id = "Audio-" + (time / 1000);
            }
            outputPath = RecorderUtils.buildOutputPath(id, callType);

            FileRecord record = new FileRecord();
            record.setFileId(id);
            record.setCreateDate(time);
            record.setFilePath(outputPath);

            recordingStore.insertFile(record);
            RecorderHelper.configureRecorder(mediaRecorder, windowManager, screenWidth, screenHeight, displayShow, null, outputPath, callType);
            try {
                // An IllegalStateException from these two calls is not caught here and falls to
                // the outer handler, which retries once.
                mediaRecorder.getMaxAmplitude();
                mediaRecorder.prepare();
            } catch (IOException ex) {
                retryCount++;
                if (retryCount > 1) {
                    finishService(true);
                } else {
                    // The retry makes its own recorder and listener, so this attempt's are freed.
                    mediaRecorder.release();
                    orientationListener.disable();
                    // Saves the 640x480 fallback in preferences and sets the fields that
                    // configureRecorder and createVirtualDisplay use on the retry.
                    PrefsHelper.getInstance(this).putString("pref_video_res", "640x480");
                    screenWidth = 640;
                    screenHeight = 480;
                    startRecording(false);
                }
                // Returns on both branches, so a recorder that failed to prepare is never started.
                return;
            }

            // Built only after prepare succeeded, from the current width, height and density, just
            // before start.
            virtualDisplay = createVirtualDisplay();
            mediaRecorder.start();
        } catch (SecurityException ex) {
            // Treated like a missing projection: the service stops and the permission screen
            // opens.
            finishService(false);
        } catch (IllegalStateException ex) {
            retryCount++;
            if (retryCount > 1) {
                // A second failure, like any other exception below, ends the service without the
                // permission screen.
                finishService(true);
            } else {
                Toast.makeText(this, "Recording only video formate", Toast.LENGTH_SHORT).show();
                startRecording(false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            finishService(true);
        }
    }

    @Override
    public void onCreate() {
        Logger.log("VideoCallRecorderService", "onCreate");
        super.onCreate();
        // Created here because onCreate runs before the first onStartCommand, and startRecording
        // inserts into the store.
        recordingStore = new FileDao(this);

        densityDpi = getResources().getDisplayMetrics().densityDpi;
        // Initial capture size. The retry path may replace it with 640x480 for the rest of this
        // instance.
        int[] screenSize = RecorderUtils.getScreenSize(this);
        screenWidth = screenSize[0];
        screenHeight = screenSize[1];

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        shakeDetector = new ShakeDetector();
        shakeDetector.setListener(new ShakeDetector.OnShakeListener() {
            @Override
            public void onShake(int count) {
                Logger.log("mShakeDetector", "mShakeDetector>>>count:" + count);
                // Acts only when key_shake_phone is enabled. It sends the same stop broadcast as
                // the floating widget, which stops this service, and onDestroy then stops the
                // recording.
                if (PrefsHelper.getInstance(App.getAppContext()).getBoolean("key_shake_phone")) {
                    Logger.log("mShakeDetector", "mShakeDetector>>>destroy process");
                    Intent i = new Intent(App.getAppContext(), RecordingBroadcastReceiver.class);
                    i.setAction(NotificationHelper.stopAction);
                    sendBroadcast(i);
                    RecorderUtils.stopRecording();
                }
            }
        });

        // Stays registered for the service's lifetime, and tearDown unregisters it.
        sensorManager.registerListener(shakeDetector, accelerometer,
                SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Clears the retry count and cancels the job tag used to start this service on O and later
        // before cleaning up.
        retryCount = 0;
        BaseJob.cancelByTag("cleaner_service_job_tag");
        tearDown();
        super.onDestroy();
    }

    private void tearDown() {
        NotificationHelper.hideRecording(this, readyToRecord);
        stopRecording("destroyProcess");
        // With the widget preference on, the floating widget returns after each recording, through
        // a job on O and later or a direct start before that.
        if (PrefsHelper.getInstance(App.getAppContext()).isEnabled("key_floating_show")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                BaseJob.scheduleJob("floating_job");
            } else {
                Intent i = new Intent(VideoCallRecorderService.this, FloatingViewService.class);
                startService(i);
            }

        }
        sensorManager.unregisterListener(shakeDetector);
    }

    private VirtualDisplay createVirtualDisplay() {
        return RecorderHelper.createVirtualDisplay(mediaProjection, mediaRecorder, this, screenWidth, screenHeight, densityDpi);
    }

    private void stopRecording(String message) {
        Logger.log("VideoCallRecorderService", "stopRecorderAndScreen>>>" + message);
        // Acts once per recording: a stop, even one whose stop() throws, nulls mediaRecorder and
        // the projection, so later calls from onDestroy or the projection callback do nothing.
        if (mediaProjection != null) {
            if (mediaRecorder != null) {
                // Scans outputPath through RecorderUtils.scanFile. With key_preview on, it opens
                // VideoViewActivity on the file in a new task.
                RecorderUtils.scanFile(this, outputPath);

                Logger.log("VideoCallRecorderService", "show preview>>>" + outputPath);

                if (PrefsHelper.getInstance(App.getAppContext()).isEnabled("key_preview")) {
                    Intent intent = new Intent(this, VideoViewActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("video_path", outputPath);
                    startActivity(intent);
                }
                try {
                    // Undoes the speakerphone and in-call mode set in startRecording. Failures are
                    // ignored so the recorder still gets released.
                    audioManager.setSpeakerphoneOn(false);
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                } catch (Exception ex) {
                }

                try {
                    // stop() throws if recording never started or captured nothing; its own catch
                    // keeps that from reaching onDestroy or the callback, and from skipping the
                    // releases below.
                    try {
                        mediaRecorder.stop();
                    } catch (RuntimeException ex) {
                        ex.printStackTrace();
                    }
                    mediaRecorder.release();
                    mediaRecorder = null;
                    // releaseProjection unregisters the callback before stopping the projection,
                    // so that stop does not call stopRecording again.
                    releaseProjection();
                    if (virtualDisplay != null)
                        virtualDisplay.release();
                    if (orientationListener != null)
                        orientationListener.disable();

                    readyToRecord = true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    private void finishService(boolean displayNormalMsg) {
        // false covers a missing projection or a SecurityException and leads to the permission
        // screen. true only stops the service.
        readyToRecord = false;
        if (!displayNormalMsg) {
            stopSelf();
            Intent intent = new Intent(App.getAppContext(), WindowPermissionActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("extra_call_type", callType);
            startActivity(intent);
        } else {
            stopSelf();
        }
    }

    private void releaseProjection() {
        if (mediaProjection != null) {
            mediaProjection.unregisterCallback(projectionCallback);
            mediaProjection.stop();
            mediaProjection = null;
        }
    }

    private class ProjectionCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            // When the projection ends, the recording is stopped. If stopRecording already ran,
            // its null checks make this do nothing.
            stopRecording("on stop");
        }
    }

    /**
     * On each rotation change, releases the current virtual display and builds a new one with the
     * same width and height. Exceptions are printed so the listener keeps running.
     */
    private class OrientationListener extends OrientationEventListener {
        OrientationListener(Context c) {
            super(c);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // Compares the display's rotation rather than the reported degrees, so small tilts
            // within one rotation do nothing.
            final int rotation = display.getRotation();

            if (rotation != lastRotation) {
                lastRotation = rotation;
                try {
                    if (virtualDisplay != null)
                        virtualDisplay.release();
                    virtualDisplay = createVirtualDisplay();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
