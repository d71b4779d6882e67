/*
 * Builds the invite-sharing UI from a bundle of referral settings, in one of two layouts: an icon
 * grid (createIconGridView) or button rows (createRowGridView). Each layout checks which target
 * apps are installed and which channel IDs appear in enabledIds, then creates views only for
 * channels that pass both checks. Click listeners are attached afterwards through a main-looper
 * post. Each share handler builds a package-targeted ACTION_SEND intent, fills in the referral
 * link with a per-channel code, opens a "Share via" chooser and reports the invite. The
 * constructor must run readArguments before any layout is built, because every handler reads the
 * fields it fills.
 */
package app.invite.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Telephony;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixvora.ixvora.IxvoRaApi;
import com.ixvora.ixvora.internal.PreferenceStore;

import java.util.ArrayList;

import contacts.BidManager;

import logging.Logger;

import dialog.InviteDialog;

import referral.ui.ReferralViewHelper;
import referral.ui.SdkUtils;

public class  InviteShareBar {
    final String logTag = "IR-SBVC";
    /**
     * Channel IDs that may be shown, matched with contains(), which uses equals. The list must
     * therefore hold Strings such as "13"; an Integer 13 would never match, and that channel would
     * stay hidden.
     */
    ArrayList enabledIds;
    /**
     * Source bundle for readArguments. It is read once in the constructor, so changing it later
     * has no effect on this bar.
     */
    Bundle args;
    Context context;
    /**
     * When true, each create*View call replaces context with baseContext before building views.
     * The swap sticks, so later share intents, tracking calls and the Activity casts all use
     * baseContext too.
     */
    boolean useBaseContext = false;
    Context baseContext;
    /**
     * Per instance, so each bar's listeners track and sync with its own campaign and user ID.
     */
    int campaignId;
    int userId;
    /**
     * Values copied from args by readArguments. shareText, inviteMailText and whatsappText are
     * message templates that SdkUtils.replaceReferrerLink fills with referralLink. lastShareText
     * holds the text of the most recent share and is overwritten on every tap.
     */
    private String referralLink, shareText, inviteMailText, whatsappText, lastShareText;

    /**
     * Row-layout buttons. Only createRowGridView and addContactsView assign them, and any that
     * stay null get no listener in attachRowClickListeners.
     */
    LinearLayout contactsView, facebookButton, twitterButton, linkedinButton, gmailButton, smsButton, whatsappButton, pinterestButton, telegramButton, messengerButton, moreButton;

    Typeface typeface;
    LinearLayout rootLayout;
    private String shareSubject = null;
    ReferralViewHelper viewFactory;
    /**
     * Icon-layout views. createIconGridView and addContactsView assign them; a null icon means the
     * channel was hidden and is skipped when listeners are attached.
     */
    private ImageView facebookIcon, twitterIcon, linkedinIcon, googlePlusIcon, smsIcon , whatsappIcon , gmailIcon, contactsIcon, messengerIcon, pinterestIcon, telegramIcon;
    SharedPreferences prefs;
    /**
     * Set in addContactsView from BidManager.getInstance(). Both contact-sync handlers need it,
     * but they are only attached when addContactsView has created the contacts view, so the field
     * is set by the time either can run.
     */
    BidManager bidManager;

    SdkUtils shareHelper;
    /**
     * The helpers are created before readArguments because they capture the context given here.
     * args must not be null, since readArguments dereferences it immediately.
     */
    public InviteShareBar(Context context, ArrayList enabledIds, Bundle args)
    {
        this.enabledIds = enabledIds;
        this.context = context;
        this.args = args;
        shareHelper = new SdkUtils(this.context);
        viewFactory = new ReferralViewHelper(this.context);
        readArguments();
    }

    /**
     * Icon-grid WhatsApp share. It fills the referral link into whatsappText with channel code
     * "wa", restricts the intent to the WhatsApp package and wraps it in a chooser. It reports the
     * invite only after startActivity returns, first to IxvoRaApi with campaignId and then to
     * SdkUtils.notifySource.
     */
    private void shareWhatsApp(View v) {
        Intent whatsappIntent = new Intent(Intent.ACTION_SEND);
        whatsappIntent.setType("text/plain");
        whatsappIntent.setPackage("com.whatsapp");
        lastShareText = shareHelper.replaceReferrerLink(referralLink, whatsappText, "wa");
        whatsappIntent.putExtra(Intent.EXTRA_TEXT, lastShareText);

        String title = "Share via";
        Intent chooser = Intent.createChooser(whatsappIntent, title);
        context.startActivity(chooser);
        IxvoRaApi.getInstance(context).trackInvite("watsapp", campaignId);

        shareHelper.notifySource("WhatsApp");

    }

    /**
     * Email share. Unlike the other channels it uses MIME type text/html, the inviteMailText
     * template and the code "email", and it targets the Gmail package.
     */
    private void shareGmail(View v) {
        Intent gmailIntent = new Intent(Intent.ACTION_SEND);
        gmailIntent.setType("text/html");
        gmailIntent.setPackage("com.google.android.gm");
        lastShareText = shareHelper.replaceReferrerLink(referralLink, inviteMailText, "email");
        gmailIntent.putExtra(Intent.EXTRA_TEXT, lastShareText);
        // The subject extra is added only when the bundle supplied "shareSubject". A missing key
        // leaves shareSubject null, and the email then goes out without a subject.
        if (shareSubject != null) {
            gmailIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
        }
        String title = "Share via";
        Intent chooser = Intent.createChooser(gmailIntent, title);
        context.startActivity(chooser);
        IxvoRaApi.getInstance(context).trackInvite("email", campaignId);

        shareHelper.notifySource("Gmail");

    }

