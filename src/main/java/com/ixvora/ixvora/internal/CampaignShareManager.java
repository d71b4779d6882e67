package com.ixvora.ixvora.internal;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ixvora.ixvora.IRInterfaces.IxvoRaSharingInterface;

import referrals.ReferralsApiImpl;

import app.invite.CampaignLoader;

import referral.ui.ReferralStatsStore;

import logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the campaign configuration and the user's referral data, and hands the
 * resulting share data to the registered IxvoRaSharingInterface.
 */
public class CampaignShareManager {

    Context context;
    private final String logTag = "IR-CSD";

    int campaignId;
    String firstName, email, mobile;
    /**
     * Static, so every instance shares one campaign config. Whichever response is stored last is
     * the one all later parses read.
     */
    private static JSONObject campaignData;
    private JSONObject inputData;
    private JSONObject responseData;
    private JSONObject shareData;
    com.ixvora.ixvora.internal.CampaignLoader campaignRepository;

    private String twitterShareText, whatsappShareText, inviteMailText, shareSubject;
    private String loginScreenData, shareScreenText;

    public CampaignShareManager(Context context) {
        this.context = context;
    }

    /**
     * campaignId stays 0 when campaignParams is null, empty or has no "campaignID". A bad value is
     * only logged.
     */
    public CampaignShareManager(Context context, JSONObject inputData, JSONObject campaignParams) {
        this.context = context;
        this.inputData = inputData;

        if (campaignParams != null && campaignParams.length() > 0) {
            try {
                campaignId = campaignParams.getInt("campaignID");
            } catch (Exception e) {
                Logger.log(Logger.LogLevel.ERROR, logTag, "Error9 = " + e, 0);
            }
        }
    }

    /**
     * Each call starts a new thread. Results leave that thread only through publishResult, which
     * posts to the main looper.
     */
    private void startBackgroundTask() {
        Thread thread = new Thread(this::processCampaign);
        thread.start();
    }

    /**
     * Same handling as onCampaignDataResponse. On failure or an empty body, share data is still
     * built from the campaign config, just without user fields. statusCode must be non-null.
     */
    private void onShareDataResponse(JSONObject response, String statusCode, String message) {
        if (statusCode.equals("success") && response.length() > 0) {
            parseCampaignResponse(response, campaignId, campaignData);
        } else {
            parseCampaignResponse(null, campaignId, campaignData);
        }
    }

    private void onCampaignDataResponse(JSONObject response, String statusCode, String message) {
        if (statusCode.equals("success") && response.length() > 0) {
            parseCampaignResponse(response, campaignId, campaignData);
        } else {
            parseCampaignResponse(null, campaignId, campaignData);
        }
    }

    /**
     * On success the config is stored before the user data is fetched, so parseCampaignResponse
     * sees it. Otherwise the result is ErrorType "3".
     */
    private void onCampaignDataReceived(JSONObject data, String statusCode, String message) {
        if (data != null && data.length() > 0 && statusCode.equals("success")) {
            campaignData = data;
            campaignRepository.fetchUserData(campaignId, this::onCampaignDataResponse);
        } else {
            publishResult(null, "3", "Campaign data not found");
        }
    }

    private void requestCampaignData() {
        // Passes "skip" for both user fields, where loadCampaign passes the real email and mobile.
        campaignRepository.fetchCampaign(campaignId, this::onCampaignDataReceived, "skip", "skip");
    }

