package app.ads.measurement.util;

import android.view.View;

public class ViewUtils {

    /**
     * Only a view that is set visible and not fully transparent can be seen, so only such a view
     * is tracked.
     */
    public static boolean isValidView(View view) {
        return view != null && view.getVisibility() == View.VISIBLE && view.getAlpha() > 0f;
    }
}
