/*
 * Turns accelerometer readings into counted shakes. A reading above 2.1 g counts as a shake unless
 * it comes within 500 ms of the last counted one. The count restarts after more than 3000 ms
 * without a shake. After each counted shake the running count goes to the listener; with no
 * listener set, readings are ignored.
 */
package app.util;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * <b>Declaration </b><br>
 * The type Shake detector.
 *
 */
public class ShakeDetector implements SensorEventListener {

  private OnShakeListener listener;
  private long lastShakeTime;
  private int shakeCount;

  /**
   * Sets listener.
   *
   * @param listener the listener
   */
  public void setListener(OnShakeListener listener) {
    this.listener = listener;
  }

  @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {
    // ignore
  }

  @Override public void onSensorChanged(SensorEvent event) {
    if (listener != null) {
      float x = event.values[0];
      float y = event.values[1];
      float z = event.values[2];

      float gX = x / SensorManager.GRAVITY_EARTH;
      float gY = y / SensorManager.GRAVITY_EARTH;
      float gZ = z / SensorManager.GRAVITY_EARTH;

      // Gravity is included in the readings, so a device at rest gives about 1.
      float gForce = (float) Math.sqrt(gX * gX + gY * gY + gZ * gZ);
      Logger.log("mShakeDetector",
          "mShakeDetector>>>mShakeCount:" + shakeCount + ":gForce:" + gForce + ":");

      if (gForce > 2.1f) {
        long now = System.currentTimeMillis();
        // Example: shakes at 0, 300, 800 and 4000 ms give counts 1, skipped, 2 and then 1 again,
        // because 4000 is more than 3000 past 800.
        if (lastShakeTime + 500 > now) {
          return;
        }
        if (lastShakeTime + 3000 < now) {
          shakeCount = 0;
        }
        lastShakeTime = now;
        shakeCount++;
        listener.onShake(shakeCount);
      }
    }
  }

  /**
   * The interface On shake listener.
   *
   */
  public interface OnShakeListener {
    void onShake(int count);
  }
}
