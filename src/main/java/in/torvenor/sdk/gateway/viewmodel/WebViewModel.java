/*
 * Outlives the fragment's view, so the page URL and the callbacks the WebView is waiting on
 * survive rotation. getUrl builds the query string from the activity's TorvenorViewModel and its
 * TorvenorConfig. The fragment stores the result in url, and its observer loads it into the
 * WebView.
 */
package in.torvenor.sdk.gateway.viewmodel;

import android.content.Context;
import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import in.torvenor.sdk.esign.R;
import in.torvenor.sdk.gateway.enums.TorvenorEnvironment;
import in.torvenor.sdk.gateway.model.JSInterface;
import in.torvenor.sdk.gateway.model.TorvenorConfig;
import in.torvenor.sdk.gateway.model.TorvenorTheme;

/**
 * State of one WebviewFragment: the page's bridges, the URL it shows, and the WebView requests
 * (geolocation, file chooser) that wait for an answer.
 */
public class WebViewModel extends ViewModel {

    /** String id of the question the back button asks before the flow is cancelled. */
    private int cancelMessage = R.string.cancelMessage;

    /**
     * Read once in onViewCreated, so every bridge must be in place before the fragment's view is
     * created.
     */
    public final List<JSInterface> jsInterfaces = new ArrayList<>();
    /**
     * Null until the fragment builds the URL the first time; setting a new value makes the
     * observer load it.
     */
    public final MutableLiveData<String> url = new MutableLiveData<>();
    public final MutableLiveData<String> loadingMessage = new MutableLiveData<>();

    /**
     * Pending WebView requests, kept here so that an answer can still be sent after the fragment
     * is recreated.
     */
    public String geoLocationOrigin;
    public GeolocationPermissions.Callback geoLocationPermissionCallback;
    public ValueCallback<Uri[]> filePathCallback;
    public WebChromeClient.FileChooserParams fileChooserParams;

    public int getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(int cancelMessage) {
        this.cancelMessage = cancelMessage;
    }

    /**
     * A factory with no dependencies; it always returns a plain WebViewModel, whatever class is
     * requested.
     */
    public static ViewModelProvider.Factory provideFactory() {
        return new ViewModelProvider.Factory() {
            @NonNull
            @Override
            @SuppressWarnings("unchecked")
            public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
                return (T) new WebViewModel();
            }
        };
    }

    /**
     * The gateway page for this session: the environment's base URL with the document, the
     * signer, the SDK version, the token, the theme, the logo and the host's additional data.
     */
    public String getUrl(TorvenorViewModel torvenorViewModel, Context context) {
        TorvenorConfig config = torvenorViewModel.getConfig();
        // Anything but PRODUCTION, including a null environment, uses the sandbox URL.
        boolean production = config.getEnvironment() == TorvenorEnvironment.PRODUCTION;
        // appendQueryParameter percent-encodes each value, so an id containing spaces or & stays
        // one parameter.
        Uri.Builder builder = Uri.parse(context.getString(production
                        ? R.string.torvenor_production_url : R.string.torvenor_sandbox_url))
                .buildUpon()
                .appendQueryParameter("document_id", torvenorViewModel.getDocumentId())
                .appendQueryParameter("identifier", torvenorViewModel.getIdentifier())
                .appendQueryParameter("sdk_version", torvenorViewModel.getAarVersion());
        // The first three parameters are always sent, even as empty strings, while token_id and
        // everything after it is sent only when set.
        if (torvenorViewModel.getTokenId() != null) {
            builder.appendQueryParameter("token_id", torvenorViewModel.getTokenId());
        }
        if (config.getServiceMode() != null) {
            builder.appendQueryParameter("service_mode", config.getServiceMode().name());
        }
        TorvenorTheme theme = config.getTheme();
        // Example: a primaryColorHex of "#112233" goes out as primary_color=%23112233 even when
        // primaryColor is also set; only when there is no hex is the resource id turned into hex.
        if (theme != null && theme.getPrimaryColorHex() != null) {
            builder.appendQueryParameter("primary_color", theme.getPrimaryColorHex());
        } else if (theme != null && theme.getPrimaryColor() != null) {
            builder.appendQueryParameter("primary_color",
                    torvenorViewModel.getColorHex(context, theme.getPrimaryColor()));
        }
        if (config.getLogo() != null) {
            builder.appendQueryParameter("logo", config.getLogo());
        }
        // Host data is appended last and not merged, so a key such as document_id repeated here
        // puts that parameter in the URL twice; HashMap order decides the order of these entries.
        if (torvenorViewModel.getAdditionalData() != null) {
            for (Map.Entry<String, String> entry : torvenorViewModel.getAdditionalData().entrySet()) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        return builder.build().toString();
    }
}
