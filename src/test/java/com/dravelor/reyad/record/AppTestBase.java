/*
 * Returns every static that outlives a Robolectric test to its starting value. Android-job's
 * manager and its cached API proxies are reset, JobIntentService's enqueuer map is cleared, the
 * app singletons are closed or nulled, and the ad, PIN and projection flags get their defaults
 * back. Subclasses rely on these exact defaults, for example adMode 5 and adLimit 0.
 */
package com.dravelor.reyad.record;

import androidx.core.app.JobIntentService;

import app.ads.loader.AdSettings;
import app.ads.loader.InterstitialAdManager;
import app.database.DatabaseHelper;
import app.util.BroadcastManager;
import app.util.PrefsHelper;
import app.util.RecorderUtils;

import com.dravelor.reyad.record.view.App;
import com.evernote.android.job.JobApi;
import com.evernote.android.job.JobManager;

import java.util.Map;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric makes a new App for every test, but static state lives on inside the sandbox: the
 * app's singletons (they hold the old Context) and android-job's. Cleared after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @After
    public void resetStatics() {
        // The pending jobs are cancelled before the manager is dropped; instance() may throw when
        // no manager exists in this test, and that case is ignored.
        try { JobManager.instance().cancelAll(); } catch (RuntimeException ignored) { }
        ReflectionHelpers.setStaticField(JobManager.class, "instance", null);
        // Cached proxies are bound to the old Context, so they must be rebuilt along with the new
        // manager.
        for (JobApi api : JobApi.values()) api.invalidateCachedProxy();
        // The enqueuers are keyed by component and still hold the previous app.
        Map<?, ?> enqueuers = ReflectionHelpers.getStaticField(JobIntentService.class, "sClassWorkEnqueuer");
        synchronized (enqueuers) { enqueuers.clear(); }

        // The old helper is closed before the reference is cleared, so no open database handle
        // carries into the next test.
        DatabaseHelper db = ReflectionHelpers.getStaticField(DatabaseHelper.class, "instance");
        if (db != null) db.close();
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(PrefsHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(InterstitialAdManager.class, "instance", null);
        // A long literal is required, because the field is a long and the value is set by
        // reflection.
        ReflectionHelpers.setStaticField(InterstitialAdManager.class, "displayIntervalMs", 60000L);
        ReflectionHelpers.setStaticField(app.util.NotificationHelper.class, "recordingManager", null);
        ReflectionHelpers.setStaticField(app.util.NotificationHelper.class, "recordingBuilder", null);
        ReflectionHelpers.setStaticField(app.util.NotificationHelper.class, "pressManager", null);
        ReflectionHelpers.setStaticField(app.util.NotificationHelper.class, "pressBuilder", null);
        Map<?, ?> listeners = ReflectionHelpers.getStaticField(BroadcastManager.class, "listeners");
        listeners.clear();
        AdSettings.adMode = 5;
        AdSettings.adLimit = 0;
        RecorderUtils.isPinSet = false;
        App.setMediaProjection(null);
    }
}
