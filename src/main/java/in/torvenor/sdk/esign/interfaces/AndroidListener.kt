/*
 * Each @JavascriptInterface method hands its arguments unchanged to the Callback, so the page's
 * calls reach whatever implements it; resolveUpiApps returns the callback's string to the page
 * as-is.
 */
package `in`.torvenor.sdk.esign.interfaces

import android.webkit.JavascriptInterface

/** The page's bridge "androidListener": the end of the flow and the UPI apps. */
class AndroidListener(private val callback: Callback) {

    /**
     * The WebView calls these from its own background thread, not the main thread, so
     * implementations must switch threads before touching views.
     */
    interface Callback {
        fun onError(message: String?, url: String?)
        fun openUpiApp(packageName: String, url: String)
        fun resolveUpiApps(intentUrl: String): String?
    }

    @JavascriptInterface
    fun onError(message: String?, url: String?) = callback.onError(message, url)

    @JavascriptInterface
    fun openUpiApp(packageName: String, url: String) = callback.openUpiApp(packageName, url)

    /** The installed apps that handle [intentUrl], as JSON. */
    @JavascriptInterface
    fun resolveUpiApps(intentUrl: String): String? = callback.resolveUpiApps(intentUrl)
}
