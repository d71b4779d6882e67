package bindings;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import in.torvenor.sdk.esign.R;
import xd.OfflineKycCallbacks;
import zd.KycViewModel;

/**
 * Binding of fragment_share_code (written by hand): the download button asks the page for the
 * offline eKYC file.
 */
public final class ShareCodeScreenBinding {
    public final EditText shareCodeInput;
    public final Button downloadButton;

    private ShareCodeScreenBinding(View root) {
        shareCodeInput = root.findViewById(R.id.share_code_input);
        downloadButton = root.findViewById(R.id.download_button);
    }

    public static ShareCodeScreenBinding bind(View view) {
        return new ShareCodeScreenBinding(view);
    }

    public void setViewModel(KycViewModel model) {
        downloadButton.setOnClickListener(v -> {
            OfflineKycCallbacks callbacks = model.getCallbacks();
            if (callbacks != null) {
                callbacks.startXmlDownload();
            }
        });
    }
}
