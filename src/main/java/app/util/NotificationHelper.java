/*
 * Manages two notifications. The recording notification uses id 112000's neighbour id 111000 and
 * has start and stop actions that broadcast to RecordingBroadcastReceiver; the press notification
 * uses id 222000 and opens MainActivity. Each one keeps a NotificationManager and a builder in
 * static fields, built on first use and reused on later calls. cancelRecordingNotification clears
 * the recording pair. On Android O and later, every show call first registers a high-importance
 * channel. The key_noti_show preference decides whether the recording notification stays ongoing.
 */
package app.util;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;

import com.dravelor.reyad.record.R;
import com.dravelor.reyad.record.broadcastreceiver.RecordingBroadcastReceiver;
import com.dravelor.reyad.record.view.App;
import com.dravelor.reyad.record.view.activity.MainActivity;

public class NotificationHelper {
  /**
   * Channel for the recording notification; the press notification uses the separate
   * channel_id_record_2.
   */
  static String channelId = "channel_id_record";
  /**
   * Actions set on the broadcast intents so the receiver can tell start taps from stop taps.
   */
  public static String startAction = "ACTION_IS_START";
  public static String stopAction = "ACTION_IS_STOP";
  /**
   * Null until showRecordingNotification builds it and reset to null by
   * cancelRecordingNotification; updateRecordingNotification checks it to tell whether a recording
   * notification is in place.
   */
  private static androidx.core.app.NotificationCompat.Builder recordingBuilder;
  private static NotificationManager recordingManager;
  private static androidx.core.app.NotificationCompat.Builder pressBuilder;
  private static NotificationManager pressManager;

