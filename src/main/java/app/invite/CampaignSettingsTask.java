/*
 * Reads the stored account ids from preferences, posts them to the campaign settings endpoint on a
 * background thread, and acts on the response only when it is authenticated. On an authenticated
 * response it writes the whole response to a per-account widget file. It stores any referrer found
 * under tracking_ios as a fingerprint-sourced referral and shows the thank-you UI, then hands any
 * logs configuration to a log uploader. The request, its params and the response are gathered in
 * one JSON object, which is sent as a report at the end of every path. start() is the entry point,
 * and each call starts a new thread.
 */
package app.invite;

import android.content.Context;

import com.ixvora.ixvora.internal.HttpPoster;
import com.ixvora.ixvora.internal.PreferenceStore;

import java.net.URLEncoder;

import org.json.JSONObject;

import logging.LogUploader;
import logging.Logger;
import logging.ReportSender;

import referrals.ReferralsApiImpl;

import referral.ui.SdkUtils;

/**
 * Fetches campaign settings from the server and processes
 * referrer info, the logs settings, and widget data.
 */
public class CampaignSettingsTask {

    private final String tag = "IR-SA";
    Context context;
    /**
     * Rebuilt at the start of every fetch; a run that stops early reports only the keys put so
     * far, and none when the credentials are missing.
     */
    private JSONObject requestLog = null;

    public CampaignSettingsTask(Context context) {
        this.context = context;
    }

