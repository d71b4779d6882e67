/*
 * Holds the referral SDK's process-wide state in static fields that other classes read and write
 * directly, plus a lazily made singleton. getInstance must run first, because it is the only code
 * that stores the application context that getAppContext and showThankYou rely on.
 */
package referrals;

import android.content.Context;

import com.ixvora.ixvora.IRInterfaces.IRTrackingCallback;
import com.ixvora.ixvora.IRInterfaces.IxvoRaSharingInterface;

import app.invite.ThankYouMessageTask;
import callbacks.ActionListener;

/**
 * The SDK's shared state: the host's callbacks, the registered user and campaign, and the install
 * event waiting for a referrer.
 */
public class ReferralsApiImpl {
    public static IRTrackingCallback trackingCallback;
    public static IxvoRaSharingInterface sharingCallback;
    public static ActionListener campaignCallback;
    /** Set once share data has been handed to the host. */
    public static boolean shareDataPublished;
    /** Set, with the event's name, when an event finds no referrer; an "install" is replayed later. */
    public static boolean waitingForReferrer;
    public static String waitingEventName;
    public static int userId;
    /** The campaign the host opened last; EventReporter.openTemplate shows it. */
    public static int campaignId;

    private static Context appContext;
    private static ReferralsApiImpl instance;

    /**
     * Returns null until getInstance has been called once.
     */
    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Stores the application context on every call, so an activity passed in is not kept. The
     * instance is made once, and the lock stops concurrent first calls from making two.
     */
    public static synchronized ReferralsApiImpl getInstance(Context context) {
        appContext = context.getApplicationContext();
        if (instance == null) instance = new ReferralsApiImpl();
        return instance;
    }

    /** Fetches the thank-you message for the stored referrer. */
    public void showThankYou() {
        // Uses whatever context the most recent getInstance call stored.
        new ThankYouMessageTask(appContext).start();
    }
}
