/*
 * Reports a viewability payload every time, with no duplicate check. The payload is serialized in
 * the background, then passed as state to each registered report whose key is in reportKeys before
 * ReportTask.report runs.
 */
package app.ads.viewability;

import app.ads.measurement.registry.ReportRegistry;
import app.ads.measurement.session.ViewReport;

import java.util.HashSet;

import org.json.JSONObject;

public final class ImmediateReportTask extends ReportTask
{

	@Override
	protected final void report(String result)
	{
		ReportRegistry registry = ReportRegistry.getInstance();
		// Without a registry nobody is notified, but super.report is still called.
		if(registry != null)
		{
			for(ViewReport report : registry.getItems())
				if(reportKeys.contains(report.getKey()))
					report.getReporter().reportState(result, time);
		}
		super.report(result);
	}

	@Override
	protected final Object doInBackground(Object[] params)
	{
		return payload.toString();
	}

	public ImmediateReportTask(ReportAsyncTask.ReportCallback callback, HashSet<String> reportKeys, JSONObject payload, double time)
	{
		super(callback, reportKeys, payload, time);
	}

	@Override
	protected final void onPostExecute(Object obj)
	{
		report((String)obj);
	}
}
