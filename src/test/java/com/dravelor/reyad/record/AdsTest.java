/*
 * Exercises the ad layer through Robolectric by reading and writing static state:
 * AdSettings.adMode, AdSettings.adLimit and InterstitialAdManager's private displayIntervalMs.
 * Config tests serve a body from a local HTTP server and run AdConfigLoader to completion on the
 * test thread. The other tests build MainActivity or VideoViewActivity and check interstitial
 * readiness, banner visibility against connectivity, and the number of "StartAppAd" log lines.
 * Every test starts from AppTestBase's defaults (adMode 5, adLimit 0, a 60000 ms interval) because
 * those statics are reset after each test.
 */
package com.dravelor.reyad.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import app.ads.loader.AdConfigLoader;
import app.ads.loader.AdSettings;
import app.ads.loader.InterstitialAdManager;
import app.util.PrefsHelper;

import com.dravelor.reyad.record.view.activity.MainActivity;
import com.dravelor.reyad.record.view.activity.VideoViewActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** Job 16: the ad settings, the interstitial's throttle, the banner and StartApp's back ad. */
public class AdsTest extends AppTestBase {

    /**
     * Under the paused looper, posted work does not run by itself, so each step that posts to the
     * main thread must idle before its assertions.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fetches the config from a loopback server that answers with the body. */
    private static void fetch(String body) throws Exception {
        // Port 0 lets the OS choose a free loopback port; the URL written below reads that port
        // back from the running server.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Sends status 200 with the exact byte length, so the reader gets a complete body for
        // whatever text the test passes in.
        server.createContext("/ad.txt", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        try {
            // Written before the loader is constructed, so the URL is already in prefs when the
            // load begins.
            PrefsHelper.getInstance(RuntimeEnvironment.getApplication()).putString("key_ad_config_url",
                    "http://localhost:" + server.getAddress().getPort() + "/ad.txt");
            // Runs the AsyncTask's background work inline on this thread, so the following idle()
            // only has to deliver the result on the main looper.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            new AdConfigLoader();
            idle();
        } finally {
            // Stops at once with no grace period, and sits in finally so the port is released even
            // if the load throws.
            server.stop(0);
        }
    }

    /**
     * No getter is used; the throttle is read straight from the static field that AppTestBase
     * resets.
     */
    private static long interval() {
        return ReflectionHelpers.getStaticField(InterstitialAdManager.class, "displayIntervalMs");
    }

    @Test
    public void configIsAppliedOnlyWhenAllThreeFieldsParse() throws Exception {
        // The value after the line break still counts as the third field, so this body gives mode
        // 1, interval 30000 and limit 2.
        fetch("1,30000\n,2");
        assertEquals(1, AdSettings.adMode);
        assertEquals(30000, interval());
        assertEquals(2, AdSettings.adLimit);

        // A body with only two fields, and one with a non-numeric middle field, must both leave
        // all three earlier values unchanged; one bad field discards the whole update.
        fetch("5,1000");
        fetch("5,soon,0");
        assertEquals(1, AdSettings.adMode);
        assertEquals(30000, interval());
        assertEquals(2, AdSettings.adLimit);
    }

    @Test
    public void interstitialShowsFirstThenWaitsForTheIntervalAndCallsBackWhenClosed() throws Exception {
        InterstitialAdManager ads = InterstitialAdManager.getInstance();
        // With the reset defaults (mode 5, limit 0), preloading leaves nothing ready.
        ads.preload();
        idle();
        assertFalse(ads.isReady());

        AdSettings.adMode = 1;
        AdSettings.adLimit = 1;
        // A 300 ms throttle keeps the later real-time sleep short.
        ads.setDisplayInterval(300);
        VideoViewActivity player = Robolectric.buildActivity(VideoViewActivity.class,
                new android.content.Intent().putExtra("video_path", "/v.mp4")).setup().get();
        idle();
        assertTrue(ads.isReady());
        // The back press finishes the player right away while the ready ad is shown.
        player.onBackPressed();
        assertTrue(player.isFinishing());
        idle();
        assertFalse(ads.isReady());
        // A real sleep, not a looper advance, is what makes the ad ready again, so the interval is
        // measured in wall-clock time.
        Thread.sleep(300);
        assertTrue(ads.isReady());
    }

    @Test
    public void bannerShowsOnlineAndHidesOffline() {
        // Robolectric's default network is connected, so the first activity keeps its banner
        // visible.
        View online = banner(Robolectric.buildActivity(MainActivity.class).setup().get());
        idle();
        assertEquals(View.VISIBLE, online.getVisibility());

        ConnectivityManager connectivity = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, a newly built MainActivity hides its banner.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        View offline = banner(Robolectric.buildActivity(MainActivity.class).setup().get());
        idle();
        assertEquals(View.GONE, offline.getVisibility());
    }

    private static View banner(MainActivity activity) {
        // Picks the banner by position, as the third child of the frame layout's parent, so
        // reordering that layout breaks this lookup.
        return ((ViewGroup) activity.findViewById(R.id.frame_layout).getParent()).getChildAt(2);
    }

    @Test
    public void startAppBackAdOnlyWithAdLimitOne() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With the reset limit of 0, a back press writes no StartAppAd log. After the limit is set
        // to 1, each back press, in MainActivity or in the player, adds one log line.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(ShadowLog.getLogsForTag("StartAppAd").isEmpty());
        AdSettings.adLimit = 1;
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, ShadowLog.getLogsForTag("StartAppAd").size());
        VideoViewActivity player = Robolectric.buildActivity(VideoViewActivity.class,
                new android.content.Intent().putExtra("video_path", "/v.mp4")).setup().get();
        player.onBackPressed();
        assertEquals(2, ShadowLog.getLogsForTag("StartAppAd").size());
        assertTrue(player.isFinishing());
    }
}
