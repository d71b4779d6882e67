/*
 * Drives IRCampaignScreen under Robolectric against the ReferralHost rule. Each test starts the
 * SDK, opens a campaign through IxvoRaApi and launches the screen. It then waits for host.statuses
 * to fill before reading any view. Views are found by walking the decor view or rootLayout with
 * ReferralHost.views and matching text or hints exactly. CustomisedScreen feeds the screen
 * host-style ir_* resources so the action bar and backgrounds can be checked, including under a
 * locale whose decimal separator is a comma.
 */
package com.ixvora.ixvora.ui;

import static com.ixvora.ixvora.ReferralHost.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import com.ixvora.ixvora.IxvoRaApi;
import com.ixvora.ixvora.ReferralHost;

import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import referrals.ReferralsApiImpl;

@RunWith(RobolectricTestRunner.class)
public class IRCampaignScreenTest {
    @Rule
    public final ReferralHost host = new ReferralHost();

    /**
     * Returns the first Button in the window whose text equals text exactly; orElseThrow makes a
     * missing button fail the test instead of returning null.
     */
    private static Button button(IRCampaignScreen screen, String text) {
        return views(screen.getWindow().getDecorView(), Button.class).stream()
                .filter(b -> b.getText().toString().equals(text)).findFirst().orElseThrow();
    }

    /**
     * True when any TextView in the window shows exactly text; used as a condition that
     * ReferralHost.await polls until the screen reaches that state.
     */
    private static boolean showsText(IRCampaignScreen screen, String text) {
        return views(screen.getWindow().getDecorView(), TextView.class).stream().anyMatch(t -> t.getText().toString().equals(text));
    }

