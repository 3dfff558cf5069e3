package app.job;

import com.evernote.android.job.b_2;
import com.evernote.android.job.e;

public class JobCreator implements e {
  /**
   * Returns a new job for each tag that scheduleJob is given. Any other tag gets null.
   */
  @Override public b_2 a(String tag) {
    switch (tag) {
      case "cleaner_service_job_tag":
        return new VideoCallJob();
      case "floating_job":
        return new FloatingJob();
      default:
        return null;
    }
  }
}