  /**
   * Runs on every show call; below Android O channels do not exist, so it does nothing there.
   */
  private static void createChannel(NotificationManager pNotificationManager, String channelId) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      int importance = NotificationManager.IMPORTANCE_HIGH;
      NotificationChannel mChannel =
          new NotificationChannel(channelId, App.getAppContext().getString(R.string.my_notification),
              importance);
      mChannel.setDescription(App.getAppContext().getString(R.string.channel_des));
      mChannel.enableLights(true);
      mChannel.setLightColor(Color.RED);
      mChannel.setVibrationPattern(new long[] { 0, 1000, 500, 1000 });
      mChannel.enableVibration(true);
      pNotificationManager.createNotificationChannel(mChannel);
    }
  }

  @SuppressLint("RestrictedApi") public static void updateRecordingNotification(Context mContext) {
    // When a recording notification is already in place, it is updated in place with the start
    // sound, and the start action is disabled while stop keeps working.
    if (recordingManager != null && recordingBuilder != null) {
      Uri sound = Uri.parse("android.resource://"
          + mContext.getPackageName()
          + "/raw/start_recording");
      recordingBuilder.setSound(sound);

      String title = mContext.getString(R.string.start_record);
      recordingBuilder.setContentText(title);
      // Index 0 is the start action added by showRecordingNotification, so clearing its
      // PendingIntent leaves a start button that does nothing.
      recordingBuilder.mActions.get(0).actionIntent = null;
      // Posting again with the same id replaces the notification already shown.
      recordingManager.notify(111000, recordingBuilder.build());
    } else {
      showRecordingNotification(true, mContext);
      Uri sound = Uri.parse("android.resource://"
          + mContext.getPackageName()
          + "/raw/start_recording");
      recordingBuilder.setSound(sound);
      recordingBuilder.setContentText("Start recording.......");
      recordingBuilder.setOngoing(true);
      recordingManager.notify(111000, recordingBuilder.build());
    }
  }

  @SuppressLint("RestrictedApi") public static void showRecordingNotification(boolean isGone, Context mContext) {
    // Reusing the pair lets a shown notification be rebuilt in place instead of stacking a second
    // one.
    if (recordingManager == null || recordingBuilder == null) {
      recordingManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
      recordingBuilder = new androidx.core.app.NotificationCompat.Builder(mContext, channelId);
    }
    createChannel(recordingManager, channelId);
    Intent notificationIntent = new Intent(mContext, MainActivity.class);
    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

    // The activity intent and the two broadcast intents share request code 111000, but they differ
    // in kind or action, so each one gets its own PendingIntent.
    PendingIntent notificationPendingIntent =
        PendingIntent.getActivity(mContext, 111000, notificationIntent,
            PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);

    recordingBuilder.setContentIntent(notificationPendingIntent);

    // create the pending intents and the respective receiver to
    // start and stop the filming
    Intent startIntent = new Intent(mContext, RecordingBroadcastReceiver.class);
    startIntent.setAction(startAction);
    Intent stopIntent = new Intent(mContext, RecordingBroadcastReceiver.class);
    stopIntent.setAction(stopAction);
    if (!PrefsHelper.getInstance(mContext).isEnabled("key_noti_show")) {
      recordingBuilder.setAutoCancel(false);
    }

    String shortDesc = mContext.getString(R.string.start_record_txt);
    recordingBuilder.setContentText(shortDesc);

    PendingIntent playPendingIntent =
        PendingIntent.getBroadcast(mContext, 111000, startIntent,
            PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);
    PendingIntent stopPendingIntent = PendingIntent.getBroadcast(mContext, 111000, stopIntent,
        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);

    // When isGone is true, the start entry is given no PendingIntent, and only stop carries one.
    // A reused builder still holds the actions of the last call, so they are replaced, not added.
    recordingBuilder.mActions.clear();
    if (isGone) {
      recordingBuilder.addAction(R.drawable.play_rec_noti, mContext.getString(R.string.start), null);
      recordingBuilder.addAction(R.drawable.stop_rec_noti, mContext.getString(R.string.stop),
          stopPendingIntent);
    } else {
      recordingBuilder.addAction(R.drawable.play_rec_noti, mContext.getString(R.string.start),
          playPendingIntent);
      recordingBuilder.addAction(R.drawable.stop_rec_noti, mContext.getString(R.string.stop),
          stopPendingIntent);
    }
    Bitmap picture = BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.app_icon);

    recordingBuilder.setLargeIcon(picture);
    recordingBuilder.setSmallIcon(android.R.drawable.star_on);

    // Ongoing is reset on each call and turned back on only when key_noti_show is enabled, so in
    // that mode the notification cannot be swiped away; auto-cancel lets a tap dismiss it.
    recordingBuilder.setOngoing(false);

    recordingBuilder.setAutoCancel(true);

    if (PrefsHelper.getInstance(App.getAppContext()).isEnabled("key_noti_show")) {
      recordingBuilder.setOngoing(true);
    }
    recordingManager.notify(111000, recordingBuilder.build());
  }

  /**
   * Removes the recording notification, posts the press notification when isGone is true, and
   * reposts a recording notification with start enabled when key_noti_show is on.
   */
  public static void hideRecording(Context mContext, boolean isGone) {
    // Cancelling first clears the static pair, so the repost below starts from a new builder.
    cancelRecordingNotification();

    if (isGone) {
      showPressNotification(mContext);
    }
    if (PrefsHelper.getInstance(App.getAppContext()).isEnabled("key_noti_show")) {
      showRecordingNotification(false, mContext);
    }
  }

  public static void showPressNotification(Context mContext) {
    // The press notification has its own manager, builder, channel and id, so posting it does not
    // replace the recording notification.
    if (pressManager == null || pressBuilder == null) {
      pressManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
      pressBuilder = new androidx.core.app.NotificationCompat.Builder(mContext, "channel_id_record_2");
    }
    createChannel(pressManager, "channel_id_record_2");
    Intent notificationIntent = new Intent(mContext, MainActivity.class);
    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

    PendingIntent notificationPendingIntent =
        PendingIntent.getActivity(mContext, 222000, notificationIntent,
            PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);

    pressBuilder.setContentIntent(notificationPendingIntent);
    String contentText = mContext.getString(R.string.press_show);

    pressBuilder.setContentText(contentText);
    Bitmap picture = BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.app_icon);

    pressBuilder.setLargeIcon(picture);
    pressBuilder.setSmallIcon(android.R.drawable.star_on);

    pressBuilder.setOngoing(false);
    pressBuilder.setAutoCancel(true);

    Notification pressNotification = pressBuilder.build();
    pressNotification.flags |= Notification.FLAG_AUTO_CANCEL;
    pressManager.notify(222000, pressNotification);
  }

  /**
   * Does nothing if no recording notification was shown since the last cancel. Afterwards,
   * updateRecordingNotification takes its rebuild branch.
   */
  public static void cancelRecordingNotification() {
    if (recordingManager != null) {
      recordingManager.cancel(111000);
      recordingManager = null;
      recordingBuilder = null;
    }
  }
}
