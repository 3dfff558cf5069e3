/*
 * Follows recording from start to finish with Robolectric, standing in for the system where the
 * app depends on it. It returns a screen-capture consent intent, runs android-job requests through
 * PlatformAlarmService, and starts, stops and destroys services through ServiceControllers. The
 * flow goes from a record click or a start broadcast, to consent, to a scheduled job under
 * RECORD_TAG, to VideoCallRecorderService, which needs App's media projection to record. Stopping
 * comes from the notification, a shake or the overlay. Tests read service internals such as
 * mediaRecorder, outputPath and mediaProjection by reflection, check notification ids 111000 and
 * 222000, and rely on AppTestBase to clear the projection and job manager between tests.
 */
package com.dravelor.reyad.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Sensor;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import app.data.files.FileDao;
import app.job.AppJobCreator;
import app.job.BaseJob;
import app.job.FloatingJob;
import app.job.VideoCallJob;
import app.util.NotificationHelper;
import app.util.PrefsHelper;
import app.util.ShakeDetector;

import com.dravelor.reyad.record.service.FloatingViewService;
import com.dravelor.reyad.record.service.VideoCallRecorderService;
import com.dravelor.reyad.record.view.App;
import com.dravelor.reyad.record.view.activity.MainActivity;
import com.dravelor.reyad.record.view.activity.SettingsActivity;
import com.dravelor.reyad.record.view.activity.VideoViewActivity;
import com.dravelor.reyad.record.view.activity.WindowPermissionActivity;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.v14.PlatformAlarmService;

import java.time.Duration;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 2, 3, 4, 12 and 15: record, stop, the notification, the floating overlay and the jobs. */
public class RecordFlowTest extends AppTestBase {
    /**
     * The tag under which the recording job is scheduled; the floating overlay uses
     * "floating_job".
     */
    private static final String RECORD_TAG = "cleaner_service_job_tag";
    private Application app;

