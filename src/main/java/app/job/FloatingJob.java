package app.job;

import android.content.Intent;
import android.util.Log;

import com.dravelor.reyad.record.service.FloatingViewService;

public class FloatingJob extends BaseJob {

  /**
   * Starts FloatingViewService and reports SUCCESS straight away, without waiting on the service.
   */
  @Override protected c_2 a(b_3 params) {
    Log.v("START_JOB_CLEANER", "onRunJob");
    b().startService(new Intent(b(), FloatingViewService.class));
    return c_2.SUCCESS;
  }
}
