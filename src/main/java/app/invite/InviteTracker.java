/*
 * Reports a shared invite to a remote points endpoint from a background thread.
 * trackInviteInBackground starts a thread that runs trackInvite, which reads a stored bid pair
 * from PreferenceStore and the user, campaign and source from the constructor's Bundle. It
 * normalises the source into a server key plus a display channel and POSTs all five as form data
 * through HttpPoster. On a successful reply it saves any referral stats and the reply's message
 * under invite_thanks. Exceptions are caught and logged, never thrown to the caller.
 */
package app.invite;

import android.content.Context;
import android.os.Bundle;

import com.ixvora.ixvora.internal.HttpPoster;
import com.ixvora.ixvora.internal.PreferenceStore;

import java.net.URLEncoder;

import org.json.JSONObject;

import logging.Logger;
import referral.ui.ReferralStatsStore;

public class InviteTracker {
    Context context;
    /**
     * Both are set once by the constructor; args is read only when trackInvite runs, not at
     * construction.
     */
    Bundle args;
    final String logTag = "IR-TIA";
    PreferenceStore store;
    /**
     * Replaced with a new object at the start of every run, then filled with the request URL, the
     * encoded params and the reply.
     */
    private JSONObject trackingLog = null;

    public InviteTracker(Context context, Bundle args){
        this.context = context;
        this.args = args;
    }

