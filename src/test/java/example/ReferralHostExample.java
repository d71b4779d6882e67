/*
 * Shows two ways a host app uses IxvoRaApi: asking for share data through a sharing callback, and
 * opening the campaign screen. Both start the API and set user details first, then wait with
 * ReferralHost.await for the asynchronous answer and print what arrived.
 */
package example;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.ixvora.ixvora.IxvoRaApi;
import com.ixvora.ixvora.ReferralHost;
import com.ixvora.ixvora.ui.IRCampaignScreen;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A host app's use of the referral SDK, against the referral server stand-in that ReferralHost
 * starts on a free local port (business 101's credentials are in the app's manifest meta-data).
 */
@RunWith(RobolectricTestRunner.class)
public class ReferralHostExample {
    @Rule
    public final ReferralHost host = new ReferralHost();

    @Test
    public void startThenShareData() throws Exception {
        IxvoRaApi api = IxvoRaApi.getInstance(host.app);
        api.start();
        api.setUserDetails("Bob", "bob@example.com", "");
        List<JSONObject> shareData = new ArrayList<>();
        // Each share-data answer is added to the list as a JSONObject, and the list is what the
        // await below polls.
        api.setSharingCallback(shareData::add);
        api.getShareData(7);
        ReferralHost.await(() -> !shareData.isEmpty());
        System.out.println("Share data for campaign 7: " + shareData.get(0));
        assertEquals("https://www.ref-r.com/c/RC1", shareData.get(0).getString("referral_link"));
    }

    @Test
    public void openTheCampaignScreen() {
        IxvoRaApi api = IxvoRaApi.getInstance(host.app);
        api.start();
        api.setUserDetails("Bob", "bob@example.com", "");
        // After openCampaign, host.launch builds IRCampaignScreen under the test so its TextViews
        // can be printed once the first status report has arrived.
        api.openCampaign(7, 0);
        IRCampaignScreen screen = host.launch(IRCampaignScreen.class);
        ReferralHost.await(() -> !host.statuses.isEmpty());
        System.out.println("Campaign screen: " + host.statuses.get(0));
        ReferralHost.views(screen.getWindow().getDecorView(), TextView.class)
                .forEach(text -> System.out.println("  " + text.getText()));
    }
}