    /**
     * If the user file is already written, this only fetches user data. Otherwise it starts
     * CampaignLoader and fetches the campaign again after 3.5 s. "not found" is published only
     * when the stored config is empty or fails to parse, or on an outer exception. A campaign id
     * of 0, or an error after a good parse, publishes nothing.
     */
    private void processCampaign() {
        boolean launchFlow = true;
        try {
            PreferenceStore prefs = new PreferenceStore(context);
            // Null becomes "", so the loader Bundle never carries a null email or mobile.
            // firstName is not normalized.
            email = (email != null && !TextUtils.isEmpty(email)) ? email : "";
            mobile = (mobile != null && !TextUtils.isEmpty(mobile)) ? mobile : "";

            if (campaignData != null && campaignData.length() > 0) {
                PageConfig config = PageConfig.create();
                if (config.parse(campaignData)) {
                    // Failures past a successful parse are only logged
                    try {
                        ReferralStatsStore statsStore = new ReferralStatsStore(context);
                        String campId = config.getCampaignId();
                        // A non-numeric id throws NumberFormatException. The inner catch only logs
                        // it.
                        campaignId = (campId != null && !campId.isEmpty()) ? Integer.parseInt(campId) : 0;

                        if (campaignId != 0) {
                            boolean userWritten = statsStore.isUserFileWritten();
                            if (userWritten) {
                                try {
                                    campaignRepository.fetchUserData(campaignId, this::onShareDataResponse);
                                    // Skips the loader path. If fetchUserData throws, control
                                    // falls through to the loader path instead.
                                    return;
                                } catch (Exception e) {
                                    Logger.log(Logger.LogLevel.ERROR, logTag, "Error2 = " + e, 0);
                                }
                            }

                            prefs.putBoolean("ShareData", true);
                            Bundle extras = new Bundle();
                            extras.putString("email", email);
                            extras.putString("mobile", mobile);
                            extras.putString("fname", firstName);
                            extras.putInt("campaignID", campaignId);
                            extras.putInt("sourceType", 1);
                            new CampaignLoader(context, extras, "1").startLoading();
                            // Runs on the main thread after 3500 ms, whether or not loading has
                            // finished.
                            new Handler(Looper.getMainLooper()).postDelayed(this::requestCampaignData, 3500L);
                        }
                    } catch (Exception e) {
                        Logger.log(Logger.LogLevel.ERROR, logTag, "Error3 = " + e, 0);
                    }
                } else {
                    launchFlow = false;
                }
            } else {
                launchFlow = false;
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, logTag, "Error3 = " + e, 0);
            launchFlow = false;
        }

        if (!launchFlow) {
            publishResult(null, "3", "Campaign data not found");
        }
    }

    /**
     * Messages are matched exactly. An invalid id publishes with a null ErrorType, so that key is
     * absent. A success with empty data ends as "not found".
     */
    private void onCampaignInfoResponse(JSONObject data, String statusCode, String message) {
        if (statusCode.equals("success")) {
            if (message.equals("Campaign id is invalid")) {
                publishResult(null, null, "Campaign id is invalid");
                return;
            }
            if (message.equals("Campaign is Inactive.")) {
                publishResult(null, "3", "Campaign is Inactive.");
                return;
            }
            if (data != null && data.length() > 0) {
                campaignData = data;
                startBackgroundTask();
                return;
            }
        }

        publishResult(null, "3", "Campaign data not found");
    }

    private void requestCampaignInfoAgain() {
        campaignRepository.fetchCampaign(campaignId, this::onCampaignInfoResponse, "skip", "skip");
    }

    /**
     * Entry callback from loadCampaign. A success hands data to processCampaign without an
     * emptiness check, and processCampaign reports empty config as "not found". A null message
     * makes the switch throw, which the outer catch turns into ErrorType "3".
     */
    private void onCampaignStatusResponse(JSONObject data, String statusCode, String message) {
        try {
            if (statusCode.equals("success")) {
                if (message.equals("Campaign is Inactive.")) {
                    publishResult(null, "3", "Campaign is Inactive.");
                } else if (message.equals("Campaign id is invalid")) {
                    publishResult(null, null, "Campaign id is invalid");
                } else {
                    campaignData = data;
                    startBackgroundTask();
                }
                return;
            }

            // Maps the message to a case: 0 becomes ErrorType "8", 1 becomes "1", 2 creates the
            // user and retries, and anything else is "3".
            int messageId;
            switch (message) {
                case "No internet connection.":
                    messageId = 0;
                    break;
                case "Request timeout":
                    messageId = 1;
                    break;
                case "TRIGGER USER-CAMPAIGN API":
                    messageId = 2;
                    break;
                default:
                    messageId = -1;
                    break;
            }

            switch (messageId) {
                case 0:
                    publishResult(null, "8", "No internet connection.");
                    return;
                case 1:
                    publishResult(null, "1", "Request timeout");
                    return;
                case 2:
                    // Null data throws here and ends as "not found". Without "campaignID", the id
                    // from the constructor is kept.
                    if (data.length() > 0 && data.has("campaignID")) {
                        campaignId = data.getInt("campaignID");
                    }

                    String customValue = "";
                    String customValue2 = "";

                    // getString throws on the first missing key, so the fields before it keep
                    // their new values. For example, if "mobile" is missing, email is updated,
                    // mobile keeps its value from loadCampaign, and both custom values stay "".
                    try {
                        if (inputData != null && inputData.length() > 0) {
                            firstName = inputData.getString("fname");
                            email = inputData.getString("email");
                            mobile = inputData.getString("mobile");
                            customValue = inputData.getString("customValue");
                            customValue2 = inputData.getString("customValue2");
                        }
                    } catch (Exception e) {
                        Logger.log(Logger.LogLevel.ERROR, logTag, "Error10 = " + e, 0);
                    }

                    Bundle extras = new Bundle();
                    extras.putInt("campaignID", campaignId);
                    extras.putString("email", email);
                    extras.putString("mobile", mobile);
                    extras.putString("fname", firstName);
                    extras.putString("customValue", customValue);
                    extras.putString("customValue2", customValue2);
                    extras.putInt("sourceType", 1);

                    new CampaignLoader(context, extras, "1").startLoading();
                    // The retry goes through onCampaignInfoResponse, which publishes "not found"
                    // rather than retrying again.
                    new Handler(Looper.getMainLooper()).postDelayed(this::requestCampaignInfoAgain, 3500L);
                    return;
                default:
                    publishResult(null, "3", "Campaign data not found");
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, logTag, "Error1 = " + e, 0);
            publishResult(null, "3", "Campaign data not found");
        }
    }

