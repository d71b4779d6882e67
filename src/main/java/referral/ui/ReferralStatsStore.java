/*
 * Stores and reads referral data through app preferences and private files. Each referrer's result
 * string lives in one JSON object under the "referral_stats" preference, keyed by the referrer id
 * as text. The other methods read a JSON file or read boolean flags, once or by polling. Each
 * method makes its own PreferenceStore, so calls share nothing but the Context. Exceptions that
 * are caught are logged and turned into a default value (null, false or an empty string).
 */
package referral.ui;

import android.content.Context;

import com.ixvora.ixvora.internal.PreferenceStore;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ReferralStatsStore {
     Context context;
     private final String logTag = "IR-FU";

    public ReferralStatsStore(Context context) {
        this.context = context;
    }

    /**
     * Reads the whole stats object, sets one key and writes the object back, so a second result
     * for the same referrer replaces the first. For example, referrerId 42 with "ok" gives
     * {"42":"ok"}. A stored string that is not valid JSON makes the update fail and be logged.
     */
    public void saveReferralStat(String result, int referrerId) {
        try {
            PreferenceStore preferenceStore = new PreferenceStore(context);
            String statsJson = preferenceStore.getPrefs().getString("referral_stats", null);
            JSONObject stats = statsJson != null ? new JSONObject(statsJson) : new JSONObject();
            stats.put(String.valueOf(referrerId), result);
            preferenceStore.putString("referral_stats", stats.toString());
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, logTag, "Error5 = " + e,0);
        }
    }

    /**
     * A missing file makes openFileInput throw, so the method returns null. Lines are joined
     * without their line breaks, which JSON parsing accepts.
     */
    public synchronized JSONObject readJsonFile(String fileName) {
        try {
            InputStream fis = context.openFileInput(fileName);
            if (fis != null) {
                InputStreamReader isReader = new InputStreamReader(fis);
                BufferedReader reader = new BufferedReader(isReader);
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                fis.close();
                return new JSONObject(builder.toString());
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, logTag, "Error1 = " + e,0);
        }
        return null;
    }

    public boolean waitForBooleanFlag(String key) {
        try {
            PreferenceStore mPreferenceStore = new PreferenceStore(context);
            boolean flag = false;
            // Tries up to 10 times and sleeps one second after each false read, including the last
            // one, so a flag that never turns true costs about ten seconds.
            for (int i = 0; i < 10; i++) {
                flag = mPreferenceStore.getPrefs().getBoolean(key, false);
                if (flag) {
                    break;
                }
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, logTag, "Error2 = " + e,0);
                    break;
                }
            }
            return flag;
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, logTag, "Error3 = " + e,0);
        }
        return false;
    }

    public boolean isUserFileWritten() {
        try {
            PreferenceStore mPreferenceStore = new PreferenceStore(context);
            return mPreferenceStore.getPrefs().getBoolean("UserFileWritten", false);
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, logTag, "Error4 = " + e,0);
        }
        return false;
    }

    public String getReferralStat(int referrerId) {
        String result = "";
        try {
            PreferenceStore preferenceStore = new PreferenceStore(context);
            String statsJson = preferenceStore.getPrefs().getString("referral_stats", null);
            if (statsJson != null) {
                // getString throws JSONException when this referrer has no entry, so the method
                // then returns the empty string.
                result = new JSONObject(statsJson).getString(String.valueOf(referrerId));
            }
        } catch (JSONException e) {
            Logger.log(Logger.LogLevel.ERROR, logTag, "Error6 = " + e,0);
        }
        return result;
    }

}
