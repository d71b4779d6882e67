/*
 * Sends one conversion event, described by the params bundle, to the tracking endpoint along with
 * the stored account ids, the device id, referrer data and optional user details. track() runs on
 * the caller's thread. It checks credentials and the event, asks the campaign loader for campaign
 * data so an expired referrer can be cleared, decides whether the event is eligible, then builds a
 * form body and posts it. Failures go to the event tracker with a status and a numeric code;
 * tracked results go to the static tracking callback. The debug object of request, params and
 * response is reported at the end of every call.
 */
package app.invite;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.ixvora.ixvora.IRInterfaces.IRTrackingCallback;
import com.ixvora.ixvora.internal.CampaignLoader;
import com.ixvora.ixvora.internal.EventTracker;
import com.ixvora.ixvora.internal.HttpPoster;
import com.ixvora.ixvora.internal.PreferenceStore;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import logging.Logger;
import logging.ReportSender;

import referrals.ReferralsApiImpl;

import referral.ui.SdkUtils;

/**
 * Sends a conversion tracking event to the server and reports the result.
 */
public class TrackingTask {

    private final String tag = "IR-TA";
    Context context;
    Bundle params;
    PreferenceStore preferences;
    JSONObject userData;
    SdkUtils helper;
    EventTracker resultReporter;
    /**
     * referrer and referrerSource come from preferences and referCode from params in track();
     * onTrackingPeriodChecked sets all three to empty strings when the referrer has expired.
     */
    String referrer;
    String referrerSource;
    String referCode;
    String event;
    String orderCustomVal;
    /**
     * Set only when userData has all three keys in turn; a missing key leaves it and the later
     * ones at their earlier value, which is null on a first call and otherwise carried over from a
     * previous call on this instance.
     */
    String fname, email, mobile;
    JSONObject debugLog = null;

    /**
     * Only stores its arguments; helper, preferences, resultReporter and debugLog are created in
     * track(), so the private methods depend on track() having run first.
     */
    public TrackingTask(Bundle params, Context context, JSONObject userData) {
        this.params = params;
        this.context = context;
        this.userData = userData;
    }

    /**
     * Expired when now is past referrer_time plus the window. With a 180-day window and a referrer
     * stored 200 days ago, the stored referrer, code, source and shortened thank-you referrer are
     * nulled, the stored referral params are removed, and true is returned. At 100 days it logs
     * that 80 days remain and returns false. A missing referrer_time reads as 0, so it counts as
     * expired.
     */
    private boolean clearExpiredReferrer(long allowedTrackingTime, String campaignId) {
        Logger.log(Logger.LogLevel.INFO, this.tag, "Checking for Referrer Expiry Details!!", 0);

        long millis = System.currentTimeMillis();
        long referrerTime = preferences.getPrefs().getLong("referrer_time", 0);

        if ((millis) > (referrerTime + allowedTrackingTime)) {
            Logger.log(Logger.LogLevel.DEBUG, this.tag, "Values are reset for ref & refC.", 0);
            preferences.putString("referrer", null);
            preferences.putString("referrer_code", null);
            preferences.putString("ir_ref_source", null);
            preferences.putString("irThankYouMsgReferrer", null);

            // The per-campaign welcome flag is reset only if it already exists, so no new key is
            // created.
            if (preferences.getPrefs().contains("irIsWelcomeMsgShownAndClosed-" + campaignId)) {
                preferences.putBoolean("irIsWelcomeMsgShownAndClosed-" + campaignId, false);
            }

            preferences.remove("ir_referral_params");
            return true;
        }

        // Remaining time in ms: the window minus the time already elapsed since the referrer was
        // stored.
        long duration = (allowedTrackingTime) - (millis - referrerTime);
        String numberOfDays = helper.millisToDays(duration);
        Logger.log(Logger.LogLevel.DEBUG, this.tag, "Values will be reset for ref & refC, after " + numberOfDays + " days.", 0);

        return false;
    }

    /**
     * Reads tracking_period as a day count and converts it with daysToMillis; when the key is
     * absent or empty, or the conversion throws, the default window is returned.
     */
    private long getTrackingPeriod(JSONObject jsonObject) {
        String duration = "180";
        // The default equals 180 × 86,400,000 ms, matching the duration "180".
        long allowedTrackingTime = 15552000000L;

        try {
            if (jsonObject != null && jsonObject.has("tracking_period")) {
                duration = jsonObject.getString("tracking_period");

                if (!duration.isEmpty()) {
                    allowedTrackingTime = new SdkUtils(context).daysToMillis(duration);
                } else {
                    duration = "180";
                }
            } else {
                duration = "180";
            }
        } catch (Exception e) {
            // Returns the default without the duration log.
            return allowedTrackingTime;
        }

        Logger.log(Logger.LogLevel.DEBUG, this.tag, "Duration got is " + duration + " Day(s).", 0);
        return allowedTrackingTime;
    }

