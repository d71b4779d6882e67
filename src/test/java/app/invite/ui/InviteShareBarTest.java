/*
 * Renders campaign 7's share screen in both templates and drives its buttons. Fake apps are
 * installed through the shadow package manager before shareScreen starts the SDK, opens the
 * campaign, launches the activity the SDK started and waits for its first status. A click then
 * yields a chooser intent, read back by sharedIntent, together with an invite count, a thank-you
 * preference and a source reported to the host. PhoneContacts serves fixed contact data rows, so
 * the contact-sync button can be exercised once READ_CONTACTS is granted.
 */
package app.invite.ui;

import static com.ixvora.ixvora.ReferralHost.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvora.ixvora.IxvoRaApi;
import com.ixvora.ixvora.ReferralHost;
import com.ixvora.ixvora.ui.IRCampaignScreen;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import referral.ui.ReferralStatsStore;

@RunWith(RobolectricTestRunner.class)
public class InviteShareBarTest {
    @Rule
    public final ReferralHost host = new ReferralHost();

    /**
     * Campaign 7 enables contact sync, WhatsApp, Gmail, Messenger, Facebook, Twitter and More;
     * Twitter and the contacts app are not installed.
     */
    @Before
    public void installApps() {
        String[][] apps = {{"com.whatsapp", "WhatsApp"}, {"com.google.android.gm", "Gmail"},
                {"com.facebook.orca", "Messenger"}, {"com.facebook.katana", "Facebook"}};
        for (String[] app : apps) {
            install(app[0], app[1]);
        }
    }

