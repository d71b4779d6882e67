/*
 * Builds the referral share screen's views and dialogs in code, converting dp sizes through
 * ReferralViewHelper. Share buttons and text buttons are zero-width with weight 1, so several of
 * them in one horizontal LinearLayout split its width equally. openShareDialog both launches the
 * system chooser and reports the invite to IxvoRaApi, so every chooser opening counts as one
 * tracked invite.
 */
package dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvora.ixvora.IxvoRaApi;

import referral.ui.ReferralViewHelper;

/**
 * The share screen's buttons and dialogs: a labelled share-target button for the row layout, the
 * "More" share chooser, and the terms and how-it-works buttons, each opening its text.
 */
public class InviteDialog {
    private final Activity activity;
    /**
     * Converts dp to pixels and turns drawable names into resource ids for every view built here.
     */
    private final ReferralViewHelper helper;

    public InviteDialog(Activity activity) {
        this.activity = activity;
        helper = new ReferralViewHelper(activity);
    }

    /** The target's icon (the named drawable, else the app's own icon) over its name, weight 1. */
    public LinearLayout createShareButton(String drawableName, ApplicationInfo app) {
        PackageManager pm = activity.getPackageManager();
        LinearLayout button = new LinearLayout(activity);
        button.setOrientation(LinearLayout.VERTICAL);
        button.setGravity(Gravity.CENTER_HORIZONTAL);
        button.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        ImageView icon = new ImageView(activity);
        // Each icon is a 40 dp square, whether it shows an image or not.
        int size = helper.dpToPx(40);
        icon.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        // An id of 0 falls back to the app's own icon; with neither an id nor an app, the icon
        // stays empty but still takes its 40 dp square.
        int drawableId = helper.getDrawableId(drawableName);
        if (drawableId != 0) {
            icon.setImageResource(drawableId);
        } else if (app != null) {
            icon.setImageDrawable(app.loadIcon(pm));
        }
        TextView label = new TextView(activity);
        label.setGravity(Gravity.CENTER);
        // A null app marks the catch-all button, so its label is "More".
        label.setText(app != null ? app.loadLabel(pm) : "More");
        button.addView(icon);
        button.addView(label);
        return button;
    }

    /** Opens the system share chooser with the referral link and tracks the invite. */
    public void openShareDialog(String referralLink, String shareSubject, int campaignId) {
        // A plain-text send that carries only the link; the subject goes in only when one is
        // given.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, referralLink);
        if (shareSubject != null) {
            send.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
        }
        // Wrapping the intent in a chooser makes the user pick a target each time, even when a
        // default app exists.
        activity.startActivity(Intent.createChooser(send, "Share via"));
        // The invite is tracked as soon as the chooser opens, whether or not the user goes on to
        // share anything.
        IxvoRaApi.getInstance(activity).trackInvite("native_app", campaignId);
    }

    public Button createTermsButton(String text) {
        return textButton("Terms & Conditions", text);
    }

    public Button createHowItWorksButton(String text) {
        return textButton("How it works", text);
    }

    public View createDivider() {
        View divider = new View(activity);
        // A 1 dp wide rule as tall as its row, meant to sit between buttons.
        divider.setLayoutParams(new LinearLayout.LayoutParams(helper.dpToPx(1), LinearLayout.LayoutParams.MATCH_PARENT));
        divider.setBackgroundColor(Color.LTGRAY);
        return divider;
    }

    /** A weight-1 button that shows the given text, which may be HTML, in a dialog. */
    private Button textButton(String label, String text) {
        Button button = new Button(activity);
        button.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        button.setAllCaps(false);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setText(label);
        // The HTML is parsed only when the button is clicked, and each click builds and shows a
        // new dialog.
        button.setOnClickListener(v -> new AlertDialog.Builder(activity).setTitle(label)
                .setMessage(Html.fromHtml(text)).setPositiveButton(android.R.string.ok, null).show());
        return button;
    }
}
