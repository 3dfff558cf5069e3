package app.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * <b>Declaration </b><br>
 * The type Prefs helper.
 *
 */
public class PrefsHelper {
  private static PrefsHelper instance;
  private Context context;

  private PrefsHelper(Context context) {
    this.context = context;
  }

  /**
   * Only the application context of the first call's context is kept, so an Activity passed in is
   * not held. Contexts passed in later calls are ignored.
   */
  public static PrefsHelper getInstance(Context context) {
    if (instance == null) {
      instance = new PrefsHelper(context.getApplicationContext());
    }
    return instance;
  }

  private SharedPreferences getPrefs() {
    return context.getSharedPreferences("pref_settings", Context.MODE_PRIVATE);
  }

  private SharedPreferences.Editor getEditor() {
    return context.getSharedPreferences("pref_settings", Context.MODE_PRIVATE)
        .edit();
  }

  /**
   * A missing string reads "" and a missing int reads 0.
   */
  public String getString(String key) {
    return getInstance(context).getPrefs().getString(key, "");
  }

  public void putString(String key, String value) {
    // apply() writes to disk in the background, but later reads through getPrefs see the new value
    // at once.
    getInstance(context).getEditor().putString(key, value).apply();
  }

  public int getInt(String key) {
    return getInstance(context).getPrefs().getInt(key, 0);
  }

  public void putInt(String key, int value) {
    getInstance(context).getEditor().putInt(key, value).apply();
  }

  public void putBoolean(String key, boolean value) {
    getInstance(context).getEditor().putBoolean(key, value).apply();
  }

  /**
   * An unset key reads true here but false through isEnabled. The same key can give different
   * answers depending on which method reads it.
   */
  public boolean getBoolean(String key) {
    return getInstance(context).getPrefs().getBoolean(key, true);
  }

  public boolean isEnabled(String key) {
    return getInstance(context).getPrefs().getBoolean(key, false);
  }
}
