/*
 * Hosts the gateway page in a WebView set up for JavaScript, DOM storage, geolocation and
 * new-window requests. The private Client and ChromeClient forward each WebView callback to a
 * public hook on the fragment, so subclasses change behaviour by overriding hooks such as close,
 * onPageFinished or onJsConfirm rather than the clients. The URL lives in the fragment-scoped
 * WebViewModel: it is built once from the activity's TorvenorViewModel, and a LiveData observer
 * loads it each time the view is rebuilt. The fragment itself is the "androidGatewayListener"
 * bridge and relays gateway events as an in-package broadcast.
 */
package in.torvenor.sdk.gateway.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import in.torvenor.sdk.gateway.databinding.FragmentWebviewBinding;
import in.torvenor.sdk.gateway.model.JSInterface;
import in.torvenor.sdk.gateway.viewmodel.TorvenorViewModel;
import in.torvenor.sdk.gateway.viewmodel.WebViewModel;

/**
 * Shows a gateway page in a WebView. The page talks to the SDK through the bridges in
 * viewModel.jsInterfaces; the WebView's requests reach the hooks below, which the subclasses
 * override. The back button asks with viewModel's cancelMessage before close(...).
 */
public class WebviewFragment extends Fragment {

    /** Back handling while the page is shown; subclasses disable it before they post a result. */
    protected OnBackPressedCallback onBackPressedCallback;
    protected FragmentWebviewBinding binding;
    protected WebViewModel viewModel;