    /**
     * Wires each icon to its handler. The null checks matter because createIconGridView only
     * assigns icons for channels that are both installed and enabled. googlePlusIcon is not in
     * this list, so it gets no listener here.
     */
    private void attachIconClickListeners() {
        if (whatsappIcon != null) {
            whatsappIcon.setOnClickListener(v -> {
                shareWhatsApp(v);
            });
        }

        if (gmailIcon != null) {
            gmailIcon.setOnClickListener(v -> {
                shareGmail(v);
            });
        }

        if (contactsIcon != null) {
            contactsIcon.setOnClickListener(v -> {
                syncContacts(v);
            });
        }

        if (messengerIcon != null) {
            messengerIcon.setOnClickListener(v -> {
                shareMessenger(v);
            });
        }

        if (facebookIcon != null) {
            facebookIcon.setOnClickListener(v -> {
                shareFacebook(v);
            });
        }

        if(twitterIcon != null)
            twitterIcon.setOnClickListener(v -> {
                shareTwitter(v);
            });

        if(linkedinIcon != null)
            linkedinIcon.setOnClickListener(v -> {
                shareLinkedIn(v);
            });

        if(pinterestIcon != null)
            pinterestIcon.setOnClickListener(v -> {
                sharePinterest(v);
            });

        if(smsIcon != null)
            smsIcon.setOnClickListener(v -> {
                shareSms(v);
            });
        if(telegramIcon != null)
            telegramIcon.setOnClickListener(v -> {
                shareTelegram(v);
            });
    }
    /**
     * Starts contact sync through BidManager with this bar's user and campaign IDs, then reports
     * the source. It does not build a share intent, so lastShareText is left unchanged.
     */
    private void syncContacts(View v) {
        bidManager.syncContacts(context, userId, campaignId);
        shareHelper.notifySource("Contact Sync");
    }
    /**
     * Messenger share using the shareText template and code "fb", the same code as Facebook. In
     * this icon handler the invite is tracked and the source reported before the chooser opens,
     * while most other handlers track after startActivity returns.
     */
    private void shareMessenger(View v) {
        IxvoRaApi.getInstance(context).trackInvite("fbMessage", campaignId);
        shareHelper.notifySource("Facebook Messenger");

        Intent fBIntent = new Intent(Intent.ACTION_SEND);
        fBIntent.setType("text/plain");
        fBIntent.setPackage("com.facebook.orca");
        lastShareText = shareHelper.replaceReferrerLink(referralLink, shareText, "fb");
        fBIntent.putExtra(Intent.EXTRA_TEXT, lastShareText);
        String title = "Share via";
        Intent chooser = Intent.createChooser(fBIntent, title);
        context.startActivity(chooser);
    }
    /**
     * Facebook share, again tracked before the chooser opens. It uses shareText with code "fb", so
     * the link it produces has the same channel code as a Messenger share.
     */
    private void shareFacebook(View v) {
        IxvoRaApi.getInstance(context).trackInvite("fbShare", campaignId);
        shareHelper.notifySource("Facebook");

        Intent fBIntent = new Intent(Intent.ACTION_SEND);
        fBIntent.setType("text/plain");
        fBIntent.setPackage("com.facebook.katana");
        lastShareText = shareHelper.replaceReferrerLink(referralLink, shareText, "fb");
        fBIntent.putExtra(Intent.EXTRA_TEXT, lastShareText);
        String title = "Share via";
        Intent chooser = Intent.createChooser(fBIntent, title);
        context.startActivity(chooser);
    }
    /**
     * Twitter share using shareText and code "tw". It is reported as "tweet" after the chooser has
     * been started.
     */
    private void shareTwitter(View v) {
        Intent twitterIntent = new Intent(Intent.ACTION_SEND);
        twitterIntent.setType("text/plain");
        twitterIntent.setPackage("com.twitter.android");
        lastShareText = shareHelper.replaceReferrerLink(referralLink, shareText,"tw");
        twitterIntent.putExtra(Intent.EXTRA_TEXT, lastShareText);
        String title = "Share via";
        Intent chooser = Intent.createChooser(twitterIntent, title);
        context.startActivity(chooser);
        IxvoRaApi.getInstance(context).trackInvite("tweet", campaignId);
        shareHelper.notifySource("Twitter");
    }
    /**
     * LinkedIn share using shareText and code "li". The steps and their order match the Twitter
     * handler.
     */
    private void shareLinkedIn(View v) {
        Intent linkedinIntent = new Intent(Intent.ACTION_SEND);
        linkedinIntent.setType("text/plain");
        linkedinIntent.setPackage("com.linkedin.android");
        lastShareText = shareHelper.replaceReferrerLink(referralLink, shareText,"li");
        linkedinIntent.putExtra(Intent.EXTRA_TEXT, lastShareText);
        String title = "Share via";
        Intent chooser = Intent.createChooser(linkedinIntent, title);
        context.startActivity(chooser);
        IxvoRaApi.getInstance(context).trackInvite("linkedin", campaignId);
        shareHelper.notifySource("LinkedIn");
    }

    /**
     * Pinterest share using shareText and code "pi". The intent is plain text only; no image extra
     * is attached.
     */
    private void sharePinterest(View v) {
        Intent pinterestIntent = new Intent(Intent.ACTION_SEND);
        pinterestIntent.setType("text/plain");
        pinterestIntent.setPackage("com.pinterest");
        lastShareText = shareHelper.replaceReferrerLink(referralLink, shareText, "pi");
        pinterestIntent.putExtra(Intent.EXTRA_TEXT,lastShareText);
        String title = "Share via";
        Intent chooser = Intent.createChooser(pinterestIntent, title);
        context.startActivity(chooser);
        IxvoRaApi.getInstance(context).trackInvite("pinterest", campaignId);
        shareHelper.notifySource("Pinterest");
    }

