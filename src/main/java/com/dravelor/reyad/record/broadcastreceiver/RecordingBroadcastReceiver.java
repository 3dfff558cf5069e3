/*
 * Receives start and stop broadcasts for recording. A start reads a stored delay and copies the
 * call type onto an intent for VideoCallRecorderService. It then posts a delayed runnable that
 * schedules a job on Android O and later, or starts the service directly on older versions. A stop
 * cancels every pending post on the shared handler and stops the service.
 */
package com.dravelor.reyad.record.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import app.job.BaseJob;
import app.util.Logger;
import app.util.NotificationHelper;
import app.util.PrefsHelper;
import app.util.RecorderUtils;

import com.dravelor.reyad.record.service.VideoCallRecorderService;
import com.dravelor.reyad.record.view.App;

public class RecordingBroadcastReceiver extends BroadcastReceiver {

    // Shared by every instance: the system makes a new receiver for each broadcast, and a stop
    // must reach the start that an earlier one posted.
    private static Handler handler;

    @Override
    public void onReceive(Context context, Intent mIntent) {

        // Created once on the main looper, so delayed starts run on the UI thread and a later stop
        // can cancel them.
        if (handler == null)
            handler = new Handler(context.getMainLooper());

        final Intent i = new Intent(context, VideoCallRecorderService.class);
        Logger.log("RecordingBroadcastReceiver", "onReceive>>>" + mIntent.getAction() + ":context:" + context + ":app context:" + App.getAppContext());

        if (mIntent.getAction() != null && mIntent.getAction().equalsIgnoreCase(NotificationHelper.startAction)) {


            // The stored value goes through RecorderUtils.toDelaySeconds and is then used as
            // seconds: postDelayed gets startTime * 1000, so a result of 3 waits 3000 ms.
            int startTime = PrefsHelper.getInstance(context).getInt("key_start_time");
            startTime = RecorderUtils.toDelaySeconds(startTime);
            Logger.log("RecordingBroadcastReceiver", "onReceive>>>startTime:" + startTime);
            Logger.log("RecordingBroadcastReceiver", "starting");

            // Stays 0 when the extra is missing or reading it throws. It is copied onto the
            // service intent, which onStartCommand reads back.
            int type = 0;
            try {
                type = mIntent.getIntExtra("extra_call_type", 0);
            } catch (Exception ex) {
            }
            i.putExtra("extra_call_type", type);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            BaseJob.scheduleJob("cleaner_service_job_tag");
                        } else {
                            context.startService(i);
                        }
                }
            }, startTime * 1000);

        } else if (mIntent.getAction() != null && mIntent.getAction().equalsIgnoreCase(NotificationHelper.stopAction)) {

            Logger.log("RecordingBroadcastReceiver", "stoping");
            // removeCallbacksAndMessages(null) drops every pending runnable, so a start still
            // waiting out its delay never fires after this stop.
            if (handler != null)
                handler.removeCallbacksAndMessages(null);
            context.stopService(i);
        }


    }

}
