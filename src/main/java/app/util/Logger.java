/*
 * Logging hook whose log method drops every tag and message it is given.
 */
package app.util;

public class Logger {
  public static void log(String tag, String s) {
  }
}
