/*
 * Gets the storage and audio permissions, then the user's screen-capture consent, with no UI of
 * its own beyond those prompts. On approval it stores the MediaProjection in App and broadcasts
 * the start action to RecordingBroadcastReceiver, passing on the call type. Control runs from
 * onCreate to a permission request with code 11, then to onRequestPermissionsResult, which
 * launches the capture intent with code 1001, and finally to onActivityResult. If the permissions
 * are already held, onCreate goes straight to the capture request.
 */
package com.dravelor.reyad.record.view.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.util.Logger;
import app.util.NotificationHelper;

import com.dravelor.reyad.record.broadcastreceiver.RecordingBroadcastReceiver;
import com.dravelor.reyad.record.view.App;

/**
 * This Activity is to handle Screen cast permissions.
 * It has no UI except to grant permission.
 */
public class WindowPermissionActivity extends Activity {

    /**
     * Assigned on both paths that launch request 1001, and used in onActivityResult to turn the
     * consent result into a MediaProjection.
     */
    MediaProjectionManager projectionManager;

    /**
     * Read from "extra_call_type", defaulting to 0, and passed on unchanged in the start
     * broadcast.
     */
    int callType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Orientation is left unspecified on Android O and later and fixed to portrait on older
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        callType = getIntent().getIntExtra("extra_call_type", 0);
        // If either write storage or record audio is missing, all three permissions, including
        // read storage, are requested under code 11.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE}, 11);
        } else {
            projectionManager = (MediaProjectionManager) getSystemService
                    (Context.MEDIA_PROJECTION_SERVICE);

            startActivityForResult(projectionManager.createScreenCaptureIntent(),
                    1001);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {

                // Stores the projection app-wide before broadcasting, so the receiver's start
                // action has it available; the activity then finishes.
                App.setMediaProjection(projectionManager.getMediaProjection(resultCode, data));
                Intent intent = new Intent(this, RecordingBroadcastReceiver.class);
                intent.putExtra("extra_call_type", callType);
                intent.setAction(NotificationHelper.startAction);
                sendBroadcast(intent);
                finish();
            } else {
                // On denial a toast is shown and this screen, which has no UI, is closed.
                Toast.makeText(this, "Screen Cast Permission Denied", Toast.LENGTH_SHORT).show();
                finish();
            }
        } else {
            Logger.log("WindowPermissionActivity", "Unknown request code: " + requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Write storage and record audio, the two that onCreate checks, must both be granted.
        // Otherwise no capture request is made and this screen closes.
        if (requestCode == 11 && grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            projectionManager = (MediaProjectionManager) getSystemService
                    (Context.MEDIA_PROJECTION_SERVICE);

            startActivityForResult(projectionManager.createScreenCaptureIntent(),
                    1001);
        } else {
            finish();
        }
    }

}
