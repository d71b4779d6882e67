/*
 * Fetches campaign and user data for a referral flow on a worker thread, then stores it and
 * dispatches the outcome. startLoading runs loadCampaignAndUser, which reads the request values
 * from the Bundle into fields, posts them form-encoded and passes the JSON reply to
 * handleCampaignResponse. A successful reply is written to a per-bid user file by saveUserData and
 * parsed by handleUserData. When sourceType is 3, saveUserData goes on to verifyCampaign, whose
 * callback onCampaignValidated either reports a failure status or opens the template. Later steps
 * read the fields that loadCampaignAndUser sets (campaignId, templateId, bid, referrer email and
 * mobile), so that method has to run first.
 */
package app.invite;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.ixvora.ixvora.internal.CampaignShareManager;
import com.ixvora.ixvora.internal.HttpPoster;
import com.ixvora.ixvora.internal.NetworkChecker;
import com.ixvora.ixvora.internal.PreferenceStore;
import com.ixvora.ixvora.ui.IRInActiveCampaign;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import app.invite.ui.EventReporter;

import logging.Logger;
import logging.ReportSender;

import status.ResultCode;

import referral.ui.ReferralStatsStore;
import referral.ui.SdkUtils;

import referrals.ReferralsApiImpl;

public class CampaignLoader {

    Context context;
    String referrerEmail;
    String referrerMobile;
    /**
     * Read from "templateID" with default 0 and passed to openTemplate once the campaign check
     * succeeds.
     */
    int templateId;
    int campaignId;
    /**
     * Only the value 3 makes saveUserData continue into verifyCampaign.
     */
    int sourceType;
    Bundle args;
    /**
     * Sent as login_type only when it is non-null and non-empty.
     */
    String loginType;
    /**
     * Holds the "Authentication" string of the last response that had one.
     */
    String authStatus;
    /**
     * Tag for every log line and for the request log sent through ReportSender.
     */
    private final String logTag = "IR-CA";
    JSONObject userData;
    SdkUtils messenger;
    PreferenceStore prefs;
    ReferralStatsStore statsStore;
    /**
     * Loaded from prefs in loadCampaignAndUser and used to name the user file; for example, bid 42
     * gives "ir_user_42.txt", and the default 0 gives "ir_user_0.txt".
     */
    int bid = 0;
    /**
     * Rebuilt on each load to hold the request URL, the body and the reply, in that order.
     */
    JSONObject requestLog = null;

    /**
     * Only stores the inputs and builds helpers; the Bundle is not read and no request is made
     * until startLoading runs.
     */
    public CampaignLoader(Context context, Bundle args, String loginType) {
        this.context = context;
        this.args = args;
        this.loginType = loginType;
        messenger = new SdkUtils(context);
        prefs = new PreferenceStore(context);
        statsStore = new ReferralStatsStore(context);
    }

    // Stores the response under its campaign id in the user file, creating the file when missing.
    private void saveUserData(JSONObject userJson, int campaignId) {
        try {
            // The name depends on bid, so loadCampaignAndUser must set bid before a reply is
            // saved.
            String userFileName = "ir_user_" + bid + ".txt";
            boolean needCreateFile = true;
            // Merging only happens when the pref flag says the file was written. Entries for other
            // campaign ids are kept, so the file maps each campaign id string to its latest
            // response.
            if (statsStore.isUserFileWritten()) {
                try {
                    JSONObject currentUserData = statsStore.readJsonFile("ir_user_" + bid + ".txt");
                    // An empty or null read leaves needCreateFile true, so the block below
                    // replaces the file with a single-entry object.
                    if (currentUserData != null && currentUserData.length() > 0) {
                        needCreateFile = false;
                        if (currentUserData.has(String.valueOf(campaignId)))
                            currentUserData.remove(String.valueOf(campaignId));
                        currentUserData.put(String.valueOf(campaignId), userJson);
                        String output = String.valueOf(currentUserData);
                        // Rewrites the whole merged object and sets the "UserFileWritten" flag in
                        // prefs.
                        messenger.writeFileAndSetFlag(output, userFileName, logTag, "UserFileWritten", prefs.getPrefs());
                    }
                } catch (Exception e) {
                    // If the read throws, needCreateFile is still true and the file is rebuilt
                    // below with only this entry. If the write throws after the merge, no second
                    // write is attempted.
                    Logger.log(Logger.LogLevel.ERROR, logTag, "Error3 = " + e, 0);
                }
            }
            if (needCreateFile) {
                JSONObject mainJsonObject = new JSONObject();
                // A new file holds only this campaign; for example, id 7 gives {"7": <response>}.
                mainJsonObject.put(String.valueOf(campaignId), userJson);
                String output = String.valueOf(mainJsonObject);
                messenger.writeFileAndSetFlag(output, userFileName, logTag, "UserFileWritten", prefs.getPrefs());
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, logTag, "Error5 = " + e, 0);
        }
        // Runs after the write attempt whether or not it succeeded.
        if (sourceType == 3) verifyCampaign();
    }

