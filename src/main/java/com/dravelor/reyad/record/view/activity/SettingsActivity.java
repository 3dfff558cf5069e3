/*
 * Settings screen that hosts SettingsFragment and, like the main screen, switches the floating
 * view on and off around its own visibility. While "key_floating_show" is on, onPause starts the
 * floating view, through the "floating_job" job on O and later or the service directly before
 * that. If overlay permission is missing on M and later, it asks for it first with code 111.
 * onResume cancels that job and stops the service. A text link also writes a fixed video
 * resolution preference.
 */
package com.dravelor.reyad.record.view.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import app.ads.loader.BaseAdActivity;
import app.job.BaseJob;
import app.util.PrefsHelper;

import com.dravelor.reyad.record.R;
import com.dravelor.reyad.record.service.FloatingViewService;
import com.dravelor.reyad.record.view.App;
import com.dravelor.reyad.record.view.fragment.SettingsFragment;

public class SettingsActivity extends BaseAdActivity {


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 111 comes from the overlay request in onPause. That page never returns OK, so only
        // a grant starts the floating view, and the preference is left unchanged otherwise.
        if (requestCode == 111) {
            if (Settings.canDrawOverlays(this)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    BaseJob.scheduleJob("floating_job");
                } else {
                    startService(new Intent(SettingsActivity.this, FloatingViewService.class));
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setupActivity(R.layout.settings_activity, savedInstanceState);


        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.frame_layout, new SettingsFragment(), "settings");
        transaction.commit();


        ImageView imageView = (ImageView) findViewById(R.id.back_btn);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        TextView textView = (TextView) findViewById(R.id.alert_record);
        // The prompt text is HTML and is rendered with Html.fromHtml. Tapping it stores "640x640"
        // under "pref_video_res" and tells the user to record again.
        textView.setText(Html.fromHtml(getString(R.string.press_default)));
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PrefsHelper.getInstance(SettingsActivity.this).putString("pref_video_res", "640x640");
                Toast.makeText(SettingsActivity.this, "Update resolution. Please try to record now", Toast.LENGTH_LONG).show();
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();


        if (PrefsHelper.getInstance(App.getAppContext()).isEnabled("key_floating_show")) {
            // Without overlay permission, nothing is started here; the system page for this
            // package opens, and the grant is checked when it returns.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
                Uri uri = Uri.parse("package:" + App.getAppContext().getPackageName());
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri), 111);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                BaseJob.scheduleJob("floating_job");
            } else {
                startService(new Intent(this, FloatingViewService.class));
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // On return, the floating view is removed again. The job is cancelled by its tag on O and
        // later, and the service is stopped, as the main screen's onPause may have started it.
        if (PrefsHelper.getInstance(App.getAppContext()).isEnabled("key_floating_show")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                BaseJob.cancelByTag("floating_job");
            }
            stopService(new Intent(this, FloatingViewService.class));

        }
    }
}
