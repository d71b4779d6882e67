/*
 * Robolectric tests of the SDK's log reporting, driven through the ReferralHost rule. Each sets
 * package or credential state, starts the host, then inspects the logs in its server state or in
 * Robolectric's ShadowLog. The first expects a settings report plus an upload of an error logged
 * before start; the other two expect nothing reported.
 */
package logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.ixvora.ixvora.ReferralHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {
    @Rule
    public final ReferralHost host = new ReferralHost();

    /**
     * Returns the first entry in the server's logs array with a matching tag, or null if there is
     * none; the awaits below use that null to tell whether a report has arrived.
     */
    private JSONObject deviceLog(String tag) throws Exception {
        JSONArray logs = host.server.state().getJSONArray("logs");
        for (int i = 0; i < logs.length(); i++) {
            if (tag.equals(logs.getJSONObject(i).optString("tag"))) return logs.getJSONObject(i);
        }
        return null;
    }

    @Test
    public void settingsTurnOnReportsAndUploadKeptErrorsWithVersions() throws Exception {
        // The version code must be set before start so that the report can carry it as app_version
        // 12.
        shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName()).versionCode = 12;
        Logger.log(Logger.LogLevel.ERROR, "IR-T", "boom", 0);
        host.start();
        ReferralHost.await(() -> {
            // A JSON failure inside the condition becomes an AssertionError, so it fails the test
            // rather than counting as false.
            try {
                return deviceLog("IR-SA") != null && deviceLog("IR-LOG") != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        JSONObject report = deviceLog("IR-SA");
        assertEquals(12, report.getInt("app_version"));
        assertEquals("1.2.7", report.getString("sdk_version"));
        assertEquals("success", report.getJSONObject("Campaign RES").getString("Authentication"));
        assertTrue(deviceLog("IR-LOG").getJSONArray("errors").toString().contains("IR-T: boom"));
    }

    @Test
    public void withoutLogsSettingsNothingIsReported() throws Exception {
        host.credentials(102, "quiet");
        host.start();
        ReferralHost.await(() -> ShadowLog.getLogsForTag("IR-SA").stream()
                .anyMatch(log -> log.msg.equals("Checking for Campaign API completed.")));
        // After the completion log, this wait gives an upload still in flight time to reach the
        // server before the test asserts that none did.
        Thread.sleep(500);
        assertEquals(0, host.server.state().getJSONArray("logs").length());
    }

    @Test
    public void disableLogMetaDataSilencesTheLog() {
        shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName())
                .applicationInfo.metaData.putString("ixvora_disable_log", "yes");
        host.start();
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.tag.startsWith("IR-")));
    }
}
