/*
 * Tests drive the viewability tracker and its report sender under Robolectric's paused looper,
 * with AsyncTask bodies run inline so results land once the main looper idles. The loop test marks
 * one registered ad as open but hidden and another as shown in the tracker's VideoUtil, then
 * checks that a pass sends the first a state and the second an update, and reschedules itself
 * every 200 ms until stopped. The tree test checks the nested JSON that trackView builds. The
 * sender test checks that sendViews drops a repeated payload until flush, while sendItems always
 * sends.
 */
package com.dravelor.reyad.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import app.ads.measurement.collector.ViewabilityCollector;
import app.ads.measurement.registry.ReportRegistry;
import app.ads.measurement.session.ViewReport;
import app.ads.viewability.ReportListener;
import app.ads.viewability.ReportSender;
import app.ads.viewability.ViewabilityTracker;

import com.startapp.sdk.ads.video.VideoUtil;

import java.time.Duration;
import java.util.HashSet;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** Job 17: the viewability tracker's loop, its view JSON and its two kinds of report. */
public class ViewabilityTest extends AppTestBase {

    /**
     * The registry and tracker are static singletons, so stopping the loop and emptying the
     * registry keeps one test's reports and queued passes out of the next.
     */
    @After
    public void stopTracker() {
        ViewabilityTracker.stop();
        ReportRegistry.getInstance().getItems().clear();
    }

    @Test
    public void startRunsAPassEvery200msThatReportsToTheAdsUntilStopped() {
        // Makes any AsyncTask run on the calling thread at once, so only main-looper posts wait
        // for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ViewReport open = new ViewReport("ad-1");
        ViewReport shown = new ViewReport("ad-2");
        ReportRegistry.getInstance().getItems().add(open);
        ReportRegistry.getInstance().getItems().add(shown);
        // The field is read by reflection; ads are placed in its sets before the pass that reads
        // them.
        VideoUtil ads = ReflectionHelpers.getField(ViewabilityTracker.getInstance(), "videoUtil");
        // b() holds open but hidden ads, which get a state; a() holds shown ads, which get an
        // update.
        ads.b().add("ad-1");
        ads.a().add("ad-2");
        ViewabilityTracker.start();
        // A second start must still leave the next pass exactly 200 ms ahead, as checked below.
        ViewabilityTracker.start();
        shadowOf(Looper.getMainLooper()).idle();
        // With no real window, the frame the pass sends is all zeros.
        String rootFrame = "{\"x\":0,\"y\":0,\"width\":0,\"height\":0}";
        assertEquals(rootFrame, open.getReporter().lastState);
        assertNull(open.getReporter().lastUpdate);
        assertEquals(rootFrame, shown.getReporter().lastUpdate);
        assertNull(shown.getReporter().lastState);
        assertEquals(Duration.ofMillis(200), shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime()
                .minus(Duration.ofMillis(android.os.SystemClock.uptimeMillis())));
        // Advancing exactly 200 ms runs one pass, which posts the next another 200 ms ahead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(Duration.ofMillis(200), shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime()
                .minus(Duration.ofMillis(android.os.SystemClock.uptimeMillis())));
        ViewabilityTracker.stop();
        shadowOf(Looper.getMainLooper()).idle();
        // Duration.ZERO means nothing is left queued after stop.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void trackViewAttachesEachValidViewsJsonToItsParent() throws Exception {
        FrameLayout group = new FrameLayout(RuntimeEnvironment.getApplication());
        View shown = new View(RuntimeEnvironment.getApplication());
        View gone = new View(RuntimeEnvironment.getApplication());
        gone.setVisibility(View.GONE);
        group.addView(shown, new FrameLayout.LayoutParams(40, 30));
        group.addView(gone);
        // No measure pass runs, so layout() alone sets the sizes: the group 100x50, the shown
        // child 40x30.
        group.layout(0, 0, 100, 50);
        shown.layout(0, 0, 40, 30);

        JSONObject root = new JSONObject();
        ViewabilityTracker.getInstance().trackView(group, new ViewabilityCollector(), root);
        // trackView adds the group's JSON to root's childViews array and its children to the
        // group's own childViews.
        JSONObject groupJson = root.getJSONArray("childViews").getJSONObject(0);
        assertEquals(100, groupJson.getInt("width"));
        JSONArray children = groupJson.getJSONArray("childViews");
        // The GONE child is left out, so only the 40x30 view remains.
        assertEquals(1, children.length());
        assertEquals(40, children.getJSONObject(0).getInt("width"));
        assertEquals(30, children.getJSONObject(0).getInt("height"));
    }

    @Test
    public void viewUpdatesSkipARepeatedPayloadWhileStatesAlwaysGo() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ViewReport report = new ViewReport("ad-1");
        ReportRegistry.getInstance().getItems().add(report);
        // The report keys the sender delivers to; only "ad-1" matches the registered report.
        HashSet<String> keys = new HashSet<>(Collections.singleton("ad-1"));
        ReportSender sender = new ReportSender(new ReportListener());
        JSONObject payload = new JSONObject().put("width", 10);

        sender.sendViews(payload, keys, 1.0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(payload.toString(), report.getReporter().lastUpdate);
        // Clearing the field lets the next check tell a fresh send from the old one.
        report.getReporter().lastUpdate = null;
        // Same JSON text as the last payload, so it is skipped despite the new time 2.0.
        sender.sendViews(new JSONObject().put("width", 10), keys, 2.0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(report.getReporter().lastUpdate);
        sender.flush();
        CountDownLatch flushed = new CountDownLatch(1);
        // Waiting for a countdown queued on the serial executor waits out anything queued there
        // earlier, so the flush is done before the next send.
        AsyncTask.SERIAL_EXECUTOR.execute(flushed::countDown);
        flushed.await(5, TimeUnit.SECONDS);
        sender.sendViews(new JSONObject().put("width", 10), keys, 3.0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(payload.toString(), report.getReporter().lastUpdate);

        sender.sendItems(payload, keys, 4.0);
        shadowOf(Looper.getMainLooper()).idle();
        report.getReporter().lastState = null;
        // The same payload again still reaches lastState, and lastTime becomes 5.0.
        sender.sendItems(payload, keys, 5.0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(payload.toString(), report.getReporter().lastState);
        assertEquals(5.0, report.getReporter().lastTime, 0);
    }
}
