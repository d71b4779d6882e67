/*
 * Answers campaign and user-data requests from JSON files cached on the device instead of the
 * network. fetchCampaign and fetchUserData each reload the business id from shared preferences,
 * store the caller's listener in a field and start a new thread. On that thread, loadCampaign
 * resolves the campaign id against the widget file and looks it up in the user file, while
 * loadUserData looks up stored user stats. Campaign outcomes go through postResult, which hands
 * them to the main thread; user-data outcomes are delivered directly on the worker thread. When
 * the cache cannot answer, the campaign listener gets status fail, the message TRIGGER
 * USER-CAMPAIGN API and the resolved id.
 */
package com.ixvora.ixvora.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import logging.Logger;
import referral.ui.ReferralStatsStore;

/**
 * Every instance shares the one static context set by create, so a later create changes the
 * context for loaders already made. Listeners and the business id belong to the instance, and each
 * fetch overwrites them.
 */
public class CampaignLoader {

    private final String logTag = "IR-UCF";
    private static Context context;
    /**
     * Reloaded from preference key bid (default 0) at the start of each fetch. It picks the cached
     * files ir_widget_<id>.txt and ir_user_<id>.txt.
     */
    private int businessId;
    /**
     * Read when a result is delivered, not when a load starts. A second fetchCampaign made before
     * the first result is posted therefore sends both results to the newer listener.
     */
    private CampaignListener campaignListener;
    private UserDataListener userDataListener;

    public interface CampaignListener {
        void onResult(JSONObject campaignData, String statusCode, String message);
    }

    public interface UserDataListener {
        void onResult(JSONObject userDataObject, String statusCode, String message);
    }

    public static CampaignLoader create(Context setContext) {
        context = setContext;
        return new CampaignLoader();
    }

    /**
     * A failure reading preferences is logged and leaves businessId unchanged, which is 0 on a new
     * loader.
     */
    private void loadBusinessId() {
        try {
            PreferenceStore preferenceStore = new PreferenceStore(context);
            businessId = preferenceStore.getPrefs().getInt("bid", 0);
        } catch (Exception error) {
            Logger.log(Logger.LogLevel.ERROR, logTag, "Error1 = " + error, 0);
        }
    }

    /**
     * Login type 2 compares the mobile key of the stored user_data; any other type compares the
     * email key. A null or empty passed value matches any non-empty stored value; otherwise the
     * two must be equal. For example, stored mobile 555 gives true for passed null and false for
     * passed 556. A missing key makes getString throw, and that returns false.
     */
    private boolean matchesStoredUser(int loginType, JSONObject jsonData, String externalEmail, String externalMobile) {
        boolean isValidUserIdentifier = false;
        try {
            if (loginType == 2) {
                String mobile = jsonData.getString("mobile");
                if (externalMobile == null || externalMobile.isEmpty()) {
                    if (!mobile.isEmpty()) {
                        isValidUserIdentifier = true;
                    }
                } else if (!mobile.isEmpty() && mobile.equals(externalMobile)) {
                    isValidUserIdentifier = true;
                }
            } else {
                String email = jsonData.getString("email");
                if (externalEmail == null || externalEmail.isEmpty()) {
                    if (!email.isEmpty()) {
                        isValidUserIdentifier = true;
                    }
                } else if (!email.isEmpty() && email.equals(externalEmail)) {
                    isValidUserIdentifier = true;
                }
            }
            return isValidUserIdentifier;
        } catch (Exception error) {
            Logger.log(Logger.LogLevel.ERROR, logTag, "Error9  " + error, 0);
        }
        return false;
    }

