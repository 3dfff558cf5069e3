/*
 * Configures a MediaRecorder to capture the screen from a surface, and mirrors the screen into
 * that surface through a MediaProjection virtual display. The caller runs configureRecorder on a
 * new recorder, then prepares it, then calls createVirtualDisplay, since MediaRecorder.getSurface
 * is only valid after prepare.
 */
package app.util;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.util.SparseIntArray;
import android.view.WindowManager;

import com.dravelor.reyad.record.R;

/**
 * <b>Declaration </b><br>
 * The type Media recorder helper.
 *
 */
public class RecorderHelper {
  /**
   * Both arrays map a display rotation index from 0 to 3 to an orientation hint in degrees; for
   * example, portrait rotation 0 gives 90.
   */
  private static final SparseIntArray portraitHints;
  private static final SparseIntArray landscapeHints;

  static {
    portraitHints = new SparseIntArray();
    landscapeHints = new SparseIntArray();
    portraitHints.append(0, 90);
    portraitHints.append(1, 0);
    portraitHints.append(2, 270);
    portraitHints.append(3, 180);

    landscapeHints.append(0, 270);
    landscapeHints.append(1, 180);
    landscapeHints.append(2, 90);
    landscapeHints.append(3, 0);
  }

  /**
   * Configure media recorder.
   *
   * @param mDisplayWidth the video width
   * @param name the output file
   * @param orientation the orientation in degrees
   * @return the media recorder
   */
  public static MediaRecorder configureRecorder(MediaRecorder orientedMediaRecorder,
      WindowManager mWindowManager, int mDisplayWidth, int mDisplayHeight, boolean isAudioOn,
      Integer orientation, String name, int mResult) {
    Logger.log("MediaRecorderHelper", "configureRecorder");

    // MediaRecorder needs its sources set before the output format, and the format set before the
    // output file, size and encoders, so these steps must stay in this order.
    if (isAudioOn) {
      orientedMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
    }

    orientedMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);

    orientedMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);

    Logger.log("MediaRecorderHelper", "configureRecorder>>outPut:" + name);
    orientedMediaRecorder.setOutputFile(name);
    orientedMediaRecorder.setVideoSize(mDisplayWidth, mDisplayHeight);
    orientedMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
    if (isAudioOn) {
      // mResult values 1 and 2 select AMR narrowband audio; any other value selects AAC.
      if (mResult == 1 || mResult == 2) {
        orientedMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
      } else {
        orientedMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
      }
    }

    // Records at 10 Mbit/s and 30 frames per second whatever the screen size.
    orientedMediaRecorder.setVideoEncodingBitRate(10000000);
    orientedMediaRecorder.setVideoFrameRate(30);
    int rotation = mWindowManager.getDefaultDisplay().getRotation();
    // Example: orientation 90 at rotation 1 gives hint 0, and orientation 270 at rotation 1 gives
    // 180. A null orientation is treated like 90, and any other value sets no hint.
    if (orientation != null) {
      switch (orientation) {
        case 90:
          orientedMediaRecorder.setOrientationHint(portraitHints.get(rotation));
          break;
        case 270:
          orientedMediaRecorder.setOrientationHint(landscapeHints.get(rotation));
          break;
        default:
          break;
      }
    } else {
      orientedMediaRecorder.setOrientationHint(portraitHints.get(rotation));
    }

    return orientedMediaRecorder;
  }

  public static VirtualDisplay createVirtualDisplay(MediaProjection mediaProjection,
      MediaRecorder mMediaRecorder, Context mContext, int mDisplayWidth, int mDisplayHeight,
      int mScreenDensity) {
    // Mirrors the screen at the given size and density into the recorder's input surface; no
    // callback or handler is passed.
    return mediaProjection.createVirtualDisplay(mContext.getString(R.string.app_name),
        mDisplayWidth, mDisplayHeight, mScreenDensity,
        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mMediaRecorder.getSurface(), null, null);
  }
}
