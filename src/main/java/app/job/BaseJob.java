package app.job;

import com.evernote.android.job.b_2;
import com.evernote.android.job.h;
import com.evernote.android.job.l;

public abstract class BaseJob extends b_2 {

  /**
   * The tag must be one of the strings that JobCreator maps. Otherwise no job is created for it.
   */
  public static void scheduleJob(String tag) {
    l.d jobBuilder = new l.d(tag);

    jobBuilder.b();

    l job = jobBuilder.a();
    job.B();
  }

  public static void cancelByTag(String tag) {
    h.f().a(tag);
  }
}
