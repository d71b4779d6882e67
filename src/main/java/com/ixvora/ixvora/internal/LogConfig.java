/*
 * Reads one manifest setting once, in the constructor, and returns it from getDisableLog; it is
 * never re-read.
 */
package com.ixvora.ixvora.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import logging.Logger;

/**
 * Reads ixvora_disable_log from the application manifest meta-data. disableLog stays "no"
 * unless a non-empty value other than the text "null" is present.
 */
public class LogConfig {
    private int logLevel = 0;
    private String disableLogValue = null;
    private String disableLog = "no";
    final String logTag = "IR-MW";

    /**
     * If the package manager, package name or meta-data bundle is missing, the value stays no. A
     * key whose value is empty, the text null, or not a string (Bundle.getString then returns
     * null) also leaves no. Any other text, such as yes, is kept as given. Only
     * NameNotFoundException is caught, so other failures, such as a null context, reach the
     * caller.
     */
    public LogConfig(Context context) {
        try {
            if (context.getPackageManager() != null && context.getPackageName() != null) {
                ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle metaData = appInfo.metaData;
                if (metaData != null) {
                    if (metaData.containsKey("ixvora_disable_log")) {
                        disableLogValue = metaData.getString("ixvora_disable_log");
                        if (disableLogValue != null && !disableLogValue.isEmpty() && !disableLogValue.equals("null")) {
                            setDisableLog(metaData.getString("ixvora_disable_log"));
                        }
                    } else {
                        setDisableLog("no");
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException error) {
            Logger.log(Logger.LogLevel.ERROR, logTag, "Error1 = " + error, 0);
        }
    }

    private void setDisableLog(String disableLog) {
        this.disableLog = disableLog;
    }

    public String getDisableLog() {
        return this.disableLog;
    }
}
