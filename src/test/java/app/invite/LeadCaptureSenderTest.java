/*
 * Checks captureLead on both sides of user registration. After openCampaign has given
 * ReferralsApiImpl a user id, the lead is reported as a success and the stored stats count one
 * invite. On a fresh start with no user, the status is a failure and no stats string exists for
 * the campaign at all.
 */
package app.invite;

import static org.junit.Assert.assertEquals;

import com.ixvora.ixvora.IxvoRaApi;
import com.ixvora.ixvora.ReferralHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import referral.ui.ReferralStatsStore;
import referrals.ReferralsApiImpl;

@RunWith(RobolectricTestRunner.class)
public class LeadCaptureSenderTest {
    @Rule
    public final ReferralHost host = new ReferralHost();

    @Test
    public void capturedLeadIsReportedAndCountsAsAnInvite() throws Exception {
        IxvoRaApi api = host.start();
        api.setUserDetails("Bob", "bob@example.com", "");
        api.openCampaign(7, 0);
        // The lead is sent only once registration has set the static user id; sending it earlier
        // would take the failure path that the second test checks.
        ReferralHost.await(() -> ReferralsApiImpl.userId != 0);
        api.captureLead("Cara", "cara@example.com", "", 7);
        ReferralHost.await(() -> !host.statuses.isEmpty());
        assertEquals("success", host.statuses.get(0).getString("status"));
        assertEquals("Lead Capturing is Successful", host.statuses.get(0).getString("message"));
        assertEquals("Invites: 1 | Clicks: 0 | Conversions: 0", new ReferralStatsStore(host.app).getReferralStat(7));
    }

    @Test
    public void leadWithoutARegisteredUserFails() throws Exception {
        host.start().captureLead("Cara", "cara@example.com", "", 7);
        ReferralHost.await(() -> !host.statuses.isEmpty());
        assertEquals("fail", host.statuses.get(0).getString("status"));
        assertEquals("Lead Capturing is Failed", host.statuses.get(0).getString("message"));
        // An empty string, not a zero-count line, shows that a failed lead writes no stats entry
        // for campaign 7.
        assertEquals("", new ReferralStatsStore(host.app).getReferralStat(7));
    }
}