    /**
     * Posts at most one result for the resolved id. It succeeds when campaign_data holds the same
     * campaignID and a login_type, and in addition either no user_data is stored, the stored user
     * matches, or both passed identifiers are skip. A stored message becomes its own result. A
     * missing file or entry, an id mismatch or an unmatched user sets isRedirect, so the fallback
     * at the end fires.
     */
    private void loadCampaign(int externalCampaignId, String externalEmail, String externalMobile) {
        boolean isRedirect = false;
        boolean successPosted = false;
        // Local to this load, so overlapping loads each keep their own id.
        int campaignId = externalCampaignId;
        try {
            ReferralStatsStore referralStatsStore = new ReferralStatsStore(context);
            // default_campaign is used only when the caller passed 0. For example, 0 with
            // default_campaign 42 gives 42, and 7 gives 7. If the widget file is not read, the
            // passed id stands.
            if (referralStatsStore.waitForBooleanFlag("WidgetFileWritten")) {
                JSONObject widgetJson = referralStatsStore.readJsonFile("ir_widget_" + businessId + ".txt");
                if (widgetJson != null) {
                    campaignId = (widgetJson.has("default_campaign") && externalCampaignId == 0) ? widgetJson.getInt("default_campaign") : externalCampaignId;
                    Logger.log(Logger.LogLevel.INFO, logTag, "Final CampaignID = " + campaignId, 1);
                }
            }
            // When isUserFileWritten is false, nothing is looked up and the fallback is posted
            // with the resolved id.
            if (referralStatsStore.isUserFileWritten()) {
                String userFileName = "ir_user_" + businessId + ".txt";
                JSONObject userDataJson = referralStatsStore.readJsonFile(userFileName);
                // Entries are keyed by the campaign id as text, so campaign 42 is looked up as
                // "42".
                if (userDataJson != null && userDataJson.length() > 0 && userDataJson.has(String.valueOf(campaignId))) {
                    JSONObject campaignDataJson = userDataJson.getJSONObject(String.valueOf(campaignId));
                    if (campaignDataJson.length() > 0) {
                        if (campaignDataJson.has("campaign_data")) {
                            JSONObject campaignDataObject = campaignDataJson.getJSONObject("campaign_data");
                            if (campaignDataObject.length() > 0) {
                                if (campaignDataObject.has("campaignID")) {
                                    String currentCampaignId = campaignDataObject.getString("campaignID");
                                    // An empty campaignID counts as 0. A non-numeric one makes
                                    // parseInt throw; the outer catch logs Error2 while isRedirect
                                    // is still false, so nothing is posted.
                                    int campId = currentCampaignId.isEmpty() ? 0 : Integer.parseInt(currentCampaignId);
                                    if (campaignId == campId) {
                                        if (campaignDataObject.has("login_type")) {
                                            // When both identifiers equal skip, the user check is
                                            // bypassed and the call succeeds. A null email, or a
                                            // null mobile after an email of skip, throws here; the
                                            // outer catch logs it and, with isRedirect false, no
                                            // result is posted.
                                            if (!externalEmail.equals("skip") || !externalMobile.equals("skip")) {
                                                int loginType = campaignDataObject.getInt("login_type");
                                                // When no user_data is stored, any caller is
                                                // accepted.
                                                if (!campaignDataJson.has("user_data") || matchesStoredUser(loginType, campaignDataJson.getJSONObject("user_data"), externalEmail, externalMobile)) {
                                                    postResult(campaignDataObject, "success", "Successfully data found.");
                                                    successPosted = true;
                                                } else {
                                                    isRedirect = true;
                                                    Logger.log(Logger.LogLevel.DEBUG, logTag, "User Data passed by the user isn't available in the database.", 0);
                                                }
                                            } else {
                                                postResult(campaignDataObject, "success", "Successfully data found.");
                                                successPosted = true;
                                            }
                                        } else {
                                            isRedirect = true;
                                            Logger.log(Logger.LogLevel.DEBUG, logTag, "Not able to identify UserIdentifier for current campaign.", 0);
                                        }
                                    } else {
                                        isRedirect = true;
                                        Logger.log(Logger.LogLevel.DEBUG, logTag, "Campaign ID passed by the user isn't available in the database.", 0);
                                    }
                                } else {
                                    // This branch only logs, as do the branches for empty
                                    // campaign_data, a missing campaign_data key and an unknown
                                    // message. In none of them is a result or the fallback posted,
                                    // so the listener is not called.
                                    Logger.log(Logger.LogLevel.DEBUG, logTag, "Campaign ID key isn't available in the database.", 0);
                                }
                            } else {
                                Logger.log(Logger.LogLevel.DEBUG, logTag, "Campaign Data isn't available in the database.", 0);
                            }
                        } else if (campaignDataJson.has("message")) {
                            String message = campaignDataJson.getString("message");
                            // Each known message maps to its own result. Invalid and inactive
                            // campaigns report status success with only campaignID in the data, so
                            // callers must check the message as well. Parameter missing reports
                            // fail with null data.
                            switch (message) {
                                case "Campaign id is invalid":
                                    try {
                                        JSONObject jsonErrorAPI = new JSONObject();
                                        jsonErrorAPI.put("campaignID", campaignId);
                                        postResult(jsonErrorAPI, "success", "Campaign id is invalid");
                                    } catch (Exception e1) {
                                        Logger.log(Logger.LogLevel.ERROR, logTag, "Error4 = " + e1, 0);
                                    }
                                    break;
                                case "Campaign id is inactive":
                                    try {
                                        JSONObject jsonErrorAPI = new JSONObject();
                                        jsonErrorAPI.put("campaignID", campaignId);
                                        postResult(jsonErrorAPI, "success", "Campaign is Inactive.");
                                    } catch (Exception e1) {
                                        Logger.log(Logger.LogLevel.ERROR, logTag, "Error3 = " + e1, 0);
                                    }
                                    break;
                                case "Parameter missing":
                                    try {
                                        postResult(null, "fail", "Parameter missing");
                                    } catch (Exception e2) {
                                        Logger.log(Logger.LogLevel.ERROR, logTag, "Error10 = " + e2, 0);
                                    }
                                    break;
                                default:
                                    Logger.log(Logger.LogLevel.ERROR, logTag, "Something Went Wrong.", 0);
                                    break;
                            }
                        } else {
                            Logger.log(Logger.LogLevel.DEBUG, logTag, "Campaign Data key isn't available in the database.", 0);
                        }
                    } else {
                        // No stored data for this campaign, so the campaign API has to be called
                        isRedirect = true;
                    }
                } else {
                    isRedirect = true;
                }
            } else {
                isRedirect = true;
            }
        } catch (Exception error) {
            Logger.log(Logger.LogLevel.ERROR, logTag, "Error2 = " + error, 0);
        }

        // Reached after every path. The fallback gives the caller the resolved id, for example 42
        // rather than the 0 it passed, so it can request that campaign from the server.
        if (!successPosted && isRedirect) {
            try {
                JSONObject jsonAPI = new JSONObject();
                jsonAPI.put("campaignID", campaignId);
                postResult(jsonAPI, "fail", "TRIGGER USER-CAMPAIGN API");
            } catch (Exception error) {
                Logger.log(Logger.LogLevel.ERROR, logTag, "Error5 = " + error, 0);
            }
        }
    }