    /**
     * SMS share through the user's default SMS app, using shareText and code "sms".
     */
    private void shareSms(View v) {
        // getDefaultSmsPackage returns null when no default SMS app is set. In that case
        // setPackage(null) leaves the intent untargeted, and the chooser can list any app that
        // handles ACTION_SEND.
        String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(context.getApplicationContext());
        Intent smsIntent = new Intent(Intent.ACTION_SEND);
        smsIntent.setType("text/plain");
        smsIntent.setPackage(defaultSmsPackageName);
        lastShareText = shareHelper.replaceReferrerLink(referralLink, shareText, "sms");
        smsIntent.putExtra(Intent.EXTRA_TEXT, lastShareText);

        String title = "Share via";
        Intent chooser = Intent.createChooser(smsIntent, title);
        context.startActivity(chooser);
        IxvoRaApi.getInstance(context).trackInvite("sms", campaignId);
        shareHelper.notifySource("SMS");
    }
    /**
     * Telegram share. It reuses the whatsappText template but with the code "tl", so both
     * messengers send the same wording with different link codes.
     */
    private void shareTelegram(View v) {
        Intent telegramIntent = new Intent(Intent.ACTION_SEND);
        telegramIntent.setType("text/plain");
        telegramIntent.setPackage("org.telegram.messenger");
        lastShareText = shareHelper.replaceReferrerLink(referralLink, whatsappText, "tl");
        telegramIntent.putExtra(Intent.EXTRA_TEXT, lastShareText);

        String title = "Share via";
        Intent chooser = Intent.createChooser(telegramIntent, title);
        context.startActivity(chooser);
        IxvoRaApi.getInstance(context).trackInvite("telegram", campaignId);
        shareHelper.notifySource("Telegram");
    }
    /**
     * Row-layout WhatsApp handler. Its behaviour matches shareWhatsApp: same template, code "wa",
     * tracking label and reporting order.
     */
    private void shareWhatsAppRow(View v) {
        Intent whatsappIntent = new Intent(Intent.ACTION_SEND);
        whatsappIntent.setType("text/plain");
        whatsappIntent.setPackage("com.whatsapp");
        lastShareText = shareHelper.replaceReferrerLink(referralLink, whatsappText, "wa");
        whatsappIntent.putExtra(Intent.EXTRA_TEXT, lastShareText);

        String title = "Share via";
        Intent chooser = Intent.createChooser(whatsappIntent, title);
        context.startActivity(chooser);
        IxvoRaApi.getInstance(context).trackInvite("watsapp", campaignId);
        shareHelper.notifySource("WhatsApp");
    }
    /**
     * Row-layout email handler. Like shareGmail, it uses text/html, inviteMailText with code
     * "email", and adds the subject only when shareSubject is non-null.
     */
    private void shareGmailRow(View v) {
        Intent gmailIntent = new Intent(Intent.ACTION_SEND);
        gmailIntent.setType("text/html");
        gmailIntent.setPackage("com.google.android.gm");
        lastShareText = shareHelper.replaceReferrerLink(referralLink, inviteMailText, "email");
        gmailIntent.putExtra(Intent.EXTRA_TEXT, lastShareText);

        if (shareSubject != null) {
            gmailIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
        }
        String title = "Share via";
        Intent chooser = Intent.createChooser(gmailIntent, title);
        context.startActivity(chooser);

        IxvoRaApi.getInstance(context).trackInvite("email", campaignId);
        shareHelper.notifySource("Gmail");
    }
    /**
     * Row-layout contact sync. Like syncContacts, it relies on bidManager having been set by
     * addContactsView before contactsView could exist.
     */
    private void syncContactsRow(View v) {
        bidManager.syncContacts(context, userId, campaignId);
        shareHelper.notifySource("Contact Sync");
    }
    /**
     * Row-layout Messenger handler. Unlike the icon version, it starts the chooser first and
     * reports the invite afterwards.
     */
    private void shareMessengerRow(View v) {
        Intent fBIntent = new Intent(Intent.ACTION_SEND);
        fBIntent.setType("text/plain");
        fBIntent.setPackage("com.facebook.orca");
        lastShareText = shareHelper.replaceReferrerLink(referralLink, shareText, "fb");
        fBIntent.putExtra(Intent.EXTRA_TEXT, lastShareText);
        String title = "Share via";
        Intent chooser = Intent.createChooser(fBIntent, title);
        context.startActivity(chooser);

        IxvoRaApi.getInstance(context).trackInvite("fbMessage", campaignId);
        shareHelper.notifySource("Facebook Messenger");
    }

