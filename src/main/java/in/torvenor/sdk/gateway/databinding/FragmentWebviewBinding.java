/*
 * Inflates fragment_webview without attaching it to the parent, then looks up the WebView and the
 * loading text once, so callers reach them as fields. A field is null if the layout lacks that id.
 */
package in.torvenor.sdk.gateway.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import in.torvenor.sdk.esign.R;

/** The views of layout fragment_webview. */
public final class FragmentWebviewBinding {

    private final View root;
    public final WebView webView;
    public final TextView loadingText;

    private FragmentWebviewBinding(View root) {
        this.root = root;
        this.webView = root.findViewById(R.id.webView);
        this.loadingText = root.findViewById(R.id.loadingText);
    }

    public static FragmentWebviewBinding inflate(LayoutInflater inflater, ViewGroup parent) {
        return new FragmentWebviewBinding(inflater.inflate(R.layout.fragment_webview, parent, false));
    }

    public View getRoot() {
        return root;
    }
}
