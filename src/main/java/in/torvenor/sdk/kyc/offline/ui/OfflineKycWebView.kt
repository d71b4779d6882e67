/*
 * Drives the public Aadhaar portal inside a WebView to fetch an offline eKYC file, while native
 * screens collect the Aadhaar number, captcha, OTP and share code. Page loads and intercepted
 * requests start coroutine loops that inject JavaScript to click buttons, read the captcha image
 * and install input listeners and MutationObservers. The page reports back through the methods
 * marked JavascriptInterface, which fill the shared KycViewModel, cancel the loop that got its
 * answer and switch the native screen. Every stalled step funnels into restartFromBeginning, which
 * counts attempts and ends the flow with a 1002 fragment result; a downloaded data URI is saved to
 * a file and returned with 1001.
 */
package `in`.torvenor.sdk.kyc.offline.ui

import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.text.TextUtils
import android.util.Base64
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.coroutineScope
import androidx.lifecycle.lifecycleScope
import `in`.torvenor.sdk.gateway.model.JSInterface
import `in`.torvenor.sdk.gateway.ui.WebviewFragment
import `in`.torvenor.sdk.kyc.offline.OkycScreen
import java.io.ByteArrayInputStream
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import `in`.torvenor.sdk.esign.R
import t1.NavigationHelper
import xd.FileUtils
import xd.OfflineKycCallbacks
import zd.KycViewModel

/**
 * Runs as both the WebView host and the OfflineKycCallbacks for the native form, so user actions
 * on those screens come back here as clicks and values injected into the page.
 */
internal class OfflineKycWebView : WebviewFragment(), OfflineKycCallbacks {

    /**
     * Scoped to the activity, so the native form fragments read and write the same instance that
     * the page callbacks fill.
     */
    private val kycViewModel by activityViewModels<KycViewModel>()

    // Number of restarts / load errors; after the third the flow is closed as failed
    private var failureCount = 0

