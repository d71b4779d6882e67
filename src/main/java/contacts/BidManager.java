package contacts;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import java.util.LinkedHashMap;
import java.util.Map;

import app.invite.LeadCaptureSender;
import dialog.InviteDialog;
import referral.ui.ReferralViewHelper;
import referrals.ReferralsApiImpl;

/**
 * Contact sync (share option 16): reads the phone's contacts and sends each one as a lead of the
 * user in the campaign. Enabled only while the app holds READ_CONTACTS.
 */
public class BidManager {
    private static final BidManager INSTANCE = new BidManager();
    private int bid;
    private String bidE;

    public static BidManager getInstance() {
        return INSTANCE;
    }

    public boolean isEnabled() {
        Context context = ReferralsApiImpl.getAppContext();
        return context != null && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Keeps the business credentials that the share bar read from the SDK's preferences. */
    public void setBid(int bid, String bidE) {
        this.bid = bid;
        this.bidE = bidE;
    }

    /** The contacts app's icon, for the icon grid. */
    public ImageView createIconView(Activity activity, ApplicationInfo app) {
        ImageView icon = new ReferralViewHelper(activity).createImageView();
        icon.setImageDrawable(app.loadIcon(activity.getPackageManager()));
        return icon;
    }

    /** A labelled button like the share bar's other row buttons. */
    public LinearLayout createRowView(Activity activity, ApplicationInfo app) {
        return new InviteDialog(activity).createShareButton("ir_contacts", app);
    }

    /** Sends every contact with an email or phone number as a lead; each outcome reaches onStatus. */
    public void syncContacts(Context context, int userId, int campaignId) {
        Map<Long, String[]> contacts = new LinkedHashMap<>();
        String[] projection = {ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DISPLAY_NAME,
                ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1};
        try (Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection,
                ContactsContract.Data.MIMETYPE + " IN (?, ?)", new String[]{
                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE}, null)) {
            while (cursor != null && cursor.moveToNext()) {
                String[] contact = contacts.computeIfAbsent(cursor.getLong(0), id -> new String[]{"", "", ""});
                if (cursor.getString(1) != null) contact[0] = cursor.getString(1);
                boolean isEmail = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(cursor.getString(2));
                if (cursor.getString(3) != null && contact[isEmail ? 1 : 2].isEmpty()) contact[isEmail ? 1 : 2] = cursor.getString(3);
            }
        }
        for (String[] contact : contacts.values()) {
            new LeadCaptureSender(contact[1], contact[0], campaignId, contact[2], userId).start();
        }
    }
}
