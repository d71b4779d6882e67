package referralserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the referral server behind www.ref-r.com and www.campaign-host.example, which
 * can't be had: a small working server (the JDK's HTTP server) for the endpoints the SDK calls.
 * It keeps businesses (bid, bid_e), campaigns, users with their referral stats, link clicks,
 * leads, conversions and device logs in memory and answers from that state.
 *
 * Seed: {"businesses": [{"bid", "bid_e", "default_campaign", "logs": {...}, "campaigns": [{
 * "campaignID", "active", "inactive_text", "thankyou_msg", and the campaign_data keys the SDK
 * reads}]}]}. Run it with java -cp target/classes:android-all.jar referralserver.ReferralServer
 * port seed.json (org.json comes from android-all), or ReferralServer.start in-process, and set
 * the system property ixvora.server=http://127.0.0.1:port in the app's process.
 */
public class ReferralServer {
    private final HttpServer http;
    private final Map<Integer, JSONObject> businesses = new HashMap<>();
    private final Map<Integer, JSONObject> campaigns = new HashMap<>();
    private final List<JSONObject> users = new ArrayList<>();
    private final List<JSONObject> clicks = new ArrayList<>();
    private final JSONArray leads = new JSONArray();
    private final JSONArray conversions = new JSONArray();
    private final JSONArray logs = new JSONArray();

