package app.ads.measurement.session;

/**
 * One ad's report, found by its key, with the reporter that receives its payloads.
 */
public class ViewReport {

    private final String key;
    private final Reporter reporter = new Reporter();

    public ViewReport(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public Reporter getReporter() {
        return reporter;
    }

    /**
     * Holds the latest update and state with the time of the pass that produced them.
     */
    public static class Reporter {
        public String lastUpdate;
        public String lastState;
        public double lastTime;

        public void reportUpdate(String payload, double time) {
            lastUpdate = payload;
            lastTime = time;
        }

        public void reportState(String payload, double time) {
            lastState = payload;
            lastTime = time;
        }
    }
}
