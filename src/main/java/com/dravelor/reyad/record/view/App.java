/*
 * Holds process-wide state and starts app-wide services when the process starts. onCreate saves
 * the application context first, because the preference and notification calls just after it read
 * that context. It then re-posts the recording notification if "key_noti_show" is on, initialises
 * the ad SDKs and registers the job creator. The static MediaProjection is shared between
 * components through setMediaProjection and getMediaProjection, and stays null until something
 * sets it.
 */
package com.dravelor.reyad.record.view;

import android.app.Application;
import android.content.Context;
import android.media.projection.MediaProjection;

import app.ads.loader.AdConfigLoader;
import app.job.AppJobCreator;
import app.util.NotificationHelper;
import app.util.PrefsHelper;

import com.evernote.android.job.JobManager;
import com.google.android.gms.ads.MobileAds;
import com.dravelor.reyad.record.R;
import com.startapp.sdk.adsbase.StartAppSDK;

public class App extends Application {
    private static Context appContext;
    private static MediaProjection mediaProjection = null;

    public static Context getAppContext() {
        return appContext;
    }


    public static MediaProjection getMediaProjection() {
        return mediaProjection;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        new AdConfigLoader();

        // The old notification is cancelled before the new one is shown, so only one copy is
        // posted.
        if (PrefsHelper.getInstance(appContext).isEnabled("key_noti_show")) {
            NotificationHelper.cancelRecordingNotification();
            NotificationHelper.showRecordingNotification(false, appContext);
        }


        MobileAds.initialize(this, getString(R.string.APP_ID));
        // Registering AppJobCreator lets the job manager build jobs by tag, such as the
        // "floating_job" scheduled elsewhere.
        JobManager.create(this).addJobCreator(new AppJobCreator());

        StartAppSDK.setTestAdsEnabled(false);
        StartAppSDK.init(appContext, getString(R.string.START_APP_ID));
    }

    public static void setMediaProjection(MediaProjection projection) {
        mediaProjection = projection;
    }


}