    /**
     * Each job holds the latest loop of its kind, so it can be cancelled before a relaunch or by
     * the page callback that proves the loop has done its work.
     */
    private var loginJob: Job? = null
    private var restartJob: Job? = null
    private var offlineKycJob: Job? = null
    private var waitJob: Job? = null
    private var captchaJob: Job? = null
    private var tathyaJob: Job? = null
    private var otpJob: Job? = null
    var shareCodeJob: Job? = null
    private var downloadJob: Job? = null
    private var aadhaarCaptchaJob: Job? = null
    private var captchaReloadJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The JSInterface name must match the UIDAIListener object that every injected script
        // calls.
        viewModel.loadingMessage.value = getString(R.string.offline_kyc_loading_message)
        viewModel.jsInterfaces.add(JSInterface("UIDAIListener", this))
        // Registers this fragment with the view model so the native form screens can trigger
        // captcha refresh, OTP submit, download and focus requests.
        kycViewModel.attachCallbacks(this)
        viewModel.setCancelMessage(R.string.undo_cancel_assisted_sign)
    }

    @JavascriptInterface
    fun onHTMLError() {
        // Called by the script injected two seconds after each page finish when the body holds
        // fewer than 500 characters.
        restartFromBeginning()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel.url.value = getBaseUrl()
        // Starts the watchdog at once, so a first load that never finishes still reloads and
        // finally closes the flow.
        waitForCompletionAndReload()
    }

    // Reloads the page every 10 seconds while nothing finishes loading, then gives up
    private fun waitForCompletionAndReload() {
        // Any previous watchdog is dropped, so only one 30-second countdown runs at a time.
        waitJob?.cancel()
        waitJob = lifecycleScope.launch {
            // Three ticks of 10 seconds: the page is reloaded at 10, 20 and 30 seconds, and the
            // failure result follows right after the third, unless onPageFinished cancels the job
            // first.
            repeat(3) {
                delay(10000)
                // Clearing the cache before reloading makes each retry fetch the page again
                // instead of reusing a stored copy.
                binding?.webView?.clearCache(true)
                binding?.webView?.reload()
            }
            failureCloseScreen()
        }
    }

    private fun getBaseUrl(): String {
        return "https://myaadhaar.uidai.gov.in"
    }

    override fun onPageFinished(url: String?) {
        super.onPageFinished(url)
        url ?: return

        // Any finished page counts as progress and stops the reload watchdog, whatever branch
        // follows.
        waitJob?.cancel()
        // The redirect check must come before the plain portal check, because the redirect address
        // also contains the portal host and would otherwise start the login clicker.
        if (url.contains("myaadhaar.uidai.gov.in/auth/redirect")) {
            clickOfflineKyc()
        } else if (url.contains("myaadhaar.uidai.gov.in")) {
            loginJob?.cancel()
            // Replaces any running login clicker, so each portal page finish restarts the
            // 20-second attempt window.
            loginJob = lifecycleScope.launch(Dispatchers.Main) {
                clickLogin()
            }
        } else if (url.contains("failed", true) || url.contains("invalidsession", true)) {
            // A failure or invalid-session address only reaches this branch when it is not on the
            // portal host, since the portal branches above match first.
            restartFromBeginning()
        } else if (url.contains("tathya.uidai.gov.in")) {
            if (url.contains("/access/login")) {
                // On the login page of the authentication host, the error-message observer is
                // installed; the login clicker is then stopped because that page has been reached.
                tathyaJob = lifecycleScope.launch(Dispatchers.Main) {
                    addMessageChangeObserver(20)
                }
            }
            loginJob?.cancel()
        }

        // A nearly empty page body is treated as a load error
        lifecycleScope.launch(Dispatchers.Main) {
            delay(2000)
            // The check runs once per page finish; a short body calls onHTMLError, which counts as
            // one restart attempt.
            binding?.webView?.loadUrl("javascript:window.onload = (function(){var htmlBody = document.body.innerHTML;if(!htmlBody || htmlBody.length < 500){UIDAIListener.onHTMLError()};}) ();")
        }
    }

    private suspend fun clickLogin() {
        // Ten clicks at two-second spacing give the login button about 20 seconds to take effect;
        // if the job is not cancelled by then, the flow restarts.
        repeat(10) {
            delay(2000)
            binding?.webView?.loadUrl("javascript:(function(){var submitBtn = document.getElementsByClassName('button_btn__HeAxz')[0];if(submitBtn){submitBtn.click();}})();")
        }
        restartFromBeginning()
    }

    private fun clickOfflineKyc() {
        offlineKycJob?.cancel()
        offlineKycJob = lifecycleScope.launch(Dispatchers.Main) {
            // Scans the service cards for one whose text includes offline ekyc; on a hit, the
            // script calls buttonClicked before clicking, which cancels this job, so the restart
            // after 20 seconds only happens when no card matched.
            repeat(10) {
                delay(2000)
                binding?.webView?.loadUrl("javascript:window.onload = (function(){var cards = document.querySelectorAll('.service-card');if(!cards) return; for(let i = 0; i < cards.length; i++){if(cards[i].innerHTML.toLowerCase().includes('offline ekyc')){UIDAIListener.buttonClicked('offline ekyc');cards[i].click();break;}}}) ();")
            }
            restartFromBeginning()
        }
    }

    override fun shouldInterceptRequest(
        request: WebResourceRequest?,
        response: WebResourceResponse?
    ) {
        super.shouldInterceptRequest(request, response)

        // A captcha request means the Aadhaar and captcha form is on screen, so three jobs start:
        // polling for the image, wiring the Aadhaar field and wiring the captcha field.
        if (request?.url.toString().contains("generateCaptcha", true)) {
            captchaJob?.cancel()
            captchaJob = lifecycleScope.launch {
                readCaptcha()
            }
            aadhaarCaptchaJob?.cancel()
            aadhaarCaptchaJob = lifecycleScope.launch {
                // Up to five one-second attempts; the listener script calls aadhaarNumber with an
                // empty string once it attaches, which cancels this job and ends the retries.
                repeat(5) {
                    delay(1000)
                    focusAadhaarCode()
                    attachAadhaarListener()
                }
            }
            captchaReloadJob?.cancel()
            captchaReloadJob = lifecycleScope.launch {
                attachCaptchaListener()
            }
        } else if (request?.url.toString().contains("tathya.uidai.gov.in", false) &&
            request?.url.toString().contains("generateOTPForOAuth", false)
        ) {
            // An OTP request to the authentication host means the OTP form is coming, so both the
            // error-message observer and the OTP-message observer loops are started.
            tathyaJob = lifecycleScope.launch(Dispatchers.Main) {
                addMessageChangeObserver(20)
            }
            otpJob = lifecycleScope.launch(Dispatchers.Main) {
                addOtpMessageChangeObserver()
            }
        }
    }

    private suspend fun readCaptcha() {
        // Polls every two seconds for the captcha image source; setCaptcha cancels this job once
        // it gets a base64 JPEG, so the restart at the end only runs after about 20 seconds
        // without an image.
        repeat(10) {
            delay(2000)
            binding?.webView?.loadUrl("javascript:window.onload = (function(){var captchaBlock = document.getElementsByClassName('form-section__captcha-box')[0].childNodes[0];if(captchaBlock){UIDAIListener.setCaptcha(captchaBlock.firstChild.getAttribute('src'));}}) ();")

            // it counts from 0, so the captcha is reloaded on the 5th and 9th polls, about 10 and
            // 18 seconds in.
            if (it == 4 || it == 8) {
                reloadCaptcha()
            }
        }
        restartFromBeginning()
    }

    internal fun attachAadhaarListener() {
        // Each key-up sends the whole field value to aadhaarNumber; the trailing call with an
        // empty string confirms the listener is attached.
        binding?.webView?.loadUrl("javascript:(function() {var inputElement = document.getElementsByClassName('form-section__text-field--inner-div')[0].firstChild.childNodes[1];if(!inputElement) return;inputElement.addEventListener (        'keyup',        function(event) { console.log('Aadhaar Event Key up ', event);             UIDAIListener.aadhaarNumber(inputElement.value);        });UIDAIListener.aadhaarNumber('');})()")
    }

    internal fun attachCaptchaListener() {
        // The empty captchaNumber call at the end lets Kotlin know the listener exists and clears
        // the stored captcha text.
        binding?.webView?.loadUrl("javascript:window.onload = (function(){var inputElement = document.getElementsByClassName('form-section__captcha-field')[0].firstChild.firstChild.childNodes[0].childNodes[1];if(!inputElement) return;inputElement.addEventListener (        'keyup',        function(event) {            UIDAIListener.captchaNumber(inputElement.value);        });UIDAIListener.captchaNumber('');})()")
    }

    /**
     * Polls once per second for count seconds; the script always ends by calling messageChange,
     * which cancels tathyaJob, so the loop normally stops after the first injection that runs
     * without error.
     */
    private suspend fun addMessageChangeObserver(count: Int) {
        repeat(count) {
            delay(1000)
            // When the observer already exists, the script reports the current error text and
            // returns instead of adding a second observer.
            binding?.webView?.loadUrl("javascript:window.onload = (function(){var mainMessage = document.getElementsByClassName('login-section__error')[0];if(window.messageChangeObserver) {UIDAIListener.messageChange(mainMessage.innerHTML ? mainMessage.innerHTML : null ,null); return;}const config = {characterData: true, attributes: true, childList: true, subtree: true };const callback = (mutationList, observer) => {  for (const mutation of mutationList) {var mainMessage = document.getElementsByClassName('login-section__error')[0];   UIDAIListener.messageChange(mainMessage.innerHTML ? mainMessage.innerHTML : null , null);  }};window.messageChangeObserver = new MutationObserver(callback);window.messageChangeObserver.observe(mainMessage, config);UIDAIListener.messageChange(null,null);})();")
        }
    }

    private fun attachOtpListener() {
        // Mirrors every key-up of the OTP field into the view model through getOtp.
        binding?.webView?.loadUrl("javascript:(function() {var inputElement = document.getElementsByName('otp')[0];if(!inputElement) return;inputElement.addEventListener (        'keyup',        function(event) { console.log('OTP Event Key up ', event);             UIDAIListener.getOtp(inputElement.value);        });UIDAIListener.getOtp('');})()")
    }

    // Keeps injecting the OTP message observer until the OTP is reported as sent
    private suspend fun addOtpMessageChangeObserver() {
        // Raised before the loop so each iteration can check it; messageChange lowers it when the
        // page reports the OTP as generated, which turns later iterations into no-ops.
        kycViewModel.otpSent.value = true
        repeat(20) {
            if (kycViewModel.otpSent.value) {
                delay(1000)
                // The resend-timer observer and OTP field listener are added only after the OTP
                // observer is confirmed on the page, so they attach to the rendered OTP form.
                if (checkOtpObserver()) {
                    addResendOtpTimeObserver()
                }
                // Installs a MutationObserver on the OTP status text once; later runs only report
                // the current text. The final messageChange call cancels otpJob, which stops this
                // loop.
                binding?.webView?.loadUrl("javascript:window.onload = (function(){var otpMessage = document.getElementsByClassName('form-section__otp-text')[0];if(window.otpChangeObserver) {UIDAIListener.messageChange(null,otpMessage.innerHTML ? otpMessage.innerHTML : null); return;}if (otpMessage){const config = {characterData: true, attributes: true, childList: true, subtree: true };const callback = (mutationList, observer) => {  for (const mutation of mutationList) {      UIDAIListener.messageChange(null , otpMessage.innerHTML ? otpMessage.innerHTML : null);  }};window.otpChangeObserver = new MutationObserver(callback);window.otpChangeObserver.observe(otpMessage, config);}else {console.log('otpMessage not found');}UIDAIListener.messageChange(null,null);})();")
            }
        }
    }

    /**
     * evaluateJavascript returns a JSON-encoded string, so only "true" maps to true. "false" and
     * "null" both give false, as does a view that is gone.
     */
    private suspend fun checkOtpObserver(): Boolean = suspendCoroutine { continuation ->
        binding?.webView?.evaluateJavascript(
            "window.otpChangeObserver != null"
        ) { result ->
            continuation.resume(result.toBoolean())
        } ?: continuation.resume(false)
    }

    private suspend fun addResendOtpTimeObserver() {
        // Returns early if the resend observer already exists, so repeated calls from the OTP loop
        // add only one observer.
        binding?.webView?.loadUrl("javascript:window.onload = (function(){var resendOtp = document.getElementsByClassName('form-section__resend-otp-text')[0];if(window.resendOtpObserver){return;}console.log('addResendOtpTimeObserver', resendOtp.innerHTML);const config = {characterData: true, attributes: true, childList: true, subtree: true };const callback = (mutationList, observer) => {  for (const mutation of mutationList) {    console.log('addResendOtpTimeObserverr', resendOtp.innerHTML);  UIDAIListener.resentOtpMessageChange(resendOtp.innerHTML ? resendOtp.innerHTML : null);  }};window.resendOtpObserver = new MutationObserver(callback);window.resendOtpObserver.observe(resendOtp, config);}) ();")
        attachOtpListener()
    }

    private fun attachShareCodeListenerJs() {
        // Mirrors every key-up of the share code field into shareCode; the empty call at the end
        // confirms attachment and cancels shareCodeJob.
        binding?.webView?.loadUrl("javascript:(function() {var inputElement = document.getElementsByName('shareCode')[0];if(!inputElement) return;inputElement.addEventListener (        'keyup',        function(event) {            UIDAIListener.shareCode(inputElement.value);        });UIDAIListener.shareCode('');})()")
    }

    /**
     * Gives the WebView native focus first, then sets numeric input hints and focuses the Aadhaar
     * field so the soft keyboard opens on a number pad.
     */
    internal fun focusAadhaarCode() {
        lifecycleScope.launch(Dispatchers.Main) {
            delay(200)
            binding?.webView?.apply {
                requestFocus(View.FOCUS_DOWN)
                isFocusable = true
            }
            // If setting up the first field layout throws, the catch block applies the same setup
            // to the second layout's field.
            binding?.webView?.loadUrl("javascript:window.onload = (function(){var inputElement = document.getElementsByClassName('form-section__text-field--inner-div')[0].firstChild.childNodes[1];var newReadingInputBox = document.getElementsByClassName('form-section__text-field')[0].firstChild.firstChild.childNodes[0].childNodes[1];try {if(inputElement) {inputElement.setAttribute('pattern', '[0-9]*');inputElement.setAttribute('inputmode', 'numeric');inputElement.focus();inputElement.click();}} catch(error) {if(newReadingInputBox) {newReadingInputBox.setAttribute('pattern', '[0-9]*');newReadingInputBox.setAttribute('inputmode', 'numeric');newReadingInputBox.focus();newReadingInputBox.click();}}})();")
        }
    }

    private fun focusCaptchaCode() {
        lifecycleScope.launch(Dispatchers.Main) {
            delay(200)
            binding?.webView?.apply {
                requestFocus(View.FOCUS_DOWN)
                isFocusable = true
            }
            // Selects the whole existing value so that typing replaces an old captcha instead of
            // appending to it.
            binding?.webView?.loadUrl("javascript:window.onload = (function(){var inputElement = document.getElementsByClassName('form-section__captcha-field')[0].firstChild.firstChild.childNodes[0].childNodes[1];if(!inputElement) return;inputElement.focus();inputElement.setSelectionRange(0, inputElement.value.length);inputElement.click();}) ();")
        }
    }

    private fun focusOtpCode() {
        lifecycleScope.launch(Dispatchers.Main) {
            delay(200)
            binding?.webView?.apply {
                requestFocus(View.FOCUS_DOWN)
                isFocusable = true
            }
            binding?.webView?.loadUrl("javascript:window.onload = (function(){var inputElement = document.getElementsByName('otp')[0];if(inputElement) {inputElement.setAttribute('pattern', '[0-9]*');inputElement.setAttribute('inputmode', 'numeric');inputElement.focus();inputElement.click();}})();")
        }
    }

    private fun focusShareCode() {
        lifecycleScope.launch(Dispatchers.Main) {
            delay(200)
            binding?.webView?.apply {
                requestFocus(View.FOCUS_DOWN)
                isFocusable = true
            }
            binding?.webView?.loadUrl("javascript:window.onload = (function(){var inputElement = document.getElementsByName('shareCode')[0];if(!inputElement) return;inputElement.setAttribute('pattern','[0-9]*');inputElement.setAttribute('inputmode','numeric');inputElement.focus();inputElement.click();}) ();")
        }
    }

    @JavascriptInterface
    fun aadhaarNumber(aadhaar: String?) {
        // The first call comes from the listener's own empty report, so attaching the listener is
        // what stops the Aadhaar setup retries.
        aadhaarCaptchaJob?.cancel()
        kycViewModel.aadhaarNumber.value = aadhaar
    }

    @JavascriptInterface
    fun captchaNumber(captcha: String?) {
        // Cancels the captcha-listener job once the page proves the listener is in place.
        captchaReloadJob?.cancel()
        kycViewModel.captchaText.value = captcha
    }

    @JavascriptInterface
    fun shareCode(code: String?) {
        shareCodeJob?.cancel()
        kycViewModel.shareCode.value = code
    }

    @JavascriptInterface
    fun getOtp(otp: String?) {
        // Stores each OTP keystroke value; an empty string arrives when the listener is first
        // attached.
        kycViewModel.otp.value = otp
    }

    @JavascriptInterface
    fun messageChange(mainMessage: String?, otpMessage: String?) {
        // Any report, even null for both messages, proves an observer script ran, so both
        // injection loops stop here.
        tathyaJob?.cancel()
        otpJob?.cancel()

        kycViewModel.errorMessage.value = mainMessage
        kycViewModel.otpMessage.value = otpMessage

        // The OTP success text moves the native flow back to the form fragment and onto the OTP
        // screen; the lowered otpSent flag makes the remaining OTP loop iterations skip their
        // injection.
        if (!TextUtils.isEmpty(otpMessage) && otpMessage!!.contains("Successfully Generated One Time Password (OTP)", true)) {
            kycViewModel.otpSent.value = false
            lifecycle.coroutineScope.launch(Dispatchers.Main) {
                NavigationHelper.findNavController(this@OfflineKycWebView).popBackStack(R.id.okycFormFragment, false)
                kycViewModel.screen.value = OkycScreen.OTP
            }
        } else if (!TextUtils.isEmpty(mainMessage)) {
            if (mainMessage!!.contains("Invalid OTP", true) ||
                mainMessage.contains("OTP Flooding error", true)
            ) {
                // OTP errors return the user to the Aadhaar screen without counting a restart
                // attempt.
                resetToAadhaarOnFailure()
            } else if (mainMessage.contains("Exceeded maximum OTP", true)) {
                // 1002 is the failure code used throughout, and 1001 marks success. Posted to the
                // main thread, as this runs on the page's bridge thread.
                lifecycleScope.launch(Dispatchers.Main) {
                    sendResult(
                        1002,
                        mainMessage,
                        null
                    )
                }
            } else if (mainMessage.contains("Unable to Validate OTP", true) ||
                mainMessage.contains("session expired", true) ||
                mainMessage.contains("Invalid or Expired Session", true) ||
                mainMessage.contains("Internal Server Error!", true)
            ) {
                // Session and server errors restart the whole portal flow; only the validation
                // failure skips the session-expired status text.
                if (!mainMessage.contains("Unable to Validate OTP", true)) {
                    kycViewModel.statusMessage.value = "Session expired, logging again"
                }
                restartFromBeginning()
            } else if (mainMessage.contains("Captcha value doesn't match", true) ||
                mainMessage.contains("Error during Captcha Validation", true) ||
                mainMessage.contains("Error during OTP Generation", true)
            ) {
                // Captcha and OTP-generation errors fetch a fresh captcha and keep the current
                // session.
                reloadCaptcha()
            } else if (mainMessage.contains("User cancelled/suspended", true) ||
                mainMessage.contains("Error during Authentication", true) ||
                mainMessage.contains("authentication server", true)
            ) {
                // These messages end the flow with the failure result and no further retries.
                failureCloseScreen()
            }
        }
    }

    @JavascriptInterface
    fun buttonClicked(button: String) {
        // The button name is compared exactly, so any other text is ignored.
        if (button == "login") {
            kycViewModel.loggedIn.value = true
            loginJob?.cancel()
            // Restarts the 30-second reload watchdog, because a login click is expected to lead to
            // a new page.
            waitForCompletionAndReload()
        } else if (button == "offline ekyc") {
            offlineKycJob?.cancel()
            kycViewModel.offlineEnabled.value = false
            // Called on the page's bridge thread, so the screen change and the share code setup
            // are posted to the main thread.
            lifecycle.coroutineScope.launch(Dispatchers.Main) {
                kycViewModel.screen.value = OkycScreen.SHARE_CODE
                shareCodeJob?.cancel()
                shareCodeJob = lifecycleScope.launch(Dispatchers.Main) {
                    attachShareCodeListenerJs()
                    focusShareCode()
                }
            }
        }
    }

    override fun onRefreshCaptcha() {
        // While readCaptcha is still polling, a manual refresh is ignored; the polling loop
        // reloads the captcha itself and setCaptcha ends it once an image arrives.
        if (captchaJob?.isActive == true) {
            return
        }
        reloadCaptcha()
    }

    @JavascriptInterface
    fun setCaptcha(captchaData: String?) {
        // Clears any status text as soon as a captcha source is reported, even one that turns out
        // not to be a base64 JPEG.
        kycViewModel.statusMessage.value = ""
        // The source is expected to be a data URI; splitting on the JPEG prefix leaves the base64
        // payload in parts[1], and a source without that prefix gives one part and is ignored.
        val parts = captchaData?.split("data:image/jpeg;base64,") ?: return
        if (parts.size <= 1) {
            return
        }

        // A usable image ends the captcha polling, so readCaptcha no longer reaches its restart.
        captchaJob?.cancel()
        val imageBytes = Base64.decode(parts[1], Base64.DEFAULT)
        val image = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
        kycViewModel.captchaImage.value = image
        // After a requested refresh, the old typed captcha no longer matches the new image, so it
        // is cleared; the flag is then reset for the next refresh.
        if (kycViewModel.captchaRefreshNeeded.value) {
            kycViewModel.captchaText.value = ""
        }
        kycViewModel.captchaRefreshNeeded.value = false
    }

    private fun sendResult(responseCode: Int, message: String?, uri: Uri?) {
        // Disabling the back callback lets the host leave this screen once the result has been
        // posted.
        onBackPressedCallback?.isEnabled = false
        // The result always carries the current share code; aadhaar_xml is set only on a
        // successful download.
        requireActivity().supportFragmentManager.setFragmentResult(
            "offline_ekyc_result",
            bundleOf(
                "response_code" to responseCode,
                "message" to message,
                "share_code" to kycViewModel.shareCode.value,
                "aadhaar_xml" to uri
            )
        )
    }

    override fun close(responseCode: Int, message: String, errorCode: Int, failingUrl: String?) {
        // The base class's error code and failing address are dropped; only the code and message
        // reach the result.
        sendResult(responseCode, message, null)
    }

    private fun failureCloseScreen() {
        // Posted to the main thread because several callers run on the page's bridge thread.
        lifecycleScope.launch(Dispatchers.Main) {
            sendResult(
                1002,
                "Offline eKyc Failure",
                null
            )
        }
    }

    override fun onDownloadStart(
        url: String?,
        userAgent: String?,
        contentDisposition: String?,
        mimetype: String?,
        contentLength: Long
    ) {
        if (url != null) {
            // The download address is a data URI; a PDF prefix picks that split, anything else is
            // split on the plain-text prefix.
            val parts = if (url.contains("data:application/pdf;base64,"))
                url.split("data:application/pdf;base64,") else url.split("data:text/plain;base64,")
            // A missing prefix leaves parts with one element, so parts[1] throws; that and a bad
            // base64 payload both end in the failure result through the catch.
            try {
                val inputStream =
                    ByteArrayInputStream(Base64.decode(parts[1], Base64.DEFAULT))
                val file = FileUtils.createFile(context)
                FileUtils.saveStream(inputStream, file)
                inputStream.close()
                val uri = Uri.fromFile(file)
                sendResult(1001, "Success", uri)
            } catch (ex: Exception) {
                failureCloseScreen()
            }
        } else {
            // A download with no address restarts the flow and counts as one attempt.
            restartFromBeginning()
        }
    }

    /**
     * Unlike restartFromBeginning, this keeps the portal session and does not count toward the
     * attempt limit; it only clears the captcha and returns to the Aadhaar screen.
     */
    private fun resetToAadhaarOnFailure() {
        kycViewModel.captchaText.value = ""
        kycViewModel.captchaImage.value = null
        lifecycle.coroutineScope.launch(Dispatchers.Main) {
            // popBackStack with inclusive false leaves the form fragment on top of the back stack.
            NavigationHelper.findNavController(this@OfflineKycWebView).popBackStack(
                R.id.okycFormFragment,
                false,
            )
            kycViewModel.screen.value = OkycScreen.AADHAAR
        }
    }

    private fun restartFromBeginning() {
        // The counter is raised before the check, so the first three calls restart and the fourth
        // closes with the failure result.
        failureCount += 1
        if (failureCount > 3) {
            failureCloseScreen()
            return
        }

        if (kycViewModel.screen.value != OkycScreen.AADHAAR) {
            kycViewModel.screen.value = OkycScreen.AADHAAR
        }
        kycViewModel.captchaText.value = ""
        kycViewModel.otp.value = ""
        kycViewModel.captchaImage.value = null
        // The form is reset to a waiting state so old captcha and OTP values are not reused on the
        // new session.
        kycViewModel.statusMessage.value =
            getString(R.string.waiting_for_all_details_to_be_filled_meaage)

        restartJob?.cancel()
        // Replaces any pending restart, so two failures close together only reload the portal
        // once, though both are counted.
        restartJob = lifecycleScope.launch(Dispatchers.Main) {
            kycViewModel.loggedIn.value = false
            binding?.webView?.stopLoading()
            // Setting null first makes the base address a new value even when it is already the
            // current one.
            viewModel.url.value = null
            viewModel.url.value = getBaseUrl()
            waitForCompletionAndReload()
        }
    }

    fun reloadCaptcha() {
        // Clearing the stored image first lets setCaptcha later supply the new one from the page.
        kycViewModel.captchaImage.value = null
        lifecycle.coroutineScope.launch(Dispatchers.Main) {
            // Blanks the image source and clicks the last child of the captcha box to ask the page
            // for a new captcha.
            binding?.webView?.loadUrl("javascript:window.onload = (function(){var captchaBlock = document.getElementsByClassName('form-section__captcha-box')[0].childNodes[0]; var retryButton = document.getElementsByClassName('form-section__captcha-box')[0];if(!captchaBlock) return;captchaBlock.firstChild.src = ''; retryButton.lastChild.click();}) ();")
        }
    }

    override fun onAadhaarScreenShown() {
        focusAadhaarCode()
    }

    override fun onCaptchaScreenShown() {
        focusCaptchaCode()
    }

    override fun onOtpScreenShown() {
        focusOtpCode()
    }

    override fun onShareCodeScreenShown() {
        focusShareCode()
    }

    override fun startXmlDownload() {
        // The downloading flag stays raised until onDownloadStart posts a result or the 20-second
        // timeout clears it.
        kycViewModel.xmlDownloading.value = true
        lifecycle.coroutineScope.launch(Dispatchers.Main) {
            delay(2000)
            // Clicks the second button with that class, two seconds after the request, to start
            // the file download on the page.
            binding?.webView?.loadUrl("javascript:(function(){var submitBtn = document.getElementsByClassName('button_btn__HeAxz')[1];if(submitBtn){submitBtn.click();}})();")
        }
        downloadJob?.cancel()
        // Starts over when the download has not arrived within 20 seconds
        downloadJob = lifecycleScope.launch {
            delay(20000)
            restartFromBeginning()
            kycViewModel.xmlDownloading.value = false
        }
    }

    override fun onJsAlert() {
        super.onJsAlert()
    }

    // Confirms the page's prompt about an already active session
    override fun onJsConfirm(
        view: WebView?,
        url: String?,
        message: String?,
        result: JsResult?
    ): Boolean {
        // Only a confirm dialog mentioning an active session is accepted and marked handled; any
        // other dialog returns false and is left to the WebView's default handling.
        return if (message?.contains("active session", true) == true) {
            result?.confirm()
            true
        } else {
            false
        }
    }

    override fun onJsPrompt() {
        super.onJsPrompt()
    }

    override fun onCreateWindow(uri: Uri?, message: Message?) {
        super.onCreateWindow(uri, message)
    }

    /**
     * The first three load errors restart after 4 s; restartFromBeginning counts them. Later
     * errors go to the base handling.
     */
    override fun onReceivedError(errorCode: Int, description: String?, failingUrl: String?) {
        // Compared with the count before restartFromBeginning raises it, so error restarts stop
        // once three attempts have been used.
        if (failureCount < 3) {
            lifecycleScope.launch(Dispatchers.Main) {
                delay(4000)
                restartFromBeginning()
            }
        } else {
            super.onReceivedError(errorCode, description, failingUrl)
        }
    }

    @JavascriptInterface
    fun resentOtpMessageChange(message: String?) {
        // The observer passes null when the resend text is empty, and that leaves the countdown as
        // it is.
        if (message == null) {
            return
        }
        // Digits are kept and joined, so a text such as Resend in 45 seconds gives 45; text with
        // no digits leaves an empty string and throws on toInt.
        val stripped = message.replace("[^0-9]".toRegex(), "")
        try {
            val numeric = stripped.toInt()

            // When the page shows 1, a coroutine later steps the countdown to 0 and then one
            // lower, unless onResendOtp has just set it to 60.
            if (numeric == 1) {
                if (kycViewModel.resendCountdown.value == 60) {
                    return
                }
                lifecycle.coroutineScope.launch {
                    delay(1000)
                    kycViewModel.resendCountdown.value = 0
                    delay(1000)
                    kycViewModel.resendCountdown.value = kycViewModel.resendCountdown.value.minus(1)
                }
            }

            // Every parsed value, including 1, is stored at once, before the stepping coroutine
            // runs.
            kycViewModel.resendCountdown.value = numeric
        } catch (ex: NumberFormatException) {
            // Text without a number leaves the countdown unchanged
        }
    }

    override fun onResendOtp() {
        kycViewModel.otp.value = ""
        // Setting 60 also marks a resend in progress, which resentOtpMessageChange checks before
        // stepping a countdown of 1.
        kycViewModel.resendCountdown.value = 60
        binding?.webView?.loadUrl("javascript:(function(){var submitBtn = document.getElementsByClassName('form-section__resend-otp-button')[0];if(submitBtn){submitBtn.click();}})();")
    }

    override fun setAadhaarCaptcha(aadhaar: String?, captcha: String?) {
        lifecycleScope.launch(Dispatchers.Main) {
            delay(1000)
            // The submit click waits one second, while the OTP observer loop starts at once so it
            // is already polling when the page answers.
            binding?.webView?.loadUrl("javascript:(function(){var submitBtn = document.getElementsByClassName('form-section__button')[0].firstChild;if(submitBtn){submitBtn.click();}})();")
        }

        otpJob = lifecycleScope.launch(Dispatchers.Main) {
            addOtpMessageChangeObserver()
        }
    }

    override fun submitOtp(otp: String) {
        lifecycle.coroutineScope.launch {
            delay(1000)
            // Clicks the OTP submit button one second after the call; the following watchdog
            // reloads and finally fails the flow if no page finishes within 30 seconds.
            binding?.webView?.loadUrl("javascript:window.onload = (function(){var inputElement = document.querySelector('button[class=\"button_btn__A84dV\"]');inputElement.click();}) ();")
        }

        waitForCompletionAndReload()
    }
}
