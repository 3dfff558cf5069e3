package app.ads.viewability;

import android.os.AsyncTask;

import org.json.JSONObject;

/**
 * A report built off the main thread and delivered on it. The callback keeps the last payload
 * sent, which the tasks read and write in turn on ReportSender's serial executor.
 */
public abstract class ReportAsyncTask extends AsyncTask<Object, Void, Object> {

    public interface ReportCallback {
        JSONObject get();

        void put(JSONObject payload);
    }

    protected final ReportCallback cache;

    protected ReportAsyncTask(ReportCallback cache) {
        this.cache = cache;
    }
}
