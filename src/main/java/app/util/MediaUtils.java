/*
 * Helpers for media files: size on disk, duration read through a MediaMetadataRetriever, and text
 * forms of byte counts, dates and durations. Both duration methods release the retriever they are
 * given on every path, so each call needs a new retriever.
 */
package app.util;

import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MediaUtils {

  /**
   * A missing file gives 0, the same result as an empty one.
   */
  public static long getFileSize(String path) {
    File f = new File(path);
    return f.exists() ? f.length() : 0L;
  }

  /**
   * Any failure to open the source gives 0, and milliseconds are cut down to whole seconds, so
   * 4999 ms gives 4.
   */
  public static int getDurationSeconds(String path, MediaMetadataRetriever metaDataRetriever) {
    String duration;
    try {
      metaDataRetriever.setDataSource(path);
    } catch (Exception e) {
      try { metaDataRetriever.release(); } catch (IOException ex) { } // declared since API 29
      return 0;
    }

    try {
      duration = metaDataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
    } catch (Exception e) {
      duration = null;
    } finally {
      try { metaDataRetriever.release(); } catch (IOException e) { } // declared since API 29
    }

    long t =
        Integer.parseInt(duration != null && !duration.isEmpty() ? duration : "0");

    return (int) (t / 1000);
  }

  public static String formatSize(long size) {
    return formatSize(size, false);
  }

  /**
   * Picks the largest power of unit not above size. For example, 1536 with binary units gives exp
   * 1, prefix K and "1.5 KB". Sizes below one unit are printed as plain bytes.
   */
  public static String formatSize(long size, boolean si) {
    int unit = si ? 1000 : 1024;
    if (size < unit) return size + " B";
    int exp = (int) (Math.log(size) / Math.log(unit));
    String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + "";
    return String.format("%.1f %sB", size / Math.pow(unit, exp), pre);
  }

  public static String formatDate(long dataTakenInMillis) {
    Date dataTaken = new Date(dataTakenInMillis);
    // The hh field gives a 12-hour hour, and the month name follows the default locale.
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy hh:mm");
    return dateFormat.format(dataTaken);
  }

  /**
   * Unlike getDurationSeconds, an IOException from release is passed to the caller here, and a
   * source that cannot be opened gives ?:??.
   */
  public static String formatDuration(String path, MediaMetadataRetriever metaDataRetriever)
      throws IOException {
    String duration;
    try {
      metaDataRetriever.setDataSource(path);
    } catch (Exception e) {
      metaDataRetriever.release();
      return "?:??";
    }

    try {
      duration = metaDataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
    } catch (Exception e) {
      duration = null;
    } finally {
      metaDataRetriever.release();
    }

    long t =
        Integer.parseInt(duration != null && !duration.isEmpty() ? duration : "0");

    // Example: 3725000 ms becomes 3725 s, which is 1 hr, 2 min and 5 s, giving "1:02:05". Under
    // one hour the hour part is left out, so 65 s gives "01:05"; hours are never zero-padded.
    t /= 1000;
    int hr = (int) (t / 3600);
    int min = (int) (t % 3600 / 60);
    int sec = (int) (t % 60);

    StringBuilder sb = new StringBuilder();

    if (hr > 0) {
      sb.append(hr).append(":");
    }

    if (min < 10) {
      sb.append("0").append(min);
    } else {
      sb.append(min);
    }
    sb.append(":");

    if (sec < 10) {
      sb.append("0").append(sec);
    } else {
      sb.append(sec);
    }
    return sb.toString();
  }
}