    /**
     * Row-layout Facebook handler. It also reports after the chooser starts, which is the reverse
     * of the order in shareFacebook.
     */
    private void shareFacebookRow(View v) {
        Intent fBIntent = new Intent(Intent.ACTION_SEND);
        fBIntent.setType("text/plain");
        fBIntent.setPackage("com.facebook.katana");
        lastShareText = shareHelper.replaceReferrerLink(referralLink, shareText, "fb");
        fBIntent.putExtra(Intent.EXTRA_TEXT, lastShareText);
        String title = "Share via";
        Intent chooser = Intent.createChooser(fBIntent, title);
        context.startActivity(chooser);

        IxvoRaApi.getInstance(context).trackInvite("fbShare", campaignId);
        shareHelper.notifySource("Facebook");
    }
    /**
     * Row-layout Twitter handler, with the same code "tw" and tracking label as the icon version.
     */
    private void shareTwitterRow(View v) {
        Intent twitterIntent = new Intent(Intent.ACTION_SEND);
        twitterIntent.setType("text/plain");
        twitterIntent.setPackage("com.twitter.android");
        lastShareText = shareHelper.replaceReferrerLink(referralLink, shareText, "tw");
        twitterIntent.putExtra(Intent.EXTRA_TEXT, lastShareText);
        String title = "Share via";
        Intent chooser = Intent.createChooser(twitterIntent, title);
        context.startActivity(chooser);

        IxvoRaApi.getInstance(context).trackInvite("tweet", campaignId);
        shareHelper.notifySource("Twitter");

    }
    /**
     * Row-layout LinkedIn handler with code "li".
     */
    private void shareLinkedInRow(View v) {
        Intent linkedinIntent = new Intent(Intent.ACTION_SEND);
        linkedinIntent.setType("text/plain");
        linkedinIntent.setPackage("com.linkedin.android");
        lastShareText = shareHelper.replaceReferrerLink(referralLink, shareText, "li");
        linkedinIntent.putExtra(Intent.EXTRA_TEXT, lastShareText);
        String title = "Share via";
        Intent chooser = Intent.createChooser(linkedinIntent, title);
        context.startActivity(chooser);

        IxvoRaApi.getInstance(context).trackInvite("linkedin", campaignId);
        shareHelper.notifySource("LinkedIn");
    }
    /**
     * Row-layout Pinterest handler with code "pi".
     */
    private void sharePinterestRow(View v) {
        Intent pinterestIntent = new Intent(Intent.ACTION_SEND);
        pinterestIntent.setType("text/plain");
        pinterestIntent.setPackage("com.pinterest");
        lastShareText = shareHelper.replaceReferrerLink(referralLink, shareText, "pi");
        pinterestIntent.putExtra(Intent.EXTRA_TEXT, lastShareText);
        String title = "Share via";
        Intent chooser = Intent.createChooser(pinterestIntent, title);
        context.startActivity(chooser);

        IxvoRaApi.getInstance(context).trackInvite("pinterest", campaignId);
        shareHelper.notifySource("Pinterest");

    }

    /**
     * Row-layout SMS handler. It looks up the default SMS package again on every tap, so a change
     * of default app between taps is picked up.
     */
    private void shareSmsRow(View v) {
        String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(context.getApplicationContext());
        Intent smsIntent = new Intent(Intent.ACTION_SEND);
        smsIntent.setType("text/plain");
        smsIntent.setPackage(defaultSmsPackageName);
        lastShareText = shareHelper.replaceReferrerLink(referralLink, shareText, "sms");
        smsIntent.putExtra(Intent.EXTRA_TEXT, lastShareText);

        String title = "Share via";
        Intent chooser = Intent.createChooser(smsIntent, title);
        context.startActivity(chooser);

        IxvoRaApi.getInstance(context).trackInvite("sms", campaignId);
        shareHelper.notifySource("SMS");
    }
    /**
     * Row-layout Telegram handler. It sends the whatsappText template with code "tl", as in the
     * icon version.
     */
    private void shareTelegramRow(View v) {
        Intent telegramIntent = new Intent(Intent.ACTION_SEND);
        telegramIntent.setType("text/plain");
        telegramIntent.setPackage("org.telegram.messenger");
        lastShareText = shareHelper.replaceReferrerLink(referralLink, whatsappText, "tl");
        telegramIntent.putExtra(Intent.EXTRA_TEXT, lastShareText);

        String title = "Share via";
        Intent chooser = Intent.createChooser(telegramIntent, title);
        context.startActivity(chooser);

        IxvoRaApi.getInstance(context).trackInvite("telegram", campaignId);
        shareHelper.notifySource("Telegram");
    }
    /**
     * Opens the full share dialog for the "more" button and passes on the referral link, subject
     * and campaign. context must be an Activity, or the cast throws ClassCastException.
     */
    private void openInviteDialog(View v) {
        InviteDialog inDialog = new InviteDialog((Activity) context);
        inDialog.openShareDialog(referralLink, shareSubject, campaignId);
    }
    /**
     * Row-layout counterpart of attachIconClickListeners, with one extra entry for moreButton.
     * Each null check skips a channel that createRowGridView did not add.
     */
    private void attachRowClickListeners() {
        if (whatsappButton != null) {
            whatsappButton.setOnClickListener(v -> {
                shareWhatsAppRow(v);
            });
        }

        if (gmailButton != null) {
            gmailButton.setOnClickListener(v -> {
                shareGmailRow(v);
            });
        }

        if (contactsView != null) {
            contactsView.setOnClickListener(v -> {
                syncContactsRow(v);
            });
        }

        if (messengerButton != null) {
            messengerButton.setOnClickListener(v -> {
                shareMessengerRow(v);
            });
        }

        if (facebookButton != null) {
            facebookButton.setOnClickListener(v -> {
                shareFacebookRow(v);
            });
        }

        if (twitterButton != null) {
            twitterButton.setOnClickListener(v -> {
                shareTwitterRow(v);
            });
        }

        if (linkedinButton != null) {
            linkedinButton.setOnClickListener(v -> {
                shareLinkedInRow(v);
            });
        }

        if (pinterestButton != null) {
            pinterestButton.setOnClickListener(v -> {
                sharePinterestRow(v);
            });
        }

        if (smsButton != null) {
            smsButton.setOnClickListener(v -> {
                shareSmsRow(v);
            });
        }

        if (telegramButton != null) {
            telegramButton.setOnClickListener(v -> {
                shareTelegramRow(v);
            });
        }

        if (moreButton != null) {
            moreButton.setOnClickListener(v -> {
                openInviteDialog(v);
            });
        }
    }
    /**
     * Missing int keys read as 0 and missing string keys as null, which is how Bundle getters
     * behave. So an absent "campaignID" reports invites under campaign 0, and an absent
     * "shareSubject" turns off the email subject.
     */
    private void readArguments() {
        userId = args.getInt("userID");
        campaignId = args.getInt("campaignID");
        referralLink = args.getString("referralLink");
        shareText = args.getString("popupShareText");
        inviteMailText = args.getString("inviteMail");
        whatsappText = args.getString("whatsappText");
        shareSubject = args.getString("shareSubject");
    }