    /**
     * Runs on the main thread and reads shareData when it runs, not when it was posted. With no
     * callback registered, the result is dropped.
     */
    private void notifySharingInterface() {
        IxvoRaSharingInterface callback = ReferralsApiImpl.sharingCallback;
        if (callback != null) {
            callback.getShareData(shareData);
        }
    }

    /**
     * Sets shareDataPublished on success and failure alike. A non-null response is used as the same
     * object, not copied. A null errorType or message removes that key, because JSONObject.put
     * with null deletes the mapping.
     */
    private void publishResult(JSONObject response, String errorType, String message) {
        try {
            ReferralsApiImpl.shareDataPublished = true;
            shareData = new JSONObject();
            if (response == null) {
                shareData.put("Authentication", "fail");
                shareData.put("Error", message);
                shareData.put("ErrorType", errorType);
            } else {
                shareData = response;
            }

            new Handler(context.getMainLooper()).post(this::notifySharingInterface);
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, logTag, "Error8 = " + e, 0);
        }
    }

    /**
     * This is the only place that creates responseData and campaignRepository. Every later step of
     * the flow uses both.
     */
    public void loadCampaign() {
        responseData = new JSONObject();
        campaignRepository = com.ixvora.ixvora.internal.CampaignLoader.create(context);

        try {
            if (inputData != null && inputData.length() > 0) {
                // email is read before mobile, so a missing "mobile" key still leaves email set.
                email = inputData.getString("email");
                mobile = inputData.getString("mobile");
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, logTag, "Error = " + e, 0);
        }

        try {
            campaignRepository.fetchCampaign(campaignId, this::onCampaignStatusResponse, email, mobile);
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, logTag, "Error = " + e, 0);
        }
    }

    /**
     * A null campaignConfig yields ErrorType "3". Null or empty userData yields config fields
     * only. responseData is reused across calls, so keys from an earlier call remain unless
     * overwritten.
     */
    public void parseCampaignResponse(JSONObject userData, int activeCampaignId, JSONObject campaignConfig) {
        JSONObject loginScreen = new JSONObject();
        JSONObject shareScreen = new JSONObject();

        String howItWorks = null;
        String tnc = null;
        String fbImageLink = "";

        // Login / Home screen fields
        String loginHeading = "";
        String loginDescText = "";
        String loginBanner = "";
        String homeDescText = "";
        String homeHeading = "";
        String homeBanner = "";

        int loginFormType = 0;
        int homeFormType = 0;

        if (campaignConfig != null) {
            try {
                // Set before parsing, so a config that fails to parse still reports success.
                responseData.put("Authentication", "success");

                PageConfig config = new PageConfig();
                if (config.parse(campaignConfig)) {
                    // This Twitter text later fills the popup, Twitter, SMS, LinkedIn and
                    // Pinterest texts as well as fbLink.
                    twitterShareText = config.getTwitterShareText();
                    inviteMailText = config.getInviteMail();
                    shareSubject = config.getInviteMailSubject();
                    tnc = config.getTermsAndConditions();
                    howItWorks = config.getHowItWorks();
                    whatsappShareText = config.getWhatsappShareText();
                    fbImageLink = config.getFbShareImage();
                    loginFormType = config.getLoginFormType();
                    homeFormType = config.getHomeFormType();

                    // Login screen data
                    if (loginFormType == 0) {
                        loginScreenData = config.getLoginDescription();
                    } else {
                        JSONObject loginObj = config.getLoginDescriptionObject();
                        if (loginObj != null) {
                            loginHeading = config.getLoginHeadText();
                            loginDescText = config.getLoginDescText();
                            loginBanner = config.getLoginSimpleBanner();
                        }
                    }

                    // Home screen data
                    if (homeFormType == 0) {
                        shareScreenText = config.getSharingDescription();
                    } else {
                        JSONObject homeObj = config.getSharingDescriptionObject();
                        if (homeObj != null) {
                            // getString throws if a home key is missing. This is the last step in
                            // the try, so everything parsed before it is kept.
                            homeHeading = homeObj.getString("home_head_text");
                            homeDescText = homeObj.getString("home_desc_text");
                            homeBanner = homeObj.getString("home_simple_banner");
                        }
                    }
                }
            } catch (Exception e) {
                Logger.log(Logger.LogLevel.ERROR, logTag, "Error4 = " + e, 0);
            }

            // Build responseData from userData (stats, referral code, etc.)
            if (userData != null && userData.length() > 0) {
                try {
                    if (userData.has("fname")) {
                        responseData.put("CustomerName", userData.getString("fname"));
                    }
                    if (userData.has("email")) {
                        responseData.put("Email", userData.getString("email"));
                    }
                    if (userData.has("referral_code")) {
                        responseData.put("referral_code", userData.getString("referral_code"));
                    }
                    if (userData.has("referrer_rank")) {
                        responseData.put("referrer_rank", userData.getInt("referrer_rank"));
                    }
                    if (userData.has("referral_link")) {
                        responseData.put("referral_link", userData.getString("referral_link"));
                    }
                    if (userData.has("unique_code")) {
                        responseData.put("unique_code", userData.getString("unique_code"));
                    }
                    if (userData.has("stats")) {
                        JSONObject stats = userData.getJSONObject("stats");
                        JSONObject statsData = new JSONObject();
                        // getString coerces numbers, so a count of 5 is stored as "5".
                        if (stats.has("totalInvites")) statsData.put("totalInvites", stats.getString("totalInvites"));
                        if (stats.has("totalClicks")) statsData.put("totalClicks", stats.getString("totalClicks"));
                        if (stats.has("totalConverts")) statsData.put("totalConverts", stats.getString("totalConverts"));
                        responseData.put("stats", statsData);
                    }
                } catch (Exception e) {
                    // The first bad field stops the remaining user fields, but those already
                    // copied stay in responseData.
                    Logger.log(Logger.LogLevel.ERROR, logTag, "Error5 = " + e, 0);
                }
            }

            JSONObject fbShareData = new JSONObject();
            try {
                fbShareData.put("fbLink", twitterShareText);
                fbShareData.put("fbImage", fbImageLink);
            } catch (Exception e) {
                Logger.log(Logger.LogLevel.ERROR, logTag, "Error6 = " + e, 0);
            }

            try {
                responseData.put("campaignID", activeCampaignId);
                // A null share text removes its key instead of storing null.
                responseData.put("popup_shareText", twitterShareText);
                responseData.put("shareSubject", shareSubject);
                responseData.put("inviteMail", inviteMailText);
                responseData.put("twitter_share_text", twitterShareText);
                responseData.put("email_shareText", inviteMailText);
                responseData.put("whatsapp_shareText", whatsappShareText);
                responseData.put("sms_shareText", twitterShareText);
                responseData.put("twitter_shareText", twitterShareText);
                responseData.put("linkedin_shareText", twitterShareText);
                responseData.put("pinterest_shareText", twitterShareText);
                // fb_shareText is an object with fbLink and fbImage, unlike the other string
                // *_shareText values.
                responseData.put("fb_shareText", fbShareData);

                // Login screen
                if (loginFormType == 0) {
                    responseData.put("loginScreenData", loginScreenData);
                } else {
                    loginScreen.put("heading", loginHeading);
                    loginScreen.put("sharing_description", loginDescText);
                    loginScreen.put("banner_imageLink", loginBanner);
                    responseData.put("loginScreenData", loginScreen);
                }

                // Home/Share screen
                if (homeFormType == 0) {
                    responseData.put("shareScreenData", shareScreenText);
                } else {
                    shareScreen.put("heading", homeHeading);
                    shareScreen.put("sharing_description", homeDescText);
                    shareScreen.put("banner_imageLink", homeBanner);
                    responseData.put("shareScreenData", shareScreen);
                }

                // howItWorks and tnc are added only when non-empty.
                if (howItWorks != null && !howItWorks.isEmpty()) {
                    responseData.put("howItWorks", howItWorks);
                }
                if (tnc != null && !tnc.isEmpty()) {
                    responseData.put("tnc", tnc);
                }
            } catch (JSONException e) {
                Logger.log(Logger.LogLevel.ERROR, logTag, "Error7 = " + e, 0);
            }

            publishResult(responseData, null, null);
        } else {
            publishResult(null, "3", "Campaign data not found");
        }
    }
}
