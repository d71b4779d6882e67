/*
 * Sends a captured lead (email, name, mobile, campaign id and user id) to the server on a worker
 * thread and shows the outcome on the main thread. start spawns sendLead, which adds bid and bid_e
 * from preferences to a form body, posts it and saves any referral stats returned. It then passes
 * a message and status to postResult, which posts showMessage to the main Looper. Every Context
 * used comes from ReferralsApiImpl.getAppContext.
 */
package app.invite;

import android.os.Handler;
import android.os.Looper;

import com.ixvora.ixvora.internal.HttpPoster;
import com.ixvora.ixvora.internal.PreferenceStore;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

import logging.Logger;
import logging.ReportSender;

import referral.ui.ReferralStatsStore;
import referral.ui.SdkUtils;

import referrals.ReferralsApiImpl;

public class LeadCaptureSender {

    String email = "";
    String name = "";
    int campaignId = 0;
    String mobile = "";
    int userId = 0;
    private final String logTag = "IR-LCA";
    private JSONObject requestLog = null;

    public LeadCaptureSender(String email, String name, int campaignId, String mobile, int userId) {
        this.email = email;
        this.name = name;
        this.campaignId = campaignId;
        this.mobile = mobile;
        this.userId = userId;
    }

    /**
     * sendLead runs on a worker thread, so the notification is posted to the main Looper and
     * notifyStatus runs on the UI thread.
     */
    private void postResult(final String message, final String status) {
        new Handler(Looper.getMainLooper()).post(() -> showMessage(message, status));
    }

    private static void showMessage(final String message, final String status) {
        SdkUtils messenger = new SdkUtils(ReferralsApiImpl.getAppContext());
        messenger.notifyStatus(message, status);
    }

    private void sendLead() {
        // Starts as "fail" and is changed only in the success branch.
        String status = "fail";
        String postData = "";
        requestLog = new JSONObject();
        try {
            PreferenceStore prefs = new PreferenceStore(ReferralsApiImpl.getAppContext());
            int bid = prefs.getPrefs().getInt("bid", 0);
            String bidE = prefs.getPrefs().getString("bid_e", "");
            postData = URLEncoder.encode("email", "UTF-8") + "=" + URLEncoder.encode(email, "UTF-8");
            postData += "&" + URLEncoder.encode("name", "UTF-8") + "=" + URLEncoder.encode(name, "UTF-8");
            postData += "&" + URLEncoder.encode("mobile", "UTF-8") + "=" + URLEncoder.encode(mobile, "UTF-8");
            postData += "&" + URLEncoder.encode("bid", "UTF-8") + "=" + URLEncoder.encode(String.valueOf(bid), "UTF-8");
            postData += "&" + URLEncoder.encode("bid_e", "UTF-8") + "=" + URLEncoder.encode(bidE, "UTF-8");
            postData += "&" + URLEncoder.encode("campaignID", "UTF-8") + "=" + URLEncoder.encode(String.valueOf(campaignId), "UTF-8");
            postData += "&" + URLEncoder.encode("userID", "UTF-8") + "=" + URLEncoder.encode(String.valueOf(userId), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // If encoding fails, postData keeps the pairs built so far and is still posted below.
            Logger.log(Logger.LogLevel.ERROR,logTag,"Error3 = " + e,0);
        }
        try {
            String url = "https://www.campaign-host.example/campaign/mobile_app/sendLead";
            HttpPoster poster = new HttpPoster(url, postData);

            requestLog.put("LeadCapture REQ", url);
            requestLog.put("LeadCapture REQ Params", postData);

            JSONObject jsonObject = poster.post();

            requestLog.put("LeadCapture RES", jsonObject);

            if (jsonObject != null && jsonObject.length() > 0) {
                // getString throws when "Authentication" is missing. The catch below then shows
                // the exception text with status "fail".
                if (jsonObject.getString("Authentication").equals("success")) {
                    if (jsonObject.has("referral_stats")) {
                        // Stats are stored under this sender's campaign id, replacing whatever
                        // saveReferralStat keeps for it.
                        new ReferralStatsStore(ReferralsApiImpl.getAppContext())
                                .saveReferralStat(jsonObject.getString("referral_stats"), campaignId);
                    }
                    Logger.log(Logger.LogLevel.INFO,logTag,"Lead Capturing is Successful.",1);
                    status = "success";
                    postResult("Lead Capturing is Successful", status);
                } else {
                    Logger.log(Logger.LogLevel.INFO,logTag,"Lead Capturing is Failed.",1);
                    postResult("Lead Capturing is Failed", status);
                }
            } else postResult("Something Went Wrong", status);
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR,logTag,"Error1 = " + e,0);
            // The exception text itself becomes the message shown to the user.
            postResult(e.toString(), "fail");
        }
        // Sent after either outcome, so failed requests are logged as well.
        ReportSender.send(requestLog, logTag, ReferralsApiImpl.getAppContext());
    }

    public void start() {
        new Thread(this::sendLead).start();
    }

}
