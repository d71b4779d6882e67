/*
 * Posts the stored account ids and the referrer to the thank-you message endpoint on a background
 * thread. When the status is "success" and the message is not empty, it stores the message and a
 * shortened referrer in preferences; other responses are only logged. The request, its params and
 * the response are collected into a debug object that is reported at the end of every run.
 */
package app.invite;

import android.content.Context;
import android.text.TextUtils;

import com.ixvora.ixvora.internal.HttpPoster;
import com.ixvora.ixvora.internal.PreferenceStore;

import java.net.URLEncoder;

import org.json.JSONObject;

import logging.Logger;
import logging.ReportSender;

/**
 * Fetches the thank-you message for the stored referrer and saves it
 * in the preferences.
 */
public class ThankYouMessageTask {

    private final String tag = "IR-TYMA";
    Context context;
    PreferenceStore preferences;
    private int bid;
    private String bidE;
    private String referrer;
    private String thankYouMessage;
    private JSONObject debugLog = null;

    public ThankYouMessageTask(Context context) {
        preferences = new PreferenceStore(context);
        this.context = context;
    }

    private void fetchThankYouMessage() {
        Logger.log(Logger.LogLevel.DEBUG, tag, "ThMsgAsync IR!!!!!!", 0);

        debugLog = new JSONObject();

        // All three must be present; otherwise no request is made and an empty debug object is
        // reported.
        bid = preferences.getPrefs().getInt("bid", 0);
        bidE = preferences.getPrefs().getString("bid_e", null);
        referrer = preferences.getPrefs().getString("referrer", null);

        if (bid != 0 && bidE != null && referrer != null) {
            try {
                String data = URLEncoder.encode("bid", "UTF-8") + "=" + URLEncoder.encode(String.valueOf(bid), "UTF-8");
                data += "&" + URLEncoder.encode("bid_e", "UTF-8") + "=" + URLEncoder.encode(bidE, "UTF-8");
                data += "&" + URLEncoder.encode("referrer", "UTF-8") + "=" + URLEncoder.encode(referrer, "UTF-8");

                HttpPoster httpPoster = new HttpPoster("https://www.ref-r.com/campaign/mobile_app/thankyouMsg", data);

                debugLog.put("ThankYouMsg REQ", "https://www.ref-r.com/campaign/mobile_app/thankyouMsg");
                debugLog.put("ThankYouMsg REQ Params", data);

                JSONObject finalResult = httpPoster.post();

                debugLog.put("ThankYouMsg RES", finalResult);

                // getString throws when either key is missing or the response is null, which ends
                // in the Error1 catch with nothing stored.
                String status = finalResult.getString("Authentication");
                thankYouMessage = finalResult.getString("message");

                if (!status.equals("success") || TextUtils.isEmpty(thankYouMessage)) {
                    Logger.log(Logger.LogLevel.DEBUG, tag, "IxvoRa Response : " + status, 0);
                } else {
                    preferences.putString("thankYouMessage", thankYouMessage);

                    // Keep only the first three dash-separated parts of the referrer
                    String[] refParts = referrer.split("-");
                    // Worked example: "12-34-56-78" gives "12-34-56". A referrer with fewer than
                    // three parts throws on a missing index; the message is already stored by
                    // then, and only the shortened referrer is skipped.
                    String finalReferrer = null;

                    for (int i = 0; i < 3; ++i) {
                        // An empty running value restarts the join, so an empty leading part is
                        // dropped: "-7-9" splits into "", "7", "9" and gives "7-9".
                        if (finalReferrer != null && !finalReferrer.isEmpty()) {
                            finalReferrer = finalReferrer.concat("-" + refParts[i]);
                        } else {
                            finalReferrer = refParts[i];
                        }
                    }

                    if (finalReferrer != null && !finalReferrer.isEmpty()) {
                        preferences.putString("irThankYouMsgReferrer", finalReferrer);
                    }
                }
            } catch (Exception e) {
                Logger.log(Logger.LogLevel.ERROR, tag, "Error1 = " + e, 0);
            }
        }

        // Runs after success, failure and skipped requests alike.
        ReportSender.send(debugLog, tag, context);
    }

    public void start() {
        new Thread(this::fetchThankYouMessage).start();
    }
}
