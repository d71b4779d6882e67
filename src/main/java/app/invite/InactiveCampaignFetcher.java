/*
 * Fetches the text shown for an inactive campaign on a worker thread and passes it to a callback.
 * create stores the Context in a static field that every instance reads, so create has to run
 * before fetchAsync. fetchAsync starts a thread running fetchInactiveText, which posts bid, bid_e
 * and the campaign id. It then pulls data.inactive_text out of a successful reply and calls the
 * callback with that text, or with null.
 */
package app.invite;

import android.content.Context;

import com.ixvora.ixvora.internal.HttpPoster;
import com.ixvora.ixvora.internal.PreferenceStore;

import java.net.URLEncoder;

import org.json.JSONObject;

import logging.Logger;
import logging.ReportSender;

public class InactiveCampaignFetcher {
    private final String logTag = "IR-IACA";
    /**
     * Shared by all instances; each call to create replaces it for every instance.
     */
    private static Context context;


    public InactiveCampaignFetcher() {
    }

    public interface InactiveCallback {
        void onInactiveText(String text);
    }

    public static InactiveCampaignFetcher create(Context context) {
        InactiveCampaignFetcher.context = context;
        return new InactiveCampaignFetcher();
    }

    /**
     * A request is made only when bid is nonzero, bid_e is stored and the campaign id is nonzero.
     * Otherwise the empty log is still sent and the callback receives null.
     */
    private void fetchInactiveText(int campaignId, InactiveCallback callback) {
        String inActiveText = null;
        // One log per fetch, so fetches running at once each send their own.
        JSONObject requestLog = new JSONObject();
        try {
            PreferenceStore prefs = new PreferenceStore(context);
            int bid = prefs.getPrefs().getInt("bid", 0);
            String bidE = prefs.getPrefs().getString("bid_e", null);
            if (bid != 0 && bidE != null && campaignId != 0) {
                String url = "https://www.campaign-host.example/campaign/mobile_app/campaignDetails";
                String postData = URLEncoder.encode("bid", "UTF-8") + "=" + URLEncoder.encode(String.valueOf(bid), "UTF-8");
                postData += "&" + URLEncoder.encode("bid_e", "UTF-8") + "=" + URLEncoder.encode(bidE, "UTF-8");
                postData += "&" + URLEncoder.encode("campaignid", "UTF-8") + "=" + URLEncoder.encode(String.valueOf(campaignId), "UTF-8");

                HttpPoster poster = new HttpPoster(url, postData);

                requestLog.put("InActiveCampaign REQ", url);
                requestLog.put("InActiveCampaign REQ Params", postData);

                JSONObject jsonObject = poster.post();

                requestLog.put("InActiveCampaign RES", jsonObject);

                // Any missing layer (reply, Authentication, success value, data, inactive_text)
                // leaves the text null.
                if (jsonObject != null && jsonObject.length() > 0) {
                    if (jsonObject.has("Authentication")) {
                        if (jsonObject.getString("Authentication").equals("success") && jsonObject.has("data")) {
                            JSONObject data = jsonObject.getJSONObject("data");
                            if (data.length() > 0) {
                                if (data.has("inactive_text")) {
                                    inActiveText = data.getString("inactive_text");
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, logTag, "Error1 = " + e, 0);
        }
        ReportSender.send(requestLog,logTag, context);
        // Runs on the worker thread after the log is sent, including after a caught exception, in
        // which case the text is null.
        callback.onInactiveText(inActiveText);
    }

    public void fetchAsync(int campaignId, InactiveCallback callback) {
        new Thread(() -> fetchInactiveText(campaignId, callback)).start();
    }
}