    /**
     * Adds the contact-sync view to layout and returns true only when BidManager is enabled and
     * viewType is "1" (icon) or "2" (row). Any other case adds nothing and returns false, so the
     * caller counts the contacts view only when it was really added.
     */
    private boolean addContactsView(ApplicationInfo app, LinearLayout layout, String viewType) {
        bidManager =  BidManager.getInstance();
        if(bidManager.isEnabled()){

            // Loads the stored "bid" (default 0) and "bid_e" (default null) into BidManager before
            // the view is created. A failure here is only logged and the view is still built, so
            // the contacts option can appear even without those values.
            try{
                prefs = new PreferenceStore(context).getPrefs();
                int bid=prefs.getInt("bid", 0);
                String bidKey=prefs.getString("bid_e", null);
                bidManager.setBid(bid , bidKey );

            } catch (Exception ex){
                Logger.log(Logger.LogLevel.ERROR, logTag, "Error8 = "+ ex, 0);
            }
            // Both branches cast context to Activity, so this call needs an Activity context just
            // as the InviteDialog paths do.
            if(viewType.equals("1")){
                contactsIcon =  bidManager.createIconView((Activity) context, app);
                layout.addView(contactsIcon);
            } else  if(viewType.equals("2")){
                contactsView =  bidManager.createRowView((Activity) context, app);
                layout.addView(contactsView);
            } else {
                return false;
            }
            return true;
        } else{

            return false;
        }

    }

