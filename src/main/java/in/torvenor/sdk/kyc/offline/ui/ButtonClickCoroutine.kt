package `in`.torvenor.sdk.kyc.offline.ui

import kotlinx.coroutines.delay

internal class ButtonClickCoroutine(private val webView: OfflineKycWebView) {

    // Polls the web view five times, once a second, then finishes.
    suspend fun start() {
        repeat(5) {
            delay(1000)
            webView.focusAadhaarCode()
            webView.attachAadhaarListener()
        }
        // Reached only after all five polls; cancelling the caller during a delay skips it.
        webView.attachCaptchaListener()
    }
}
