package contacts;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Stand-in for the optional contact-sync add-on (share option 16) that this library does not
 * hold: the add-on reads the phone's contacts and invites them through the referral server. It is
 * not present, so isEnabled() is false and the share bar shows no contacts control; the other
 * members are then never reached and do nothing.
 */
public class BidManager {
    private static final BidManager INSTANCE = new BidManager();

    public static BidManager getInstance() {
        return INSTANCE;
    }

    public boolean isEnabled() {
        return false;
    }

    public void setBid(int bid, String bidE) {
    }

    public ImageView createIconView(Activity activity, ApplicationInfo app) {
        return new ImageView(activity);
    }

    public LinearLayout createRowView(Activity activity, ApplicationInfo app) {
        return new LinearLayout(activity);
    }

    public void syncContacts(Context context, int userId, int campaignId) {
    }
}