    /**
     * Attaches the icon listeners through a Handler on the main looper instead of directly. When
     * called from the UI thread, the listeners are set only after the current message finishes, so
     * after createIconGridView has returned its layout.
     */
    public void postIconClickListeners() {
        Handler mainHandler = new Handler(context.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                attachIconClickListeners();
            }
        };
        // The Handler is created fresh on each call; nothing here removes or cancels the posted
        // runnable.
        mainHandler.post(myRunnable);
    }
    /**
     * Row-layout counterpart of postIconClickListeners; it attaches the row listeners later
     * through the main looper in the same way.
     */
    public void postRowClickListeners() {
        Handler mainHandler = new Handler(context.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                attachRowClickListeners();
            }
        };
        mainHandler.post(myRunnable);
    }

    /**
     * Builds up to four rows of three icons. The channels are tried in a fixed order: contacts,
     * WhatsApp, Gmail, Messenger, Facebook, Twitter, LinkedIn, SMS, Google Plus, Pinterest,
     * Telegram. btnCount counts the icons placed so far and picks the row for each new icon,
     * filling rows left to right.
     */
    public View createIconGridView() {
        // This swap must happen before any view is created here, because every LinearLayout below
        // and every later intent use the context field.
        if (useBaseContext)
            context = baseContext;

        typeface = viewFactory.getCustomTypeface();

        rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        LinearLayout firstRow = new LinearLayout(context);
        firstRow.setOrientation(LinearLayout.HORIZONTAL);
        firstRow.setGravity(Gravity.CENTER_HORIZONTAL);
        // A weight sum of 3 gives each row three equal slots. This is why the last row is padded
        // with invisible cells further down.
        firstRow.setWeightSum(3);
        rootLayout.addView(firstRow);

        LinearLayout secondRow = new LinearLayout(context);
        secondRow.setOrientation(LinearLayout.HORIZONTAL);
        secondRow.setGravity(Gravity.CENTER_HORIZONTAL);
        secondRow.setWeightSum(3);
        rootLayout.addView(secondRow);

        LinearLayout thirdRow = new LinearLayout(context);
        thirdRow.setOrientation(LinearLayout.HORIZONTAL);
        thirdRow.setGravity(Gravity.CENTER_HORIZONTAL);
        thirdRow.setWeightSum(3);
        rootLayout.addView(thirdRow);

        LinearLayout fourthRow = new LinearLayout(context);
        fourthRow.setOrientation(LinearLayout.HORIZONTAL);
        fourthRow.setGravity(Gravity.CENTER_HORIZONTAL);
        fourthRow.setWeightSum(3);
        rootLayout.addView(fourthRow);

        // Running count of icons placed. Row choice follows from it: 0 to 2 means the first row, 3
        // to 5 the second, 6 to 8 the third and 9 or more the fourth.
        int btnCount = 0;
        // Checks three contacts packages in order and keeps the first one found. It serves as the
        // presence check for the contacts view and is the app passed to BidManager.
        ApplicationInfo app = shareHelper.findApplicationInfo("com.android.providers.contacts");
        if (app == null) {
            app = shareHelper.findApplicationInfo("com.samsung.android.contacts");
            if (app == null) {
                app = shareHelper.findApplicationInfo("com.android.contacts");
            }
        }
        // Contacts is channel "16". It counts only when addContactsView reports that BidManager
        // actually added a view.
        if (app != null && enabledIds.contains("16")) {
            Logger.log(Logger.LogLevel.DEBUG, logTag, "PackageName = " + app.packageName, 0);
            if (this.addContactsView(app, firstRow, "1")) {
                btnCount++;
            }
        }

        app = shareHelper.findApplicationInfo("com.whatsapp");
        // The first three channels (contacts, WhatsApp, Gmail) go straight into the first row with
        // no count check, since at most two icons can come before each of them.
        if (app != null && enabledIds.contains("13")) {
            Logger.log(Logger.LogLevel.DEBUG, logTag, "PackageName = " + app.packageName, 0);
            // A non-zero id means the bundle has its own artwork for this channel. Zero falls back
            // to the installed app's icon from the PackageManager.
            int j = viewFactory.getDrawableId("ir_whatsapp");
            if (j != 0) {
                whatsappIcon = viewFactory.createResourceImageView(this.whatsappIcon, j);
            } else {
                Drawable icon = app.loadIcon(context.getPackageManager());
                whatsappIcon = viewFactory.createImageView();
                whatsappIcon.setImageDrawable(icon);
            }

            firstRow.addView(whatsappIcon);
            btnCount++;
        }

        app = shareHelper.findApplicationInfo("com.google.android.gm");
        // Gmail is shown when either ID "2" or ID "18" is enabled. Both IDs lead to the same
        // single icon and handler.
        if (app != null && (enabledIds.contains("2") || enabledIds.contains("18"))) {
            Logger.log(Logger.LogLevel.DEBUG, logTag, "PackageName = " + app.packageName, 0);
            int j = viewFactory.getDrawableId("ir_gmail");
            if (j != 0) {
                gmailIcon = viewFactory.createResourceImageView(this.gmailIcon, j);
            } else {
                Drawable icon = app.loadIcon(context.getPackageManager());
                gmailIcon = viewFactory.createImageView();
                gmailIcon.setImageDrawable(icon);
            }

            firstRow.addView(gmailIcon);
            btnCount++;
        }

        app = shareHelper.findApplicationInfo("com.facebook.orca");
        if (app != null && enabledIds.contains("7")) {
            Logger.log(Logger.LogLevel.DEBUG, logTag, "PackageName = " + app.packageName, 0);
            int j = viewFactory.getDrawableId("ir_messenger");
            if (j != 0) {
                messengerIcon = viewFactory.createResourceImageView(this.messengerIcon, j);
            } else {
                Drawable icon = app.loadIcon(context.getPackageManager());
                messengerIcon = viewFactory.createImageView();
                messengerIcon.setImageDrawable(icon);
            }
            // Messenger, Facebook and Twitter check only "> 2". At most five icons can come before
            // them, so they never need the third row.
            if (btnCount > 2) {
                secondRow.addView(messengerIcon);
            } else {
                firstRow.addView(messengerIcon);
            }
            btnCount++;
        }

        app = shareHelper.findApplicationInfo("com.facebook.katana");
        if (app != null && enabledIds.contains("3")) {
            Logger.log(Logger.LogLevel.DEBUG, logTag, "PackageName = " + app.packageName, 0);
            int j = viewFactory.getDrawableId("ir_facebook");
            if (j != 0) {
                facebookIcon = viewFactory.createResourceImageView(this.facebookIcon, j);
            } else {
                Drawable icon = app.loadIcon(context.getPackageManager());
                facebookIcon = viewFactory.createImageView();
                facebookIcon.setImageDrawable(icon);
            }
            if (btnCount > 2) {
                secondRow.addView(facebookIcon);
            } else {
                firstRow.addView(facebookIcon);
            }
            btnCount++;

        }
        app = shareHelper.findApplicationInfo("com.twitter.android");
        if (app != null && enabledIds.contains("4")) {
            Logger.log(Logger.LogLevel.DEBUG, logTag, "PackageName = " + app.packageName, 0);
            int j = viewFactory.getDrawableId("ir_twitter");
            if (j != 0) {
                twitterIcon = viewFactory.createResourceImageView(this.twitterIcon, j);
            } else {
                Drawable icon = app.loadIcon(context.getPackageManager());
                twitterIcon = viewFactory.createImageView();
                twitterIcon.setImageDrawable(icon);
            }
            if (btnCount > 2) {
                secondRow.addView(twitterIcon);
            } else {
                firstRow.addView(twitterIcon);
            }
            btnCount++;

        }
        app = shareHelper.findApplicationInfo("com.linkedin.android");
        if (app != null && enabledIds.contains("5")) {
            Logger.log(Logger.LogLevel.DEBUG, logTag, "PackageName = " + app.packageName, 0);
            int j = viewFactory.getDrawableId("ir_linked_in");
            if (j != 0) {
                linkedinIcon = viewFactory.createResourceImageView(this.linkedinIcon, j);
            } else {
                Drawable icon = app.loadIcon(context.getPackageManager());
                linkedinIcon = viewFactory.createImageView();
                linkedinIcon.setImageDrawable(icon);
            }
            // From LinkedIn on, up to six icons can come before, so a third-row branch is needed.
            // Example: contacts through Twitter all present gives btnCount 6, and LinkedIn lands
            // in the third row.
            if (btnCount > 5) {
                thirdRow.addView(linkedinIcon);
            } else if (btnCount > 2) {
                secondRow.addView(linkedinIcon);
            } else {
                firstRow.addView(linkedinIcon);
            }
            btnCount++;
        }

        // The SMS icon is tied to whichever app is the current default. If the user changes the
        // default later, the handler targets the new app, while this icon was chosen for the old
        // one.
        String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(context.getApplicationContext());
        app = shareHelper.findApplicationInfo(defaultSmsPackageName);
        if (app != null && enabledIds.contains("14")) {
            Logger.log(Logger.LogLevel.DEBUG, logTag, "PackageName = " + app.packageName, 0);
            int j = viewFactory.getDrawableId("ir_sms");
            if (j != 0) {
                smsIcon = viewFactory.createResourceImageView(this.smsIcon, j);
            } else {

                Drawable icon = app.loadIcon(context.getPackageManager());

                smsIcon = viewFactory.createImageView();
                smsIcon.setImageDrawable(icon);
            }
            if (btnCount > 5) {
                thirdRow.addView(smsIcon);
            } else if (btnCount > 2) {
                secondRow.addView(smsIcon);
            } else {
                firstRow.addView(smsIcon);
            }
            btnCount++;

        }
        app = shareHelper.findApplicationInfo("com.google.android.apps.plus");
        // Google Plus, ID "8", takes a grid slot and counts toward btnCount like the other
        // channels. attachIconClickListeners has no entry for it.
        if (app != null && enabledIds.contains("8")) {
            Logger.log(Logger.LogLevel.DEBUG, logTag, "PackageName = " + app.packageName, 0);
            int j = viewFactory.getDrawableId("ir_google_plus");
            if (j != 0) {
                googlePlusIcon = viewFactory.createResourceImageView(this.googlePlusIcon, j);
            } else {

                Drawable icon = app.loadIcon(context.getPackageManager());

                googlePlusIcon = viewFactory.createImageView();
                googlePlusIcon.setImageDrawable(icon);
            }
            if (btnCount > 5) {
                thirdRow.addView(googlePlusIcon);
            } else if (btnCount > 2) {
                secondRow.addView(googlePlusIcon);
            } else {
                firstRow.addView(googlePlusIcon);
            }
            btnCount++;

        }
        app = shareHelper.findApplicationInfo("com.pinterest");
        if (app != null && enabledIds.contains("15")) {
            Logger.log(Logger.LogLevel.DEBUG, logTag, "PackageName = " + app.packageName, 0);

            int j = viewFactory.getDrawableId("ir_pinterest");
            if (j != 0) {
                pinterestIcon = viewFactory.createResourceImageView(this.pinterestIcon, j);
            } else {
                Drawable icon = app.loadIcon(context.getPackageManager());
                pinterestIcon = viewFactory.createImageView();
                pinterestIcon.setImageDrawable(icon);

            }
            // Pinterest and Telegram are the only channels that can reach the fourth row. Example:
            // with all eleven channels present, Pinterest arrives at btnCount 9 and Telegram at
            // 10, both in the fourth row.
            if (btnCount > 8) {
                fourthRow.addView(pinterestIcon);
            } else if (btnCount > 5) {
                thirdRow.addView(pinterestIcon);
            } else if (btnCount > 2) {
                secondRow.addView(pinterestIcon);
            } else {
                firstRow.addView(pinterestIcon);
            }
            btnCount++;

        }

        app = shareHelper.findApplicationInfo("org.telegram.messenger");
        if (app != null && enabledIds.contains("17")) {
            Logger.log(Logger.LogLevel.DEBUG, logTag, "PackageName = " + app.packageName, 0);
            int j = viewFactory.getDrawableId("ir_telegram");
            if (j != 0) {
                telegramIcon = viewFactory.createResourceImageView(telegramIcon, j);
            } else {
                Drawable icon = app.loadIcon(context.getPackageManager());
                telegramIcon = viewFactory.createImageView();
                telegramIcon.setImageDrawable(icon);
            }
            if (btnCount > 8) {
                fourthRow.addView(telegramIcon);
            } else if (btnCount > 5) {
                thirdRow.addView(telegramIcon);
            } else if (btnCount > 2) {
                secondRow.addView(telegramIcon);
            } else {
                firstRow.addView(telegramIcon);
            }
            btnCount++;
        }


        // Pad the last row with invisible placeholders so it holds three cells
        int remainder = btnCount % 3;
        // Example: 7 buttons gives remainder 1, so two invisible cells go into the third row (7 < 9).
        // 5 buttons gives remainder 2, so one cell goes into the second row. At most 11 buttons can
        // be placed above, so the "< 12" branch covers every count.
        if (remainder != 0) {
            // The first placeholder covers both remainder 1 and remainder 2. The row is chosen
            // from btnCount, which is the same row the next real icon would have gone into.
            ImageView i = viewFactory.createImageView();
            i.setVisibility(View.INVISIBLE);
            if (btnCount < 3) {
                firstRow.addView(i);
            } else if (btnCount < 6) {
                secondRow.addView(i);
            } else if (btnCount < 9) {
                thirdRow.addView(i);
            } else if (btnCount < 12) {
                fourthRow.addView(i);
            }
            // Remainder 1 means two empty slots, so one more invisible cell is added to the same
            // row.
            if (remainder == 1) {
                i = viewFactory.createImageView();
                i.setVisibility(View.INVISIBLE);
                if (btnCount < 3) {
                    firstRow.addView(i);
                } else if (btnCount < 6) {
                    secondRow.addView(i);
                } else if (btnCount < 9) {
                    thirdRow.addView(i);
                } else if (btnCount < 12) {
                    fourthRow.addView(i);
                }
            }
        }

        // Listeners are queued only after every icon field has been assigned, so the posted attach
        // step sees the final set of icons.
        postIconClickListeners();
        return rootLayout;
    }

    /**
     * Renders the sharing buttons in rows.
     *
     * @return the root layout holding the button rows
     */
    public View createRowGridView() {
        // Row layout: two rows with room for seven buttons each, built with the same channel order
        // as the icon grid but without Google Plus. The same context swap applies and must come
        // first.
        if (useBaseContext)
            context = baseContext;

        typeface = viewFactory.getCustomTypeface();

        rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        LinearLayout firstRow = new LinearLayout(context);
        firstRow.setOrientation(LinearLayout.HORIZONTAL);
        firstRow.setGravity(Gravity.CENTER);
        firstRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The weight sum of 7 sets the first row's capacity. Contacts through LinkedIn are at most
        // seven buttons, so all of them go into the first row without a count check.
        firstRow.setWeightSum(7);
        rootLayout.addView(firstRow);

        LinearLayout secondRow = new LinearLayout(context);
        secondRow.setOrientation(LinearLayout.HORIZONTAL);
        secondRow.setGravity(Gravity.CENTER_HORIZONTAL);
        secondRow.setWeightSum(7);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Adds a 10dp gap above the second row, converted to pixels by the view helper.
        param.topMargin = viewFactory.dpToPx(10);
        secondRow.setLayoutParams(param);
        rootLayout.addView(secondRow);

        // One dialog instance builds every button in this layout. Like openInviteDialog, it needs
        // an Activity context.
        InviteDialog inDialog = new InviteDialog((Activity) context);
        int btnCount = 0;
        ApplicationInfo app = shareHelper.findApplicationInfo("com.android.providers.contacts");
        if (app == null) {
            app = shareHelper.findApplicationInfo("com.samsung.android.contacts");
            if (app == null) {
                app = shareHelper.findApplicationInfo("com.android.contacts");
            }
        }
        if (app != null && enabledIds.contains("16")) {
            // View type "2" asks BidManager for a row-style contacts view; it counts only if the
            // view was really added.
            if (this.addContactsView(app, firstRow, "2")) {
                btnCount++;
            }
        }

        app = shareHelper.findApplicationInfo("com.whatsapp");
        if (app != null && enabledIds.contains("13")) {
            Logger.log(Logger.LogLevel.DEBUG, logTag, "PackageName = " + app.packageName, 0);
            // Each channel button is created from a drawable name and the installed app's info,
            // and comes back as a LinearLayout for the row.
            whatsappButton = inDialog.createShareButton("ir_whatsapp",app);
            firstRow.addView(whatsappButton);
            btnCount++;
        }

        app = shareHelper.findApplicationInfo("com.google.android.gm");
        if (app != null && (enabledIds.contains("2") || enabledIds.contains("18"))) {
            Logger.log(Logger.LogLevel.DEBUG, logTag, "PackageName = " + app.packageName, 0);
            gmailButton = inDialog.createShareButton("ir_gmail",app);
            firstRow.addView(gmailButton);
            btnCount++;
        }

        app = shareHelper.findApplicationInfo("com.facebook.orca");
        if (app != null && enabledIds.contains("7")) {
            Logger.log(Logger.LogLevel.DEBUG, logTag, "PackageName = " + app.packageName, 0);
            messengerButton = inDialog.createShareButton("ir_messenger",app);
            firstRow.addView(messengerButton );
            btnCount++;
        }

        app = shareHelper.findApplicationInfo("com.facebook.katana");
        if (app != null && enabledIds.contains("3")) {
            Logger.log(Logger.LogLevel.DEBUG, logTag, "PackageName = " + app.packageName, 0);
            facebookButton = inDialog.createShareButton("ir_facebook",app);
            firstRow.addView(facebookButton);
            btnCount++;
        }
        app = shareHelper.findApplicationInfo("com.twitter.android");
        if (app != null && enabledIds.contains("4")) {
            Logger.log(Logger.LogLevel.DEBUG, logTag, "PackageName = " + app.packageName, 0);
            twitterButton = inDialog.createShareButton("ir_twitter",app);
            firstRow.addView(twitterButton);
            btnCount++;
        }
        app = shareHelper.findApplicationInfo("com.linkedin.android");
        if (app != null && enabledIds.contains("5")) {
            Logger.log(Logger.LogLevel.DEBUG, logTag, "PackageName = " + app.packageName, 0);
            linkedinButton = inDialog.createShareButton("ir_linked_in",app);
            firstRow.addView(linkedinButton);
            btnCount++;
        }

        String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(context.getApplicationContext());
        app = shareHelper.findApplicationInfo(defaultSmsPackageName);
        if (app != null && enabledIds.contains("14")) {
            Logger.log(Logger.LogLevel.DEBUG, logTag, "PackageName = " + app.packageName, 0);
            smsButton  = inDialog.createShareButton("ir_sms",app);
            // SMS, Pinterest, Telegram and "more" go into the second row once seven buttons are
            // placed. Example: with contacts through LinkedIn all present (seven buttons), SMS
            // starts the second row.
            if (btnCount >= 7) {
                secondRow.addView(smsButton);
            } else {
                firstRow.addView(smsButton);
            }
            btnCount++;
        }
        app = shareHelper.findApplicationInfo("com.pinterest");
        if (app != null && enabledIds.contains("15")) {
            Logger.log(Logger.LogLevel.DEBUG, logTag, "PackageName = " + app.packageName, 0);
            pinterestButton = inDialog.createShareButton("ir_pinterest",app);
            if (btnCount >= 7) {
                secondRow.addView(pinterestButton);
            } else {
                firstRow.addView(pinterestButton);
            }
            btnCount++;
        }

        app = shareHelper.findApplicationInfo("org.telegram.messenger");
        if (app != null && enabledIds.contains("17")) {
            Logger.log(Logger.LogLevel.DEBUG, logTag, "PackageName = " + app.packageName, 0);

            telegramButton = inDialog.createShareButton("ir_telegram",app);
            if (btnCount >= 7) {
                secondRow.addView(telegramButton);
            } else {
                firstRow.addView(telegramButton);
            }
            btnCount++;
        }
        // The "more" button, ID "22", does not depend on any installed app, so it is created with
        // a null app. It is placed using the count of the buttons before it but does not increment
        // btnCount, since nothing is placed after it.
        if (enabledIds.contains("22")) {
            moreButton = inDialog.createShareButton("ir_more",null);
            if (btnCount >= 7) {
                secondRow.addView(moreButton);
            } else {
                firstRow.addView(moreButton);
            }
        }

        // Unlike the icon grid, no invisible padding is added, so a partly filled row simply holds
        // fewer buttons, centred by the row's gravity.
        postRowClickListeners();
        return rootLayout;
    }
}
