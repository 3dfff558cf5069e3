package app.ads.measurement.collector;

import android.view.View;
import android.view.ViewGroup;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes views as JSON frames and walks a view's children for a tracking pass.
 */
public class ViewabilityCollector {

    public interface Listener {
        void trackView(View view, ViewabilityCollector collector, JSONObject parent);
    }

    /**
     * The view's frame on screen; a null view is the pass's root, with an empty frame.
     */
    public JSONObject collect(View view) {
        int[] location = new int[2];
        int width = 0;
        int height = 0;
        if (view != null) {
            view.getLocationOnScreen(location);
            width = view.getWidth();
            height = view.getHeight();
        }
        JSONObject json = new JSONObject();
        try {
            json.put("x", location[0]);
            json.put("y", location[1]);
            json.put("width", width);
            json.put("height", height);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Hands each child of the view to the listener with the view's JSON as the parent. The root of
     * a pass (isParent) may be null: no windows are listed here, so there is nothing under it.
     */
    public void track(View view, JSONObject json, Listener listener, boolean isParent) {
        if (!(view instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            listener.trackView(group.getChildAt(i), this, json);
        }
    }
}
