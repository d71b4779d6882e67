/*
 * Robolectric tests of the install-referrer path, run against the ReferralHost rule's app,
 * preferences and server. The first case fakes the Play Store's referrer service and tracks an
 * install before the host starts. It then checks that the referrer is parsed into preferences,
 * that the waiting install is replayed once, and that a second install adds nothing. The second
 * case checks query parsing on its own.
 */
package app.installreferrer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.ixvora.ixvora.IxvoRaApi;
import com.ixvora.ixvora.ReferralHost;
import com.ixvora.ixvora.internal.IREventData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import referrals.ReferralsApiImpl;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerHelperTest {
    @Rule
    public final ReferralHost host = new ReferralHost();

    /** The device's Play Store, whose referrer service answers with the given referrer URL. */
    private void playStoreWithReferrer(String referrerUrl) {
        // Registering the package, the service and its bind intent filter lets a bind to that
        // action resolve to this component.
        ComponentName service = new ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.versionCode = 90000000;
        ShadowPackageManager packages = shadowOf(host.app.getPackageManager());
        packages.installPackage(store);
        packages.addServiceIfNotPresent(service);
        packages.addIntentFilterForService(service, new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        // As on a device, unbinding does not report a disconnection.
        shadowOf(host.app).setUnbindServiceCallsOnServiceDisconnected(false);
        // Every bind to the service gets this stub, whose c answers any request with the given
        // referrer URL and two fixed timestamps.
        shadowOf(host.app).setComponentNameAndServiceForBindService(service, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                Bundle details = new Bundle();
                details.putString("install_referrer", referrerUrl);
                details.putLong("referrer_click_timestamp_seconds", 1700000000L);
                details.putLong("install_begin_timestamp_seconds", 1700000100L);
                return details;
            }
        });
    }

    @Test
    public void playReferrerIsStoredAndReplaysTheWaitingInstall() throws Exception {
        host.referrer("ann@example.com", "Ann");
        playStoreWithReferrer("utm_source=ixvora&ir_ref=101-7-1-4&ir_code=RC1");
        List<JSONObject> hits = new ArrayList<>();
        IxvoRaApi api = IxvoRaApi.getInstance(host.app);
        // Tracking is requested before host.start(), so the install is made while no referrer is
        // stored yet.
        api.tracking(new IREventData.Builder().setEventName("install"), hits::add);
        host.start();
        // Tracking answers asynchronously; the test waits for two callbacks, and the second is the
        // one checked below.
        ReferralHost.await(() -> hits.size() == 2);

        // ir_ref and ir_code from the referrer URL end up under "referrer" and "referrer_code".
        assertEquals("101-7-1-4", host.prefs().getString("referrer", null));
        assertEquals("RC1", host.prefs().getString("referrer_code", null));
        assertEquals("google-play", host.prefs().getString("ir_ref_source", null));
        // The raw URL and the click time are kept together as one JSON object.
        JSONObject detail = new JSONObject(host.prefs().getString("ir_install_ref_detail", null));
        assertEquals("utm_source=ixvora&ir_ref=101-7-1-4&ir_code=RC1", detail.getString("nv_ref_url"));
        assertEquals(1700000000L, detail.getLong("nv_ref_click_time"));
        assertTrue(InstallReferrerHelper.withContext(host.app).hasReferrerUrl());
        // The replayed install of this fresh install reaches the server once; a second is already tracked.
        assertEquals("success", hits.get(1).getJSONObject("conversion_details").getString("conversion"));
        assertEquals(1, hits.get(1).getJSONObject("conversion_details").getInt("referrerID"));
        assertTrue(host.prefs().getBoolean("install_tracked", false));
        // The replay clears the waiting flag that ReferralsApiImpl holds for an event without a
        // referrer.
        assertFalse(ReferralsApiImpl.waitingForReferrer);
        api.tracking(new IREventData.Builder().setEventName("install"), hits::add);
        ReferralHost.await(() -> hits.size() == 3);
        // The third callback reports an error under response.conversion_details instead of a
        // conversion.
        assertEquals("9", hits.get(2).getJSONObject("response").getJSONObject("conversion_details").getString("ErrorType"));
        // The server still holds one conversion, so the repeat added nothing.
        assertEquals(1, host.server.state().getJSONArray("conversions").length());
    }

    @Test
    public void queryParamsAreDecodedFromTheFirstQuery() {
        InstallReferrerHelper helper = InstallReferrerHelper.withContext(host.app);
        // Only the part after "?" is parsed. "a%20b" is decoded to "a b", "empty" with no "=" maps
        // to "", and "k=x=y" keeps only "x".
        Map<?, ?> params = helper.parseQueryParams("https://play.example/store?ir_ref=1-2-3&name=a%20b&empty&k=x=y");
        assertEquals("1-2-3", params.get("ir_ref"));
        assertEquals("a b", params.get("name"));
        assertEquals("", params.get("empty"));
        assertEquals("x", params.get("k"));
        // Parsing stores nothing, so no referrer URL is present afterwards.
        assertFalse(helper.hasReferrerUrl());
    }
}