    /**
     * Reports success only when the entry for the id has a user_data object whose stats object is
     * non-empty, and then passes the whole user_data object. Any other outcome, including an
     * exception, produces one fail callback. Both callbacks run on the worker thread, not through
     * postResult.
     */
    private void loadUserData(int externalCampaignId) {
        boolean isUserDataFound = false;
        try {
            ReferralStatsStore referralStatsStore = new ReferralStatsStore(context);
            if (referralStatsStore.isUserFileWritten()) {
                JSONObject userFileJson = referralStatsStore.readJsonFile("ir_user_" + businessId + ".txt");
                if (userFileJson != null && userFileJson.length() > 0) {
                    if (userFileJson.has(String.valueOf(externalCampaignId))) {
                        JSONObject campaignEntry = userFileJson.getJSONObject(String.valueOf(externalCampaignId));
                        if (campaignEntry.length() > 0 && campaignEntry.has("user_data")) {
                            JSONObject userData = campaignEntry.getJSONObject("user_data");
                            if (userData.has("stats") && userData.getJSONObject("stats").length() > 0) {
                                // Set before the callback, so a listener that throws from onResult
                                // does not also receive the fail result.
                                isUserDataFound = true;
                                userDataListener.onResult(userData, "success", "User data found successfully.");
                            }
                        }
                    }
                }
            }
        } catch (Exception error) {
            Logger.log(Logger.LogLevel.ERROR, logTag, "Error7 = " + error, 0);
        }
        if (!isUserDataFound) {
            userDataListener.onResult(null, "fail", "User data not found.");
        }
    }

    /**
     * With a null listener the result is dropped without notice.
     */
    private void notifyCampaignListener(JSONObject campaignData, String status, String errorMessage) {
        if (campaignListener != null) {
            campaignListener.onResult(campaignData, status, errorMessage);
        }
    }

    /**
     * Only the setup is synchronized. The load runs on a new thread outside the lock, so
     * overlapping calls load concurrently. If starting the thread fails, a fail result with the
     * message Campaign data not found is posted.
     */
    public synchronized void fetchCampaign(int externalCampaignId, CampaignListener listener, String externalEmail, String externalMobile) {
        try {
            loadBusinessId();
            campaignListener = listener;
            new Thread(() -> this.loadCampaign(externalCampaignId,externalEmail,externalMobile)).start();

        } catch (Exception error) {
            Logger.log(Logger.LogLevel.INFO, logTag, "Error6 = " + "", 0);
            postResult(null, "fail", "Campaign data not found");
        }
    }

    /**
     * Unlike fetchCampaign, this method is not synchronized. A later call replaces
     * userDataListener, and loadUserData reads that field only when it reports.
     */
    public void fetchUserData(int externalCampaignId, UserDataListener listener) {
        try {
            loadBusinessId();
            userDataListener = listener;
            new Thread(() -> this.loadUserData(externalCampaignId)).start();
        } catch (Exception error) {
            Logger.log(Logger.LogLevel.ERROR, logTag, "Error8 = " + error, 0);
            userDataListener.onResult(null, "fail", "User data not found.");
        }
    }

    /**
     * Can be called from any thread. The listener call is queued on the main looper, so it runs
     * after the current main-thread work and reads campaignListener at that moment.
     */
    public void postResult(JSONObject campaignData, String status, String errorMessage) {
        new Handler(Looper.getMainLooper()).post(() -> this.notifyCampaignListener(campaignData,status,errorMessage));
    }
}