    private ReferralServer(int port, JSONObject seed) throws Exception {
        JSONArray list = seed.getJSONArray("businesses");
        for (int i = 0; i < list.length(); i++) {
            JSONObject business = list.getJSONObject(i);
            businesses.put(business.getInt("bid"), business);
            JSONArray own = business.optJSONArray("campaigns");
            for (int j = 0; own != null && j < own.length(); j++) {
                JSONObject campaign = own.getJSONObject(j);
                campaign.put("bid", business.getInt("bid"));
                campaigns.put(campaign.getInt("campaignID"), campaign);
            }
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static ReferralServer start(int port, JSONObject seed) throws Exception {
        return new ReferralServer(port, seed);
    }

    public static void main(String[] args) throws Exception {
        String seed = new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8);
        System.out.println("Referral server at " + start(Integer.parseInt(args[0]), new JSONObject(seed)).url());
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Everything stored: users (with their counts), clicks, leads, conversions and device logs. */
    public synchronized JSONObject state() throws Exception {
        return new JSONObject().put("users", new JSONArray(users)).put("clicks", new JSONArray(clicks))
                .put("leads", leads).put("conversions", conversions).put("logs", logs);
    }

    /** A click on a user's referral link from a device; the device's next settings call matches it. */
    public synchronized void click(String referralCode, String device) throws Exception {
        JSONObject user = find("referral_code", referralCode);
        if (user == null) return;
        user.put("totalClicks", user.getInt("totalClicks") + 1);
        clicks.add(new JSONObject().put("device", device).put("userID", user.getInt("userID")).put("matched", false));
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String answer;
        try {
            Map<String, String> in = new HashMap<>();
            read(exchange.getRequestURI().getRawQuery(), in);
            read(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), in);
            answer = answer(exchange.getRequestURI().getPath(), in).toString();
        } catch (Exception e) {
            answer = "{\"Authentication\":\"fail\",\"message\":\"" + e.getMessage() + "\"}";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void read(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            into.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }

    private JSONObject answer(String path, Map<String, String> in) throws Exception {
        if (path.startsWith("/c/")) {
            click(path.substring(3), in.get("device"));
            return new JSONObject().put("response", "success");
        }
        if (path.equals("/campaign/device_logs/show_log")) {
            logs.put(new JSONObject(in.get("error")));
            return new JSONObject().put("response", "success");
        }
        JSONObject business = businesses.get(toInt(in.get("bid")));
        if (business == null || !business.getString("bid_e").equals(in.get("bid_e"))) {
            return fail("Authentication fail");
        }
        switch (path) {
            case "/app_user/api/settings": return settings(business, in.get("android_id"));
            case "/app_user/api/user": return user(business, in);
            case "/campaign/mobile_app/campaignDetails": return campaignDetails(business, toInt(in.get("campaignid")));
            case "/campaign/mobile_app/sendLead": return sendLead(in);
            case "/campaign/mobile_app/updatePoints": return updatePoints(in);
            case "/campaign/mobile_app/thankyouMsg": return thankYou(in.get("referrer"));
            case "/campaign/mobile_app/tracking": return tracking(business, in);
            default: return fail("Unknown request " + path);
        }
    }

    /** The business's widget settings; a device that clicked a referral link gets its referrer. */
    private JSONObject settings(JSONObject business, String device) throws Exception {
        JSONObject tracking = new JSONObject();
        for (JSONObject click : clicks) {
            if (device != null && device.equals(click.getString("device")) && !click.getBoolean("matched")) {
                click.put("matched", true);
                JSONObject referrer = find("userID", click.getInt("userID"));
                tracking.put("ir_ref", referrerOf(referrer, clicks.indexOf(click) + 1))
                        .put("ir_code", referrer.getString("referral_code"));
                break;
            }
        }
        return new JSONObject().put("Authentication", "success")
                .put("default_campaign", business.optInt("default_campaign"))
                .put("tracking_ios", tracking).put("logs", business.optJSONObject("logs") == null ? "" : business.getJSONObject("logs").toString());
    }

    /** Registers the user in the campaign by the campaign's login type (1 email, 2 mobile), or finds them. */
    private JSONObject user(JSONObject business, Map<String, String> in) throws Exception {
        int campaignId = in.containsKey("campaign_id") ? toInt(in.get("campaign_id")) : business.optInt("default_campaign");
        if (campaignId == 0) return success().put("message", "Parameter missing");
        JSONObject campaign = campaigns.get(campaignId);
        if (campaign == null || campaign.getInt("bid") != business.getInt("bid")) return success().put("message", "Campaign id is invalid");
        if (!campaign.optBoolean("active", true)) return success().put("message", "Campaign id is inactive");
        String key = campaign.optInt("login_type", 1) == 2 ? "mobile" : "email";
        String identity = in.getOrDefault(key.equals("email") ? "referrer_email" : "referrer_mobile", "");
        JSONObject answer = success().put("campaign_data", campaign);
        if (identity.isEmpty()) return answer;
        JSONObject user = null;
        for (JSONObject each : users) {
            if (each.getInt("campaignID") == campaignId && identity.equals(each.getString(key))) user = each;
        }
        if (user == null) {
            int id = users.size() + 1;
            user = new JSONObject().put("userID", id).put("campaignID", campaignId).put("email", "").put("mobile", "")
                    .put("referral_code", "RC" + id).put("referral_link", "https://www.ref-r.com/c/RC" + id)
                    .put("totalInvites", 0).put("totalClicks", 0).put("totalConverts", 0);
            users.add(user);
        }
        user.put(key, identity).put("fname", in.getOrDefault("referrer_name", ""));
        if (user.getString("email").isEmpty()) user.put("email", in.getOrDefault("referrer_email", ""));
        if (user.getString("mobile").isEmpty()) user.put("mobile", in.getOrDefault("referrer_mobile", ""));
        JSONObject stats = new JSONObject().put("totalInvites", user.getInt("totalInvites"))
                .put("totalClicks", user.getInt("totalClicks")).put("totalConverts", user.getInt("totalConverts"));
        return answer.put("user_data", new JSONObject().put("userID", user.getInt("userID")).put("fname", user.getString("fname"))
                .put("email", user.getString("email")).put("mobile", user.getString("mobile"))
                .put("referral_code", user.getString("referral_code")).put("referral_link", user.getString("referral_link"))
                .put("stats", stats).put("referral_stats", statsText(user)));
    }

    private JSONObject campaignDetails(JSONObject business, int campaignId) throws Exception {
        JSONObject campaign = campaigns.get(campaignId);
        if (campaign == null || campaign.getInt("bid") != business.getInt("bid")) return fail("Campaign id is invalid");
        return success().put("data", new JSONObject().put("campaignID", campaignId)
                .put("active", campaign.optBoolean("active", true)).put("inactive_text", campaign.optString("inactive_text")));
    }

    /** A friend's contact captured by a registered user counts as one invite of that user. */
    private JSONObject sendLead(Map<String, String> in) throws Exception {
        JSONObject user = campaignUser(in);
        if (user == null) return fail("User not found");
        if (in.getOrDefault("email", "").isEmpty() && in.getOrDefault("mobile", "").isEmpty()) return fail("Email or mobile required");
        leads.put(new JSONObject().put("userID", user.getInt("userID")).put("name", in.get("name"))
                .put("email", in.get("email")).put("mobile", in.get("mobile")));
        user.put("totalInvites", user.getInt("totalInvites") + 1);
        return success().put("message", "Lead captured").put("referral_stats", statsText(user));
    }

    private JSONObject updatePoints(Map<String, String> in) throws Exception {
        JSONObject user = campaignUser(in);
        if (user == null) return fail("User not found");
        user.put("totalInvites", user.getInt("totalInvites") + 1);
        return success().put("message", "Thanks for inviting your friends!").put("referral_stats", statsText(user));
    }

    private JSONObject thankYou(String referrer) throws Exception {
        String[] parts = referrer.split("-");
        JSONObject user = parts.length > 2 ? find("userID", toInt(parts[2])) : null;
        if (user == null) return fail("Referrer not found");
        String text = campaigns.get(user.getInt("campaignID")).optString("thankyou_msg", "You were invited by %s.");
        return success().put("message", String.format(text, user.getString("fname")));
    }

    /** A conversion of the referrer found by referrer, referCode or unique_code; each install or order counts once. */
    private JSONObject tracking(JSONObject business, Map<String, String> in) throws Exception {
        String referrer = in.getOrDefault("referrer", "");
        String[] parts = referrer.split("-");
        JSONObject user = parts.length > 2 && toInt(parts[0]) == business.getInt("bid") ? find("userID", toInt(parts[2])) : null;
        if (user == null) user = find("referral_code", in.getOrDefault("referCode", ""));
        if (user == null) user = find("referral_code", in.getOrDefault("unique_code", ""));
        JSONObject details = new JSONObject().put("event", in.get("event"));
        if (user == null) {
            return success().put("conversion_details", details.put("conversion", "fail").put("Error", "Referrer not found"));
        }
        String event = in.get("event");
        String key = event.equals("install") ? in.get("android_id") : in.getOrDefault("orderID", "");
        for (int i = 0; i < conversions.length(); i++) {
            JSONObject done = conversions.getJSONObject(i);
            if (done.getString("event").equals(event) && done.getString("key").equals(key)) {
                return success().put("conversion_details", details.put("conversion", "fail").put("Error", "Already converted"));
            }
        }
        conversions.put(new JSONObject().put("event", event).put("key", key).put("userID", user.getInt("userID"))
                .put("purchaseValue", toInt(in.get("purchaseValue"))));
        user.put("totalConverts", user.getInt("totalConverts") + 1);
        return success().put("conversion_details", details.put("conversion", "success")
                .put("referrerID", user.getInt("userID")).put("campaignID", user.getInt("campaignID")));
    }

    private JSONObject campaignUser(Map<String, String> in) throws Exception {
        JSONObject user = find("userID", toInt(in.get("userID")));
        return user != null && user.getInt("campaignID") == toInt(in.get("campaignID")) ? user : null;
    }

    private JSONObject find(String key, Object value) {
        for (JSONObject user : users) {
            if (String.valueOf(value).equals(user.opt(key) == null ? null : String.valueOf(user.opt(key)))) return user;
        }
        return null;
    }

    /** The referrer that a click's install carries: bid-campaignID-userID-clickID. */
    private String referrerOf(JSONObject user, int clickId) throws Exception {
        return campaigns.get(user.getInt("campaignID")).getInt("bid") + "-" + user.getInt("campaignID") + "-"
                + user.getInt("userID") + "-" + clickId;
    }

    private static String statsText(JSONObject user) throws Exception {
        return "Invites: " + user.getInt("totalInvites") + " | Clicks: " + user.getInt("totalClicks")
                + " | Conversions: " + user.getInt("totalConverts");
    }

    private static int toInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return 0;
        }
    }

    private static JSONObject success() throws Exception {
        return new JSONObject().put("Authentication", "success");
    }

    private static JSONObject fail(String message) throws Exception {
        return new JSONObject().put("Authentication", "fail").put("message", message);
    }
}
