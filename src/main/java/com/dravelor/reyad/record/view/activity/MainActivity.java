/*
 * Main screen: it hosts the recorded-video list fragment, links to the settings and edited-video
 * screens, and controls the floating shortcut. The shortcut state lives in the "key_floating_show"
 * preference, which the switch mirrors. onResume syncs the switch from that preference and stops
 * FloatingViewService, and onPause starts the service again while the preference is on, so the
 * floating view runs only while this screen is away. Turning the switch on may first pass through
 * the overlay-permission page, which is finished in onActivityResult with code 100. Permission
 * results are also forwarded to the list fragment.
 */
package com.dravelor.reyad.record.view.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import app.ads.loader.AdSettings;
import app.ads.loader.BaseAdActivity;
import app.ads.loader.InterstitialAdManager;
import app.job.BaseJob;
import app.util.Logger;
import app.util.PrefsHelper;

import com.dravelor.reyad.record.R;
import com.dravelor.reyad.record.service.FloatingViewService;
import com.dravelor.reyad.record.view.App;
import com.dravelor.reyad.record.view.fragment.RecordedVideoListFragment;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.StartAppSDK;

public class MainActivity extends BaseAdActivity {


    /**
     * Kept so that permission results can be passed on to the fragment; it is set in onCreate
     * before anything can call back.
     */
    RecordedVideoListFragment recordFragment;
    private Switch shortcutSwitch;

    /**
     * Works from a non-activity context because of NEW_TASK. REORDER_TO_FRONT brings an existing
     * instance forward instead of stacking a new one, and in that case onNewIntent runs.
     */
    public static void startVideoList(Context context) {
        Logger.log("MainActivity", "startVideoListFragment");
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 100 is the overlay-permission screen opened by toggleFloating, on M and later. That
        // screen never returns OK, so the grant itself is read. A grant turns the floating
        // shortcut on, using a job on O and later and the service directly below O. Otherwise the
        // preference and switch are turned off.
        if (requestCode == 100) {
            if (Settings.canDrawOverlays(this)) {
                PrefsHelper.getInstance(MainActivity.this).putBoolean("key_floating_show", true);
                shortcutSwitch.setChecked(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    BaseJob.scheduleJob("floating_job");
                } else {
                    startService(new Intent(MainActivity.this, FloatingViewService.class));
                }
            } else {
                PrefsHelper.getInstance(MainActivity.this).putBoolean("key_floating_show", false);
                shortcutSwitch.setChecked(false);
                Toast.makeText(this, R.string.draw_over, Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The ad SDK is initialised again with the same id as in App, before setupActivity builds
        // the layout.
        StartAppSDK.init(this, getString(R.string.START_APP_ID));
        setupActivity(R.layout.main_layout, savedInstanceState);
        shortcutSwitch = (Switch) findViewById(R.id.switch_view_shortcut);
        recordFragment = new RecordedVideoListFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.frame_layout, recordFragment, "record");
        // commitAllowingStateLoss lets the add go through even after state has been saved, at the
        // cost that the transaction may not survive a restore.
        transaction.commitAllowingStateLoss();
        ImageView imageView = (ImageView) findViewById(R.id.settings_btn);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startSettingsWithAnimation(MainActivity.this);
            }
        });

        ImageView imageViewView = (ImageView) findViewById(R.id.edit_list_btn);
        imageViewView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openActivity(EditedVideoActivity.class);
            }
        });

        // Like the edit-list button, this button also opens EditedVideoActivity.
        ImageView imageNewView = (ImageView) findViewById(R.id.new_btn);
        imageNewView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openActivity(EditedVideoActivity.class);
            }
        });
        shortcutSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only user touches count here. isPressed is false when onResume or toggleFloating
                // call setChecked, so those changes made in code never loop back into
                // toggleFloating.
                if (buttonView.isPressed()) {
                    switch (buttonView.getId()) {
                        case R.id.switch_view_shortcut: {
                            toggleFloating(isChecked);
                            break;
                        }
                    }
                }
            }
        });

        addBanner((LinearLayout) findViewById(R.id.banner_container));

        // If either storage write or audio recording is missing, all three permissions, including
        // read storage, are requested with code 11. The result arrives in
        // onRequestPermissionsResult below.
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                != PackageManager.PERMISSION_GRANTED
                || (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO))
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE}, 11);
        }


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the shared interstitial manager together with this screen.
        InterstitialAdManager.getInstance().release();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // When adLimit is 1, the ad SDK is given the back press first, before the activity
            // handles it.
            if (AdSettings.adLimit == 1) {
                StartAppAd.onBackPressed(this);
            }
            super.onBackPressed();
            // Handled here, so the key-up does not run the back handling a second time.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        Logger.log("MainActivity", "onNewIntent>>>>");
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();


        // Leaving this screen with the shortcut on starts the floating view service, and onResume
        // stops it again.
        if (PrefsHelper.getInstance(App.getAppContext()).isEnabled("key_floating_show")) {
            startService(new Intent(this, FloatingViewService.class));
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every result, whatever its request code, is passed on to the list fragment as well.
        if (recordFragment != null)
            recordFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    @Override
    protected void onResume() {
        super.onResume();


        // The switch follows the stored preference on each return, for example after it was
        // changed in Settings. The service is stopped so that the floating view runs only while
        // this screen is away.
        boolean isShowEnable = PrefsHelper.getInstance(this).isEnabled("key_floating_show");
        shortcutSwitch.setChecked(isShowEnable);
        if (isShowEnable) {
            stopService(new Intent(this, FloatingViewService.class));
        }


    }

    /**
     * Switching on while overlay permission is missing on M and later opens the system page for
     * this package, and the preference is only written later in onActivityResult. Otherwise the
     * preference and switch are set directly, and the service follows on the next onPause.
     * Switching off only clears the preference and the switch.
     */
    private void toggleFloating(boolean checked) {
        if (checked) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
                Uri uri = Uri.parse("package:" + App.getAppContext().getPackageName());
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri), 100);
            } else {
                PrefsHelper.getInstance(MainActivity.this).putBoolean("key_floating_show", true);
                shortcutSwitch.setChecked(true);
            }
        } else {
            PrefsHelper.getInstance(MainActivity.this).putBoolean("key_floating_show", false);
            shortcutSwitch.setChecked(false);
        }
    }


    /**
     * Opens SettingsActivity from any context, and reuses an existing instance when one is
     * present.
     */
    public static void startSettings(Context context) {
        Logger.log("MainActivity", "startSettingsFragment");
        Intent intent = new Intent(context, SettingsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }


    /**
     * Activity-only variant: a normal start followed by a right-to-left slide. The transition must
     * be set right after startActivity to apply to it.
     */
    public static void startSettingsWithAnimation(Activity activity) {
        Logger.log("MainActivity", "startSettingsFragment");
        activity.startActivity(new Intent(activity, SettingsActivity.class));
        activity.overridePendingTransition(R.anim.slide_in_right_activity, R.anim.slide_out_left_activity);
    }


}
