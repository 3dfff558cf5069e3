package app.ads.measurement;

/**
 * Milliseconds on the monotonic clock, so a pass's times never go backwards.
 */
public class TimeUtils {

    public static double getTime() {
        return System.nanoTime() / 1000000.0;
    }
}
