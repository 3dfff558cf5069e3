/*
 * Runs a repeating viewability pass over tracked views on the main thread. start posts postTask at
 * once and delayTask after 200 ms. delayTask keeps posting both until cancelScheduled clears
 * delayHandler, which doubles as the started flag. Each pass resets the counters and sends the
 * items from videoUtil.b(). When videoUtil.a() is not empty, the pass also collects a root JSON
 * tree, walks it through processView and trackView, marks it sent and sends it; otherwise it
 * flushes the sender.
 */
package app.ads.viewability;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import app.ads.measurement.TimeUtils;
import app.ads.measurement.collector.ViewabilityCollector;
import app.ads.measurement.util.ViewJsonUtils;
import app.ads.measurement.util.ViewUtils;

import com.startapp.sdk.ads.video.VideoUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class ViewabilityTracker
    implements ViewabilityCollector.Listener
{

    private List<Object> pendingItems;
    private VideoUtil videoUtil;
    private com.startapp.sdk.ads.banner.bannerstandard.b_2 bannerTracker;
    private ReportSender sender;
    private double startTime;
    /**
     * Counts the views that pass the checks in trackView during the current pass; postTask sets it
     * back to zero.
     */
    private int impressionCount;
    private static ViewabilityTracker instance = new ViewabilityTracker();
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Non-null only between start and a stop or reset; delayTask stops rescheduling once it is
     * null.
     */
    private static Handler delayHandler = null;

    private static final Runnable postTask = new Runnable() {

        public final void run()
        {
            ViewabilityTracker tracker = getInstance();
            tracker.impressionCount = 0;
            tracker.startTime = TimeUtils.getTime();
            tracker.videoUtil.c();
            double time = TimeUtils.getTime();
            ViewabilityCollector collector = tracker.bannerTracker.a();
            if(tracker.videoUtil.b().size() > 0)
            {
                JSONObject state = collector.collect(null);
                tracker.sender.sendItems(state, tracker.videoUtil.b(), time);
            }
            if(tracker.videoUtil.a().size() > 0)
            {
                JSONObject root = collector.collect(null);
                // The parent pass uses a null view with PARENT_VIEW, so track receives isParent true.
                tracker.processView(null, collector, root, ViewPosition.PARENT_VIEW);
                ViewJsonUtils.markSent(root);
                tracker.sender.sendViews(root, tracker.videoUtil.a(), time);
            } else
            {
                tracker.sender.flush();
            }
            tracker.videoUtil.d();
        }

    };
    // Repeats the tracking pass every 200 ms while started
    private static final Runnable delayTask = new Runnable() {

        public final void run()
        {
            if(delayHandler != null)
            {
                delayHandler.post(postTask);
                delayHandler.postDelayed(delayTask, 200L);
            }
        }

    };

    public static ViewabilityTracker getInstance()
    {
        return instance;
    }

    public static void start()
    {
        // A second start while running does nothing, so only one 200 ms loop exists.
        if(delayHandler == null)
        {
            delayHandler = new Handler(Looper.getMainLooper());
            delayHandler.post(postTask);
            delayHandler.postDelayed(delayTask, 200L);
        }
    }
    
    private static void cancelScheduled()
    {
        if(delayHandler != null)
        {
            // Only delayTask is removed; a postTask already queued still runs once.
            delayHandler.removeCallbacks(delayTask);
            delayHandler = null;
        }
    }
    
    public static void stop()
    {
        cancelScheduled();
    }
    
    public final void reset()
    {
        cancelScheduled();
        pendingItems.clear();
        // The flush is posted to the main thread, where postTask also uses the sender.
        mainHandler.post(new Runnable() {

            	public final void run() {
		           sender.flush();
		        }

        });
    }

    ViewabilityTracker()
    {
        pendingItems = new ArrayList<>();
        videoUtil = new VideoUtil();
        bannerTracker = new com.startapp.sdk.ads.banner.bannerstandard.b_2();
        sender = new ReportSender(new ReportListener());
    }

    @Override
    public final void trackView(View view, ViewabilityCollector collector, JSONObject parent)
    {
        // Invalid views and views classed as UNDERLYING_VIEW add nothing to the tree and are not
        // counted.
        if(!ViewUtils.isValidView(view))
            return;
        ViewPosition position = videoUtil.c(view);
        if(position == ViewPosition.UNDERLYING_VIEW)
            return;
        JSONObject json = collector.collect(view);
        ViewJsonUtils.addField(parent, json);
        String name = videoUtil.a(view);
        // A view with a name is recorded by that name and is not walked further; otherwise its id
        // list is attached and the view is handed back to the collector.
        if(name != null)
        {
            ViewJsonUtils.addName(json, name);
            videoUtil.e();
        } else
        {
            ArrayList<String> ids = videoUtil.b(view);
            if(ids != null)
                ViewJsonUtils.addList(json, ids);
            processView(view, collector, json, position);
        }
        impressionCount = impressionCount + 1;
    }

    private void processView(View view, ViewabilityCollector collector, JSONObject json, ViewPosition position)
    {
    	 // Only PARENT_VIEW marks the call as a parent; every other position passes false.
    	 boolean isParent = position == ViewPosition.PARENT_VIEW;
       collector.track(view, json, this, isParent);
    }

}
