/*
 * Exercises IRInActiveCampaign. With campaign 8 it loads the ended-campaign HTML into a WebView
 * and reports status 5.1. Without a campaign id, or for a campaign with no inactive text, it
 * toasts an error and finishes. LaidOutFirst holds its background read of the intent until the
 * main looper has shown the screen, to check that this error path still ends on the main thread
 * without logging.
 */
package com.ixvora.ixvora.ui;

import static com.ixvora.ixvora.ReferralHost.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.ixvora.ixvora.ReferralHost;

import java.util.concurrent.CountDownLatch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IRInActiveCampaignTest {
    @Rule
    public final ReferralHost host = new ReferralHost();

    @Test
    public void inactiveCampaignShowsItsText() throws Exception {
        host.start().openCampaign(8, 0);
        IRInActiveCampaign screen = host.launch(IRInActiveCampaign.class);
        ReferralHost.await(() -> !views(screen.getWindow().getDecorView(), WebView.class).isEmpty());
        WebView page = views(screen.getWindow().getDecorView(), WebView.class).get(0);
        assertEquals("<p>This campaign has ended.</p>", shadowOf(page).getLastLoadDataWithBaseURL().data);
        assertEquals("5.1", host.statuses.get(0).getString("code"));
    }

    @Test
    public void noCampaignIdOrNoTextEndsWithAnError() {
        host.start();
        // With no campaignID extra, one toast reading Something went wrong appears and the screen
        // finishes.
        IRInActiveCampaign noId = Robolectric.buildActivity(IRInActiveCampaign.class).setup().get();
        ReferralHost.await(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
        assertTrue(noId.isFinishing());

        // Campaign 7 has no inactive text, so the screen finishes and a second toast appears.
        Intent active = new Intent(host.app, IRInActiveCampaign.class).putExtra("campaignID", 7);
        IRInActiveCampaign noText = Robolectric.buildActivity(IRInActiveCampaign.class, active).setup().get();
        ReferralHost.await(noText::isFinishing);
        assertEquals(2, ShadowToast.shownToastCount());
    }

    /** Its worker reads the intent once the screen is laid out, as on a device that draws first. */
    public static class LaidOutFirst extends IRInActiveCampaign {
        final CountDownLatch shown = new CountDownLatch(1);

        @Override
        public Intent getIntent() {
            try {
                // Blocks only off the main thread, so framework calls to getIntent during setup go
                // through while the background read waits for the latch.
                if (Looper.myLooper() != Looper.getMainLooper()) shown.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            return super.getIntent();
        }
    }

    @Test
    public void noCampaignIdOnAShownScreenEndsOnTheMainThread() {
        host.start();
        LaidOutFirst screen = Robolectric.buildActivity(LaidOutFirst.class).setup().get();
        // Drains the main looper so the screen is fully shown before the latch releases the
        // waiting read.
        shadowOf(Looper.getMainLooper()).idle();
        screen.shown.countDown();
        ReferralHost.await(() -> ShadowToast.shownToastCount() == 1 && screen.isFinishing());
        // An empty IR-IAC log means the finish ran without an error being logged; the log list is
        // the failure message.
        assertTrue(ShadowLog.getLogsForTag("IR-IAC").toString(), ShadowLog.getLogsForTag("IR-IAC").isEmpty());
    }
}
