/*
 * Reuses the whole ShareViewV1 layout and changes only the share bar, through the overridden
 * shareBar hook.
 */
package tc;

import android.app.Activity;
import android.view.View;

import app.invite.ui.InviteShareBar;

/** Share screen template 1: as template 0, with the share bar as rows of labelled buttons. */
public class ShareViewV2 extends ShareViewV1 {

    public ShareViewV2(Activity activity) {
        super(activity);
    }

    @Override
    View shareBar(InviteShareBar bar) {
        return bar.createRowGridView();
    }
}
