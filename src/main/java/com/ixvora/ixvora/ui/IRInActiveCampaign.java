/*
 * Builds a vertical screen that holds an optional bar from ActionBarFactory, a configurable
 * background and a spinning progress bar. It then fetches campaign HTML for the "campaignID"
 * intent extra through InactiveCampaignFetcher, starting the fetch from a background thread. The
 * result is posted to the main looper. Non-empty HTML is rendered in a WebView added below the
 * existing views, and the progress bar is hidden once the page finishes. A missing ID, empty or
 * "null" HTML, or a failure is reported through settings.showError, and the activity then
 * finishes.
 */
package com.ixvora.ixvora.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.ixvora.ixvora.internal.ImageLoadTask;
import app.invite.InactiveCampaignFetcher;
import referral.ui.ReferralViewHelper;
import listeners.BitmapCallback;
import logging.Logger;

public class IRInActiveCampaign extends Activity {
    private ReferralViewHelper settings;
    private LinearLayout container;
    private final String logTag = "IR-IAC";
    /**
     * Created in onCreate just before the fetch starts. The null checks cover paths where it has
     * not been set.
     */
    private ProgressBar progressBar;

    /**
     * Runs on the main thread through handleHtml. The WebView is added after the progress bar, so
     * the spinner sits above the page until GONE removes its space.
     */
    private void loadHtml(String html) {
        try {
            // Create a new WebView instance
            WebView webView = new WebView(IRInActiveCampaign.this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            webView.setLayoutParams(params);
            webView.setBackgroundColor(Color.TRANSPARENT); // Set background transparent

            // Configure WebView settings (e.g., allow JavaScript, enhance performance)
            WebSettings webSettings = webView.getSettings();
            webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
            webSettings.setLoadWithOverviewMode(true); // Ensures content is scaled to fit
            webSettings.setJavaScriptEnabled(true); // Enable JavaScript if required
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null); // Enable hardware acceleration

            // Load the HTML content
            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);

            // Add the WebView to the container
            container.addView(webView);

            // Handle WebView client events if needed
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Hide the progress bar once the page has finished loading
                    if (progressBar != null) {
                        // The bar is hidden only once. Later page-finished events, such as
                        // navigation inside the page, find it already GONE.
                        if (progressBar.getVisibility() == View.VISIBLE) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                }
            });
        } catch (Exception e3) {
            Logger.log(Logger.LogLevel.ERROR, logTag, "Error3 = " + e3, 0);
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            // Passes true, as the fetch failure paths do. Empty content in handleHtml passes false
            // instead.
            settings.showError(true);
            finish();
        }
    }

    private void loadCampaignAsync() {
        // Moves fetchCampaign off the main thread so reading extras and starting the fetch do not
        // block onCreate.
        new Thread(() -> fetchCampaign()).start();
    }

    private void handleHtml(String html) {
        // The literal text "null" counts as no content, the same as a null or empty string.
        if (html != null && !html.isEmpty() && !html.equals("null")) {
            loadHtml(html);
        } else {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            settings.showError(false);
            finish();
        }
    }

    private void postCampaignHtml(String html) {
        // Whatever thread the fetcher calls back on, handleHtml runs on the main looper, where
        // views may be changed.
        new Handler(Looper.getMainLooper()).post(() -> handleHtml(html));
    }

    private void fetchCampaign() {
        int campaignID = 0;
        try {
            if (getIntent() != null && getIntent().getExtras() != null) {
                // Bundle.getInt returns 0 when the key is absent, so a missing extra and an
                // explicit 0 are handled the same way.
                campaignID = getIntent().getExtras().getInt("campaignID");
            }
        } catch (Exception e1) {
            Logger.log(Logger.LogLevel.ERROR, logTag, "Error1 = " + e1, 0);
        }
        try {
            if (campaignID != 0) {
                // Returns at once. The HTML arrives later through postCampaignHtml.
                InactiveCampaignFetcher.create(this).fetchAsync(campaignID, html -> postCampaignHtml(html));
                return;
            }
            // Reaching this point means no usable ID was found, so the activity closes with
            // showError(true). Views are touched on the main thread only.
            if (progressBar != null) {
                runOnUiThread(() -> progressBar.setVisibility(View.GONE));
            }
            settings.showError(true);
            finish();
        } catch (Exception e2) {
            Logger.log(Logger.LogLevel.ERROR, logTag, "Error2 = " + e2, 0);
            if (progressBar != null) {
                runOnUiThread(() -> progressBar.setVisibility(View.GONE));
            }
            settings.showError(true);
            finish();
        }
    }

    private void setBackgroundBitmap(Bitmap bitmap) {
        container.setBackgroundDrawable(new BitmapDrawable(bitmap));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the platform action bar, because the custom bar from ActionBarFactory takes its
        // place.
        if (getActionBar() != null) {
            getActionBar().hide();
        }

        container = new LinearLayout(this);
        settings = new ReferralViewHelper(IRInActiveCampaign.this);
        container.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        container.setOrientation(LinearLayout.VERTICAL);

        // The bar is shown for the value 1, which is also the default when the resource is absent.
        // Any other value hides it. setFitsSystemWindows adds padding so the content clears the
        // system bars.
        if (settings.getIntegerResource("ir_showActionbarOnScreen", 1) == 1) {
            container.addView(new ActionBarFactory(this).buildActionBar());
            container.setFitsSystemWindows(true);
        }

        int assets_ir_screenBackgroundImg_stringId = settings.getStringId("ir_screenBackgroundImg");
        if (assets_ir_screenBackgroundImg_stringId != 0) {
            String ir_backgroundUrl = getString(assets_ir_screenBackgroundImg_stringId);
            int drawableId = settings.getDrawableId(ir_backgroundUrl);

            // The classification order matches the bar background: extension first, then drawable,
            // rgba and hex. Unlike the bar, a missing resource here still gets the default screen
            // colour.
            if (ir_backgroundUrl.endsWith(".jpg") || ir_backgroundUrl.endsWith(".png") || ir_backgroundUrl.endsWith(".jpeg") || ir_backgroundUrl.endsWith(".gif")) {
                ImageLoadTask task = new ImageLoadTask(new BitmapCallback() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {
                        setBackgroundBitmap(bitmap);
                    }
                });
                task.execute(ir_backgroundUrl);
            } else if (drawableId != 0) {
                Drawable background = getResources().getDrawable(drawableId);
                container.setBackgroundDrawable(background);
            } else if (ir_backgroundUrl.startsWith("rgba(")) {
                int[] parts = settings.parseRgbaComponents(ir_backgroundUrl);
                int alpha = parts[0];
                int red = parts[1];
                int green = parts[2];
                int blue = parts[3];
                // Set the converted color as the background
                container.setBackground(new ColorDrawable(Color.argb(alpha, red, green, blue)));
            } else if (ir_backgroundUrl.startsWith("#")) {
                if (ir_backgroundUrl.length() == 7) {
                    container.setBackgroundDrawable(new ColorDrawable(Color.parseColor(ir_backgroundUrl)));
                } else {
                    Logger.log(Logger.LogLevel.WARN, logTag, "Color Code Warning :: Hex color code format is not correct. Correct format is: #RRGGBB", 1);
                    container.setBackgroundColor(settings.getColorResource("ir_share_screen_background_color", "#ffffff"));
                }
            } else {
                container.setBackgroundColor(settings.getColorResource("ir_share_screen_background_color", "#ffffff"));
            }
        } else {
            container.setBackgroundColor(settings.getColorResource("ir_share_screen_background_color", "#ffffff"));
        }

        // The content is set before the progress bar is added. The children therefore end up in
        // the order bar, progress bar, then the WebView once HTML arrives.
        setContentView(container);
        // Show an indeterminate progress bar while the campaign loads
        progressBar = new ProgressBar(IRInActiveCampaign.this);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.VISIBLE);
        container.addView(progressBar);

        // The fetch is started last, so the progressBar field is already set when the background
        // thread and the callbacks read it.
        loadCampaignAsync();
    }
}
