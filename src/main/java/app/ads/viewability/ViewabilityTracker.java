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

/**
 * Singleton driven on the main looper. postTask runs one tracking pass, and delayTask schedules
 * the next pass.
 */
public final class ViewabilityTracker
    implements ViewabilityCollector.Listener
{

    private List<Object> pendingItems;
    private VideoUtil videoUtil;
    private com.startapp.sdk.ads.banner.bannerstandard.b_2 bannerTracker;
    private ReportSender sender;
    private double startTime;
    private int impressionCount;
    private static ViewabilityTracker instance = new ViewabilityTracker();
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Non-null only while started, so it doubles as the running flag for start, stop and
     * delayTask.
     */
    private static Handler delayHandler = null;

    private static final Runnable postTask = new Runnable() {

        public final void run()
        {
            ViewabilityTracker viewabilitytracker = getInstance();
            // The count and start time are reset at the start of every pass, so impressionCount
            // counts one pass only.
            viewabilitytracker.impressionCount = 0;
            viewabilitytracker.startTime = TimeUtils.getTime();
            viewabilitytracker.videoUtil.c();
            // One timestamp is shared by the items and the views sent in this pass.
            double d = TimeUtils.getTime();
            ViewabilityCollector viewabilitycollector = viewabilitytracker.bannerTracker.a();
            if(viewabilitytracker.videoUtil.b().size() > 0)
            {
                JSONObject jsonobject2 = viewabilitycollector.collect(null);
                viewabilitytracker.sender.sendItems(jsonobject2, viewabilitytracker.videoUtil.b(), d);
            }
            if(viewabilitytracker.videoUtil.a().size() > 0)
            {
                JSONObject jsonobject = viewabilitycollector.collect(null);
                // The parent pass uses a null view with PARENT_VIEW, so track receives flag true.
                viewabilitytracker.processView(null, viewabilitycollector, jsonobject, ViewPosition.PARENT_VIEW);
                ViewJsonUtils.markSent(jsonobject);
                viewabilitytracker.sender.sendViews(jsonobject, viewabilitytracker.videoUtil.a(), d);
            } else
            {
                // With no views to send, the sender is flushed instead.
                viewabilitytracker.sender.flush();
            }
            viewabilitytracker.videoUtil.d();
            TimeUtils.getTime();
            if(viewabilitytracker.pendingItems.size() > 0)
            {
                for(Object obj : viewabilitytracker.pendingItems) {}
            }
        }

    };
    // Repeats the tracking pass every 200 ms while started
    private static final Runnable delayTask = new Runnable() {

        public final void run()
        {
            // After stop nulls the handler, an already queued run does nothing and the loop ends.
            // A postTask that is already posted still runs once.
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
        // Repeated calls while running never start a second loop. The first pass runs at once and
        // the next about 200 ms later.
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
        ViewabilityTracker tracker = this;
        // The flush is posted to the main looper and runs after the messages already queued there.
        mainHandler.post(new Runnable() {

            	public final void run() {
		           tracker.sender.flush();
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
    public final void trackView(View view, ViewabilityCollector viewabilitycollector, JSONObject jsonobject)
    {
        // Invalid views and UNDERLYING_VIEW positions return early without counting an impression.
        if(!ViewUtils.isValidView(view))
            return;
        ViewPosition viewposition = videoUtil.c(view);
        if(viewposition == ViewPosition.UNDERLYING_VIEW)
            return;
        JSONObject jsonobject1 = viewabilitycollector.collect(view);
        // The child JSON is attached to the parent before it is filled in below.
        ViewJsonUtils.addField(jsonobject, jsonobject1);
        String s = videoUtil.a(view);
        boolean flag = false;
        // Views with a name are labelled but never passed to processView. They are still counted.
        if(s != null)
        {
            ViewJsonUtils.addName(jsonobject1, s);
            videoUtil.e();
            flag = true;
        }
        if(!flag)
        {
            ArrayList<String> arraylist = videoUtil.b(view);
            if(arraylist != null)
                ViewJsonUtils.addList(jsonobject1, arraylist);
            processView(view, viewabilitycollector, jsonobject1, viewposition);
        }
        impressionCount = impressionCount + 1;
    }

    private void processView(View view, ViewabilityCollector viewabilitycollector, JSONObject jsonobject, ViewPosition viewposition)
    {
    	 boolean flag = viewposition == ViewPosition.PARENT_VIEW;
       viewabilitycollector.track(view, jsonobject, this, flag);
    }

}