    private void trackInvite(){
        trackingLog = new JSONObject();

        try{
            int userID;
            int campaignID;
            int bid;
            String bid_e;
            store = new PreferenceStore(context);
            // getInt defaults to 0 and getString to null, and either default makes the request
            // skip further down with no log entry.
            bid = store.getPrefs().getInt("bid", 0);
            bid_e = store.getPrefs().getString("bid_e", null);

            String invite_source = args.getString("source");
            // Bundle.getInt returns 0 for a missing key, so an absent userID or campaignID lands
            // in the zero checks below.
            userID = args.getInt("userID");
            campaignID = args.getInt("campaignID");

            String channel = "";
            if(invite_source != null && !invite_source.isEmpty()) {
                // Case-sensitive exact match keeps the raw key as channel, so "sms" logs channel
                // "sms" while "SMS" falls to the switch and logs "SMS".
                if (invite_source.equals("watsapp") || invite_source.equals("email") || invite_source.equals("fbMessage")
                        || invite_source.equals("fbShare") || invite_source.equals("tweet") || invite_source.equals("linkedin")
                        || invite_source.equals("gShare") || invite_source.equals("sms") || invite_source.equals("pinterest")
                        || invite_source.equals("telegram") || invite_source.equals("referral_link_invites_app")) {
                    channel = invite_source;
                } else {
                    // Map alternative spellings to the source key the server expects
                    switch (invite_source.toLowerCase()) {
                        case "whatsapp_share_text":
                        case "watsapp": invite_source = "watsapp"; channel = "WhatsApp"; break;

                        case "email":
                        case "gmail": invite_source = "email"; channel = "Gmail"; break;

                        case "messenger":
                        case "fbmessage": invite_source = "fbMessage"; channel = "Facebook Messenger"; break;

                        case "fbshare":
                        case "facebook": invite_source = "fbShare"; channel = "Facebook"; break;

                        case "twitter":
                        case "tweet": invite_source = "tweet"; channel = "Twitter"; break;


                        case "linkedin": invite_source = "linkedin"; channel = "LinkedIn"; break;

                        case "gshare":
                        case "google+":
                        case "googleplus":
                        case "g+": invite_source = "gShare"; channel = "Google+"; break;

                        case "sms": invite_source = "sms"; channel = "SMS"; break;

                        case "pinterest": invite_source = "pinterest"; channel = "Pinterest"; break;

                        case "telegram": invite_source = "telegram"; channel = "Telegram"; break;

                        case "referral_link_invites_app":
                            invite_source = "referral_link_invites_app";
                            channel = "Referral Link";
                            break;
                        // Never in the exact list above, so it always comes here; its server key
                        // holds a space, which the form encoding turns into Native+App.
                        case "native_app":
                            invite_source = "Native App";
                            channel = "Native App";
                            break;
                        // An unrecognised source nulls invite_source, so the guard further down
                        // skips the request without logging.
                        default:
                            invite_source = null;
                            channel = "";
                    }
                }
                if(userID != 0){
                    if(campaignID != 0){
                        // If any of these fails the method ends with no request and no log entry.
                        if(bid != 0 && bid_e != null && invite_source != null) {
                            try {
                                String url = "https://www.ref-r.com/campaign/mobile_app/updatePoints";
                                String data = "";
                                // Each name and value is form-encoded and joined with = and &; bid
                                // 42, userID 7, campaignID 3, source fbShare give
                                // bid=42&bid_e=…&userID=7&campaignID=3&source=fbShare.
                                data += URLEncoder.encode("bid", "UTF-8") + "=" +
                                        URLEncoder.encode(String.valueOf(bid), "UTF-8");

                                data += "&" + URLEncoder.encode("bid_e", "UTF-8") + "=" +
                                        URLEncoder.encode(bid_e, "UTF-8");

                                data += "&" + URLEncoder.encode("userID", "UTF-8") + "=" +
                                        URLEncoder.encode(String.valueOf(userID), "UTF-8");

                                data += "&" + URLEncoder.encode("campaignID", "UTF-8") + "=" +
                                        URLEncoder.encode(String.valueOf(campaignID), "UTF-8");

                                data += "&" + URLEncoder.encode("source", "UTF-8") + "=" +
                                        URLEncoder.encode(invite_source, "UTF-8");

                                HttpPoster httpPoster = new HttpPoster(url, data);

                                trackingLog.put("TrackInvite REQ", url);
                                trackingLog.put("TrackInvite REQ Params", data);

                                // trackInvite is private and reached only through
                                // trackInviteInBackground, so this call runs off the caller's
                                // thread.
                                JSONObject jsonObject = httpPoster.post();
                                trackingLog.put("TrackInvite RES", jsonObject);

                                // A null or empty reply logs an authentication warning; a reply
                                // lacking an Authentication key logs nothing.
                                if(jsonObject != null && jsonObject.length() > 0) {
                                    try {
                                        if (jsonObject.has("Authentication")) {
                                            String response = jsonObject.getString("Authentication");
                                            if(response.equals("success")){
                                                // A success without a message returns early,
                                                // skipping both the referral stats and invite_thanks
                                                // writes.
                                                if( !jsonObject.has("message"))
                                                    return;

                                                String message = jsonObject.getString("message");
                                                if (!message.isEmpty()) {
                                                    Logger.log(Logger.LogLevel.INFO, logTag, "Invite count successfully increased for " + channel, 1);
                                                    if (jsonObject.has("referral_stats")) {
                                                        // The stats are passed on in their string form
                                                        // together with this campaignID.
                                                        new ReferralStatsStore(context)
                                                                .saveReferralStat(jsonObject.getString("referral_stats"), campaignID);
                                                    }
                                                    // Only a non-empty message reaches invite_thanks; an
                                                    // empty one is logged at DEBUG instead.
                                                    store.putString("invite_thanks", message);
                                                } else
                                                    Logger.log(Logger.LogLevel.DEBUG, logTag, "Track Invite Response : " + response, 1);
                                            }
                                            else
                                                Logger.log(Logger.LogLevel.DEBUG, logTag, "Track Invite Response : " + response, 1);
                                        }
                                    } catch (Exception ex) {
                                        Logger.log(Logger.LogLevel.ERROR, logTag, "Error1 = " + ex, 0);
                                    }
                                } else {
                                    Logger.log(Logger.LogLevel.WARN, logTag, "Invalid Authentication for Track Invite.", 1);
                                }
                            } catch (Exception ex) {
                                // Catches failures thrown while encoding, building the log or
                                // posting.
                                Logger.log(Logger.LogLevel.ERROR, logTag, "Error2 = " + ex, 0);
                            }
                        }
                    }
                    else
                        Logger.log(Logger.LogLevel.WARN, logTag, "CampaignID cannot be 0.", 0);
                }
                else
                    Logger.log(Logger.LogLevel.WARN, logTag, "User details not found.", 0);
            }
            else
                Logger.log(Logger.LogLevel.WARN, logTag, "Invite source cannot be empty.", 1);
        }
        catch(Exception ex){
            // Covers a null args or a preference-store failure before the request, so no exception
            // leaves the thread.
            Logger.log(Logger.LogLevel.ERROR, logTag, "Error3 = "+ex, 0);
        }
    }

    public void trackInviteInBackground(){
        // Each call starts a new thread and returns at once, with no result or completion signal;
        // each run rebuilds store and trackingLog on this instance.
        new Thread(() -> trackInvite()).start();
    }
}
