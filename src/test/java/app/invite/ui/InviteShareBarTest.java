package app.invite.ui;

import static com.ixvora.ixvora.ReferralHost.views;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvora.ixvora.IxvoRaApi;
import com.ixvora.ixvora.ReferralHost;
import com.ixvora.ixvora.ui.IRCampaignScreen;

import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import referral.ui.ReferralStatsStore;

@RunWith(RobolectricTestRunner.class)
public class InviteShareBarTest {
    @Rule
    public final ReferralHost host = new ReferralHost();

    /** Campaign 7 enables WhatsApp, Gmail, Messenger, Facebook, Twitter and More; Twitter is not installed. */
    @Before
    public void installApps() {
        String[][] apps = {{"com.whatsapp", "WhatsApp"}, {"com.google.android.gm", "Gmail"},
                {"com.facebook.orca", "Messenger"}, {"com.facebook.katana", "Facebook"}};
        for (String[] app : apps) {
            PackageInfo info = new PackageInfo();
            info.packageName = app[0];
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = app[0];
            info.applicationInfo.nonLocalizedLabel = app[1];
            shadowOf(host.app.getPackageManager()).installPackage(info);
        }
    }

    private IRCampaignScreen shareScreen(int template) {
        IxvoRaApi api = host.start();
        api.setUserDetails("Bob", "bob@example.com", "");
        api.openCampaign(7, template);
        IRCampaignScreen screen = host.launch(IRCampaignScreen.class);
        ReferralHost.await(() -> !host.statuses.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private Intent sharedIntent() {
        Intent chooser = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void iconGridSharesThroughAnAppAndTracksTheInvite() throws Exception {
        IRCampaignScreen screen = shareScreen(0);
        List<ImageView> icons = views(screen.getWindow().getDecorView(), ImageView.class);
        LinearLayout firstRow = (LinearLayout) icons.get(0).getParent();
        LinearLayout secondRow = (LinearLayout) ((LinearLayout) firstRow.getParent()).getChildAt(1);
        assertEquals(3, firstRow.getChildCount());
        assertEquals(3, secondRow.getChildCount());
        assertEquals(View.INVISIBLE, secondRow.getChildAt(2).getVisibility());

        icons.get(0).performClick();
        Intent send = sharedIntent();
        assertEquals("com.whatsapp", send.getPackage());
        assertEquals("Join me on WhatsApp https://www.ref-r.com/c/RC1.?r=wa", send.getStringExtra(Intent.EXTRA_TEXT));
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
        LinearLayout row = (LinearLayout) more.getParent().getParent();
        assertEquals(5, row.getChildCount());
        assertEquals("WhatsApp", ((TextView) ((LinearLayout) row.getChildAt(0)).getChildAt(1)).getText().toString());

        ImageView moreIcon = (ImageView) ((LinearLayout) more.getParent()).getChildAt(0);
        assertEquals(host.app.getResources().getIdentifier("ir_more", "drawable", host.app.getPackageName()), shadowOf(moreIcon.getDrawable()).getCreatedFromResId());
        ((View) more.getParent()).performClick();
        Intent send = sharedIntent();
        assertEquals("https://www.ref-r.com/c/RC1", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("An invite", send.getStringExtra(Intent.EXTRA_SUBJECT));
        ReferralHost.await(() -> new ReferralStatsStore(host.app).getReferralStat(7).startsWith("Invites: 1"));
    }
}
