/*
 * Checks getShareData through the sharing callback, which appends each reply to shared. shareData
 * clears the list, requests one campaign and waits for the first reply, so each call reads only
 * its own result. A registered user gets campaign 7's texts, link, stats and share-screen data; an
 * unknown id and the inactive campaign 8 come back as failures.
 */
package com.ixvora.ixvora.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ixvora.ixvora.IxvoRaApi;
import com.ixvora.ixvora.ReferralHost;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CampaignShareManagerTest {
    @Rule
    public final ReferralHost host = new ReferralHost();

    private final List<JSONObject> shared = new ArrayList<>();

    private JSONObject shareData(IxvoRaApi api, int campaignId) {
        shared.clear();
        api.getShareData(campaignId);
        ReferralHost.await(() -> !shared.isEmpty());
        return shared.get(0);
    }

    @Test
    public void registeredUserGetsShareTextsLinkAndStats() throws Exception {
        IxvoRaApi api = host.start();
        // The callback must be set before shareData runs, because the reply is delivered only to
        // it.
        api.setSharingCallback(shared::add);
        api.setUserDetails("Bob", "bob@example.com", "");
        JSONObject data = shareData(api, 7);
        assertEquals("success", data.getString("Authentication"));
        assertEquals("Bob", data.getString("CustomerName"));
        assertEquals("https://www.ref-r.com/c/RC1", data.getString("referral_link"));
        // popup_shareText carries twitter_share_text from SEED.
        assertEquals("Join me", data.getString("popup_shareText"));
        assertEquals("Join me on WhatsApp", data.getString("whatsapp_shareText"));
        assertEquals("0", data.getJSONObject("stats").getString("totalInvites"));
        assertEquals("Refer friends", data.getJSONObject("shareScreenData").getString("heading"));
        assertEquals("Be nice", data.getString("tnc"));

        // The same link must come back after the widget file is deleted, so the share data cannot
        // depend on that stored file.
        host.app.deleteFile("ir_widget_101.txt");
        assertEquals("https://www.ref-r.com/c/RC1", shareData(api, 7).getString("referral_link"));
    }

    @Test
    public void invalidOrInactiveCampaignGivesAFailure() throws Exception {
        IxvoRaApi api = host.start();
        api.setSharingCallback(shared::add);
        api.setUserDetails("Bob", "bob@example.com", "");
        // 99 is not one of business 101's campaigns in SEED.
        JSONObject invalid = shareData(api, 99);
        assertEquals("fail", invalid.getString("Authentication"));
        assertEquals("Campaign id is invalid", invalid.getString("Error"));
        // The unknown id must carry no ErrorType at all, while the inactive campaign below carries
        // "3".
        assertFalse(invalid.has("ErrorType"));
        JSONObject inactive = shareData(api, 8);
        assertEquals("Campaign is Inactive.", inactive.getString("Error"));
        assertEquals("3", inactive.getString("ErrorType"));
    }
}
