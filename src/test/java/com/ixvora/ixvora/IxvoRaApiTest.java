/*
 * Covers start(). With a referrer registered on the server and a click recorded for this device's
 * id, a single start must store the settings file, the matched referrer with its code and source,
 * the thank-you text filled with the referrer's name, the launch count, the device id and the
 * custom locale from the manifest. With a wrong secret no settings may be stored, which is judged
 * only after the SDK logs that its campaign check has completed.
 */
package com.ixvora.ixvora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class IxvoRaApiTest {
    @Rule
    public final ReferralHost host = new ReferralHost();

    @Test
    public void startStoresSettingsFingerprintReferrerAndThankYou() throws Exception {
        JSONObject ann = host.referrer("ann@example.com", "Ann");
        // The click is tied to device-1, the ANDROID_ID that ReferralHost writes, so start can
        // match this device to Ann.
        host.server.click(ann.getString("referral_code"), "device-1");
        // The locale is added to the meta-data bundle that credentials() set up, so the business
        // id and secret stay in place.
        shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName())
                .applicationInfo.metaData.putString("ixvora_custom_locale", "hi");
        host.start();
        // host.start() waits only for the settings; the referrer lookup finishes later, so the
        // test also waits for the last key that lookup writes.
        ReferralHost.await(() -> host.prefs().contains("irThankYouMsgReferrer"));
        assertTrue(new File(host.app.getFilesDir(), "ir_widget_101.txt").exists());
        assertEquals("101-7-1-1", host.prefs().getString("referrer", null));
        assertEquals("RC1", host.prefs().getString("referrer_code", null));
        assertEquals("finger-print", host.prefs().getString("ir_ref_source", null));
        // thankyou_msg from SEED, with Ann's name put in place of %s.
        assertEquals("Welcome, friend of Ann", host.prefs().getString("thankYouMessage", null));
        assertEquals("101-7-1", host.prefs().getString("irThankYouMsgReferrer", null));
        assertEquals(1, host.prefs().getInt("app_launches", 0));
        assertEquals("device-1", host.prefs().getString("android_id", null));
        assertEquals("hi", host.prefs().getString("ir_custom_locale", null));
        assertFalse(host.prefs().getBoolean("IsUpdated", true));
    }

    @Test
    public void badCredentialsStopTheSettings() {
        host.credentials(101, "wrong");
        // start is called directly because ReferralHost.start would wait for a settings flag that
        // never gets set.
        IxvoRaApi.getInstance(host.app).start();
        ReferralHost.await(() -> ShadowLog.getLogsForTag("IR-SA").stream()
                .anyMatch(log -> log.msg.equals("Checking for Campaign API completed.")));
        assertFalse(host.prefs().getBoolean("WidgetFileWritten", false));
        assertFalse(new File(host.app.getFilesDir(), "ir_widget_101.txt").exists());
    }
}