    /**
     * Result handler for the campaign fetch; statusCode and message are unused. Only an expiry
     * changes state: referCode is emptied along with the referrer fields, even though referCode
     * came from params.
     */
    private void onTrackingPeriodChecked(String campaignId, JSONObject campaignData, String statusCode, String message) {
        try {
            long allowedTrackingTime = getTrackingPeriod(campaignData);

            boolean isExpired = clearExpiredReferrer(allowedTrackingTime, campaignId);
            if (isExpired) {
                referrer = "";
                referCode = "";
                referrerSource = "";
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, this.tag, "Error2 = " + e, 0);
        }
    }

    public void track() {
        helper = new SdkUtils(context);
        preferences = new PreferenceStore(context);
        resultReporter = new EventTracker(context);
        debugLog = new JSONObject();
        int purchaseValue;
        // The referrer defaults to "" rather than null here, and the checks below test for both.
        referrer = preferences.getPrefs().getString("referrer", "");
        String androidID = preferences.getPrefs().getString("android_id", null);
        referrerSource = preferences.getPrefs().getString("ir_ref_source", "");
        String networkType = params.getString("networkType");
        String networkSSID = params.getString("networkSSID");
        event = params.getString("event");
        referCode = params.getString("referCode", "");
        boolean canExecute = true;
        String uniqueCode = params.getString("unique_code", "");
        String orderID = params.getString("orderID");
        // getInt gives 0 for a missing key, and 0 leaves purchaseValue out of the body.
        purchaseValue = params.getInt("purchaseValue");
        orderCustomVal = params.getString("order_custom_val");

        Logger.log(Logger.LogLevel.INFO, this.tag, "Tracking event --> " + event, 1);
        int bid = preferences.getPrefs().getInt("bid", 0);
        String bid_e = preferences.getPrefs().getString("bid_e", null);

        // Missing account ids, device id or event fail at once with code 5; no request is made and
        // an empty debug object is reported.
        if (bid == 0 || bid_e == null || bid_e.isEmpty() || androidID == null || (event == null) || (event.isEmpty())) {
            resultReporter.notifyTrackingResult("fail", "Invalid account", "fail", "5");
        } else {
            try {
                if ((referrer != null) && (!referrer.isEmpty())) {
                    // The campaign id comes from the dash-separated referrer. A non-numeric part,
                    // a null userData, or a missing "email" or "mobile" key throws. That skips
                    // only the expiry check; tracking continues.
                    String campaignId = helper.splitAndGet(referrer, 2, "-");
                    if (campaignId != null && (!campaignId.isEmpty())) {
                        CampaignLoader campaignLoader = CampaignLoader.create(context);
                        campaignLoader.fetchCampaign(Integer.parseInt(campaignId), (campaignData, statusCode, message) -> onTrackingPeriodChecked(campaignId, campaignData, statusCode, message), userData.getString("email"), userData.getString("mobile"));
                    }
                }
            } catch (Exception e) {
                Logger.log(Logger.LogLevel.ERROR, this.tag, "Error3 = " + e, 0);
            }

            // Eligible only when at least one of referrer, referCode and uniqueCode is non-empty;
            // with none, code 6 is reported and no request is made.
            if ((referrer == null || referrer.isEmpty())
                    && (referCode == null || referCode.isEmpty())
                    && (uniqueCode == null || uniqueCode.isEmpty())) {
                canExecute = false;
            }

            Logger.log(Logger.LogLevel.INFO, this.tag, "ir-track " + event + " 2", 1);
            Logger.log(Logger.LogLevel.INFO, this.tag, "ir-track InExecute " + canExecute, 1);

            if (canExecute) {
                Logger.log(Logger.LogLevel.INFO, this.tag, "Tracking event checked --> " + event, 1);

                int isTracked;
                String data;

                if (userData != null) {
                    if (userData.length() > 0) {
                        try {
                            fname = userData.getString("fname");
                            email = userData.getString("email");
                            mobile = userData.getString("mobile");
                        } catch (JSONException e) {
                            Logger.log(Logger.LogLevel.ERROR, this.tag, "Error4 = " + e, 0);
                        }
                    }
                }

                try {
                    isTracked = 0;
                    // bid, bid_e, event and android_id are always sent; each key below is added
                    // only when its own check passes.
                    data = URLEncoder.encode("bid", "UTF-8") + "=" + URLEncoder.encode(String.valueOf(bid), "UTF-8");
                    data += "&" + URLEncoder.encode("bid_e", "UTF-8") + "=" + URLEncoder.encode(bid_e, "UTF-8");
                    data += "&" + URLEncoder.encode("event", "UTF-8") + "=" + URLEncoder.encode(event, "UTF-8");
                    data += "&" + URLEncoder.encode("android_id", "UTF-8") + "=" + URLEncoder.encode(androidID, "UTF-8");

                    if (mobile != null) {
                        data += "&" + URLEncoder.encode("mobile", "UTF-8") + "=" + URLEncoder.encode(mobile, "UTF-8");
                    }

                    if (fname != null) {
                        data += "&" + URLEncoder.encode("fname", "UTF-8") + "=" + URLEncoder.encode(fname, "UTF-8");
                    }

                    // referCode and uniqueCode come from the bundle with an empty default, so they
                    // are usually present, possibly as an empty value such as referCode=.
                    if (referCode != null) {
                        data += "&" + URLEncoder.encode("referCode", "UTF-8") + "=" + URLEncoder.encode(referCode, "UTF-8");
                    }

                    if (email != null) {
                        data += "&" + URLEncoder.encode("email", "UTF-8") + "=" + URLEncoder.encode(email, "UTF-8");
                    }

                    if (referrer != null) {
                        data += "&" + URLEncoder.encode("referrer", "UTF-8") + "=" + URLEncoder.encode(referrer, "UTF-8");
                    }

                    if (referrerSource != null) {
                        data += "&" + URLEncoder.encode("referrerSource", "UTF-8") + "=" + URLEncoder.encode(referrerSource, "UTF-8");
                    }


                    if (orderID != null) {
                        data += "&" + URLEncoder.encode("orderID", "UTF-8") + "=" + URLEncoder.encode(orderID, "UTF-8");
                    }

                    // A zero value is treated as no purchase and is left out.
                    if (purchaseValue != 0) {
                        data += "&" + URLEncoder.encode("purchaseValue", "UTF-8") + "=" + URLEncoder.encode(String.valueOf(purchaseValue), "UTF-8");
                    }

                    // TextUtils.isEmpty covers both null and "", so these two keys appear only
                    // with real values.
                    if (!TextUtils.isEmpty(networkType)) {
                        data += "&" + URLEncoder.encode("networkType", "UTF-8") + "=" + URLEncoder.encode(networkType, "UTF-8");
                    }

                    if (!TextUtils.isEmpty(networkSSID)) {
                        data += "&" + URLEncoder.encode("networkSSID", "UTF-8") + "=" + URLEncoder.encode(networkSSID, "UTF-8");
                    }

                    if (uniqueCode != null) {
                        data += "&" + URLEncoder.encode("unique_code", "UTF-8") + "=" + URLEncoder.encode(uniqueCode, "UTF-8");
                    }

                    if (orderCustomVal != null) {
                        data += "&" + URLEncoder.encode("order_custom_val", "UTF-8") + "=" + URLEncoder.encode(orderCustomVal, "UTF-8");
                    }

                    HttpPoster httpPoster = new HttpPoster("https://www.ref-r.com/campaign/mobile_app/tracking", data);

                    debugLog.put("Tracking REQ", "https://www.ref-r.com/campaign/mobile_app/tracking");
                    debugLog.put("Tracking REQ Params", data);

                    JSONObject result = httpPoster.post();

                    debugLog.put("Tracking RES", result);

                    // isTracked becomes 1 only when the response is authenticated and
                    // conversion_details has a conversion key; every other response shape ends in
                    // code 2.
                    if (result != null && result.length() > 0) {
                        if (result.has("Authentication")) {
                            String res = result.getString("Authentication");

                            if (res.equals("success")) {
                                Logger.log(Logger.LogLevel.INFO, this.tag, "ir-track " + event + " 3", 1);

                                if (result.has("conversion_details")) {
                                    JSONObject conversion = result.getJSONObject("conversion_details");

                                    if (conversion.length() > 0 && conversion.has("conversion")) {
                                        String status = conversion.getString("conversion");

                                        // A "fail" conversion only skips this log; the event still
                                        // counts as tracked below and goes to the callback.
                                        if (!status.equals("fail")) {
                                            Logger.log(Logger.LogLevel.INFO, this.tag, "ir-track Tracked Successfully :: " + event, 1);
                                        }

                                        // install_tracked is set whatever the conversion value is.
                                        if (event.equals("install")) {
                                            preferences.putBoolean("install_tracked", true);
                                        }

                                        isTracked = 1;
                                    }
                                }
                            }
                        }
                    }

                    if (isTracked == 1) {
                        // The callback is a static field read at this point; when it is null, a
                        // tracked event notifies no one.
                        IRTrackingCallback trackingCallback = ReferralsApiImpl.trackingCallback;
                        if (trackingCallback != null) {
                            trackingCallback.onEventHit(result);
                        }
                    } else {
                        resultReporter.notifyTrackingResult("fail", "Data not found", "fail", "2");
                    }
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, this.tag, "Error5 = " + e, 0);
                    resultReporter.notifyTrackingResult("fail", "Invalid authentication", "fail", "4");
                }
            } else {
                resultReporter.notifyTrackingResult("fail", "Conversion not eligible", "fail", "6");
            }
        }

        // Sent at the end of every call, including the early failures where nothing was added to
        // debugLog.
        ReportSender.send(debugLog, tag, context);
    }
}
