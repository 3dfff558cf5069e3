package app.ads.viewability;

import org.json.JSONObject;

/**
 * Keeps the last payload that was reported, so the next equal one can be skipped.
 */
public class ReportListener implements ReportAsyncTask.ReportCallback {

    private JSONObject last;

    @Override
    public synchronized JSONObject get() {
        return last;
    }

    @Override
    public synchronized void put(JSONObject payload) {
        last = payload;
    }
}
