/*
 * Helper routines for the referral flow: package and version lookups, network details, preference
 * flags, unit conversion, link building, referrer URI parsing and private file writes. Preferences
 * carry the shared state. parseReferrerUri stores parsed parameters that getStoredReferrerParams
 * reads back, and writeFileAndSetFlag sets a boolean once a file is written. notifyStatus and
 * notifySource send JSON to the static ReferralsApiImpl.campaignCallback only when it is set.
 * waitForAppUpdate sleeps on its calling thread for up to about twenty seconds.
 */
package referral.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.ixvora.ixvora.internal.PreferenceStore;

import app.installreferrer.InstallReferrerHelper;

import callbacks.ActionListener;

import java.io.OutputStreamWriter;
import java.net.URLDecoder;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import logging.Logger;

import org.json.JSONObject;

import referrals.ReferralsApiImpl;

public class SdkUtils {
    Context context;
    final String logTag = "IR-U";

    public SdkUtils(Context context) {
        this.context = context;
    }

    /**
     * Returns null when the package is not installed or cannot be looked up; the failure is
     * logged.
     */
    public ApplicationInfo findApplicationInfo(String packageName) {
        ApplicationInfo info = null;
        try {
            info = context.getPackageManager().getApplicationInfo(packageName,
                    PackageManager.GET_META_DATA);
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, logTag, packageName + " not available.\n" + e, 0);
        }
        return info;
    }

    public boolean isBidSaved() {
        try {
            PreferenceStore mPreferenceStore = new PreferenceStore(context);
            int bid = mPreferenceStore.getPrefs().getInt("bid", 0);
            String bid_e = mPreferenceStore.getPrefs().getString("bid_e", null);
            // Both parts must be present: a positive "bid" and a non-empty "bid_e". A zero or
            // negative bid counts as not saved.
            return bid > 0 && bid_e != null && !bid_e.isEmpty();
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, logTag, "Error5 = " + e,0);
        }
        return false;
    }

    public void notifyStatus(String message, String status) {
       // A boolean resource decides whether the user sees a toast. The callback below is notified
       // either way.
       if(new ReferralViewHelper(context).getBooleanResource("ir_show_toast_from_capture_lead_form")) Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

        try {
            JSONObject response = new JSONObject();
            response.put("status", status);
            response.put("message", message);
            // The callback is a static field that may never have been set, so the null check keeps
            // the status from being lost to an exception.
            ActionListener syncCallback = ReferralsApiImpl.campaignCallback;
            if (syncCallback != null)
                syncCallback.onStatus(response);

        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, logTag, "Error8 = " + e,0);
        }
    }

    /**
     * Long.parseLong throws NumberFormatException on text that is not a number; it is not caught
     * here. For example, "2" gives 172800000.
     */
    public long daysToMillis(String days) {
        return TimeUnit.DAYS.toMillis(Long.parseLong(days));
    }

    /**
     * Truncates toward zero, so 172799999 ms gives "1", not "2".
     */
    public String millisToDays(long millis) {
        return String.valueOf(TimeUnit.MILLISECONDS.toDays(millis));
    }

    public int getVersionCode() {
        // Falls back to 1 when the package cannot be found. waitForAppUpdate also uses 1 as its
        // default stored version.
        int versionCode = 1;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.log(Logger.LogLevel.ERROR, logTag, "Error9 = " + e,1);
        }
        return versionCode;
    }

    /**
     * Uses the context passed in, not the field. With a null context, or with no active network
     * and no Wi-Fi, both bundle values stay empty strings.
     */
    public Bundle getNetworkDetails(Context context) {
        Bundle bundle = new Bundle();
        String networkType = "";
        String wifiSsid = "";
        if (context != null) {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            networkType = activeNetworkInfo != null ? activeNetworkInfo.getTypeName() : "";
            NetworkInfo wifiNetworkInfo =
                    connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiNetworkInfo != null && wifiNetworkInfo.isConnected()) {
                final WifiManager wifiManager =
                        (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                // The SSID is stored exactly as WifiInfo returns it.
                if (connectionInfo != null && !TextUtils.isEmpty(connectionInfo.getSSID())) {
                    wifiSsid = connectionInfo.getSSID();
                }
            }
        }
        bundle.putString("networkType", networkType);
        bundle.putString("wifi_ssid", wifiSsid);
        return bundle;
    }

    public String getStoredReferrerParams() {

        // Stays null when parseReferrerUri has never stored parameters. The completion log is
        // written either way.
        String referrer_string = null;
        try {
            PreferenceStore preferenceStore = new PreferenceStore(context);
            if (preferenceStore.getPrefs().contains("ir_referral_params")) {
                referrer_string = preferenceStore.getPrefs().getString("ir_referral_params", null);
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, logTag, "Error2 = " + e,0);
        }
        Logger.log(Logger.LogLevel.INFO, logTag, "Checking for Referrer Details completed!",1);
        return referrer_string;
    }

    /**
     * Returns false at once unless the installed version code is higher than the stored "VER_CODE"
     * (default 1). Otherwise it polls "IsUpdated" once a second for up to 20 counted tries. An
     * interrupt ends the wait early, keeps the thread's interrupt status and returns true.
     */
    public boolean waitForAppUpdate() {

        boolean flag = false;

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int versionCode = packageInfo.versionCode;
            PreferenceStore mPreferenceStore = new PreferenceStore(context);
            SharedPreferences prefs = mPreferenceStore.getPrefs();
            int oldVersion = prefs.getInt("VER_CODE", 1);
            // A stored version equal to or newer than the installed one means no update is
            // pending, so the method returns without polling.
            if (versionCode > oldVersion) {
                flag = true;
            } else {
                return false;
            }

            // i rises only after a full sleep, so only timed-out tries count toward 20.
            int i = 0;
            while (i < 20) {
                Logger.log(Logger.LogLevel.DEBUG, logTag, "InCheck update " + i,0);
                if (mPreferenceStore.getPrefs().getBoolean("IsUpdated", false)) {
                    break;
                } else {
                    try {
                        Thread.sleep(1000);
                        i++;
                    } catch (InterruptedException e) {
                        Logger.log(Logger.LogLevel.ERROR, logTag, "Error6 = " + e,0);
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }

            // i reaches 20 only when "IsUpdated" never turned true. Saving the current version
            // code makes later calls return false at once until the installed version rises again.
            if (i == 20) {
                mPreferenceStore.putInt("VER_CODE", versionCode);     //otherwise always be true
                flag = false;
            }

        } catch (PackageManager.NameNotFoundException e) {
            flag = false;
            Logger.log(Logger.LogLevel.ERROR, logTag, "Error7 = " + e,0);
        }
        return flag;
    }

    public void notifySource(String source) {
        JSONObject sourceJson = new JSONObject();
        // A null or empty source leaves the object empty, so the fallback message below is sent in
        // its place.
        if (source != null && !source.isEmpty()) {
            try {
                sourceJson.put("source", source);
            } catch (Exception e) {
                Logger.log(Logger.LogLevel.ERROR, logTag, "Error7 = " + e,0);
            }
        }
        if (sourceJson.length() > 0) {
            ActionListener syncCallback = ReferralsApiImpl.campaignCallback;
            if (syncCallback != null)
                syncCallback.onSource(sourceJson);
        } else {
            try {
                sourceJson.put("source", "Something Went Wrong. No Source found.");
                ActionListener syncCallback = ReferralsApiImpl.campaignCallback;
                if (syncCallback != null)
                    syncCallback.onSource(sourceJson);

            } catch (Exception e) {
                Logger.log(Logger.LogLevel.ERROR, logTag, "Error8 = " + e,0);
            }
        }
    }

    public String replaceReferrerLink(String sourceLink, String message, String referrerCode){
        String link = sourceLink;
        // Appends ".?r=" and the code only when both the link and the code are non-empty. For
        // example, "x.io/a" with "AB" gives "x.io/a.?r=AB".
        if(referrerCode != null && !referrerCode.isEmpty() && sourceLink != null && !sourceLink.isEmpty()) link = sourceLink.concat(".?r="+ referrerCode);

        // message and sourceLink must both be non-null here. Every copy of the link inside the
        // message is replaced; if there is none, the link is added after a space.
        if(message.contains(sourceLink)) return message.replace(sourceLink,link);
        else return message.concat(" " + link);
    }

    public Map parseReferrerUri(Uri referrer_uri) {
        Map referrer_map = null;
        try {
            if (referrer_uri != null) {
                // Decodes the whole URI as UTF-8 before parsing, so percent-encoded query values
                // are split after decoding.
                String referrer_string = URLDecoder.decode(String.valueOf(referrer_uri), "UTF-8");
                referrer_map = InstallReferrerHelper.withContext(context).parseQueryParams(referrer_string);
                PreferenceStore preferenceStore = new PreferenceStore(context);
                // Stores the map's toString form, which getStoredReferrerParams later returns as a
                // plain string. A null URI stores nothing and returns null.
                preferenceStore.putString("ir_referral_params", String.valueOf(referrer_map));
            }

        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, logTag, "Error1 = " + e,0);
        }
        return referrer_map;
    }

    /**
     * position counts from 1 and splitAt is a regular expression. For example, "a_b_c", 2, "_"
     * gives "b". A null string, an index out of range or a bad pattern gives null.
     */
    public String splitAndGet(String str, int position, String splitAt) {
        try {
            String split[] = str.split(splitAt);
            return split[position - 1];
        } catch (Exception e) {
            return null;
        }
    }

    public void writeFileAndSetFlag(String data, String fileName, String loggerTag, String flag, SharedPreferences mPrefs) {
        OutputStreamWriter outputStreamWriter = null;
        try {
            // MODE_PRIVATE replaces any existing file of this name.
            outputStreamWriter = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE));
            outputStreamWriter.write(data);
            outputStreamWriter.close();

            // Mark in preferences that the file has been written
            SharedPreferences.Editor e = mPrefs.edit();
            // The flag is set only after the write and close succeed, so a failed write leaves it
            // unchanged. ReferralStatsStore.isUserFileWritten reads the flag named
            // "UserFileWritten".
            e.putBoolean(flag, true);
            e.apply();

            Logger.log(Logger.LogLevel.INFO, loggerTag, "!!!!!!!File written!!!!!!",0);
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, loggerTag, "File write failed = " + e, 0);
            try {
                // Closes the writer only if the failure came after it was opened.
                if (outputStreamWriter != null) outputStreamWriter.close();
            } catch (Exception e2) {
                Logger.log(Logger.LogLevel.ERROR, loggerTag, "File close failed = " + e2, 0);
            }
        }
    }

}