    /**
     * Fills in only the package name and the non-localized label, which is enough for the shadow
     * package manager to report the app as installed under that label.
     */
    private void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(host.app.getPackageManager()).installPackage(info);
    }

    /** The phone's contacts (the device's part): Cara with an email and a phone, Dev with a phone. */
    public static class PhoneContacts extends ContentProvider {
        /**
         * Each row is contact id, display name, MIME type and data value; Cara has two rows so
         * that her email and phone must end up in a single lead.
         */
        private static final Object[][] DATA = {
                {1L, "Cara", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "cara@example.com"},
                {1L, "Cara", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "+91 98000 00001"},
                {2L, "Dev", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "+91 98000 00002"}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Fails the test if the SDK queries anything other than the contacts data table.
            assertEquals(ContactsContract.Data.CONTENT_URI, uri);
            List<String> columns = Arrays.asList(ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DISPLAY_NAME,
                    ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1);
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : DATA) {
                // Builds each row in the caller's projection order by looking each requested
                // column up in the fixed column list; a column outside those four gives index -1
                // and throws ArrayIndexOutOfBoundsException.
                cursor.addRow(Arrays.stream(projection).map(column -> row[columns.indexOf(column)]).toArray());
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    /**
     * Callers clear host.statuses before calling this again, because the wait only checks that the
     * list is non-empty and would otherwise pass at once on an old status. The final idle runs
     * whatever the screen posted to the main thread, so its layout exists before views are read.
     */
    private IRCampaignScreen shareScreen(int template) {
        IxvoRaApi api = host.start();
        api.setUserDetails("Bob", "bob@example.com", "");
        api.openCampaign(7, template);
        IRCampaignScreen screen = host.launch(IRCampaignScreen.class);
        ReferralHost.await(() -> !host.statuses.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /**
     * Every share goes through a chooser, so the app-specific intent is the chooser's
     * EXTRA_INTENT; getNextStartedActivity consumes it, so each share can be read only once.
     */
    private Intent sharedIntent() {
        Intent chooser = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void iconGridSharesThroughAnAppAndTracksTheInvite() throws Exception {
        IRCampaignScreen screen = shareScreen(0);
        // views returns views in layout order, so index 0 is the first grid cell.
        List<ImageView> icons = views(screen.getWindow().getDecorView(), ImageView.class);
        LinearLayout firstRow = (LinearLayout) icons.get(0).getParent();
        LinearLayout secondRow = (LinearLayout) ((LinearLayout) firstRow.getParent()).getChildAt(1);
        assertEquals(3, firstRow.getChildCount());
        assertEquals(3, secondRow.getChildCount());
        // Four installed apps plus More leave five buttons; at three per row, the second row's
        // third slot holds an invisible filler.
        assertEquals(View.INVISIBLE, secondRow.getChildAt(2).getVisibility());

        icons.get(0).performClick();
        Intent send = sharedIntent();
        assertEquals("com.whatsapp", send.getPackage());
        // The text is the campaign's app-specific share text from SEED followed by the referral
        // link, and here the link carries a query suffix that the More share lacks.
        assertEquals("Join me on WhatsApp https://www.ref-r.com/c/RC1.?r=wa", send.getStringExtra(Intent.EXTRA_TEXT));
        // invite_thanks appears only after the share has been processed, so the test waits for the
        // key instead of reading it straight away.
        ReferralHost.await(() -> host.prefs().contains("invite_thanks"));
        assertEquals("Thanks for inviting your friends!", host.prefs().getString("invite_thanks", null));
        assertEquals("Invites: 1 | Clicks: 0 | Conversions: 0", new ReferralStatsStore(host.app).getReferralStat(7));
        assertEquals("WhatsApp", host.sources.get(0).getString("source"));
    }

    @Test
    public void rowsHoldLabelledButtonsAndMoreOpensTheShareChooser() throws Exception {
        IRCampaignScreen screen = shareScreen(1);
        List<TextView> labels = views(screen.getWindow().getDecorView(), TextView.class);
        TextView more = labels.stream().filter(t -> t.getText().toString().equals("More")).findFirst().orElseThrow();
        // The More label sits in a LinearLayout with its icon, and that button's parent is the
        // row, so the count of 5 covers every button shown in template 1.
        LinearLayout row = (LinearLayout) more.getParent().getParent();
        assertEquals(5, row.getChildCount());
        assertEquals("WhatsApp", ((TextView) ((LinearLayout) row.getChildAt(0)).getChildAt(1)).getText().toString());

        ImageView moreIcon = (ImageView) ((LinearLayout) more.getParent()).getChildAt(0);
        // The drawable is checked against ir_more looked up by name, so the test does not need the
        // generated R class.
        assertEquals(host.app.getResources().getIdentifier("ir_more", "drawable", host.app.getPackageName()), shadowOf(moreIcon.getDrawable()).getCreatedFromResId());
        ((View) more.getParent()).performClick();
        Intent send = sharedIntent();
        // More shares the bare link, with inviteMailSubj from SEED as the subject.
        assertEquals("https://www.ref-r.com/c/RC1", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("An invite", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // startsWith lets the wait end as soon as the invite is counted, whatever the click and
        // conversion counts are.
        ReferralHost.await(() -> new ReferralStatsStore(host.app).getReferralStat(7).startsWith("Invites: 1"));
    }

    @Test
    public void contactSyncShowsWithThePermissionAndSendsThePhonesContactsAsLeads() throws Exception {
        install("com.android.contacts", "Contacts");
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        // Without READ_CONTACTS the Contacts button stays hidden, even though a contacts app and a
        // provider exist.
        assertTrue(views(shareScreen(1).getWindow().getDecorView(), TextView.class).stream()
                .noneMatch(label -> label.getText().toString().equals("Contacts")));

        shadowOf(host.app).grantPermissions(Manifest.permission.READ_CONTACTS);
        host.statuses.clear();
        IRCampaignScreen rows = shareScreen(1);
        assertTrue(views(rows.getWindow().getDecorView(), TextView.class).stream()
                .anyMatch(label -> label.getText().toString().equals("Contacts")));
        host.statuses.clear();
        // Once contact sync is shown, it takes the first cell of the template 0 grid, so index 0
        // is its icon here.
        ImageView contacts = views(shareScreen(0).getWindow().getDecorView(), ImageView.class).get(0);
        host.statuses.clear();
        contacts.performClick();
        // The wait ends at two statuses, which matches the two leads the server then holds.
        ReferralHost.await(() -> host.statuses.size() == 2);
        JSONArray leads = host.server.state().getJSONArray("leads");
        // The leads are compared as sets, so the order in which the contacts are sent does not
        // matter; Dev has no email row, so his lead carries an empty email.
        assertEquals(new HashSet<>(Arrays.asList(
                "{\"userID\":1,\"name\":\"Cara\",\"email\":\"cara@example.com\",\"mobile\":\"+91 98000 00001\"}",
                "{\"userID\":1,\"name\":\"Dev\",\"email\":\"\",\"mobile\":\"+91 98000 00002\"}")),
                new HashSet<>(Arrays.asList(leads.get(0).toString(), leads.get(1).toString())));
        assertEquals("Contact Sync", host.sources.get(0).getString("source"));
    }
}
