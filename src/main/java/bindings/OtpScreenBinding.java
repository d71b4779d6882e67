package bindings;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import androidx.databinding.Observable;
import in.torvenor.sdk.esign.R;
import xd.OfflineKycCallbacks;
import zd.KycViewModel;

/**
 * Binding of fragment_otp (written by hand): the OTP goes to the page, and the resend button
 * follows the page's resend countdown.
 */
public final class OtpScreenBinding {
    public final View rootLayout;
    public final EditText otpInput;
    public final Button submitOtpButton;
    public final Button resendOtpButton;
    private KycViewModel viewModel;

    private final Observable.OnPropertyChangedCallback changed = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            // The page writes from its bridge thread; views change on the main thread only
            if (Looper.myLooper() == Looper.getMainLooper()) {
                render();
            } else {
                rootLayout.post(OtpScreenBinding.this::render);
            }
        }
    };

    private OtpScreenBinding(View root) {
        rootLayout = root;
        otpInput = root.findViewById(R.id.otp_input);
        submitOtpButton = root.findViewById(R.id.submit_otp_button);
        resendOtpButton = root.findViewById(R.id.resend_otp_button);
    }

    public static OtpScreenBinding bind(View view) {
        return new OtpScreenBinding(view);
    }

    public void setViewModel(KycViewModel model) {
        viewModel = model;
        model.getResendCountdown().addOnPropertyChangedCallback(changed);
        rootLayout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                model.getResendCountdown().removeOnPropertyChangedCallback(changed);
                rootLayout.removeOnAttachStateChangeListener(this);
            }
        });
        submitOtpButton.setOnClickListener(v -> {
            OfflineKycCallbacks callbacks = model.getCallbacks();
            String otp = model.getOtp().get();
            if (callbacks != null) {
                callbacks.submitOtp(otp == null ? "" : otp);
            }
        });
        resendOtpButton.setOnClickListener(v -> {
            OfflineKycCallbacks callbacks = model.getCallbacks();
            if (callbacks != null) {
                callbacks.onResendOtp();
            }
        });
        render();
    }

    // Resend is offered once the page's countdown has run out
    private void render() {
        int seconds = viewModel.getResendCountdown().get();
        resendOtpButton.setEnabled(seconds <= 0);
        resendOtpButton.setText(seconds > 0
                ? rootLayout.getContext().getString(R.string.okyc_resend_otp_in, seconds)
                : rootLayout.getContext().getString(R.string.okyc_resend_otp));
    }
}
