/*
 * Shared ad settings; mode 5 and limit 0 hold until AdConfigFetcher replaces them.
 */
package app.ads.loader;

public class AdSettings {
    public static int adMode = 5;
    public static int adLimit = 0;
}
