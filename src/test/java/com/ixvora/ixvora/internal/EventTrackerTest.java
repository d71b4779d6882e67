/*
 * Exercises tracking() for purchase and install events against the seeded server. track sends one
 * event, waits until the hits list grows and returns the new entry, so calls made one after
 * another each read their own reply. The tests write the stored referrer, launch count, install
 * flag and referrer time through PreferenceStore to reach each branch. They then read the outcome
 * from the reply's ErrorType, from the log or from the SDK's preferences.
 */
package com.ixvora.ixvora.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.ixvora.ixvora.IxvoRaApi;
import com.ixvora.ixvora.ReferralHost;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import referrals.ReferralsApiImpl;

@RunWith(RobolectricTestRunner.class)
public class EventTrackerTest {
    @Rule
    public final ReferralHost host = new ReferralHost();

    private final List<JSONObject> hits = new ArrayList<>();

    /**
     * before is the index the reply will take, so the wait and the returned hit belong to this
     * call even when earlier replies are still in the list.
     */
    private JSONObject track(IxvoRaApi api, IREventData.Builder event) {
        int before = hits.size();
        api.tracking(event, hits::add);
        ReferralHost.await(() -> hits.size() > before);
        return hits.get(before);
    }

    private static String errorType(JSONObject hit) throws Exception {
        // Replies that stop at a gate nest conversion_details under response, while the successful
        // purchase reply has it at the top level.
        return hit.getJSONObject("response").getJSONObject("conversion_details").getString("ErrorType");
    }

    @Test
    public void purchaseOfAReferredUserReturnsTheServersConversion() throws Exception {
        JSONObject ann = host.referrer("ann@example.com", "Ann");
        // The click on device-1 lets start find Ann as this device's referrer, so the purchase
        // converts for her user id 1.
        host.server.click(ann.getString("referral_code"), "device-1");
        IxvoRaApi api = host.start();
        ReferralHost.await(() -> host.prefs().contains("referrer"));
        JSONObject hit = track(api, new IREventData.Builder().setEventName("purchase").setOrderID("o-1").setPurchaseValue(500));
        JSONObject conversion = hit.getJSONObject("conversion_details");
        assertEquals("success", conversion.getString("conversion"));
        assertEquals(1, conversion.getInt("referrerID"));
        assertEquals(1, host.server.state().getJSONArray("users").getJSONObject(0).getInt("totalConverts"));
    }

    @Test
    public void installGatesAndMissingReferrer() throws Exception {
        IxvoRaApi api = IxvoRaApi.getInstance(host.app);
        IREventData.Builder install = new IREventData.Builder().setEventName("install");
        // With no stored referrer the install is answered with "10", and the SDK records that it
        // is waiting, together with the event's name.
        assertEquals("10", errorType(track(api, install)));
        assertTrue(ReferralsApiImpl.waitingForReferrer);
        assertEquals("install", ReferralsApiImpl.waitingEventName);

        new PreferenceStore(host.app).putString("referrer", "101-7-1-1");
        new PreferenceStore(host.app).putInt("app_launches", 3);
        api.tracking(install, hits::add);
        // At three launches nothing reaches the callback, so the test waits for the log line
        // instead; hits stays at one until the next call, which makes the count 2.
        ReferralHost.await(() -> ShadowLog.getLogsForTag("IR-CT").stream().anyMatch(log -> log.msg.equals("ir-track-l >> 3")));
        new PreferenceStore(host.app).putInt("app_launches", 1);
        // Back at one launch, the install is answered with "5".
        assertEquals("5", errorType(track(api, install)));
        assertEquals(2, hits.size());

        new PreferenceStore(host.app).putBoolean("install_tracked", true);
        // An install already marked as tracked is answered with "9".
        assertEquals("9", errorType(track(api, install)));
        new PreferenceStore(host.app).putBoolean("install_tracked", false);
        host.start();
        // With the flag cleared, start runs once and then again after versionCode is raised, and
        // the install is still answered with "9".
        shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName()).versionCode++;
        host.start();
        assertEquals("9", errorType(track(api, install)));
    }

    @Test
    public void referrerExpiresAfterTheCampaignsTrackingPeriod() throws Exception {
        IxvoRaApi api = host.start();
        api.setUserDetails("Bob", "bob@example.com", "");
        api.openCampaign(7, 0);
        ReferralHost.await(() -> ReferralsApiImpl.userId != 0);
        PreferenceStore prefs = new PreferenceStore(host.app);
        prefs.putString("referrer", "101-7-1-1");
        // 29 days is inside campaign 7's 30-day tracking_period, so after the log line starting
        // "Values will be reset" the referrer is still kept.
        prefs.putLong("referrer_time", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(29));
        track(api, new IREventData.Builder().setEventName("purchase").setOrderID("o-1"));
        ReferralHost.await(() -> ShadowLog.getLogsForTag("IR-TA").stream().anyMatch(log -> log.msg.startsWith("Values will be reset")));
        assertEquals("101-7-1-1", host.prefs().getString("referrer", null));

        // 31 days is past the 30-day period, so the referrer and its stored source are removed.
        prefs.putLong("referrer_time", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(31));
        track(api, new IREventData.Builder().setEventName("purchase").setOrderID("o-2"));
        ReferralHost.await(() -> !host.prefs().contains("referrer"));
        assertNull(host.prefs().getString("ir_ref_source", null));
    }
}
