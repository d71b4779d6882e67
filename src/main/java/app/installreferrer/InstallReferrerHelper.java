/*
 * Connects to the Play Install Referrer service, reads the referrer once setup reports OK, and
 * saves the details as JSON in preferences. When the referrer carries an ir_ref parameter, it also
 * records the referrer, its optional code, the time and a google-play source before checking
 * install tracking. The connection is asynchronous: connect only starts it, and fetching happens
 * in the listener callback. withContext stores the context statically and must come first, since
 * every later step builds its client or stores from it. hasReferrerUrl reads the saved JSON back,
 * and each stage catches and logs its own exceptions instead of throwing.
 */
package app.installreferrer;

import android.content.Context;
import android.net.Uri;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.ixvora.ixvora.internal.EventTracker;
import com.ixvora.ixvora.internal.PreferenceStore;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import logging.Logger;
import referral.ui.SdkUtils;

public class InstallReferrerHelper {

    /**
     * Static, so one context is shared by all helpers; each withContext call replaces it.
     */
    private static Context context;
    private final String TAG = "IR-FIR";
    /**
     * Built anew by each connect call and read by fetchReferrerDetails from the listener callback.
     */
    private InstallReferrerClient referrerClient;

    // Stores the app context and returns a new helper.
    public static InstallReferrerHelper withContext(Context context) {
        InstallReferrerHelper.context = context;
        return new InstallReferrerHelper();
    }

