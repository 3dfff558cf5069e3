/*
 * Shows a draggable overlay widget with record, settings, video-list and close buttons. onCreate
 * inflates the layout, adds it to the window at a top-left offset and registers with
 * BroadcastManager. onTouch drags the window and toggles the expanded panel on taps, and onClick
 * starts or stops recording. onEvent keeps isRecording and the record icon in step with broadcast
 * events. onDestroy removes the window and unregisters, so both are tied to the service's
 * lifetime.
 */
package com.dravelor.reyad.record.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import app.job.BaseJob;
import app.util.BroadcastManager;
import app.util.Logger;
import app.util.NotificationHelper;
import app.util.PrefsHelper;
import app.util.RecorderUtils;

import com.dravelor.reyad.record.R;
import com.dravelor.reyad.record.broadcastreceiver.RecordingBroadcastReceiver;
import com.dravelor.reyad.record.view.App;
import com.dravelor.reyad.record.view.activity.MainActivity;

public class FloatingViewService extends Service implements BroadcastManager.ReceiverListener, View.OnClickListener, View.OnTouchListener {

    /**
     * Shared by onCreate, which adds the window with it, and onTouch, which rewrites x and y while
     * dragging and pushes them back through updateViewLayout.
     */
    WindowManager.LayoutParams layoutParams;
    private View expandedView;
    private View floatingView;
    private ImageView settingsButton;
    private ImageView closeButton;
    private ImageView recordButton;
    private ImageView videoListButton;
    private WindowManager windowManager;
    private View collapseView;
    /**
     * Captured on ACTION_DOWN. Each move places the window at this start position plus the raw
     * finger offset, so the widget follows the finger without drifting.
     */
    private int initialX;
    private int initialY;
    private float initialTouchX;
    private float initialTouchY;
    /**
     * Changed only by onEvent, so the record button's stop-or-start choice follows broadcast
     * events rather than its own clicks.
     */
    private boolean isRecording = false;
    /**
     * Starts true. A tap shows the expanded container while this is true and hides it while false,
     * then flips it, so the first tap shows the panel.
     */
    private boolean isExpanded = true;

    /**
     * Must run after floatingView is inflated. Routes all four buttons to this service's onClick.
     */
    private void initViews() {
        collapseView = floatingView.findViewById(R.id.collapse_view);
        ImageView collapsedIcon = floatingView.findViewById(R.id.collapsed_iv);
        expandedView = floatingView.findViewById(R.id.expanded_container);
        closeButton = floatingView.findViewById(R.id.close_btn);
        videoListButton = floatingView.findViewById(R.id.video_list_btn);
        settingsButton = floatingView.findViewById(R.id.settings_btn);
        recordButton = floatingView.findViewById(R.id.record_btn);

        videoListButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
    }

    private void removeFloatingView() {
        if (floatingView != null) {
            windowManager.removeView(floatingView);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.log("FloatingViewService", "onBind");
        return null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close_btn:
                // VideoCallRecorderService.tearDown reads this key before relaunching the widget
                // after a recording.
                PrefsHelper.getInstance(App.getAppContext()).putBoolean("key_floating_show", false);
                stopSelf();
                break;
            case R.id.settings_btn:
                MainActivity.startSettings(this);
                break;
            case R.id.video_list_btn:
                MainActivity.startVideoList(this);
                break;
            case R.id.record_btn:
                if (isRecording) {
                    // Goes through RecordingBroadcastReceiver, which cancels any delayed start
                    // still pending and stops VideoCallRecorderService.
                    Intent i = new Intent(App.getAppContext(), RecordingBroadcastReceiver.class);
                    i.setAction(NotificationHelper.stopAction);
                    sendBroadcast(i);
                    RecorderUtils.stopRecording();
                } else {
                    // Collapses the panel first. It then starts the recorder service at once,
                    // directly before O or through the job tag on O and later, with none of the
                    // receiver's delay.
                    collapseView.setVisibility(View.VISIBLE);
                    expandedView.setVisibility(View.GONE);
                    final Intent intent = new Intent(this, VideoCallRecorderService.class);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        BaseJob.scheduleJob("cleaner_service_job_tag");
                    } else {
                        startService(intent);
                    }

                    RecorderUtils.startRecording();
                }
                break;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        BroadcastManager.getInstance().addListener(this);

        Logger.log("FloatingViewService", "onCreate");
        floatingView = LayoutInflater.from(this).inflate(R.layout.layout_floating_widget, null);

        // Before O, overlays use TYPE_PHONE, and from O on apps must use TYPE_APPLICATION_OVERLAY.
        // FLAG_NOT_FOCUSABLE lets key input reach the app underneath.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        } else {
            layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        }

        // Top-left gravity makes x and y offsets from the screen's top-left corner, which the drag
        // arithmetic in onTouch assumes.
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.x = 0;
        layoutParams.y = 100;

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.addView(floatingView, layoutParams);


        initViews();
        // isRecording is still false here, so the widget opens with the record icon until an event
        // changes it.
        updateRecordIcon(isRecording);
        floatingView.findViewById(R.id.root_container).setOnTouchListener(this);


    }

    @Override
    public void onDestroy() {
        Logger.log("FloatingViewService", "onDestroy");
        super.onDestroy();
        // Cancels the job tag that VideoCallRecorderService.tearDown schedules to relaunch this
        // widget on O and later.
        BaseJob.cancelByTag("floating_job");

        removeFloatingView();
        BroadcastManager.getInstance().removeListener(this);

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                initialX = layoutParams.x;
                initialY = layoutParams.y;
                initialTouchX = event.getRawX();
                initialTouchY = event.getRawY();
                return true;
            case MotionEvent.ACTION_UP:
                // Example: down at raw (200, 300) and up at (205, 308) gives diffs 5 and 8, both
                // under 10, so the panel toggles. A drag of 40 pixels does not.
                int diffX = (int) (event.getRawX() - initialTouchX);
                int diffY = (int) (event.getRawY() - initialTouchY);

                // A touch that barely moved counts as a tap and toggles the expanded view
                if (Math.abs(diffX) < 10 && Math.abs(diffY) < 10) {
                    if (isExpanded) {
                        expandedView.setVisibility(View.VISIBLE);
                    } else {
                        expandedView.setVisibility(View.GONE);
                    }
                    isExpanded = !isExpanded;
                }


                return true;
            case MotionEvent.ACTION_MOVE:
                // Example: a window starting at (0, 100) with the finger moved by (+50, -20) lands
                // at (50, 80).
                layoutParams.x = initialX + (int) (event.getRawX() - initialTouchX);
                layoutParams.y = initialY + (int) (event.getRawY() - initialTouchY);
                windowManager.updateViewLayout(floatingView, layoutParams);
                return true;
        }
        // Other actions, such as ACTION_CANCEL, are not consumed.
        return false;
    }

    @Override
    public void onEvent(int event) {
        // Event 4 sets the recording flag and shows the stop icon, and 5 clears the flag and
        // restores the record icon. Other values are ignored.
        switch (event) {
            case 4:
                isRecording = true;
                updateRecordIcon(true);
                break;
            case 5:
                isRecording = false;
                updateRecordIcon(false);
                break;
        }
    }

    private void updateRecordIcon(boolean recording) {
        if (recording) {
            recordButton.setImageResource(R.drawable.stop_rec);
        } else {
            recordButton.setImageResource(R.drawable.record_btn);
        }
    }

}
