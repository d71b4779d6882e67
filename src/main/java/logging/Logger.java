/*
 * A log call may keep the line before writing it to logcat. Keeping happens ahead of the disabled
 * check, so errors are kept even while logcat output is off.
 */
package logging;

import android.content.Context;
import android.util.Log;

import com.ixvora.ixvora.internal.LogConfig;

import java.util.ArrayList;
import java.util.List;

import referrals.ReferralsApiImpl;

/**
 * The SDK's log. Lines go to logcat unless the app's manifest meta-data ixvora_disable_log is
 * "yes". Type 0 marks an internal detail: its ERROR lines are also kept (the last 50) for
 * LogUploader to send when the server's logs settings ask for them.
 */
public class Logger {

    public enum LogLevel { ERROR, WARN, INFO, DEBUG }

    /**
     * Holds at most 50 lines, oldest first, and is guarded by its own monitor, which LogUploader
     * also takes.
     */
    static final List<String> errors = new ArrayList<>();
    private static Context configContext;
    private static boolean disabled;

    public static void log(LogLevel level, String tag, String message, int type) {
        if (level == LogLevel.ERROR && type == 0) {
            synchronized (errors) {
                // When the list is full, the oldest line is dropped, so the 51st error pushes out
                // the first.
                if (errors.size() == 50) errors.remove(0);
                errors.add(tag + ": " + message);
            }
        }
        if (isDisabled()) return;
        // Any level other than ERROR, WARN and INFO maps to DEBUG.
        int priority = level == LogLevel.ERROR ? Log.ERROR : level == LogLevel.WARN ? Log.WARN
                : level == LogLevel.INFO ? Log.INFO : Log.DEBUG;
        Log.println(priority, tag, message);
    }

    /** Read once per application context; LogConfig itself logs, so the context is noted first. */
    private static synchronized boolean isDisabled() {
        Context context = ReferralsApiImpl.getAppContext();
        if (context != null && context != configContext) {
            configContext = context;
            // Set before LogConfig is read, so LogConfig's own log calls reach here with the same
            // context and get false. They then go to logcat instead of recursing.
            disabled = false;
            disabled = "yes".equalsIgnoreCase(new LogConfig(context).getDisableLog());
        }
        return disabled;
    }
}
