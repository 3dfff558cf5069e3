package app.ads.viewability;

import app.ads.measurement.registry.ReportRegistry;
import app.ads.measurement.session.ViewReport;

import java.util.HashSet;

import org.json.JSONObject;

/**
 * Sends every payload with no duplicate check, because doInBackground always returns it.
 */
public final class ImmediateReportTask extends ReportTask
{

	@Override
	protected final void report(String s)
	{
		ReportRegistry reportregistry = ReportRegistry.getInstance();
		if(reportregistry != null)
		{
			// Only reporters whose key is in reportKeys get the state. Without a registry no
			// reporter is called, but super.report still runs.
			for(ViewReport viewreport : reportregistry.getItems())
				if(reportKeys.contains(viewreport.getKey()))
					viewreport.getReporter().reportState(s, extras);
		}
		super.report(s);
	}

	@Override
	protected final Object doInBackground(Object aobj[])
	{
		return payload.toString();
	}

	public ImmediateReportTask(ReportAsyncTask.ReportCallback reportcallback, HashSet<String> hashset, JSONObject jsonobject, double d)
	{
		super(reportcallback, hashset, jsonobject, d);
	}

	@Override
	protected final void onPostExecute(Object obj)
	{
		report((String)obj);
	}
}