    /**
     * Returns right after starting the connection; the referrer is fetched later on the callback,
     * and only for an OK response.
     */
    public void connect() {

        // Connecting to the Play Store
        Logger.log(Logger.LogLevel.INFO, TAG, "Connecting to PlayStore...", 1);
        try {
            referrerClient = InstallReferrerClient.newBuilder(context).build();
            referrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    Logger.log(Logger.LogLevel.INFO, TAG, "PlayStore Connection Setup completed!!", 1);
                    switch (responseCode) {
                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            // Establish the connection, now fetch the Data and disconnect the client.
                            Logger.log(Logger.LogLevel.INFO, TAG, "Connection established.!!", 1);
                            fetchReferrerDetails();
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                            Logger.log(Logger.LogLevel.INFO, TAG, "API not available on the current Play Store app.!!", 1);
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                            Logger.log(Logger.LogLevel.INFO, TAG, "Connection couldn't be established.!!", 1);
                            break;
                        default:
                            // Any other response code is ignored, so nothing is fetched or stored.
                            break;
                    }
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                    // Try to restart the connection by calling connect() again.
                    Logger.log(Logger.LogLevel.INFO, TAG, "Trying to restart the connection.!!", 1);
                    // This builds a new client and starts another connection, so the setup
                    // callback can fire again and the referrer can be fetched and stored more than
                    // once.
                    connect();
                }
            });
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
        }
    }

    /**
     * Reads the referrer synchronously on the connected client, stores it, then ends the
     * connection whether or not details were returned.
     */
    private void fetchReferrerDetails() {
        Logger.log(Logger.LogLevel.DEBUG, TAG, "IN getReferrerDetails!!", 0);
        try {
            if (referrerClient != null) {
                ReferrerDetails response = referrerClient.getInstallReferrer();
                if (response != null) {
                    String referrerUrl = response.getInstallReferrer();

                    //The time when user clicks the referrer link, measured in seconds since the epoch.
                    long referrerClickTime = response.getReferrerClickTimestampSeconds();

                    //The time when the app was first installed, measured in seconds since the epoch.
                    long appInstallTime = response.getInstallBeginTimestampSeconds();

                    //A boolean indicating on Google Instant Apps.
                    boolean instantExperienceLaunched = response.getGooglePlayInstantParam();

                    //Log Referrer Details.
                    String refDetail = "**********ReferrerInfo Details**********" +
                            "\nReferrerUrl => " + referrerUrl +
                            "\nReferrerClickTime => " + referrerClickTime +
                            "\nAppInstallTime => " + appInstallTime +
                            "\nInstantExperienceLaunched => " + instantExperienceLaunched;
                    Logger.log(Logger.LogLevel.INFO, TAG, "Referrer Details = " + refDetail, 1);

                    //Save the Referrer Data
                    storeReferrerData(referrerUrl, referrerClickTime, appInstallTime, instantExperienceLaunched);
                } else {
                    Logger.log(Logger.LogLevel.INFO, TAG, "No Referrer Found!!", 1);
                }

                //Finally close the Install Referrer Client.
                referrerClient.endConnection();
            } else {
                Logger.log(Logger.LogLevel.INFO, TAG, "Found instance of InstallReferrerClient NULL.", 1);
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, TAG, "Error2 = " + e, 0);
        }
    }

    /**
     * The two try blocks are independent: a failure building or saving the JSON does not stop the
     * ir_ref handling, and the reverse.
     */
    private void storeReferrerData(String referrerUrl, long referrerClickTime, long appInstallTime, boolean instantAppLaunch) {
        Logger.log(Logger.LogLevel.DEBUG, TAG, "IN parseReferrerData!!", 0);
        PreferenceStore preferenceStore = new PreferenceStore(context);

        //1. Save the Referrer Data in Preference.
        try {
            // nv_ref_url is the key hasReferrerUrl later looks up in this JSON; a null referrerUrl
            // leaves the key out, since JSONObject.put with a null value removes the mapping.
            JSONObject jObject = new JSONObject();
            jObject.put("nv_ref_url", referrerUrl);
            jObject.put("nv_ref_click_time", referrerClickTime);
            jObject.put("nv_app_install_time", appInstallTime);
            jObject.put("nv_instant_exp_launch", instantAppLaunch);

            preferenceStore.putString("ir_install_ref_detail", jObject.toString());
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, TAG, "Error3 = " + e, 0);
        }
        try {
            SdkUtils sdkUtils = new SdkUtils(context);
            Map<String, String> referrerParams = sdkUtils.parseReferrerUri(Uri.parse(referrerUrl));
            //Check if the referrer detail contains "ir_ref".
            if (referrerParams.get("ir_ref") != null) {
                Logger.log(Logger.LogLevel.ERROR, "ir-ref", "1", 0);
                preferenceStore.putString("referrer", referrerParams.get("ir_ref"));
                // The code is stored only when present and non-empty; otherwise any referrer_code
                // already saved is left as it was.
                if(referrerParams.get("ir_code")!=null&&!referrerParams.get("ir_code").isEmpty()) {
                    preferenceStore.putString("referrer_code",referrerParams.get("ir_code"));
                }
                // Milliseconds since the epoch, unlike the seconds stored in the JSON above.
                preferenceStore.putLong("referrer_time", System.currentTimeMillis());
                preferenceStore.putString("ir_ref_source", "google-play");

                EventTracker eventTracker = new EventTracker(context);
                // Runs only after the referrer values have been written to preferences.
                eventTracker.checkInstallTracking();
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, TAG, "Error4 = " + e, 0);
        }
    }

    /**
     * Returns the saved JSON string, or null when the context is null, the key is missing, the
     * value is empty, or reading throws; each case logs its own message.
     */
    private String readStoredReferrer() {
        try {
            if (context != null) {
                PreferenceStore preferenceStore = new PreferenceStore(context);
                if (preferenceStore.getPrefs().contains("ir_install_ref_detail")) {
                    String storedReferrer = preferenceStore.getPrefs().getString("ir_install_ref_detail", null);
                    if (storedReferrer != null && !storedReferrer.isEmpty()) {
                        return storedReferrer;
                    } else
                        Logger.log(Logger.LogLevel.ERROR, TAG, "Error5 = Stored Referrer Data is NULL/Empty in Preference.", 0);
                } else
                    Logger.log(Logger.LogLevel.ERROR, TAG, "Error6 = No Referrer Data available in Preference.", 0);
            } else {
                Logger.log(Logger.LogLevel.ERROR, TAG, "Error8 = Context found NULL.", 0);
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, TAG, "Error7 = " + e, 0);
        }
        return null;
    }

    /**
     * True only when the saved JSON has a non-empty nv_ref_url. getString throws when that key is
     * absent, for example after a null referrer URL was saved, and the catch turns this into
     * false.
     */
    public boolean hasReferrerUrl() {
        boolean foundReferrerUrl = false;
        try {
            //Load Prefrence and check if there is a ref_url match.
            String referrerString;
            if ((referrerString = readStoredReferrer()) != null && !referrerString.isEmpty()) {
                JSONObject jObject = new JSONObject(referrerString);
                if (jObject.length() > 0) {
                    String refUrl = jObject.getString("nv_ref_url");
                    if (!refUrl.isEmpty()) {
                        //Found Referrer Url in Preference.
                        foundReferrerUrl = true;
                    } else
                        Logger.log(Logger.LogLevel.ERROR, TAG, "Error9 = Found Referrer URL Empty in Preference.", 0);
                } else
                    Logger.log(Logger.LogLevel.ERROR, TAG, "Error10 = NO Referrer data in JSON in Preference.", 0);
            } else
                Logger.log(Logger.LogLevel.ERROR, TAG, "Error13 = NO Referrer data in JSON in Preference.", 0);
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, TAG, "Error11 = " + e, 0);
        }
        return foundReferrerUrl;
    }

    /**
     * Splits a query string into decoded name-value pairs, accepting either a bare query or a full
     * URL; a null queryPath throws at once and yields an empty map.
     */
    public HashMap parseQueryParams(String queryPath) {
        HashMap<String, String> referrerHashMap = new HashMap<>();
        try {
            //Trim the initial URL if required.
            if (queryPath.contains("?")) {
                // Only the part between the first and any second '?' is kept: for "x?a=1&b" this
                // is "a=1&b", giving {a=1, b=""}. Input ending in a lone '?', such as "x?", splits
                // into one piece and stays whole, so the map gets the key "x?".
                String[] tempArray = queryPath.split("\\?");
                if (tempArray.length > 1) {
                    queryPath = tempArray[1];
                }
            }

            //To store query params in HashMap.
            String[] params = queryPath.split("&");
            for (String param : params) {
                // Splits on every '=', so "k=a=b" keeps only "a" as the value; a pair with no '='
                // maps to an empty value.
                String[] nameValue = param.split("=");
                // URLDecoder turns '+' into a space and %XX escapes into characters; a malformed
                // escape throws and ends the loop, leaving the pairs parsed so far.
                String name = URLDecoder.decode(nameValue[0], "UTF-8");
                String value = "";
                if (nameValue.length > 1) {
                    value = URLDecoder.decode(nameValue[1], "UTF-8");
                }
                // A repeated name keeps its last value.
                referrerHashMap.put(name, value);
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, TAG, "Error12 = " + e, 0);
        }
        return referrerHashMap;
    }
}
