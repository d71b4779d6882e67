/*
 * Static helpers that turn the app table and the detected apps into what the page receives: a
 * plain list of package names, or a JSON array with one object per app.
 */
package upi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The UPI apps a page can choose from. */
public final class UpiApps {

    private UpiApps() {
    }

    /** The package names of a name-to-package table such as AppInfo.UPI_PACKAGES. */
    public static List<String> packageNames(Map<String, String> apps) {
        // Returns a copy in the map's iteration order, so changing the list leaves the map
        // untouched.
        return new ArrayList<>(apps.values());
    }

    /** The apps as the page reads them: [{"packageName", "appName", "versionName", "versionCode"}]. */
    public static JSONArray toJson(Collection<AppInfo> apps) throws JSONException {
        JSONArray array = new JSONArray();
        for (AppInfo app : apps) {
            // JSONObject.put with a null value drops the key, so an app with no version name has
            // no "versionName" entry.
            array.put(new JSONObject()
                    .put("packageName", app.getPackageName())
                    .put("appName", app.getAppName())
                    .put("versionName", app.getVersionName())
                    .put("versionCode", app.getVersionCode()));
        }
        return array;
    }
}
