/*
 * Drives SettingsActivity in Robolectric and checks what each control leaves behind: PrefsHelper
 * keys, posted or cancelled notifications, started intents, toasts, scheduled jobs and system
 * settings. Before each test, open() builds a fresh activity and reads the app and prefs, and
 * every test works through those three fields. Switch taps go through press(), so the activity's
 * listeners see them as a user's. Steps inside a test depend on earlier ones. The PIN must be set
 * before it can be turned off, and the floating switch toggles directly only after overlay
 * permission was granted.
 */
package com.dravelor.reyad.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import app.util.NotificationHelper;
import app.util.PrefsHelper;

import com.dravelor.reyad.record.view.activity.SettingsActivity;
import com.evernote.android.job.JobManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** Jobs 10 and 11: the settings screen and the PIN. */
public class SettingsTest extends AppTestBase {
    /**
     * Filled anew by open() before every test.
     */
    private Application app;
    private SettingsActivity activity;
    private PrefsHelper prefs;

    /**
     * setup() takes the activity through create, start and resume, so its views exist and their
     * listeners are attached before any test touches them.
     */
    @Before
    public void open() {
        app = RuntimeEnvironment.getApplication();
        prefs = PrefsHelper.getInstance(app);
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** A user's tap: the switches act only while pressed. */
    private Switch press(int id) {
        Switch view = activity.findViewById(id);
        view.setPressed(true);
        view.performClick();
        // The pressed state is cleared right after the click, so any later change the activity
        // makes to the switch is not taken as another user tap.
        view.setPressed(false);
        return view;
    }

    @Test
    public void switchesStoreTheirKeys() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first press turns the notification on. A notification with id 111000 must then be
        // posted.
        press(R.id.switch_view_notification);
        assertTrue(prefs.isEnabled("key_noti_show"));
        assertNotNull(shadowOf(notifications).getNotification(111000));
        // Posting again through NotificationHelper with false replaces the notification under the
        // same id, and the test expects two actions on it.
        NotificationHelper.showRecordingNotification(false, activity);
        assertEquals(2, shadowOf(notifications).getNotification(111000).actions.length);
        // A second press turns the key off and must cancel the notification.
        press(R.id.switch_view_notification);
        assertFalse(prefs.isEnabled("key_noti_show"));
        assertNull(shadowOf(notifications).getNotification(111000));

        press(R.id.switch_view_mic);
        assertTrue(prefs.isEnabled("key_mic_call"));
        press(R.id.switch_view_shake_stop);
        // Read with getBoolean, not isEnabled. Unlike the switches around it, one press leaves
        // this key false.
        assertFalse(prefs.getBoolean("key_shake_phone"));
        press(R.id.switch_view_show_preview);
        assertTrue(prefs.isEnabled("key_preview"));

        ShadowAppOpsManager ops = shadowOf(app.getSystemService(AppOpsManager.class));
        // With WRITE_SETTINGS denied, the touch switch springs back to unchecked. The activity
        // opens the write-settings page instead of storing the key.
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertFalse(press(R.id.switch_view_touch).isChecked());
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(prefs.isEnabled("key_touch_call"));
        // Once the app op is allowed, the same press stores the key and also writes show_touches =
        // 1 into the system settings.
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        press(R.id.switch_view_touch);
        assertTrue(prefs.isEnabled("key_touch_call"));
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), "show_touches", 0));

        // The sdcard switch stays checked but only shows the not_aval toast.
        Switch sdcard = press(R.id.switch_view_sdcard);
        assertTrue(sdcard.isChecked());
        assertEquals(app.getString(R.string.not_aval), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Pressing does not enable the floating view at once. The activity asks for overlay permission
     * first and decides on the permission, not on the result code.
     */
    @Test
    public void floatingSwitchGoesThroughOverlayPermission() {
        press(R.id.switch_view_floating);
        assertFalse(prefs.isEnabled("key_floating_show"));
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.intent.getAction());
        // the settings page returns CANCELED also after a grant
        ShadowSettings.setCanDrawOverlays(true);
        // The result is delivered as CANCELED with the permission already granted. The key must
        // still turn on, and one floating_job request must be scheduled.
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        assertTrue(prefs.isEnabled("key_floating_show"));
        assertEquals(1, JobManager.instance().getAllJobRequestsForTag("floating_job").size());

        // With the permission in place, further presses toggle the key off and on.
        press(R.id.switch_view_floating);
        assertFalse(prefs.isEnabled("key_floating_show"));
        press(R.id.switch_view_floating);
        assertTrue(prefs.isEnabled("key_floating_show"));
    }

    @Test
    public void spinnersStoreAndShowTheirValuesAndAlertLineSets640() {
        Spinner delay = activity.findViewById(R.id.spinner_start_time);
        Spinner resolution = activity.findViewById(R.id.spinner_video_res);
        // setSelection posts the item-selected callback to the main looper, so the idle() below
        // must run before prefs are read. Delay position 2 is stored as the int 2, and resolution
        // position 4 as the string "640x480".
        delay.setSelection(2);
        resolution.setSelection(4);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, prefs.getInt("key_start_time"));
        assertEquals("640x480", prefs.getString("pref_video_res"));

        // A second activity reads the stored values back into its spinners. With no points earned,
        // its point line reads "Total points: 0".
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(2, ((Spinner) again.findViewById(R.id.spinner_start_time)).getSelectedItemPosition());
        assertEquals("640x480", ((Spinner) again.findViewById(R.id.spinner_video_res)).getSelectedItem());
        assertEquals("Total points: 0", ((TextView) again.findViewById(R.id.total_point)).getText().toString());

        // The alert line overrides the stored resolution with 640x640.
        again.findViewById(R.id.alert_record).performClick();
        assertEquals("640x640", prefs.getString("pref_video_res"));
    }

    @Test
    public void shareAndRateTheApp() {
        // Share starts a chooser whose EXTRA_INTENT holds the ACTION_SEND intent, and its text
        // ends with this package's id. Rate opens the market details URI directly.
        activity.findViewById(R.id.share_app_btn).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=" + app.getPackageName()));
        activity.findViewById(R.id.rate_app_btn).performClick();
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), rate.getDataString());
    }

    /**
     * Fills both PIN fields and presses the set button. The check dialog hides the retype field,
     * so callers pass "" for it there.
     */
    private void enterPin(Dialog dialog, String pin, String retype) {
        ((EditText) dialog.findViewById(R.id.enter_pin_edit)).setText(pin);
        ((EditText) dialog.findViewById(R.id.retype_pin_edit)).setText(retype);
        dialog.findViewById(R.id.set_pin_btn).performClick();
    }

    @Test
    public void pinIsSetTwiceEqualAndTurnedOffOnlyWithTheRightOne() {
        // First round, with no PIN yet: empty fields put an error on both edits, and a mismatch
        // puts pin_not on the retype edit and leaves the key off. Only equal entries store
        // key_pin, enable the key and close the dialog.
        press(R.id.switch_view_pin);
        Dialog set = ShadowDialog.getLatestDialog();
        enterPin(set, "", "");
        assertEquals(app.getString(R.string.enter_pin), ((EditText) set.findViewById(R.id.enter_pin_edit)).getError());
        assertEquals(app.getString(R.string.retype_pin), ((EditText) set.findViewById(R.id.retype_pin_edit)).getError());
        enterPin(set, "1234", "1243");
        assertEquals(app.getString(R.string.pin_not), ((EditText) set.findViewById(R.id.retype_pin_edit)).getError());
        assertFalse(prefs.isEnabled("key_set_pin"));
        enterPin(set, "1234", "1234");
        assertTrue(prefs.isEnabled("key_set_pin"));
        assertEquals("1234", prefs.getString("key_pin"));
        assertFalse(set.isShowing());

        // Second round, with a PIN set: the press opens a check dialog with the retype field gone.
        // A wrong PIN leaves both the key and the switch on. Only the stored "1234" turns both
        // off.
        Switch pinSwitch = press(R.id.switch_view_pin);
        Dialog check = ShadowDialog.getLatestDialog();
        assertEquals(android.view.View.GONE, check.findViewById(R.id.retype_pin_edit).getVisibility());
        enterPin(check, "0000", "");
        assertTrue(prefs.isEnabled("key_set_pin"));
        assertTrue(pinSwitch.isChecked());
        enterPin(check, "1234", "");
        assertFalse(prefs.isEnabled("key_set_pin"));
        assertFalse(pinSwitch.isChecked());
    }
}
