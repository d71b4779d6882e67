/*
 * Works in two steps on one settings object. process stores the report switch in preferences for
 * ReportSender. upload drains Logger's kept errors into a single ErrorLogTask.
 */
package logging;

import android.content.Context;

import com.ixvora.ixvora.internal.PreferenceStore;

import org.json.JSONArray;
import org.json.JSONObject;

import app.invite.ErrorLogTask;

/**
 * Follows the "logs" settings of the settings response: {"report": 1} turns on the request reports
 * that ReportSender sends (0 turns them off), {"errors": 1} uploads the internal errors Logger kept.
 */
public class LogUploader {
    static final String REPORT_KEY = "ir_log_report";
    private final Context context;
    private final JSONObject settings;

    public LogUploader(Context context, JSONObject settings) {
        this.context = context;
        this.settings = settings;
    }

    public void process() {
        // A missing value, or any value other than 1, turns reports off.
        new PreferenceStore(context).putBoolean(REPORT_KEY, settings.optInt("report", 0) == 1);
    }

    public void upload() {
        if (settings.optInt("errors", 0) != 1) return;
        JSONArray lines;
        // Copying and clearing under Logger's lock means lines logged in the meantime wait for the
        // next upload instead of being lost.
        synchronized (Logger.errors) {
            lines = new JSONArray(Logger.errors);
            Logger.errors.clear();
        }
        try {
            // Nothing is sent when no errors were kept.
            if (lines.length() > 0) {
                new ErrorLogTask(context, new JSONObject().put("tag", "IR-LOG").put("errors", lines)).start();
            }
        } catch (Exception e) {
            // Type 2, so this failure is not itself kept among the errors.
            Logger.log(Logger.LogLevel.ERROR, "IR-LU", "Error1 = " + e, 2);
        }
    }
}