    /**
     * Requests campaign id with the referrer email and mobile. The reply goes to
     * onCampaignValidated together with one EventReporter. If the request cannot be started, the
     * error is only logged and no status is sent to the reporter.
     */
    private void verifyCampaign() {
        EventReporter campaignApi = new EventReporter(context);
        try {
            // Fully qualified because this class has the same simple name.
            com.ixvora.ixvora.internal.CampaignLoader.create(context).fetchCampaign(campaignId, (campaignData, status, message) ->
                    onCampaignValidated(campaignApi, campaignData, status, message), referrerEmail, referrerMobile);
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, logTag, "Error6= " + e, 0);
        }
    }

    /**
     * Only an "Authentication" value of "success" stores the reply and then looks for
     * campaign_data. Any other value removes "referral_stats" from prefs. A null reply, an empty
     * reply or one without "Authentication" only logs. Known error messages map to their own log
     * lines, and an unknown message logs "Campaign data not found".
     */
    private void handleCampaignResponse(JSONObject campaignData, int campaignId) {
        try {
            if (campaignData != null && campaignData.length() > 0) {
                if (campaignData.has("Authentication")) {
                    this.authStatus = campaignData.getString("Authentication");
                    if (authStatus.equals("success")) {
                        // Saving happens before the campaign_data check. A success reply that
                        // carries only a message is still written and, for sourceType 3, still
                        // leads to verifyCampaign.
                        saveUserData(campaignData, campaignId);
                        if (campaignData.has("campaign_data")) {
                            // handleUserData is reached only here, so campaign_data is known to be
                            // present when it runs.
                            handleUserData(campaignData, campaignId, authStatus);
                        } else if (campaignData.has("message")) {
                            String errmsg = campaignData.getString("message");
                            switch (errmsg) {
                                case "Campaign id is inactive":
                                    Logger.log(Logger.LogLevel.INFO, logTag, "Campaign is Inactive.", 1);
                                    break;
                                case "Campaign id is invalid":
                                    Logger.log(Logger.LogLevel.INFO, logTag, "Campaign id is invalid", 1);
                                    break;
                                case "Parameter missing":
                                    Logger.log(Logger.LogLevel.INFO, logTag, "Parameter missing", 1);
                                    break;
                                default:
                                    Logger.log(Logger.LogLevel.INFO, logTag, "Campaign data not found", 1);
                                    break;
                            }
                        } else {
                            Logger.log(Logger.LogLevel.INFO, logTag, "Campaign data not found", 1);
                        }

                    } else {//Failed
                        prefs.remove("referral_stats");
                        Logger.log(Logger.LogLevel.DEBUG, logTag, "User-Campaign API Response : " + authStatus, 0);
                    }
                } else {//Failed
                    Logger.log(Logger.LogLevel.INFO, logTag, "Invalid authentication", 1);
                }
            } else {//Failed
                Logger.log(Logger.LogLevel.INFO, logTag, "No data found from API.", 1);
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, logTag, "Error2 = " + e, 0);
        }
    }

    /**
     * Treats a nonzero "userID" inside "user_data" as the user. It then stores any referral stats
     * and, while the "ShareData" pref is true, passes the user and campaign data to
     * CampaignShareManager and clears that pref. A zero or missing userID removes "referral_stats"
     * and logs the server message if there is one.
     */
    private void handleUserData(JSONObject campaignData, int campaignId, String authStatus) {
        // Starts at 0, so every path that finds no valid user publishes 0 at the end.
        int userId = 0;
        try {
            if (campaignData.has("user_data")) {
                JSONObject userData = campaignData.getJSONObject("user_data");

                if (userData.length() > 0) {
                    // A missing key counts as 0, which is handled the same as an invalid user.
                    int responseUserId = userData.has("userID") ? userData.getInt("userID") : 0;

                    if (responseUserId != 0) {
                        userId = responseUserId;
                        if (userData.has("referral_stats")) {
                            statsStore.saveReferralStat(userData.getString("referral_stats"), campaignId);
                        }
                        if (prefs.getPrefs().getBoolean("ShareData", false)) {
                            CampaignShareManager campaignShare = new CampaignShareManager(context);
                            // campaign_data exists here because the caller checked for it before
                            // calling this method.
                            campaignShare.parseCampaignResponse(userData, campaignId, campaignData.getJSONObject("campaign_data"));
                            // The pref is cleared only after parsing succeeds, so a JSONException
                            // in parseCampaignResponse leaves it set for the next reply.
                            prefs.putBoolean("ShareData", false);
                        }

                    } else {
                        prefs.remove("referral_stats");

                        Logger.log(Logger.LogLevel.DEBUG, logTag, "IxvoRa Response : " + authStatus, 0);
                        if (userData.has("message")) {
                            Logger.log(Logger.LogLevel.INFO, logTag, userData.getString("message"), 1);
                        } else {//Failed
                            Logger.log(Logger.LogLevel.INFO, logTag, "Invalid authentication; UserID Error!!", 1);
                        }

                    }

                } else {//Failed
                    Logger.log(Logger.LogLevel.INFO, logTag, "Data not found", 1);
                }
            } else if (campaignData.has("message")) {
                String errmsg = campaignData.getString("message");
                if (errmsg.equals("Campaign id is inactive")) {
                    Logger.log(Logger.LogLevel.INFO, logTag, "Campaign is Inactive.", 1);
                } else {
                    Logger.log(Logger.LogLevel.INFO, logTag, errmsg, 1);
                }
            } else {
                Logger.log(Logger.LogLevel.INFO, logTag, "Data not found", 1);
            }
            // Reached on every path that does not throw. A JSONException skips it, so the static
            // keeps its previous value.
            ReferralsApiImpl.userId = userId;
        } catch (JSONException e) {
            Logger.log(Logger.LogLevel.ERROR, logTag, "Error4 = " + e, 0);
        }
    }


    /**
     * Runs on the thread from startLoading. With no connection it only reports "fail" with
     * ResultCode._8_0 and never reads args. Otherwise it builds the form body and posts it only
     * when a bid is saved.
     */
    private void loadCampaignAndUser() {
        Logger.log(Logger.LogLevel.DEBUG, logTag, "Checking for Campaign & User Data..  <API>", 0);
        // A fresh log for each load. It is sent after the try even when an exception stopped the
        // request partway, so partial entries are still reported.
        requestLog = new JSONObject();
        if (NetworkChecker.getInstance(context).isConnected()) {
            try {
                // Bundle.getInt returns 0 for a missing key; a campaignId of 0 leaves campaign_id
                // out of the body.
                sourceType = args.getInt("sourceType");
                referrerEmail = args.getString("email");
                referrerMobile = args.getString("mobile");
                String firstName = args.getString("fname");
                String customValue = args.getString("customValue", "");
                String customValue2 = args.getString("customValue2", "");
                campaignId = args.getInt("campaignID");
                String androidId = prefs.getPrefs().getString("android_id", null);
                templateId = args.getInt("templateID", 0);
                bid = prefs.getPrefs().getInt("bid", 0);
                String bidE = prefs.getPrefs().getString("bid_e", "");
                String postData = "";

                // The literal string "null" is treated like a missing value and becomes an empty
                // parameter; for example, a null email gives "referrer_email=".
                if (referrerEmail == null || referrerEmail.equals("null"))
                    referrerEmail = "";
                if (firstName == null || firstName.equals("null"))
                    firstName = "";
                if (referrerMobile == null || referrerMobile.equals("null"))
                    referrerMobile = "";
                if (androidId == null || androidId.equals("null"))
                    androidId = "";
                if (customValue == null || customValue.equals("null"))
                    customValue = "";
                // Each key and value is URL-encoded as UTF-8 and the pairs are joined with "&";
                // for example, "a b" is encoded as "a+b".
                postData += URLEncoder.encode("referrer_email", "UTF-8")
                        + "=" + URLEncoder.encode(referrerEmail, "UTF-8");
                postData += "&" + URLEncoder.encode("referrer_mobile", "UTF-8")
                        + "=" + URLEncoder.encode(referrerMobile, "UTF-8");
                postData += "&" + URLEncoder.encode("referrer_name", "UTF-8")
                        + "=" + URLEncoder.encode(firstName, "UTF-8");
                postData += "&" + URLEncoder.encode("custom_value", "UTF-8")
                        + "=" + URLEncoder.encode(customValue, "UTF-8");
                postData += "&" + URLEncoder.encode("custom_value2", "UTF-8")
                        + "=" + URLEncoder.encode(customValue2, "UTF-8");
                // The optional parameters below are appended only when they have a value.
                if (loginType != null && !loginType.isEmpty())
                    postData += "&" + URLEncoder.encode("login_type", "UTF-8")
                            + "=" + URLEncoder.encode(loginType, "UTF-8");
                if (campaignId != 0)
                    postData += "&" + URLEncoder.encode("campaign_id", "UTF-8")
                            + "=" + URLEncoder.encode(String.valueOf(campaignId), "UTF-8");
                if (!androidId.isEmpty())
                    postData += "&" + URLEncoder.encode("android_id", "UTF-8")
                            + "=" + URLEncoder.encode(androidId, "UTF-8");
                // Without a saved bid no request is made; requestLog stays empty but is still sent
                // at the end.
                if (new SdkUtils(context).isBidSaved()) {
                    // bid and bid_e go in the query string, while every other value goes in the
                    // POST body.
                    Uri.Builder builder = new Uri.Builder()
                            .scheme("https")
                            .authority("www.campaign-host.example")
                            .path("app_user/api/user")
                            .appendQueryParameter("bid", String.valueOf(bid))
                            .appendQueryParameter("bid_e", bidE);
                    HttpPoster poster = new HttpPoster(builder.toString(), postData);

                    requestLog.put("Campaign REQ", builder);
                    requestLog.put("Campaign REQ Params", postData);

                    // A blocking network call, which is why this method runs on a worker thread. A
                    // null result is handled by handleCampaignResponse.
                    JSONObject jsonObject = poster.post();

                    requestLog.put("Campaign RES", jsonObject);

                    handleCampaignResponse(jsonObject, campaignId);

                } else
                    Logger.log(Logger.LogLevel.INFO,logTag,"IR Credentials Error!!",1);
            } catch (Exception e) {
                Logger.log(Logger.LogLevel.ERROR, logTag, "Error1 = " + e, 0);
            }
            ReportSender.send(requestLog, logTag, context);
        } else {
            // The offline path reports the failure straight away; there is no request log to send.
            EventReporter campaignApi = new EventReporter(context);
            campaignApi.sendStatus("fail", "No internet connection.", ResultCode._8_0);

        }
    }

    /**
     * An authStatus of "success" with the message "Campaign is Inactive." reports ResultCode._5_1
     * and opens IRInActiveCampaign. The message "Campaign id is invalid" reports ResultCode._6_0.
     * Any other message falls through to the data check, where non-empty data opens templateId and
     * empty data reports ResultCode._3_1. Any other status reports ResultCode._2_3.
     */
    private void onCampaignValidated(EventReporter campaignApi, JSONObject campaignData, String authStatus, String message) {
        if (authStatus.equals("success")) {
            boolean hasError = false;
            if (message != null && !message.isEmpty()) {
                if (message.equals("Campaign is Inactive.")) {
                    hasError = true;
                    campaignApi.sendStatus("fail", "CAMPAIGNID = " + campaignId + "; Campaign is Inactive.", ResultCode._5_1);
                    Intent intent = new Intent(context, IRInActiveCampaign.class);
                    intent.putExtra("campaignID", campaignId);
                    // Android needs this flag when an activity is started from a non-Activity
                    // Context, which this Context may be.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } else if (message.equals("Campaign id is invalid")) {
                    hasError = true;
                    campaignApi.sendStatus("fail", "Campaign id is invalid", ResultCode._6_0);
                }
            }
            if (!hasError) {
                if (campaignData != null && campaignData.length() > 0) {
                    Logger.log(Logger.LogLevel.DEBUG, logTag, "Found Campaign data from request!!", 0);
                    campaignApi.openTemplate(templateId);
                } else {
                    campaignApi.sendStatus("fail", "Campaign data not found", ResultCode._3_1);
                }
            }
        } else {
            campaignApi.sendStatus("fail", "Data not found", ResultCode._2_3);
        }
    }

    /**
     * Returns at once. Results surface only through logs, the user file, prefs and EventReporter,
     * never as a return value.
     */
    public void startLoading(){
        new Thread(this::loadCampaignAndUser).start();
    }
}
