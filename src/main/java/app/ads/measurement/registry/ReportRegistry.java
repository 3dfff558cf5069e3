package app.ads.measurement.registry;

import app.ads.measurement.session.ViewReport;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The reports that are open now. The list may change while a report task walks it.
 */
public class ReportRegistry {

    private static final ReportRegistry instance = new ReportRegistry();

    private final Collection<ViewReport> items = new CopyOnWriteArrayList<>();

    public static ReportRegistry getInstance() {
        return instance;
    }

    public Collection<ViewReport> getItems() {
        return items;
    }
}
