package app.ads.measurement.util;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON of a tracking pass: each view is a frame (x, y, width, height) with its children under
 * "childViews", an ad's view carries its "name" and a view may list the "ids" it covers.
 */
public class ViewJsonUtils {

    /**
     * True when the payload equals the last one sent.
     */
    public static boolean isSent(JSONObject payload, JSONObject last) {
        return last != null && payload.toString().equals(last.toString());
    }

    /**
     * Sizes a root to the frames of its children before it is sent, since the root itself has
     * none.
     */
    public static void markSent(JSONObject root) {
        JSONArray children = root.optJSONArray("childViews");
        if (children == null) {
            return;
        }
        int right = 0;
        int bottom = 0;
        for (int i = 0; i < children.length(); i++) {
            JSONObject child = children.optJSONObject(i);
            right = Math.max(right, child.optInt("x") + child.optInt("width"));
            bottom = Math.max(bottom, child.optInt("y") + child.optInt("height"));
        }
        try {
            root.put("width", right);
            root.put("height", bottom);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void addField(JSONObject parent, JSONObject child) {
        JSONArray children = parent.optJSONArray("childViews");
        try {
            if (children == null) {
                children = new JSONArray();
                parent.put("childViews", children);
            }
            children.put(child);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void addName(JSONObject json, String name) {
        try {
            json.put("name", name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void addList(JSONObject json, List<String> ids) {
        try {
            json.put("ids", new JSONArray(ids));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
