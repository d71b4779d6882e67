package com.ixvora.ixvora.internal;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.ixvora.ixvora.IRInterfaces.IRTrackingCallback;
import com.ixvora.ixvora.IxvoRaApi;

import referrals.ReferralsApiImpl;

import app.invite.TrackingTask;

import referral.ui.SdkUtils;

import logging.Logger;

import org.json.JSONObject;

/**
 * Tracks one event described by eventData and reports the outcome through
 * ReferralsApiImpl.trackingCallback.
 */
public class EventTracker {

    public Context context;
    private final String logTag = "IR-CT";

    JSONObject eventData, userData;

    PreferenceStore prefs;
    SdkUtils helper;

    String eventName, orderId;
    int purchaseValue;
    String referCode, uniqueCode, orderCustomValue;



    public EventTracker(Context context) {
        this.context = context;
    }

    public EventTracker(Context context, JSONObject eventData, JSONObject userData) {
        this.context = context;
        this.eventData = eventData;
        this.userData = userData;
    }

    /**
     * Runs on a background thread, so callbacks from here arrive off the main thread. An empty
     * eventName gives ErrorType "7".
     */
    private void performTracking() {
        if (eventName != null && !eventName.isEmpty()) {
            Logger.log(Logger.LogLevel.INFO, logTag, "ir-track 4", 1);
            Logger.log(Logger.LogLevel.INFO, logTag, "InTracking with event >> " + eventName, 1);

            if (eventName.equals("install")) {
                // Install gates: an install already tracked, or a launch after an app update,
                // gives ErrorType "9". More than two launches stops without any callback.
                boolean installTracked = prefs.getPrefs().getBoolean("install_tracked", false);
                if (installTracked) {
                    notifyTrackingResult("fail", eventName + " " + "already tracked or not eligible", "fail", "9");
                    return;
                }

                SdkUtils sdkUtils = new SdkUtils(context);
                boolean appUpdated = sdkUtils.waitForAppUpdate();
                if (appUpdated) {
                    notifyTrackingResult("fail", eventName + " " + "already tracked or not eligible", "fail", "9");
                    return;
                }

                int launchCount = prefs.getPrefs().getInt("app_launches", 0);
                Logger.log(Logger.LogLevel.INFO, logTag, "ir-track-l >> " + launchCount, 1);
                if (launchCount > 2) {
                    return;
                }
            }

            // Install needs no orderId. Any other event needs a non-empty orderId, otherwise it
            // gets ErrorType "9".
            if (eventName.equals("install") || !TextUtils.isEmpty(orderId)) {
                Bundle payload = new Bundle();
                payload.putString("event", eventName);
                payload.putString("orderID", orderId);
                payload.putInt("purchaseValue", purchaseValue);
                payload.putString("referCode", referCode);
                payload.putString("unique_code", uniqueCode);
                payload.putString("order_custom_val", orderCustomValue);

                try {
                    // A failed lookup sends empty strings.
                    Bundle networkInfo = helper.getNetworkDetails(context);
                    payload.putString("networkType", networkInfo.getString("networkType"));
                    payload.putString("networkSSID", networkInfo.getString("wifi_ssid"));
                } catch (Exception e) {
                    payload.putString("networkType", "");
                    payload.putString("networkSSID", "");
                }

                new TrackingTask(payload, context, userData).track();

            } else {
                notifyTrackingResult("fail", eventName + " " + "already tracked or not eligible", "fail", "9");
            }
        } else {
            notifyTrackingResult("fail", "Parameter missing, orderID or eventName cannot be empty or null", "fail", "7");
        }
    }

