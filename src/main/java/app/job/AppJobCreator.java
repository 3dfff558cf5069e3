/*
 * Turns a scheduled job's tag into a new job object for one of two known tags; any other tag gets
 * null.
 */
package app.job;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

public class AppJobCreator implements JobCreator {
  @Override public Job create(String tag) {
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
