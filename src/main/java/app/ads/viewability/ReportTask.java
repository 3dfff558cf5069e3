package app.ads.viewability;

import java.util.HashSet;

import org.json.JSONObject;

/**
 * One payload for the reports whose keys are in reportKeys, stamped with the pass's time. The
 * keys are copied: the tracker clears its sets when the pass ends, before the report is told.
 */
public abstract class ReportTask extends ReportAsyncTask {

    protected final HashSet<String> reportKeys;
    protected final JSONObject payload;
    protected final double time;

    public ReportTask(ReportAsyncTask.ReportCallback callback, HashSet<String> reportKeys, JSONObject payload, double time) {
        super(callback);
        this.reportKeys = new HashSet<>(reportKeys);
        this.payload = payload;
        this.time = time;
    }

    /**
     * The end of every report, after the subclass has told its reporters; nothing is left to do
     * here.
     */
    protected void report(String result) {
    }
}
