/*
 * Hands the page's single eSign request to the Callback, with its six nullable strings in the same
 * order; nothing is parsed or checked on the way.
 */
package `in`.torvenor.sdk.esign.interfaces

import android.webkit.JavascriptInterface

/** The page's bridge "androidEsignListener": its request to sign with the eSign app. */
class EsignListener(private val callback: Callback) {

    interface Callback {
        fun onEsignEvent(
            type: String?, sdi: String?, docId: String?, aadhaarId: String?, txnId: String?, xml: String?
        )
    }

    @JavascriptInterface
    fun onEsignEvent(
        type: String?, sdi: String?, docId: String?, aadhaarId: String?, txnId: String?, xml: String?
    ) = callback.onEsignEvent(type, sdi, docId, aadhaarId, txnId, xml)
}