    @Before
    public void grant() {
        // Storage and audio permissions are granted before each test, so the flows run past their
        // permission checks.
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen-capture consent as the system returns it. */
    private static Intent consent() {
        Bundle extras = new Bundle();
        // MediaProjectionManager.getMediaProjection reads the projection binder from this extra,
        // so any Binder here yields a usable projection.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Binder());
        return new Intent().putExtras(extras);
    }

    /** Runs the pending job with the tag as the system would. */
    private void runJob(String tag) {
        // Exactly one pending request is expected. Its id is passed to PlatformAlarmService's
        // protected onHandleWork, which runs the job the way android-job's alarm path does.
        Set<JobRequest> requests = JobManager.instance().getAllJobRequestsForTag(tag);
        assertEquals(1, requests.size());
        PlatformAlarmService service = Robolectric.buildService(PlatformAlarmService.class).create().get();
        ReflectionHelpers.callInstanceMethod(service, "onHandleWork", ReflectionHelpers.ClassParameter.from(
                Intent.class, new Intent().putExtra("EXTRA_JOB_ID", requests.iterator().next().getJobId())));
    }

    private ServiceController<VideoCallRecorderService> startRecorderWithProjection() {
        MediaProjectionManager manager = (MediaProjectionManager) app.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // The projection is set before the service starts. Without it, the service asks for
        // consent instead of recording.
        App.setMediaProjection(manager.getMediaProjection(Activity.RESULT_OK, consent()));
        return Robolectric.buildService(VideoCallRecorderService.class, new Intent()).create().startCommand(0, 1);
    }

    private static MediaRecorder recorder(ServiceController<VideoCallRecorderService> service) {
        return ReflectionHelpers.getField(service.get(), "mediaRecorder");
    }

    private Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    @Test
    public void recordButtonAsksConsentThenJobStartsRecorderAndButtonShowsStop() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ImageView recordButton = activity.findViewById(R.id.recorded_btn);
        recordButton.performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Only the low 16 bits of the request code are compared, so any higher bits added to it
        // are ignored.
        assertEquals(1001, request.requestCode & 0xffff);
        // A granted consent stores the projection at once and switches the button to the stop
        // icon, before any recording has started.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, consent());
        assertNotNull(App.getMediaProjection());
        assertEquals(R.drawable.stop_rec, shadowOf(recordButton.getDrawable()).getCreatedFromResId());
        idle();

        // The job does not record by itself. It starts the recorder service, and the test then
        // builds that service from the started intent.
        runJob(RECORD_TAG);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(VideoCallRecorderService.class.getName(), started.getComponent().getClassName());
        ServiceController<VideoCallRecorderService> service =
                Robolectric.buildService(VideoCallRecorderService.class, started).create().startCommand(0, 1);

        // A running recording means the recorder is in its recording state, a virtual display
        // exists, and the output path has already been saved as a visible row.
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder(service)).getState());
        assertNotNull(ReflectionHelpers.getField(service.get(), "virtualDisplay"));
        String path = ReflectionHelpers.getField(service.get(), "outputPath");
        Cursor rows = new FileDao(app).queryList(0, 5, false);
        assertTrue(rows.moveToFirst());
        assertEquals(path, rows.getString(rows.getColumnIndex("file_path")));
        assertEquals(1, rows.getInt(rows.getColumnIndex("visibility")));
        rows.close();
        // recording: the notification's start action is cleared, stop stays
        Notification shown = notification(111000);
        // While recording, the first notification action has no intent and the second, stop, still
        // has one.
        assertNull(shown.actions[0].actionIntent);
        assertNotNull(shown.actions[1].actionIntent);

        // A second click on the same button stops the service and restores the record icon.
        recordButton.performClick();
        idle();
        assertEquals(VideoCallRecorderService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(R.drawable.record_btn, shadowOf(recordButton.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void notificationStopEndsRecordingScansOpensPreviewAndBringsOverlayBack() throws Exception {
        // Both prefs are on, so stopping must also open the preview and schedule the floating
        // overlay job again.
        PrefsHelper.getInstance(app).putBoolean("key_preview", true);
        PrefsHelper.getInstance(app).putBoolean("key_floating_show", true);
        ServiceController<VideoCallRecorderService> service = startRecorderWithProjection();
        MediaRecorder recorder = recorder(service);
        String path = ReflectionHelpers.getField(service.get(), "outputPath");

        // Fires the notification's stop action, which must lead to the service being stopped.
        notification(111000).actions[1].actionIntent.send();
        idle();
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(VideoCallRecorderService.class.getName(), stopped.getComponent().getClassName());
        // Robolectric does not destroy a stopped service, so destroy is called to run the cleanup
        // being checked: release, projection cleared, media scan, preview, notification 222000,
        // the floating job and normal audio mode.
        service.destroy();

        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        assertNull(ReflectionHelpers.getField(service.get(), "mediaProjection"));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(path));
        Intent preview = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoViewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(path, preview.getStringExtra("video_path"));
        assertNotNull(notification(222000));
        assertEquals(1, JobManager.instance().getAllJobRequestsForTag("floating_job").size());
        assertEquals(AudioManager.MODE_NORMAL, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getMode());
    }

    @Test
    public void stopThatThrowsStillReleasesRecorderAndProjection() {
        ServiceController<VideoCallRecorderService> service = startRecorderWithProjection();
        // as on a device when the recording is stopped before any data came
        MediaRecorder failing = new MediaRecorder() {
            // The recorder's stop throws, yet destroy must still release it and clear the
            // projection.
            @Override public void stop() { throw new RuntimeException("stop failed"); }
        };
        ReflectionHelpers.setField(service.get(), "mediaRecorder", failing);
        service.destroy();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(failing).getState());
        assertNull(ReflectionHelpers.getField(service.get(), "mediaProjection"));
    }

    @Test
    public void stopDuringStartDelayPreventsTheStart() {
        // Delay index 1 is 3 seconds. The stop broadcast is sent before those 3 seconds pass, so
        // no recording job is ever scheduled.
        PrefsHelper.getInstance(app).putInt("key_start_time", 1);
        app.sendBroadcast(new Intent(app, com.dravelor.reyad.record.broadcastreceiver.RecordingBroadcastReceiver.class)
                .setAction(NotificationHelper.startAction));
        idle();
        app.sendBroadcast(new Intent(app, com.dravelor.reyad.record.broadcastreceiver.RecordingBroadcastReceiver.class)
                .setAction(NotificationHelper.stopAction));
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(JobManager.instance().getAllJobRequestsForTag(RECORD_TAG).isEmpty());

        // without the stop, the start comes after the 3 s delay and not before
        app.sendBroadcast(new Intent(app, com.dravelor.reyad.record.broadcastreceiver.RecordingBroadcastReceiver.class)
                .setAction(NotificationHelper.startAction));
        // Without a stop, nothing is scheduled at 2900 ms and exactly one job exists at 3100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertTrue(JobManager.instance().getAllJobRequestsForTag(RECORD_TAG).isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, JobManager.instance().getAllJobRequestsForTag(RECORD_TAG).size());
    }

    @Test
    public void withoutProjectionServiceAsksConsentAndPermissionActivitySendsStart() {
        // With no projection set, starting the service with call type 1 opens
        // WindowPermissionActivity instead of recording.
        Robolectric.buildService(VideoCallRecorderService.class, new Intent().putExtra("extra_call_type", 1))
                .create().startCommand(0, 1);
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(WindowPermissionActivity.class.getName(), ask.getComponent().getClassName());

        WindowPermissionActivity activity = Robolectric.buildActivity(WindowPermissionActivity.class, ask).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The permission activity asks for consent with code 1001. On OK it stores the projection,
        // finishes, and broadcasts a start that keeps the call type 1.
        assertEquals(1001, request.requestCode);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, consent());
        assertNotNull(App.getMediaProjection());
        assertTrue(activity.isFinishing());
        Intent start = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(NotificationHelper.startAction, start.getAction());
        assertEquals(1, start.getIntExtra("extra_call_type", 0));
    }

    @Test
    public void permissionActivityWithoutAudioGrantAsksNoConsentAndCloses() {
        // Audio is denied, so the activity first requests permissions (code 11) rather than asking
        // for consent.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        WindowPermissionActivity activity = Robolectric.buildActivity(WindowPermissionActivity.class).setup().get();
        assertEquals(11, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // The second result is denied, so no consent request follows and the activity closes.
        activity.onRequestPermissionsResult(11, shadowOf(activity).getLastRequestedPermission().requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shakeStopsRecording() {
        ServiceController<VideoCallRecorderService> service = startRecorderWithProjection();
        ShakeDetector detector = ReflectionHelpers.getField(service.get(), "shakeDetector");
        // The pref is set after the detector is obtained but before the event, so it is checked
        // when a shake arrives. 30 on x counts as a shake and stops the service.
        PrefsHelper.getInstance(app).putBoolean("key_shake_phone", true);
        detector.onSensorChanged(SensorEventBuilder.newBuilder(
                ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), new float[] {30f, 0f, 0f}).build());
        idle();
        assertEquals(VideoCallRecorderService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void floatingOverlayTogglesMovesRecordsAndCloses() {
        PrefsHelper.getInstance(app).putBoolean("key_floating_show", true);
        ServiceController<FloatingViewService> controller = Robolectric.buildService(FloatingViewService.class).create();
        FloatingViewService service = controller.get();
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // The overlay is the first view added to the window manager, and it uses the app overlay
        // window type.
        View overlay = ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews().get(0);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type);
        View root = overlay.findViewById(R.id.root_container);
        View expanded = overlay.findViewById(R.id.expanded_container);

        // A 2-pixel move between down and up counts as a tap, which opens the expanded panel.
        touch(service, root, MotionEvent.ACTION_DOWN, 10, 10);
        touch(service, root, MotionEvent.ACTION_UP, 12, 12);
        assertEquals(View.VISIBLE, expanded.getVisibility());
        touch(service, root, MotionEvent.ACTION_DOWN, 10, 10);
        // The drag moves by 50 and 140 pixels. Final values of x 50 and y 240 mean the window
        // started at 0 and 100 and moved by exactly the finger's offset, while the panel stays
        // open.
        touch(service, root, MotionEvent.ACTION_MOVE, 60, 150);
        touch(service, root, MotionEvent.ACTION_UP, 60, 150);
        assertEquals(View.VISIBLE, expanded.getVisibility());
        assertEquals(50, params.x);
        assertEquals(240, params.y);

        ImageView record = overlay.findViewById(R.id.record_btn);
        // The first click schedules the recording job and shows the stop icon. The second click
        // broadcasts the stop action and restores the record icon.
        record.performClick();
        assertEquals(1, JobManager.instance().getAllJobRequestsForTag(RECORD_TAG).size());
        assertEquals(R.drawable.stop_rec, shadowOf(record.getDrawable()).getCreatedFromResId());
        record.performClick();
        assertEquals(NotificationHelper.stopAction, shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals(R.drawable.record_btn, shadowOf(record.getDrawable()).getCreatedFromResId());

        overlay.findViewById(R.id.settings_btn).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        overlay.findViewById(R.id.video_list_btn).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Close turns the pref off and stops the service itself; the overlay view is removed only
        // when the service is destroyed.
        overlay.findViewById(R.id.close_btn).performClick();
        assertFalse(PrefsHelper.getInstance(app).isEnabled("key_floating_show"));
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews().isEmpty());
    }

    private static void touch(FloatingViewService service, View view, int action, float x, float y) {
        // Builds a single-pointer event at the current uptime and passes it straight to the
        // service's onTouch, without going through view dispatch.
        long now = SystemClock.uptimeMillis();
        service.onTouch(view, MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void jobCreatorMapsTagsJobsStartServicesAndCancelRemoves() {
        AppJobCreator creator = new AppJobCreator();
        // Each known tag maps to its job class, and an unknown tag gives null.
        assertTrue(creator.create(RECORD_TAG) instanceof VideoCallJob);
        assertTrue(creator.create("floating_job") instanceof FloatingJob);
        assertNull(creator.create("other"));

        // Scheduling and running the floating job starts FloatingViewService.
        BaseJob.scheduleJob("floating_job");
        runJob("floating_job");
        assertEquals(FloatingViewService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        BaseJob.scheduleJob(RECORD_TAG);
        // Cancelling by tag removes the pending request before it runs.
        BaseJob.cancelByTag(RECORD_TAG);
        assertTrue(JobManager.instance().getAllJobRequestsForTag(RECORD_TAG).isEmpty());
    }
}
