package app.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <b>Declaration </b><br>
 * The type Broadcast manager.
 *
 */
public class BroadcastManager {

  /**
   * The map is used as a set: each listener maps to itself. Equality follows the listener's equals
   * and hashCode, so adding the same listener twice keeps one entry.
   */
  private static final Map<ReceiverListener, ReceiverListener> listeners =
      new ConcurrentHashMap<>();
  private static BroadcastManager instance = null;

  private BroadcastManager() { // prevent instantiation
  }

  /**
   * Gets instance.
   *
   * @return the instance
   */
  public static BroadcastManager getInstance() {

    if (instance == null) {
      synchronized (BroadcastManager.class) {
        if (instance == null) {
          instance = new BroadcastManager();
        }
      }
    }
    return instance;
  }

  /**
   * Remove a receiver listener.
   *
   * @param from the listener to be removed
   */
  public void removeListener(final ReceiverListener from) {
    try {
      synchronized (listeners) {
        if (listeners.containsKey(from)) {
          listeners.remove(from);
        }
      }
      // Any exception in this method is caught and dropped, so the caller never sees a failure.
      Logger.log("BroadcastListener", "removeReceiverListener from=" + from + " size=" + listeners.size());
    } catch (Exception e) {
    }
  }

  /**
   * Add a receiver listener.
   *
   * @param from the listener to be added
   */
  public void addListener(final ReceiverListener from) {
    try {
      synchronized (listeners) {
        if (!listeners.containsKey(from)) {
          listeners.put(from, from);
        }
        Logger.log("BroadcastListener", "addReceiverListener from=" + from + " size=" + listeners.size());
      }
    } catch (Exception e) {
    }
  }

  /**
   * Notify all listeners.
   */
  public void notifyListeners(final int type) {
    try {
      synchronized (listeners) {
        // Listeners are called while holding the lock. Add and remove calls from other threads
        // wait until the loop ends. An exception thrown by one listener skips every listener after
        // it.
        for (final ReceiverListener target : listeners.keySet()) {
          Logger.log("BroadcastListener", "notifying to  " + target + " type =" + type);
          target.onEvent(type);
        }
      }
    } catch (Exception e) {
    }
  }

  /**
   * Received event to be called when receiving any broadcast event
   * <p>
   * Common usage: for listening all posted events from any objects in application
   */
  public interface ReceiverListener {
    void onEvent(int pEventCode);
  }
}
