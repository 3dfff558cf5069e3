/*
 * Sends a viewability payload only when it differs from the one last cached. doInBackground either
 * returns null or caches and serializes the payload. onPostExecute passes that result to report,
 * which calls reportUpdate on each registered report whose key is in reportKeys and then hands on
 * to ReportTask.report.
 */
package app.ads.viewability;

import android.text.TextUtils;

import app.ads.measurement.registry.ReportRegistry;
import app.ads.measurement.session.ViewReport;
import app.ads.measurement.util.ViewJsonUtils;

import java.util.HashSet;

import org.json.JSONObject;

public final class DedupReportTask extends ReportTask
{

	@Override
	protected final void report(String result)
	{
		// A duplicate yields null, so no update goes out, yet super.report still runs with null.
		if(!TextUtils.isEmpty(result))
		{
			ReportRegistry registry = ReportRegistry.getInstance();
			if(registry != null)
			{
				for(ViewReport report : registry.getItems())
					if(reportKeys.contains(report.getKey()))
						report.getReporter().reportUpdate(result, time);
			}
		}
		super.report(result);
	}

	// Skips the report when the payload matches the cached one, otherwise caches it
	@Override
	protected final Object doInBackground(Object[] params)
	{
		if(ViewJsonUtils.isSent(payload, cache.get()))
		{
			return null;
		} else
		{
			cache.put(payload);
			return payload.toString();
		}
	}

	public DedupReportTask(ReportAsyncTask.ReportCallback callback, HashSet<String> reportKeys, JSONObject payload, double time)
	{
		super(callback, reportKeys, payload, time);
	}

	@Override
	protected final void onPostExecute(Object obj)
	{
		report((String)obj);
	}
}