    @Test
    public void newUserSignsUpOnTheFormAndGetsTheShareScreen() throws Exception {
        host.start().openCampaign(7, 0);
        IRCampaignScreen screen = host.launch(IRCampaignScreen.class);
        // Every test waits for the first status report before reading the form, so the fields are
        // in place when they are counted.
        ReferralHost.await(() -> !host.statuses.isEmpty());
        List<AutoCompleteTextView> fields = views(screen.rootLayout, AutoCompleteTextView.class);
        // Campaign 7 builds a two-field form: a name field first, then the email field whose hint
        // is checked next.
        assertEquals(2, fields.size());
        assertEquals("Enter Email Address", fields.get(1).getHint().toString());

        fields.get(0).setText("Dee");
        fields.get(1).setText("dee@example.com");
        button(screen, "Register").performClick();
        // The share screen's counters, all zero for a new user, show that registration finished.
        ReferralHost.await(() -> showsText(screen, "Invites: 0 | Clicks: 0 | Conversions: 0"));
        // Registration leaves ReferralsApiImpl.userId at 1 and adds no report of its own, so
        // statuses still holds only the first one, with code 1.0.
        assertEquals(1, ReferralsApiImpl.userId);
        assertEquals(1, host.statuses.size());
        assertEquals("1.0", host.statuses.get(0).getString("code"));
        // The form's text fields are gone once the share screen has replaced it.
        assertTrue(views(screen.rootLayout, AutoCompleteTextView.class).isEmpty());
        button(screen, "Terms & Conditions").performClick();
        // The terms button opens an alert dialog, and the test reads its message through the
        // dialog's shadow.
        assertEquals("Be nice", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void formsValidateByLoginType() {
        IxvoRaApi api = host.start();
        api.openCampaign(7, 0);
        IRCampaignScreen email = host.launch(IRCampaignScreen.class);
        ReferralHost.await(() -> !host.statuses.isEmpty());
        // Register with both fields empty gives the email error as a toast.
        button(email, "Register").performClick();
        assertEquals("Enter Valid Email ID", ShadowToast.getTextOfLatestToast());
        // A malformed address is also rejected, which the second toast shows.
        views(email.rootLayout, AutoCompleteTextView.class).get(1).setText("dee@");
        button(email, "Register").performClick();
        assertEquals(2, ShadowToast.shownToastCount());

        // Clearing statuses makes the next await wait for the mobile screen's own first report
        // instead of passing at once on the email screen's.
        host.statuses.clear();
        // Campaign 9 uses a mobile login, so the second field asks for a 10-digit number.
        api.openCampaign(9, 0);
        IRCampaignScreen mobile = host.launch(IRCampaignScreen.class);
        ReferralHost.await(() -> !host.statuses.isEmpty());
        List<AutoCompleteTextView> fields = views(mobile.rootLayout, AutoCompleteTextView.class);
        assertEquals("Enter your 10-digit mobile number", fields.get(1).getHint().toString());
        // Five digits fail the length rule and give the mobile-number toast.
        fields.get(1).setText("98765");
        button(mobile, "Register").performClick();
        assertEquals("Enter Mobile Number", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void inactiveCampaignOpensTheInactiveScreen() throws Exception {
        IxvoRaApi api = host.start();
        api.openCampaign(8, 0);
        ReferralHost.await(() -> !host.statuses.isEmpty());
        // Drops the activity starts queued so far, so that getNextStartedActivity later returns
        // the redirect that the campaign screen makes.
        shadowOf(host.app).clearNextStartedActivities();
        new app.invite.ui.EventReporter(host.app).openTemplate(0);
        IRCampaignScreen screen = host.launch(IRCampaignScreen.class);
        // A one-slot array lets the polling lambda keep the intent it found, since a Java lambda
        // can only capture effectively final locals.
        Intent[] next = new Intent[1];
        ReferralHost.await(() -> (next[0] = shadowOf(host.app).getNextStartedActivity()) != null);
        assertEquals(IRInActiveCampaign.class.getName(), next[0].getComponent().getClassName());
        // The redirect carries campaign 8 as campaignID, and the screen adds a second status
        // report with code 5.0 before finishing.
        assertEquals(8, next[0].getIntExtra("campaignID", 0));
        assertEquals("5.0", host.statuses.get(1).getString("code"));
        assertTrue(screen.isFinishing());
    }

    /** The host's ir_* resources: a title, a close button and rgba screen and bar backgrounds. */
    public static class CustomisedScreen extends IRCampaignScreen {
        /**
         * Stays null until a base context is attached; until then getResources falls back to the
         * superclass, so calls made before attach still get real resources.
         */
        private Resources resources;

        @Override
        public Resources getResources() {
            if (resources == null && getBaseContext() != null) {
                Resources base = super.getResources();
                // Wraps the base assets, metrics and configuration, so only the four ir_* lookups
                // change and every other resource resolves as usual.
                resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public int getIdentifier(String name, String type, String pkg) {
                        // Hands out fixed ids for the four ir_* names the screen looks up; any
                        // other name goes to the normal lookup.
                        return name.equals("ir_actionbarTitle") ? 0x7f7f0001
                                : name.equals("ir_actionbarButtonTitle") ? 0x7f7f0002 : name.equals("ir_screenBackgroundImg") ? 0x7f7f0003
                                : name.equals("ir_actionbarBackground") ? 0x7f7f0004 : super.getIdentifier(name, type, pkg);
                    }

                    @Override
                    public CharSequence getText(int id) {
                        // Maps those ids back to the title, the close label and two rgba strings;
                        // any other id is read normally.
                        return id == 0x7f7f0001 ? "Invite friends" : id == 0x7f7f0002 ? "Close"
                                : id == 0x7f7f0003 ? "rgba(255,0,0,0.5)" : id == 0x7f7f0004 ? "rgba(0,0,255,1)" : super.getText(id);
                    }
                };
            }
            return resources != null ? resources : super.getResources();
        }
    }

    @Test
    public void actionBarFollowsTheHostsResourcesAndCloses() {
        host.start().openCampaign(7, 0);
        CustomisedScreen screen = host.launch(CustomisedScreen.class);
        ReferralHost.await(() -> !host.statuses.isEmpty());
        assertTrue(showsText(screen, "Invite friends"));
        button(screen, "Close").performClick();
        // Close counts one host action and finishes the screen.
        assertEquals(1, host.actions);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void rgbaBackgroundsHoldWhereTheDecimalSeparatorIsAComma() {
        // The default locale is saved so that the finally block restores it even when an assertion
        // fails; Locale.GERMANY writes decimals with a comma, which a locale-sensitive parse of
        // 0.5 would not accept.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            host.start().openCampaign(7, 0);
            CustomisedScreen screen = host.launch(CustomisedScreen.class);
            // rgba(255,0,0,0.5) must give alpha 127 (0.5 × 255 is 127.5) on rootLayout's own
            // background, which is already set before the first status report.
            assertEquals(Color.argb(127, 255, 0, 0), ((ColorDrawable) screen.rootLayout.getBackground()).getColor());
            ReferralHost.await(() -> !host.statuses.isEmpty());
            // The first child of rootLayout takes rgba(0,0,255,1), an opaque blue.
            assertEquals(Color.BLUE, ((ColorDrawable) screen.rootLayout.getChildAt(0).getBackground()).getColor());
        } finally {
            Locale.setDefault(locale);
        }
    }
}
