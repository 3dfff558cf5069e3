/*
 * Job that starts the floating view service each time it runs and reports success without waiting
 * on the service.
 */
package app.job;

import android.content.Intent;
import android.util.Log;

import com.dravelor.reyad.record.service.FloatingViewService;

public class FloatingJob extends BaseJob {

  @Override protected Result onRunJob(Params params) {
    Log.v("START_JOB_CLEANER", "onRunJob");
    getContext().startService(new Intent(getContext(), FloatingViewService.class));
    return Result.SUCCESS;
  }
}
