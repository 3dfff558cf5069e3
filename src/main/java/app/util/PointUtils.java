/*
 * Point rules: a reward is allowed once points reach 10, unless isDisabled returns true; the total
 * comes from key_total_point and is 0 when unset.
 */
package app.util;

import android.app.Activity;

public class PointUtils {
  public static boolean isDisabled() {
    return false;
  }

  public static boolean canReward(int points) {
    if (isDisabled()) {
      return false;
    }
    return points >= 10;
  }

  public static int getTotalPoints(Activity context) {
    return PrefsHelper.getInstance(context).getInt("key_total_point");
  }
}
