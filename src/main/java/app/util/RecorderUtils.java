package app.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.dravelor.reyad.record.R;
import com.dravelor.reyad.record.view.App;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Recording helpers shared by the screens, the services and the receiver.
 */
public class RecorderUtils {
  /**
   * Set after one valid PIN entry, so later hidden-video actions skip the PIN dialog.
   */
  public static boolean isPinSet = false;

  /**
   * Seconds for each entry of the start-delay spinner (R.array.start_time), in the same order.
   */
  private static final int[] DELAY_SECONDS = { 0, 3, 5, 10 };

  /**
   * Sizes offered besides the screen's own; 640x640 and 640x480 are the ones the app itself may
   * store.
   */
  private static final String[] RESOLUTIONS =
      { "1080x1920", "720x1280", "640x640", "640x480", "480x854", "360x640" };

  public static boolean isNetworkAvailable(Context context) {
    ConnectivityManager manager =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
    return info != null && info.isConnected();
  }

  /**
   * A position outside the list means no delay.
   */
  public static int toDelaySeconds(int position) {
    return position >= 0 && position < DELAY_SECONDS.length ? DELAY_SECONDS[position] : 0;
  }

  /**
   * Tells the listeners that recording has started (event 4).
   */
  public static void startRecording() {
    BroadcastManager.getInstance().notifyListeners(4);
  }

  /**
   * Tells the listeners that recording has stopped (event 5).
   */
  public static void stopRecording() {
    BroadcastManager.getInstance().notifyListeners(5);
  }

  /**
   * The id already tells an audio call ("Audio-") from a video one, so both go to the same
   * folder.
   */
  public static String buildOutputPath(String id, int callType) {
    return buildOutputPath(id);
  }

  public static String buildOutputPath(String name) {
    File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
        App.getAppContext().getString(R.string.app_name));
    folder.mkdirs();
    return new File(folder, name + ".mp4").getAbsolutePath();
  }

  /**
   * "pref_video_res" holds "WxH"; unset or unreadable, the screen's real size is used.
   */
  public static int[] getScreenSize(Context context) {
    String resolution = PrefsHelper.getInstance(context).getString("pref_video_res");
    if (!TextUtils.isEmpty(resolution)) {
      String[] parts = resolution.split("x");
      try {
        return new int[] { Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()) };
      } catch (RuntimeException e) {
        Logger.log("RecorderUtils", "bad resolution " + resolution);
      }
    }
    DisplayMetrics metrics = realMetrics(context);
    return new int[] { metrics.widthPixels, metrics.heightPixels };
  }

  private static DisplayMetrics realMetrics(Context context) {
    DisplayMetrics metrics = new DisplayMetrics();
    ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
        .getRealMetrics(metrics);
    return metrics;
  }

  /**
   * The screen's own size first, then the fixed sizes, each once.
   */
  public static List<String> getResolutions(Context context) {
    DisplayMetrics metrics = realMetrics(context);
    List<String> resolutions = new ArrayList<>();
    resolutions.add(metrics.widthPixels + "x" + metrics.heightPixels);
    for (String resolution : RESOLUTIONS) {
      if (!resolutions.contains(resolution)) {
        resolutions.add(resolution);
      }
    }
    return resolutions;
  }

  /**
   * A value that is not in the list gives the first position.
   */
  public static int getResolutionPosition(String resolution, Context context) {
    return Math.max(0, getResolutions(context).indexOf(resolution));
  }

  /**
   * Reads a frame off the UI thread. The view's tag holds the path it was asked for, so a recycled
   * row never shows another video's frame.
   */
  public static void loadThumbnail(final String path, final ImageView imageView) {
    imageView.setTag(path);
    new Thread() {
      @Override public void run() {
        final Bitmap bitmap =
            ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
        if (bitmap != null) {
          imageView.post(new Runnable() {
            @Override public void run() {
              if (path.equals(imageView.getTag())) {
                imageView.setImageBitmap(bitmap);
              }
            }
          });
        }
      }
    }.start();
  }

  public static void shareApp(Activity activity) {
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_TEXT,
        "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
    activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_app)));
  }

  /**
   * Opens the store app, or the store's web page where no store app is installed.
   */
  public static void rateApp(Activity activity) {
    try {
      activity.startActivity(new Intent(Intent.ACTION_VIEW,
          Uri.parse("market://details?id=" + activity.getPackageName())));
    } catch (ActivityNotFoundException e) {
      activity.startActivity(new Intent(Intent.ACTION_VIEW,
          Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
    }
  }

  public static void shareVideo(String path, Activity activity) {
    Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider",
        new File(path));
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("video/*");
    intent.putExtra(Intent.EXTRA_STREAM, uri);
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
  }

  public static void removeFromGallery(Context context, String path) {
    context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
        MediaStore.Video.Media.DATA + "=?", new String[] { path });
  }

  /**
   * A leading dot hides the file from the gallery. Returns the new path, or the old one when the
   * rename fails.
   */
  public static String toHiddenName(String path) {
    File file = new File(path);
    if (file.getName().startsWith(".")) {
      return path;
    }
    return rename(file, "." + file.getName());
  }

  public static String toVisibleName(String path) {
    File file = new File(path);
    String name = file.getName();
    while (name.startsWith(".")) {
      name = name.substring(1);
    }
    return rename(file, name);
  }

  private static String rename(File file, String name) {
    File target = new File(file.getParentFile(), name);
    if (target.equals(file) || !file.renameTo(target)) {
      return file.getPath();
    }
    return target.getPath();
  }

  public static boolean isServiceRunning(Class<?> serviceClass) {
    ActivityManager manager =
        (ActivityManager) App.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
      if (serviceClass.getName().equals(service.service.getClassName())) {
        return true;
      }
    }
    return false;
  }

  public static void scanFile(Context context, String path) {
    MediaScannerConnection.scanFile(context, new String[] { path }, null, null);
  }
}
