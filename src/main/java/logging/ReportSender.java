/*
 * Sends a report only when it is non-empty and the stored switch is on. The tag is written into
 * the caller's JSONObject before that object is handed to ErrorLogTask.
 */
package logging;

import android.content.Context;

import com.ixvora.ixvora.internal.PreferenceStore;

import org.json.JSONObject;

import app.invite.ErrorLogTask;

/**
 * Sends a task's request and response record to the server's device log, when the server's logs
 * settings turned reports on (LogUploader.process).
 */
public class ReportSender {

    public static void send(JSONObject report, String tag, Context context) {
        try {
            if (report != null && report.length() > 0
                    && new PreferenceStore(context).getPrefs().getBoolean(LogUploader.REPORT_KEY, false)) {
                report.put("tag", tag);
                new ErrorLogTask(context, report).start();
            }
        } catch (Exception e) {
            // Failures are logged with type 2, so they are not kept for upload.
            Logger.log(Logger.LogLevel.ERROR, "IR-RS", "Error1 = " + e, 2);
        }
    }
}
