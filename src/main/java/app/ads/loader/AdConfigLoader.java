/*
 * Building an instance starts the ad configuration fetch on AsyncTask's shared thread pool, but
 * only when the network is reported available; otherwise the defaults stay.
 */
package app.ads.loader;

import android.os.AsyncTask;

import app.util.RecorderUtils;

import com.dravelor.reyad.record.view.App;

public class AdConfigLoader {
    public AdConfigLoader() {
        fetchConfig();
    }

    private void fetchConfig() {
        boolean bool=RecorderUtils.isNetworkAvailable(App.getAppContext());
        if(bool) {
            new AdConfigFetcher().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        }
    }
}
