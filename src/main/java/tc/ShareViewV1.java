/*
 * Builds the share screen in code, inside a scroll view added to the given root, from the Bundle's
 * keys. It adds a description page, the optional stats, a share bar and a footer of text buttons.
 * shareBar is the only step that subclasses change, so every template shares the rest of the
 * layout.
 */
package tc;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import app.invite.ui.InviteShareBar;
import dialog.InviteDialog;
import referral.ui.ReferralStatsStore;
import referral.ui.ReferralViewHelper;

/**
 * Share screen template 0: the campaign's banner and description, the user's referral stats when
 * showStatsView is "1", the share bar as an icon grid, and the terms and how-it-works buttons.
 */
public class ShareViewV1 {
    final Activity activity;

    public ShareViewV1(Activity activity) {
        this.activity = activity;
    }

    public void render(Bundle params, LinearLayout root) {
        ScrollView scrollView = new ScrollView(activity);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        scrollView.addView(content);
        root.addView(scrollView);

        // Transparent, so the screen's background shows through the page content.
        WebView description = new WebView(activity);
        description.setBackgroundColor(Color.TRANSPARENT);
        new ReferralViewHelper(activity).loadWebContent(params.getInt("homeFormType"), params.getString("homeSimpleBanner"),
                params.getString("homeHeadText"), params.getString("homeDescText"), description, params.getString("popupDesc"));
        content.addView(description);

        // "1".equals gives false for a missing key instead of throwing.
        if ("1".equals(params.getString("showStatsView"))) {
            TextView stats = new TextView(activity);
            stats.setGravity(Gravity.CENTER);
            // getInt gives 0 when "campaignID" is missing, so the stats are then looked up for
            // campaign 0.
            stats.setText(Html.fromHtml(new ReferralStatsStore(activity).getReferralStat(params.getInt("campaignID"))));
            content.addView(stats);
        }

        // shareBtnList is a list's text form, such as "[13, 2, 22]".
        ArrayList<String> enabledIds = new ArrayList<>();
        // The "[]" fallback applies when the key is missing or holds null.
        String buttons = params.getString("shareBtnList", "[]");
        // Drops the brackets and splits on commas. "[13, 2, 22]" gives "13", "2" and "22" after
        // trimming, while "[]" gives a single empty string.
        for (String id : buttons.substring(1, buttons.length() - 1).split(",")) {
            enabledIds.add(id.trim());
        }
        content.addView(shareBar(new InviteShareBar(activity, enabledIds, params)));

        LinearLayout footer = new LinearLayout(activity);
        footer.setGravity(Gravity.CENTER_HORIZONTAL);
        footer.setWeightSum(2);
        InviteDialog inviteDialog = new InviteDialog(activity);
        String tnc = params.getString("tncText");
        String howItWorks = params.getString("hiwText");
        // TextUtils.isEmpty treats null as empty, and the divider goes in only when both texts are
        // present.
        if (!TextUtils.isEmpty(tnc)) footer.addView(inviteDialog.createTermsButton(tnc));
        if (!TextUtils.isEmpty(tnc) && !TextUtils.isEmpty(howItWorks)) footer.addView(inviteDialog.createDivider());
        if (!TextUtils.isEmpty(howItWorks)) footer.addView(inviteDialog.createHowItWorksButton(howItWorks));
        content.addView(footer);
    }

    /**
     * The hook that ShareViewV2 overrides; this template shows the icon grid.
     */
    View shareBar(InviteShareBar bar) {
        return bar.createIconGridView();
    }
}
