/*
 * Fetches a short ad configuration over HTTP on a background thread and applies it on the UI
 * thread. doInBackground joins the response lines into one string, and onPostExecute splits it on
 * commas into ad mode, display interval and ad limit. The mode and limit go into the static
 * AdSettings fields and the interval into the InterstitialAdManager singleton, so later preload
 * and isReady calls use them.
 */
package app.ads.loader;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import app.util.PrefsHelper;

import com.dravelor.reyad.record.view.App;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class AdConfigFetcher extends AsyncTask<String, Integer, String> {

    @Override
    protected String doInBackground(String... params) {
        URL url;
        // Stays empty unless lines are read; after a failure it still holds whatever lines arrived
        // before it.
        String webpage = "";
        HttpURLConnection urlConnection = null;
        try {
                // "key_ad_config_url" may point the fetch elsewhere, a local server for one.
                String address = PrefsHelper.getInstance(App.getAppContext()).getString("key_ad_config_url");
                url = new URL(TextUtils.isEmpty(address) ? "http://config.example/ho_screen_recorder_ad.txt" : address);

            urlConnection = (HttpURLConnection) url.openConnection();
            InputStream in = urlConnection.getInputStream();

            BufferedReader r = new BufferedReader(new InputStreamReader(in));

            // Line breaks are dropped, so "1,30000," and "5" on two lines join into "1,30000,5".
            for (String line; (line = r.readLine()) != null; ) {
                webpage += line;
            }
            r.close();
        } catch (Exception e) {
            e.printStackTrace();
            return webpage;
        } finally {
            // Closes the socket and its stream, also when the read failed part way.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return webpage;
    }

    // Expected format: "<ad mode>,<display interval ms>,<ad limit>"
    @Override
    protected void onPostExecute(String ad) {
        super.onPostExecute(ad);
        Log.v("PICK_AD", "onPostExecute>>ad:" + ad);

        if (!TextUtils.isEmpty(ad)) {
            String[] args = ad.split(",");
            Log.v("PICK_AD", "onPostExecute>>ad:" + ad);
            // Fewer than three fields leaves every setting as it was; fields after the third are
            // ignored.
            if (args.length < 3) {
                return;
            }
            int adMode;
            long displayInterval;
            int adLimit;
            // All three are parsed before any is stored, so one bad field, such as " 30000" with
            // its leading space, changes nothing. For "1,30000,5" the mode becomes 1, the interval
            // 30000 ms and the limit 5.
            try {
                adMode = Integer.parseInt(args[0]);
                displayInterval = Long.parseLong(args[1]);
                adLimit = Integer.parseInt(args[2]);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return;
            }
            AdSettings.adMode = adMode;
            InterstitialAdManager.getInstance().setDisplayInterval(displayInterval);
            AdSettings.adLimit = adLimit;
        }
    }
}