    /**
     * Registered in a field initializer because result launchers must be registered before the
     * fragment is created; the result becomes the chosen URIs, or null on cancel, and goes to the
     * pending WebView callback.
     */
    private final ActivityResultLauncher<Intent> fileChooserLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                // With no WebView request pending, the result is dropped.
                if (viewModel.filePathCallback != null) {
                    viewModel.filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams
                            .parseResult(result.getResultCode(), result.getData()));
                }
            });

    @Nullable
    public FragmentWebviewBinding getBinding() {
        return binding;
    }

    @Nullable
    public OnBackPressedCallback getOnBackPressedCallback() {
        return onBackPressedCallback;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to this fragment, so each WebviewFragment keeps its own bridges, URL and pending
        // callbacks across configuration changes.
        viewModel = new ViewModelProvider(this, WebviewFragmentViewModelProvider.INSTANCE.invoke())
                .get(WebViewModel.class);
        // Enabled from the start, so back never leaves the page without the confirmation; close
        // disables it so that a later back press passes through.
        onBackPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // OK cancels with -1000 as both the response code and the error code, while Cancel
                // only dismisses the dialog and keeps the page.
                new AlertDialog.Builder(requireContext())
                        .setMessage(viewModel.getCancelMessage())
                        .setPositiveButton(android.R.string.ok, (dialog, which) ->
                                close(-1000, "Cancelled by user", -1000, currentUrl()))
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            }
        };
        // Registered with this fragment as its lifecycle owner, so it intercepts back only while
        // the fragment is started and is removed when the fragment is destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflated unattached; the binding is kept until onDestroyView.
        binding = FragmentWebviewBinding.inflate(inflater, container);
        return binding.getRoot();
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        WebView webView = binding.webView;
        WebSettings settings = webView.getSettings();
        // JavaScript must be on for the page to reach any bridge at all.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        // With multiple windows on, target=_blank links and window.open reach
        // ChromeClient.onCreateWindow instead of loading in place.
        settings.setSupportMultipleWindows(true);
        webView.setWebViewClient(new Client());
        webView.setWebChromeClient(new ChromeClient());
        webView.setDownloadListener(this::onDownloadStart);
        // Bridges must be added before loadUrl runs in the observer below, because the page sees
        // them only on its next load; the fragment's own bridge exposes just onGatewayEvent.
        webView.addJavascriptInterface(this, "androidGatewayListener");
        for (JSInterface jsInterface : viewModel.jsInterfaces) {
            webView.addJavascriptInterface(jsInterface.getObj(), jsInterface.getName());
        }
        // The observers are tied to the view lifecycle, so they stop with the view, and a rebuilt
        // view subscribes again without duplicates.
        viewModel.loadingMessage.observe(getViewLifecycleOwner(), message -> {
            if (message != null) binding.loadingText.setText(message);
        });
        // LiveData hands its current value to a new observer, so after rotation the stored URL
        // loads again in the new WebView.
        viewModel.url.observe(getViewLifecycleOwner(), url -> {
            if (url != null) {
                binding.loadingText.setVisibility(View.VISIBLE);
                binding.webView.loadUrl(url);
            }
        });
        // The URL is built only once; a URL already held by the ViewModel is reused.
        if (viewModel.url.getValue() == null) {
            viewModel.url.setValue(viewModel.getUrl(torvenorViewModel(), requireContext()));
        }
    }

    @Override
    public void onDestroyView() {
        // Callbacks that can outlive the view, such as page events and the cancel dialog, check
        // binding for null.
        binding = null;
        super.onDestroyView();
    }

    /** The page's gateway events, handed to the session's receiver as a broadcast. */
    @JavascriptInterface
    public void onGatewayEvent(String data) {
        // Runs on the WebView's bridge thread; sending a broadcast needs no switch to the main
        // thread.
        Intent intent = new Intent("in.torvenor.sdk.gateway.event")
                .setPackage(requireContext().getPackageName())
                .putExtra("data", data);
        requireContext().sendBroadcast(intent);
    }

    /** Ends the flow; subclasses publish the result. */
    public void close(int responseCode, String message, int errorCode, @Nullable String failingUrl) {
        // Overrides should keep this step, or back would still show the cancel dialog after the
        // flow has ended.
        if (onBackPressedCallback != null) onBackPressedCallback.setEnabled(false);
    }

    public void onPageFinished(@Nullable String url) {
        // Hides the loading text, which onPageStarted shows again for the next page.
        if (binding != null) binding.loadingText.setVisibility(View.GONE);
    }

    /**
     * Runs on a WebView background thread. The response passed is the default one, normally null,
     * and the hook can only observe because Client returns that same response.
     */
    public void shouldInterceptRequest(@Nullable WebResourceRequest request,
                                       @Nullable WebResourceResponse response) {
    }

    /** A window the page opens goes to an outside app. */
    public void onCreateWindow(@Nullable Uri uri, @Nullable Message resultMsg) {
        // ChromeClient returns false, so no new WebView is created; the link's URL goes to an
        // outside app instead.
        if (uri != null) openExternalUrl(uri.toString());
    }

    public void onShowFileChooser(@Nullable ValueCallback<Uri[]> filePathCallback,
                                  @Nullable WebChromeClient.FileChooserParams fileChooserParams) {
        // Kept in the ViewModel so the launcher's result still finds the callback after the
        // fragment is recreated.
        viewModel.filePathCallback = filePathCallback;
        viewModel.fileChooserParams = fileChooserParams;
        try {
            fileChooserLauncher.launch(fileChooserParams.createIntent());
        } catch (ActivityNotFoundException e) {
            // Answering null tells the WebView the choice was cancelled, which lets the page open
            // the chooser again later.
            if (filePathCallback != null) filePathCallback.onReceiveValue(null);
        }
    }

    /** The page may use the location when the app holds the permission. */
    public void onGeolocationPermissionsShowPrompt(@Nullable String origin,
                                                   @Nullable GeolocationPermissions.Callback callback) {
        // Only coarse location is checked; retain is false, so the WebView asks again the next
        // time the page wants location.
        boolean granted = ContextCompat.checkSelfPermission(requireContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (callback != null) callback.invoke(origin, granted, false);
    }

    /** A page that fails to load ends the flow as failed. */
    public void onReceivedError(int errorCode, @Nullable String description, @Nullable String failingUrl) {
        // Example: a host lookup failure arrives with WebView's error code -2 and ends the flow
        // with response 1002 and error code -2; a null description becomes "Failure".
        close(1002, description == null ? "Failure" : description, errorCode, failingUrl);
    }

    /**
     * A hook only; ChromeClient still shows the WebView's default alert afterwards.
     */
    public void onJsAlert() {
    }

    /**
     * Returning false leaves the confirm dialog to the WebView's default handling.
     */
    public boolean onJsConfirm(@Nullable WebView view, @Nullable String url, @Nullable String message,
                               @Nullable JsResult result) {
        return false;
    }

    public void onJsPrompt() {
    }

    /**
     * Downloads are never handled inside the WebView; the URL opens in an outside app.
     */
    public void onDownloadStart(@Nullable String url, @Nullable String userAgent,
                                @Nullable String contentDisposition, @Nullable String mimetype,
                                long contentLength) {
        if (url != null) openExternalUrl(url);
    }

    /**
     * If no app can open the URL, nothing happens and the page stays as it was.
     */
    public void openExternalUrl(@NonNull String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // no app opens this URL
        }
    }

    private TorvenorViewModel torvenorViewModel() {
        // Activity-scoped, so this is the same TorvenorViewModel the activity filled from its
        // intent.
        return new ViewModelProvider(requireActivity()).get(TorvenorViewModel.class);
    }

    @Nullable
    private String currentUrl() {
        // Null once the view is gone, so a cancel confirmed after onDestroyView reports no URL.
        return binding == null ? null : binding.webView.getUrl();
    }

    private class Client extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Each navigation shows the loading text again until onPageFinished hides it.
            if (binding != null) binding.loadingText.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            WebviewFragment.this.onPageFinished(url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            WebResourceResponse response = super.shouldInterceptRequest(view, request);
            WebviewFragment.this.shouldInterceptRequest(request, response);
            return response;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only main-frame failures end the flow; a failing image or script inside the page is
            // ignored.
            if (request.isForMainFrame()) {
                WebviewFragment.this.onReceivedError(error.getErrorCode(),
                        String.valueOf(error.getDescription()), request.getUrl().toString());
            }
        }
    }

    private class ChromeClient extends WebChromeClient {
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // The URL comes from the hit test of the touched element, so a window opened by script
            // rather than by a link may give null, and then nothing opens.
            String extra = view.getHitTestResult().getExtra();
            WebviewFragment.this.onCreateWindow(extra == null ? null : Uri.parse(extra), resultMsg);
            return false;
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                         FileChooserParams fileChooserParams) {
            WebviewFragment.this.onShowFileChooser(filePathCallback, fileChooserParams);
            // Returning true promises that the callback will be answered; onShowFileChooser
            // answers it when the chooser returns and also when no app can open it.
            return true;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            WebviewFragment.this.onGeolocationPermissionsShowPrompt(origin, callback);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            WebviewFragment.this.onJsAlert();
            // Calling super keeps the WebView's default alert behaviour after the hook has run.
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return WebviewFragment.this.onJsConfirm(view, url, message, result);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
                                  JsPromptResult result) {
            WebviewFragment.this.onJsPrompt();
            // Calling super keeps the WebView's default prompt dialog after the hook has run.
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }
    }
}
