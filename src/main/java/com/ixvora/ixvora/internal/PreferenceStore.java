/*
 * Gives the code one place to read and write the app's private preference file. Reads go through
 * the SharedPreferences returned by getPrefs, as CampaignLoader does for the bid key. Each put or
 * remove opens an editor, writes one key and applies it.
 */
package com.ixvora.ixvora.internal;

import android.content.Context;
import android.content.SharedPreferences;

import logging.Logger;

/**
 * Wraps the private "IxvoRa" shared preferences file. Every write uses apply(), so the
 * call returns before the value reaches disk.
 */
public class PreferenceStore {
    Context context;
    private final String logTag = "IR-PM";

    public PreferenceStore(Context context) {
        this.context = context;
    }

    /**
     * Asks the context each time; Android returns the same shared instance for the same name
     * within a process, so applied values are visible to later reads at once.
     */
    private SharedPreferences openPrefs() {
        return this.context.getSharedPreferences("IxvoRa", Context.MODE_PRIVATE);
    }

    public SharedPreferences getPrefs() {
        return openPrefs();
    }

    /**
     * Failures here and in every put method are logged and swallowed, so callers cannot tell
     * whether the write happened.
     */
    public void remove(String key) {
        try {
            getPrefs().edit().remove(key).apply();
        } catch (Exception error) {
            Logger.log(Logger.LogLevel.ERROR, logTag, "Error4 = " + error, 0);
        }
    }

    public void putInt(String key, int value) {
        try {
            getPrefs().edit().putInt(key, value).apply();
        } catch (Exception error) {
            Logger.log(Logger.LogLevel.ERROR, logTag, "Error2 = " + error, 0);
        }
    }

    public void putLong(String key, long value) {
        try {
            getPrefs().edit().putLong(key, value).apply();
        } catch (Exception error) {
            Logger.log(Logger.LogLevel.ERROR, logTag, "Error5 = " + error, 0);
        }
    }

    public void putString(String key, String value) {
        try {
            getPrefs().edit().putString(key, value).apply();
        } catch (Exception error) {
            Logger.log(Logger.LogLevel.ERROR, logTag, "Error1 = " + error, 0);
        }
    }

    public void putBoolean(String key, boolean value) {
        try {
            getPrefs().edit().putBoolean(key, value).apply();
        } catch (Exception error) {
            Logger.log(Logger.LogLevel.ERROR, logTag, "Error3 = " + error, 0);
        }
    }
}
