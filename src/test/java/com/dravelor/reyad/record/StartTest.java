/*
 * Checks the app's start. The Application is App and JobManager exists. MainActivity shows its
 * list, buttons and ad banner, and its buttons open SettingsActivity and EditedVideoActivity. The
 * start notification appears when its pref is on. The shortcut switch goes through overlay
 * permission and then schedules the floating job. After that, FloatingViewService is started when
 * MainActivity pauses and stopped both when SettingsActivity opens and when MainActivity resumes.
 */
package com.dravelor.reyad.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.util.PrefsHelper;

import com.dravelor.reyad.record.service.FloatingViewService;
import com.dravelor.reyad.record.view.App;
import com.dravelor.reyad.record.view.activity.EditedVideoActivity;
import com.dravelor.reyad.record.view.activity.MainActivity;
import com.dravelor.reyad.record.view.activity.SettingsActivity;
import com.evernote.android.job.JobManager;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

/** Job 1: the App starts its parts and MainActivity shows the main screen. */
public class StartTest extends AppTestBase {

    @Test
    public void mainScreenShowsListRecordButtonSwitchButtonsAndBanner() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof App);
        assertNotNull(JobManager.instance());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs work posted during setup, so the visibility checks below see the finished screen.
        shadowOf(Looper.getMainLooper()).idle();

        for (int id : new int[] {R.id.recycle_view_video, R.id.recorded_btn, R.id.switch_view_shortcut,
                R.id.settings_btn, R.id.edit_list_btn}) {
            // The resource entry name is the failure message, so a hidden view is named in the
            // report.
            assertTrue(activity.getResources().getResourceEntryName(id), activity.findViewById(id).isShown());
        }
        // the activity's banner container, after the list's frame (the list has one of its own)
        View frame = activity.findViewById(R.id.frame_layout);
        // The banner is found by its place in the layout, as the third child of the frame's
        // parent. The id check below confirms that the index still points at it.
        LinearLayout banner = (LinearLayout) ((ViewGroup) frame.getParent()).getChildAt(2);
        assertEquals(R.id.banner_container, banner.getId());
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The banner's first child must be an AdView, so the ad was attached at start.
        assertTrue(banner.getChildAt(0) instanceof AdView);

        activity.findViewById(R.id.settings_btn).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.edit_list_btn).performClick();
        assertEquals(EditedVideoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void notificationShownAtStartWhenEnabled() {
        App app = (App) RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // No notification exists before the pref is set.
        assertEquals(0, shadowOf(notifications).size());
        PrefsHelper.getInstance(app).putBoolean("key_noti_show", true);
        // Calling onCreate again re-runs the App's start with key_noti_show now true, and the
        // notification with id 111000 must then be posted.
        app.onCreate();
        assertNotNull(shadowOf(notifications).getNotification(111000));
    }

    @Test
    public void shortcutSwitchTurnsOverlayOnAndItShowsOnlyWhileAway() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        View shortcut = activity.findViewById(R.id.switch_view_shortcut);
        // As in the settings screen, the switch acts only while pressed.
        shortcut.setPressed(true);
        shortcut.performClick();
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        // The overlay permission request is started with request code 100.
        assertEquals(100, ask.requestCode);
        // the overlay page returns CANCELED also after a grant
        ShadowSettings.setCanDrawOverlays(true);
        // The result is CANCELED, but permission is already granted. The activity must still store
        // the key and schedule one floating_job request.
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        assertTrue(PrefsHelper.getInstance(app).isEnabled("key_floating_show"));
        assertEquals(1, JobManager.instance().getAllJobRequestsForTag("floating_job").size());

        // Pausing the activity starts FloatingViewService.
        controller.pause();
        assertEquals(FloatingViewService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // the settings screen, opened from here, takes the overlay away as well
        Robolectric.buildActivity(SettingsActivity.class).setup();
        assertEquals(FloatingViewService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Resuming MainActivity stops the service again.
        controller.resume();
        assertEquals(FloatingViewService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