    private void fetchCampaign() {
        Logger.log(Logger.LogLevel.INFO, this.tag, "Checking for Campaign API..", 0);
        requestLog = new JSONObject();

        PreferenceStore prefs = new PreferenceStore(context);

        // Both values must be present: bid defaults to 0 and bid_e to null, and either default
        // skips the request and logs a credentials message instead.
        int bid = prefs.getPrefs().getInt("bid", 0);
        String bidE = prefs.getPrefs().getString("bid_e", null);

        if (bid != 0 && bidE != null) {

            try {
                // Form-encoded body, for example bid=12&bid_e=abc; android_id is appended only
                // when it is stored.
                String data = URLEncoder.encode("bid", "UTF-8") + "=" + URLEncoder.encode(String.valueOf(bid), "UTF-8");
                data += "&" + URLEncoder.encode("bid_e", "UTF-8") + "=" + URLEncoder.encode(bidE, "UTF-8");

                String androidId = prefs.getPrefs().getString("android_id", null);

                if (androidId != null) {
                    data += "&" + URLEncoder.encode("android_id", "UTF-8") + "=" + URLEncoder.encode(androidId, "UTF-8");
                }

                HttpPoster httpPoster = new HttpPoster("https://www.ref-r.com/app_user/api/settings", data);

                requestLog.put("Campaign REQ", "https://www.ref-r.com/app_user/api/settings");
                requestLog.put("Campaign REQ Params", data);

                // Any exception from the post or from reading the JSON lands in the outer catch
                // (Error2), and the report below is still sent.
                JSONObject finalResult = httpPoster.post();

                requestLog.put("Campaign RES", finalResult);

                // A null or empty response skips all processing without logging anything.
                if (finalResult != null && finalResult.length() > 0) {
                    Logger.log(Logger.LogLevel.INFO, this.tag, "Processing Campaign API Response..", 0);

                    if (finalResult.has("Authentication")) {
                        String authResponse = finalResult.getString("Authentication");
                        Logger.log(Logger.LogLevel.INFO, this.tag, "IxvoRa Response : " + authResponse, 0);
                        // Only the exact value "success" leads on; any other value is only logged.
                        if (authResponse.equals("success")) {
                            // For example, bid 12 gives ir_widget_12.txt, which holds the full
                            // response text; the WidgetFileWritten flag is set in the same
                            // preferences.
                            String filename = "ir_widget_" + bid + ".txt";

                            SdkUtils sdkUtils = new SdkUtils(context);
                            sdkUtils.writeFileAndSetFlag(String.valueOf(finalResult), filename, tag, "WidgetFileWritten", prefs.getPrefs());

                            if (finalResult.has("tracking_ios")) {
                                JSONObject tracking_ios = finalResult.getJSONObject("tracking_ios");

                                if (tracking_ios.length() > 0) {
                                    try {
                                        String ir_ref = null;
                                        if (tracking_ios.has("ir_ref")) {
                                            ir_ref = tracking_ios.getString("ir_ref");
                                        }

                                        // The literal text "null" is treated as absent too, since
                                        // a JSON null can arrive that way through getString.
                                        if (ir_ref != null && !ir_ref.isEmpty() && !ir_ref.equals("null")) {
                                            // This timestamp starts the tracking window that
                                            // TrackingTask later checks in clearExpiredReferrer.
                                            long timeStamp = System.currentTimeMillis();
                                            prefs.putString("referrer", ir_ref);
                                            prefs.putLong("referrer_time", timeStamp);
                                            prefs.putString("ir_ref_source", "finger-print");

                                            String irCode = null;

                                            if (tracking_ios.has("ir_code")) {
                                                irCode = tracking_ios.getString("ir_code");
                                            }

                                            // referrer_code is overwritten only when a usable code
                                            // is present; otherwise an earlier value stays.
                                            if (irCode != null && !irCode.isEmpty() && !irCode.equals("null")) {
                                                prefs.putString("referrer_code", irCode);
                                            }

                                            Logger.log(Logger.LogLevel.ERROR, this.tag, "Successfully found value of IR-Ref.", 1);

                                            // showThankYou is called from this background thread,
                                            // not the main thread.
                                            ReferralsApiImpl referralsApi = ReferralsApiImpl.getInstance(context);
                                            referralsApi.showThankYou();
                                        }
                                    } catch (Exception e) {
                                        Logger.log(Logger.LogLevel.ERROR, this.tag, "Error1 = " + e, 1);
                                    }
                                }
                            }

                            if (finalResult.has("logs")) {
                                try {
                                    String logs = finalResult.getString("logs");

                                    // An empty string only logs; a string that is not JSON fails
                                    // in processLogs and is logged as Error3.
                                    if (!logs.isEmpty()) {
                                        processLogs(logs);
                                    } else {
                                        Logger.log(Logger.LogLevel.ERROR, this.tag, "Found LOGS info NULL.", 2);
                                    }
                                } catch (Exception e) {
                                    Logger.log(Logger.LogLevel.ERROR, this.tag, "Error4 = " + e, 0);
                                }
                            } else {
                                Logger.log(Logger.LogLevel.ERROR, this.tag, "Response doesn't have LOGS key.", 2);
                            }
                        }
                    } else {
                        Logger.log(Logger.LogLevel.INFO, this.tag, "Authentication key not found in response.", 0);
                    }

                    Logger.log(Logger.LogLevel.INFO, this.tag, "Processing of Campaign API Response completed.", 0);
                }
            } catch (Exception e) {
                Logger.log(Logger.LogLevel.ERROR, this.tag, "Error2 = " + e, 1);
            }
        } else {
            Logger.log(Logger.LogLevel.INFO, this.tag, "Something went wrong with your IR Credentials.", 0);
        }

        Logger.log(Logger.LogLevel.INFO, this.tag, "Checking for Campaign API completed.", 0);

        // Reached on every path, including missing credentials and caught errors.
        ReportSender.send(requestLog, tag, context);
    }

    /**
     * Parses the logs string as a JSON object, then has the uploader run process before upload;
     * any parse or upload exception is caught here as Error3 and never reaches fetchCampaign.
     */
    private void processLogs(String logs) {
        try {
            JSONObject jsonObject = new JSONObject(logs);
            LogUploader logSender = new LogUploader(context, jsonObject);
            logSender.process();
            logSender.upload();
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, this.tag, "Error3 = " + e, 0);
        }
    }

    public void start() {
        // Returns at once; results show up only in preferences, the widget file, the UI call and
        // the logs.
        new Thread(this::fetchCampaign).start();
    }
}