    public void startTracking() {
        try {
            if (eventData != null && eventData.length() > 0) {
                // getString throws on the first missing key, so later fields keep their prior
                // values. For example, if "unique_code" is missing, uniqueCode and
                // orderCustomValue stay null. Tracking still continues below.
                eventName = eventData.getString("event");
                orderId = eventData.getString("orderID");
                purchaseValue = eventData.getInt("purchaseValue");
                referCode = eventData.getString("referCode");
                uniqueCode = eventData.getString("unique_code");
                orderCustomValue = eventData.getString("order_custom_val");
            } else {
                Logger.log(Logger.LogLevel.ERROR, logTag, "Error = " + "No Campaign Data passed from the function.", 0);
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, logTag, "Error = " + e, 0);
        }

        try {
            prefs = new PreferenceStore(context);
            helper = new SdkUtils(context);

            // A stored referrer, a refer code or a unique code is required
            String referrer = prefs.getPrefs().getString("referrer", null);
            if (referrer == null) {
                // The literal "null" counts as absent, because getString returns "null" for a JSON
                // null.
                if (referCode == null || referCode.isEmpty() || referCode.equals("null")) {
                    if (uniqueCode == null || uniqueCode.isEmpty() || uniqueCode.equals("null")) {
                        Logger.log(Logger.LogLevel.WARN, logTag, "REFERRER is mandatory to track events. Currently, REFERRER is NULL.", 1);
                        // Records the event name so checkInstallTracking can replay an "install"
                        // once a referrer exists.
                        ReferralsApiImpl.waitingForReferrer = true;
                        ReferralsApiImpl.waitingEventName = eventName;
                        notifyTrackingResult("fail", "No REFERRER found", null, "10");
                        return;
                    }
                }
            }

            Thread thread = new Thread(this::performTracking);
            thread.start();
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, logTag, "Error1 = " + e, 0);
        }
    }

    /**
     * Null or empty fields are left out. Result shape is {eventName, Authentication,
     * response:{conversion_details:{conversion, Error, ErrorType}}}.
     */
    public void notifyTrackingResult(String authentication, String error, String conversion, String errorType) {
        try {
            JSONObject conversionDetails = new JSONObject();
            if (conversion != null && !conversion.isEmpty())
                conversionDetails.put("conversion", conversion);
            if (error != null && !error.isEmpty())
                conversionDetails.put("Error", error);
            if (errorType != null && !errorType.isEmpty())
                conversionDetails.put("ErrorType", errorType);

            JSONObject response = new JSONObject();
            response.put("conversion_details", conversionDetails);

            JSONObject result = new JSONObject();
            result.put("eventName", eventName);
            result.put("Authentication", authentication);
            result.put("response", response);

            IRTrackingCallback trackingCallback = ReferralsApiImpl.trackingCallback;
            if (trackingCallback != null) {
                trackingCallback.onEventHit(result);
            }

        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, logTag, "Error2 = " + e, 0);
        }
    }

    /**
     * Replays only an "install" that failed for lack of a referrer, matched case-insensitively.
     */
    public void checkInstallTracking() {
        Logger.log(Logger.LogLevel.INFO, logTag, "Checking for Tracking Status..!!", 1);
        try {
            if (ReferralsApiImpl.waitingForReferrer) {
                String pendingEvent = ReferralsApiImpl.waitingEventName;
                if (pendingEvent != null && pendingEvent.equalsIgnoreCase("install")) {
                    Logger.log(Logger.LogLevel.INFO, logTag, "Tracking INSTALL event..", 1);
                    IREventData.Builder builder = new IREventData.Builder();
                    builder.setEventName("install");
                    builder.setOrderID(null);
                    builder.setPurchaseValue(0);
                    builder.setReferCode(null);
                    builder.setUniqueCode(null);
                    builder.build();

                    IxvoRaApi.getInstance(this.context).tracking(builder, null);
                    // The flags are cleared only after tracking returns. If it throws, they stay
                    // set and a later check retries.
                    ReferralsApiImpl.waitingForReferrer = false;
                    ReferralsApiImpl.waitingEventName = null;
                }
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, logTag, "Error3 = " + e, 0);
        }
    }
}
