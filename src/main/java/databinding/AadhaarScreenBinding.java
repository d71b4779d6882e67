package databinding;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.databinding.Observable;
import in.torvenor.sdk.esign.R;
import xd.OfflineKycCallbacks;
import zd.KycViewModel;

/**
 * Binding of fragment_aadhaar (written by hand): shows the page's captcha image and status, and
 * hands the buttons to the page through the view model's callbacks.
 */
public final class AadhaarScreenBinding {
    public final View root;
    public final View snackbarContainer;
    public final TextView statusText;
    public final EditText aadhaarEditText;
    public final ImageView captchaImage;
    public final Button refreshCaptchaButton;
    public final EditText captchaEditText;
    public final Button getOtpButton;
    private KycViewModel viewModel;

    private final Observable.OnPropertyChangedCallback changed = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            // The page writes from its bridge thread; views change on the main thread only
            if (Looper.myLooper() == Looper.getMainLooper()) {
                render();
            } else {
                root.post(AadhaarScreenBinding.this::render);
            }
        }
    };

    private AadhaarScreenBinding(View root) {
        this.root = root;
        snackbarContainer = root.findViewById(R.id.snackbar_container);
        statusText = root.findViewById(R.id.status_text);
        aadhaarEditText = root.findViewById(R.id.aadhaar_edit_text);
        captchaImage = root.findViewById(R.id.captcha_image);
        refreshCaptchaButton = root.findViewById(R.id.refresh_captcha_button);
        captchaEditText = root.findViewById(R.id.captcha_edit_text);
        getOtpButton = root.findViewById(R.id.get_otp_button);
    }

    public static AadhaarScreenBinding bind(View view) {
        return new AadhaarScreenBinding(view);
    }

    public KycViewModel getViewModel() {
        return viewModel;
    }

    public void setViewModel(KycViewModel model) {
        viewModel = model;
        model.getCaptchaImage().addOnPropertyChangedCallback(changed);
        model.getStatusMessage().addOnPropertyChangedCallback(changed);
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                model.getCaptchaImage().removeOnPropertyChangedCallback(changed);
                model.getStatusMessage().removeOnPropertyChangedCallback(changed);
                root.removeOnAttachStateChangeListener(this);
            }
        });
        refreshCaptchaButton.setOnClickListener(v -> model.refreshCaptcha());
        getOtpButton.setOnClickListener(v -> {
            OfflineKycCallbacks callbacks = model.getCallbacks();
            if (callbacks != null) {
                callbacks.setAadhaarCaptcha(model.getAadhaarText().get(), model.getCaptchaText().get());
            }
        });
        render();
    }

    private void render() {
        captchaImage.setImageBitmap(viewModel.getCaptchaImage().get());
        statusText.setText(viewModel.getStatusMessage().get());
    }
}
