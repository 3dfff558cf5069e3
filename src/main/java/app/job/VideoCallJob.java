package app.job;

import android.content.Intent;
import android.util.Log;

import com.dravelor.reyad.record.service.VideoCallRecorderService;

public class VideoCallJob extends BaseJob {

  /**
   * Starts VideoCallRecorderService and reports SUCCESS straight away, without waiting on the
   * service.
   */
  @Override protected c_2 a(b_3 params) {
    Log.v("START_JOB_CLEANER", "onRunJob");
    b().startService(new Intent(b(), VideoCallRecorderService.class));
    return c_2.SUCCESS;
  }
}
