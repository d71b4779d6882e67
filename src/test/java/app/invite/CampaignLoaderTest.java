/*
 * Drives openCampaign end to end against the local server that the ReferralHost rule starts, then
 * checks what it leaves behind: the per-business user file, the campaign's stats string, the
 * static user id in ReferralsApiImpl and the intent that starts the campaign activity with its
 * campaign and template. The second test removes the active network before the call, so the only
 * outcome it can observe is the failure status JSON delivered to the host's ActionListener.
 */
package app.invite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.ixvora.ixvora.IxvoRaApi;
import com.ixvora.ixvora.ReferralHost;
import com.ixvora.ixvora.ui.IRCampaignScreen;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import referral.ui.ReferralStatsStore;
import referrals.ReferralsApiImpl;

@RunWith(RobolectricTestRunner.class)
public class CampaignLoaderTest {
    @Rule
    public final ReferralHost host = new ReferralHost();

    @Test
    public void openCampaignRegistersTheUserAndOpensItsScreen() throws Exception {
        IxvoRaApi api = host.start();
        api.setUserDetails("Bob", "bob@example.com", "");
        api.openCampaign(7, 1);
        Intent[] screen = new Intent[1];
        // The intent is captured inside the wait condition because getNextStartedActivity removes
        // it from the shadow's queue, so a second read after the wait would return null.
        ReferralHost.await(() -> (screen[0] = shadowOf(host.app).getNextStartedActivity()) != null);

        // The user file holds one entry per campaign, keyed by the campaign id as a string, so
        // campaign 7's user sits under "7"; the 101 in the file name matches the business id the
        // host writes into the manifest.
        JSONObject users = new ReferralStatsStore(host.app).readJsonFile("ir_user_101.txt");
        assertEquals("bob@example.com", users.getJSONObject("7").getJSONObject("user_data").getString("email"));
        assertEquals("Invites: 0 | Clicks: 0 | Conversions: 0", new ReferralStatsStore(host.app).getReferralStat(7));
        assertEquals(1, ReferralsApiImpl.userId);
        assertEquals(IRCampaignScreen.class.getName(), screen[0].getComponent().getClassName());
        Bundle params = screen[0].getBundleExtra("ir_campaign_screen_params");
        assertEquals(7, params.getInt("campaignID"));
        assertEquals(1, params.getInt("template"));
    }

    @Test
    public void withoutNetworkTheHostGetsNoInternetStatus() throws Exception {
        IxvoRaApi api = host.start();
        // The network is taken away only after start() has returned, so the settings download
        // still succeeds and only openCampaign sees no connection.
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        api.openCampaign(7, 0);
        ReferralHost.await(() -> !host.statuses.isEmpty());
        JSONObject status = host.statuses.get(0);
        assertEquals("fail", status.getString("status"));
        assertEquals("No internet connection.", status.getString("message"));
        assertEquals("8.0", status.getString("code"));
    }
}
