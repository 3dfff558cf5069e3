/*
 * Base for the app's jobs, with static helpers that schedule a job by tag to start right away and
 * cancel every job carrying a tag.
 */
package app.job;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;

public abstract class BaseJob extends Job {

  public static void scheduleJob(String tag) {
    JobRequest.Builder jobBuilder = new JobRequest.Builder(tag);

    jobBuilder.startNow();

    JobRequest job = jobBuilder.build();
    job.schedule();
  }

  public static void cancelByTag(String tag) {
    JobManager.instance().cancelAllForTag(tag);
  }
}
