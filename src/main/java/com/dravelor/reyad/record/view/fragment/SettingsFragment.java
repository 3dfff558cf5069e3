/*
 * Shows the app's settings as switches, two spinners and share and rate buttons, storing each
 * choice in PrefsHelper. onCheckedChanged acts only while the switch is pressed, so setChecked
 * calls made by refreshSwitches or to undo a change never write preferences again. The floating
 * and touch switches first need system permissions; the overlay answer comes back in
 * onActivityResult under request 100. The spinner listeners store values only once the ready flags
 * are set at the end of onCreateView. The PIN switch writes its preference only from the dialog
 * callbacks, then refreshSwitches puts the switch back in step.
 */
package com.dravelor.reyad.record.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.job.BaseJob;
import app.util.DialogUtils;
import app.util.Logger;
import app.util.NotificationHelper;
import app.util.PointUtils;
import app.util.PrefsHelper;
import app.util.RecorderUtils;

import com.dravelor.reyad.record.R;
import com.dravelor.reyad.record.service.FloatingViewService;
import com.dravelor.reyad.record.view.App;

public class SettingsFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    /**
     * Set in onAttach; used as the context for every preference, toast and system call.
     */
    private Activity activity;
    private Switch notificationSwitch, floatingSwitch, micSwitch, touchSwitch, previewSwitch, shakeSwitch, pinSwitch, sdcardSwitch;
    private Spinner startTimeSpinner, videoResSpinner;
    /**
     * Both are false while onCreateView sets the initial selections and become true at its end;
     * each spinner listener stores a value only when its flag is true.
     */
    private boolean startTimeReady = false, videoResReady = false;
    /**
     * Filled by updatePointsText from the current point total.
     */
    private TextView totalPointText;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (Activity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.settings_view, container, false);
        notificationSwitch = (Switch) rootView.findViewById(R.id.switch_view_notification);
        floatingSwitch = (Switch) rootView.findViewById(R.id.switch_view_floating);
        micSwitch = (Switch) rootView.findViewById(R.id.switch_view_mic);
        touchSwitch = (Switch) rootView.findViewById(R.id.switch_view_touch);
        shakeSwitch = (Switch) rootView.findViewById(R.id.switch_view_shake_stop);
        previewSwitch = (Switch) rootView.findViewById(R.id.switch_view_show_preview);
        pinSwitch = (Switch) rootView.findViewById(R.id.switch_view_pin);
        sdcardSwitch = (Switch) rootView.findViewById(R.id.switch_view_sdcard);
        startTimeSpinner = (Spinner) rootView.findViewById(R.id.spinner_start_time);
        totalPointText= (TextView) rootView.findViewById(R.id.total_point);
        Button shareBtn = (Button) rootView.findViewById(R.id.share_app_btn);
        Button rateBtn = (Button) rootView.findViewById(R.id.rate_app_btn);

        shareBtn.setOnClickListener(this);
        rateBtn.setOnClickListener(this);
        notificationSwitch.setOnCheckedChangeListener(this);
        floatingSwitch.setOnCheckedChangeListener(this);
        micSwitch.setOnCheckedChangeListener(this);
        touchSwitch.setOnCheckedChangeListener(this);
        shakeSwitch.setOnCheckedChangeListener(this);
        previewSwitch.setOnCheckedChangeListener(this);
        pinSwitch.setOnCheckedChangeListener(this);
        sdcardSwitch.setOnCheckedChangeListener(this);
        startTimeSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                if (startTimeReady) {
                    Logger.log("ITEM_SELECTED", "onItemSelected>>position:" + position + ":adapterView:" + adapterView.isClickable());
                    // Stores the selected index, not its label, under key_start_time.
                    PrefsHelper.getInstance(activity).putInt("key_start_time", position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Restores the stored index without animation.
        startTimeSpinner.setSelection(PrefsHelper.getInstance(activity).getInt("key_start_time"), false);
        videoResSpinner = (Spinner) rootView.findViewById(R.id.spinner_video_res);
        loadVideoResolutions();
        videoResSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                if (videoResReady) {
                    // Stores the label string; loadVideoResolutions maps it back to a position
                    // through getResolutionPosition.
                    PrefsHelper.getInstance(activity).putString("pref_video_res", (String) videoResSpinner.getItemAtPosition(position));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        startTimeReady = true;
        videoResReady = true;
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, so every switch exists; the resulting setChecked calls are not
        // presses and store nothing.
        refreshSwitches();
    }

    private void toggleFloating(boolean isFloating) {
        // Below API 23 or with overlay permission already granted, the preference is saved at
        // once; otherwise the overlay permission page for this package opens with request 100 and
        // onActivityResult decides.
        if (isFloating) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(activity)) {
                PrefsHelper.getInstance(activity).putBoolean("key_floating_show", true);
                floatingSwitch.setChecked(true);
            } else {
                Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + App.getAppContext().getPackageName()));
                startActivityForResult(myIntent, 100);
            }
        } else {
            PrefsHelper.getInstance(activity).putBoolean("key_floating_show", false);
            floatingSwitch.setChecked(false);
        }
    }

    /**
     * Reads each preference back into its switch; shake and sdcard use getBoolean, the others
     * isEnabled. Callers use it to undo a switch change that was not accepted.
     */
    private void refreshSwitches() {
        notificationSwitch.setChecked(PrefsHelper.getInstance(activity).isEnabled("key_noti_show"));
        floatingSwitch.setChecked(PrefsHelper.getInstance(activity).isEnabled("key_floating_show"));
        micSwitch.setChecked(PrefsHelper.getInstance(activity).isEnabled("key_mic_call"));
        touchSwitch.setChecked(PrefsHelper.getInstance(activity).isEnabled("key_touch_call"));
        shakeSwitch.setChecked(PrefsHelper.getInstance(activity).getBoolean("key_shake_phone"));
        previewSwitch.setChecked(PrefsHelper.getInstance(activity).isEnabled("key_preview"));
        pinSwitch.setChecked(PrefsHelper.getInstance(activity).isEnabled("key_set_pin"));
        sdcardSwitch.setChecked(PrefsHelper.getInstance(activity).getBoolean("key_sdcard"));
        // The argument does not affect the text; the total is read from PointUtils.
        updatePointsText(0);
        Logger.log("ITEM_SELECTED", "update");
    }

    private void loadVideoResolutions() {
        // Entries come from RecorderUtils.getResolutions, the same list getResolutionPosition is
        // looked up against.
        ArrayAdapter adapter = new ArrayAdapter(activity, android.R.layout.simple_spinner_item, RecorderUtils.getResolutions(activity));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        videoResSpinner.setAdapter(adapter);
        videoResSpinner.setSelection(RecorderUtils.getResolutionPosition(PrefsHelper.getInstance(activity).getString("pref_video_res"), activity), false);
    }

    /**
     * status is the switch's new state and !status is passed as the dialog's last argument. A
     * valid PIN when turning on stores the flag and the PIN; when turning off only the flag is
     * cleared. An invalid PIN sets the flag opposite to status, so turning on with a wrong PIN
     * leaves key_set_pin false and the switch off after refreshSwitches.
     */
    private void showPinDialog(final boolean status) {
        DialogUtils.showPinDialog(activity, new DialogUtils.PinListener() {
            @Override
            public void onPinValid(String pin) {
                if (status) {
                    PrefsHelper.getInstance(activity).putBoolean("key_set_pin", true);
                    PrefsHelper.getInstance(activity).putString("key_pin", pin);
                } else {
                    PrefsHelper.getInstance(activity).putBoolean("key_set_pin", false);
                }
                refreshSwitches();
            }

            @Override
            public void onPinInvalid() {
                if (status) {
                    PrefsHelper.getInstance(activity).putBoolean("key_set_pin", false);
                } else {
                    PrefsHelper.getInstance(activity).putBoolean("key_set_pin", true);
                }
                refreshSwitches();
            }
        }, !status);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean status) {
        // Programmatic setChecked calls are not presses, so they fall through without writing
        // anything.
        if (compoundButton.isPressed()) {
            switch (compoundButton.getId()) {
                case R.id.switch_view_notification:
                    PrefsHelper.getInstance(activity).putBoolean("key_noti_show", status);
                    if (status) {
                        // Any shown notification is cancelled before a new one is shown, so
                        // turning the switch on twice leaves one.
                        NotificationHelper.cancelRecordingNotification();
                        NotificationHelper.showRecordingNotification(false, activity);
                    } else {
                        NotificationHelper.cancelRecordingNotification();
                    }
                    break;
                case R.id.switch_view_floating:
                    // The preference is written inside toggleFloating, only once overlay
                    // permission exists.
                    toggleFloating(status);
                    break;
                case R.id.switch_view_mic:
                    PrefsHelper.getInstance(activity).putBoolean("key_mic_call", status);
                    break;
                case R.id.switch_view_touch:
                    // Writes the show_touches system setting as 1 or 0. On API 23+ WRITE_SETTINGS is
                    // not granted at runtime: without it the system page that grants it opens, the
                    // switch goes back and the preference is not written.
                    if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                            || Settings.System.canWrite(activity))) {
                        PrefsHelper.getInstance(activity).putBoolean("key_touch_call", status);
                        if (status) {
                            Settings.System.putInt(activity.getContentResolver(), "show_touches", 1);
                        } else {
                            Settings.System.putInt(activity.getContentResolver(), "show_touches", 0);
                        }
                    } else {
                        touchSwitch.setChecked(!status);
                        startActivity(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                Uri.parse("package:" + App.getAppContext().getPackageName())));
                    }
                    break;
                case R.id.switch_view_shake_stop:
                    PrefsHelper.getInstance(activity).putBoolean("key_shake_phone", status);
                    break;
                case R.id.switch_view_show_preview:
                    PrefsHelper.getInstance(activity).putBoolean("key_preview", status);
                    break;
                case R.id.switch_view_pin:
                    // The switch state is not saved here; the dialog callbacks save it and refresh
                    // the switch.
                    showPinDialog(status);
                    break;
                case R.id.switch_view_sdcard:
                    // Turning the SD card option off is allowed only when
                    // PointUtils.isDisabled() is true; otherwise the switch is forced back on
                    // and a message is shown.
                    if (status) {
                        PrefsHelper.getInstance(activity).putBoolean("key_sdcard", true);
                        sdcardSwitch.setChecked(true);
                    } else {
                        if (PointUtils.isDisabled()) {
                            PrefsHelper.getInstance(activity).putBoolean("key_sdcard", false);
                            sdcardSwitch.setChecked(false);
                        } else {
                            sdcardSwitch.setChecked(true);
                            Toast.makeText(activity, R.string.not_aval, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.share_app_btn:
                // Both buttons hand the activity to RecorderUtils.
                RecorderUtils.shareApp(activity);
                break;
            case R.id.rate_app_btn:
                RecorderUtils.rateApp(activity);
                break;
        }
    }

    private void updatePointsText(int points){
        // R.string.total_point is a format string filled with the total from
        // PointUtils.getTotalPoints.
        String text = String.format(activity.getString(R.string.total_point),PointUtils.getTotalPoints(activity));
        totalPointText.setText(text);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // overlay permission request
        if (requestCode == 100) {
            // The settings page never returns OK, so the grant itself is read. On a grant the
            // floating view starts through a scheduled job on API 26+, or directly as a service
            // below that; otherwise the preference and switch are turned off.
            if (Settings.canDrawOverlays(activity)) {
                PrefsHelper.getInstance(activity).putBoolean("key_floating_show", true);
                floatingSwitch.setChecked(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    BaseJob.scheduleJob("floating_job");
                } else {
                    activity.startService(new Intent(activity, FloatingViewService.class));
                }
            } else {
                PrefsHelper.getInstance(activity).putBoolean("key_floating_show", false);
                floatingSwitch.setChecked(false);
                Toast.makeText(activity, R.string.draw_over, Toast.LENGTH_SHORT).show();
            }
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }


}
