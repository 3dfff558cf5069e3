package app.ads.viewability;

import android.os.AsyncTask;

import java.util.HashSet;

import org.json.JSONObject;

/**
 * Runs the reports of the tracking passes one after another, in the order they were sent.
 */
public class ReportSender {

    private final ReportListener listener;

    public ReportSender(ReportListener listener) {
        this.listener = listener;
    }

    /**
     * Reported at once to the keys' reporters as their state.
     */
    public void sendItems(JSONObject state, HashSet<String> keys, double time) {
        new ImmediateReportTask(listener, keys, state, time).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Reported as an update, unless it equals the last one.
     */
    public void sendViews(JSONObject state, HashSet<String> keys, double time) {
        new DedupReportTask(listener, keys, state, time).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Forgets the last payload after the reports already sent, so the next one goes out even if
     * equal.
     */
    public void flush() {
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                listener.put(null);
            }
        });
    }
}
