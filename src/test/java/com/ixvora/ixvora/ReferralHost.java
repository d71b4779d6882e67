/*
 * Each test's @Rule field gets a fresh instance, so the server, the recorded lists and the action
 * count start empty for every test. after() stops the server, clears the system property and puts
 * the static fields of ReferralsApiImpl back to their defaults, so no test sees another test's
 * callbacks, user id or pending referrer wait. Tests move the SDK forward with start or launch,
 * then poll the recorded lists, the SDK's preferences or the log through await.
 */
package com.ixvora.ixvora;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.ixvora.ixvora.internal.HttpPoster;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import callbacks.ActionListener;
import referrals.ReferralsApiImpl;
import referralserver.ReferralServer;

/**
 * The host app of the referral tests: the referral server stand-in on a free local port (seeded
 * below) with ixvora.server pointing at it, business 101's credentials in the app's manifest
 * meta-data, device id "device-1", its ActionListener recording what the SDK reports, and a wait
 * that runs the main looper.
 */
public class ReferralHost extends ExternalResource implements ActionListener {
    /**
     * Lenient JSON with unquoted keys and single quotes, which org.json accepts. Business 101
     * holds the campaigns the tests use: 7 is fully configured, 8 is inactive with a closing text,
     * and 9 has another login type. Business 102 has no campaigns.
     */
    static final String SEED = "{businesses: ["
            + "{bid: 101, bid_e: 'k3y', default_campaign: 7, logs: {report: 1, errors: 1}, campaigns: ["
            + "{campaignID: 7, login_type: 1, tracking_period: '30', shareBtns: ['16', '13', '2', '7', '3', '4', '22'],"
            + " twitter_share_text: 'Join me', whatsapp_share_text: 'Join me on WhatsApp', inviteMail: 'Join me by mail',"
            + " inviteMailSubj: 'An invite', tnc: 'Be nice', howItWorks: 'Share and earn', home_form_type: 1,"
            + " sharing_description: {home_head_text: 'Refer friends', home_desc_text: 'Earn points', home_simple_banner: ''},"
            + " login_form_type: 0, login_description: 'Join the programme', loginOptions: ['4'], thankyou_msg: 'Welcome, friend of %s'},"
            + "{campaignID: 8, active: false, inactive_text: '<p>This campaign has ended.</p>'},"
            + "{campaignID: 9, login_type: 2, shareBtns: ['13', '14', '17', '22'], twitter_share_text: 'Join', login_form_type: 0, login_description: 'Join'}]},"
            + "{bid: 102, bid_e: 'quiet', campaigns: []}]}";

    public ReferralServer server;
    public Application app;
    /**
     * Every status JSON in arrival order; tests clear it before an action whose status they wait
     * for, because await only checks that the list is non-empty.
     */
    public final List<JSONObject> statuses = new ArrayList<>();
    public final List<JSONObject> sources = new ArrayList<>();
    public int actions;

    @Override
    protected void before() throws Exception {
        // Port 0 lets the server pick a free port, and url() then carries the real one, which is
        // why the property is set only after the server has started.
        server = ReferralServer.start(0, new JSONObject(SEED));
        System.setProperty("ixvora.server", server.url());
        app = RuntimeEnvironment.getApplication();
        // The device id is stored before the SDK is first used, so the id it reads is device-1,
        // the same id the tests' server clicks use.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        credentials(101, "k3y");
        // The listener is registered before any test calls start, so statuses from the very first
        // start are recorded.
        IxvoRaApi.getInstance(app).setActionListener(this);
    }

    @Override
    public void onAction() {
        actions++;
    }

    @Override
    public void onStatus(JSONObject status) {
        statuses.add(status);
    }

    @Override
    public void onSource(JSONObject source) {
        sources.add(source);
    }

    @Override
    protected void after() {
        server.stop();
        System.clearProperty("ixvora.server");
        ReferralsApiImpl.trackingCallback = null;
        ReferralsApiImpl.sharingCallback = null;
        ReferralsApiImpl.campaignCallback = null;
        ReferralsApiImpl.waitingForReferrer = false;
        ReferralsApiImpl.userId = 0;
    }

    /** The business credentials as the app's manifest meta-data holds them. */
    public void credentials(int bid, String bidE) {
        Bundle meta = new Bundle();
        meta.putInt("ixvora_bid", bid);
        meta.putString("ixvora_bid_e", bidE);
        // The whole meta-data bundle is replaced, so any other key set earlier, such as the custom
        // locale, is lost if this runs again.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
    }

    /** The host's start; returns once the settings are stored (the widget file is written). */
    public IxvoRaApi start() {
        IxvoRaApi api = IxvoRaApi.getInstance(app);
        api.start();
        // With bad credentials this flag stays false and the wait fails with "Timed out" after 20
        // s.
        await(() -> prefs().getBoolean("WidgetFileWritten", false));
        return api;
    }

    /** Registers a user of campaign 7 on another device, straight with the server. */
    public JSONObject referrer(String email, String name) throws Exception {
        // Posts to the server directly, as another device would, with business 101's credentials
        // in the query; the values are not URL-encoded, so an email or name containing & or =
        // would break the form.
        return new HttpPoster(server.url() + "/app_user/api/user?bid=101&bid_e=k3y",
                "campaign_id=7&referrer_email=" + email + "&referrer_name=" + name).post().getJSONObject("user_data");
    }

    /** Launches the activity that the SDK started last, from the intent it started it with. */
    public <T extends Activity> T launch(Class<T> type) {
        Intent[] started = new Intent[1];
        // The intent is captured inside the condition because getNextStartedActivity removes it
        // from the queue.
        await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        // setup() creates, starts, resumes and shows the activity, so its layout exists when the
        // test reads it.
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }

    /** The views of the given type under root, in layout order. */
    public static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // The root is checked before its children, so each parent comes before its descendants in
        // the list.
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    public SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; IxvoRa is the preferences file the SDK writes to.
        return app.getSharedPreferences("IxvoRa", 0);
    }

    /** Runs the main looper, its clock keeping pace with real time, until the condition holds (20 s at most). */
    public static void await(BooleanSupplier condition) {
        // 800 rounds of 25 ms make the 20 s limit; the condition is checked before each round, so
        // a condition that already holds returns at once.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 800) throw new AssertionError("Timed out");
            // Idling moves the looper clock on by 25 ms and runs whatever is due, and the sleep
            // gives other threads the same real time, so looper timers and background network work
            // advance together.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
