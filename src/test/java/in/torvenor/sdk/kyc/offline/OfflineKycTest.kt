/*
 * Drives the offline eKYC flow end to end under Robolectric. A host activity starts a
 * TorvenorOkycSession, and the TorvenorActivity is built from the intent that start recorded. The
 * tests then reach the OfflineKycWebView fragment and its form's screens through nested fragment
 * managers. Page events are fed in by calling the fragment's bridge methods and hooks directly.
 * The screens' effect on the page is read from the WebView's last loaded URL, and time is moved by
 * idling the main looper. Each test ends by checking the screen shown, KycViewModel state, or the
 * single response delivered back to the host.
 */
package `in`.torvenor.sdk.kyc.offline

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.util.Base64
import android.webkit.WebResourceRequest
import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import `in`.torvenor.sdk.esign.R
import `in`.torvenor.sdk.gateway.TorvenorActivity
import `in`.torvenor.sdk.gateway.enums.TorvenorEnvironment
import `in`.torvenor.sdk.gateway.model.TorvenorConfig
import `in`.torvenor.sdk.kyc.TorvenorOkycSession
import `in`.torvenor.sdk.kyc.offline.model.OKycResponse
import `in`.torvenor.sdk.kyc.offline.ui.AadhaarScreen
import `in`.torvenor.sdk.kyc.offline.ui.OfflineKycWebView
import `in`.torvenor.sdk.kyc.offline.ui.OkycFormFragment
import `in`.torvenor.sdk.kyc.offline.ui.OtpScreen
import `in`.torvenor.sdk.kyc.offline.ui.ShareCodeScreen
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.ref.WeakReference
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import zd.KycViewModel

/**
 * The offline eKYC flow, from a host activity. Robolectric's WebView runs no script, so the
 * tests play the UIDAI site by calling OfflineKycWebView's bridge methods and hooks.
 */
@RunWith(RobolectricTestRunner::class)
class OfflineKycTest {

    /**
     * Stands in for an app using the SDK; init gets only the activity, which also implements
     * OKycResponseListener, so every result lands in responses.
     */
    class HostActivity : ComponentActivity(), OKycResponseListener {
        val session = TorvenorOkycSession()
        val responses = mutableListOf<OKycResponse>()

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // init runs in onCreate, with the SANDBOX environment, before the test's start() calls
            // session.start.
            session.init(this, TorvenorConfig().apply { environment = TorvenorEnvironment.SANDBOX })
        }

        /**
         * Success and failure go to the same list, so result() can take its single entry whichever
         * way the flow ended.
         */
        override fun onOKycSuccess(response: OKycResponse) { responses += response }

        override fun onOKycFailure(response: OKycResponse) { responses += response }
    }

    private lateinit var host: HostActivity
    private lateinit var launch: Intent
    private lateinit var activity: TorvenorActivity
    private lateinit var web: OfflineKycWebView
    private lateinit var model: KycViewModel

    @Before
    fun start() {
        // setup() takes the host through create, start and resume. session.start then starts an
        // activity for result, which Robolectric records in the shadow instead of launching.
        host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        host.session.start()
        launch = shadowOf(host).nextStartedActivityForResult.intent
        // The flow activity is built by hand from that recorded intent, so it gets the same extras
        // the session put in it.
        activity = Robolectric.buildActivity(TorvenorActivity::class.java, launch).setup().get()
        // The form sits two navigation levels down: the activity's primary navigation fragment is
        // the nav host, and that fragment's own primary navigation fragment is the
        // OkycFormFragment. The cast fails if another destination is showing.
        val form = activity.supportFragmentManager.primaryNavigationFragment!!
            .childFragmentManager.primaryNavigationFragment as OkycFormFragment
        web = form.childFragmentManager.findFragmentById(R.id.okyc_web_container) as OfflineKycWebView
        // Taken from the activity's ViewModelProvider; the tests read captcha and resend countdown
        // state from it.
        model = ViewModelProvider(activity)[KycViewModel::class.java]
        // Runs the tasks posted during setup before any test step.
        idle(0)
    }

    /**
     * Advances the main looper's clock by millis and runs every task due by then; idle(0) runs
     * only what is already due.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun form() = web.requireParentFragment()

    /**
     * The reified cast is checked, so it throws if another screen is in the container; a bare call
     * therefore works as an assertion of the current screen.
     */
    private inline fun <reified T : Fragment> screen(): T =
        form().childFragmentManager.findFragmentById(R.id.okyc_screen_container) as T

    /**
     * The screens act on the page by loading script into the WebView, so tests check substrings of
     * Robolectric's record of the last loaded URL. The fragment's binding must still be set.
     */
    private fun pageScript(): String = shadowOf(web.binding!!.webView).lastLoadedUrl

    /**
     * Only the URL matters to the shouldInterceptRequest calls here; the rest answers as a plain
     * GET sub-resource request with no headers.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Encodes a real 120 by 40 black JPEG, so the Aadhaar screen can decode a bitmap from it.
     * NO_WRAP keeps the base64 on one line for the data URL.
     */
    private fun captchaDataUrl(): String {
        val out = ByteArrayOutputStream()
        ImageIO.write(BufferedImage(120, 40, BufferedImage.TYPE_INT_RGB), "jpg", out)
        return "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    /** Hands TorvenorActivity's result back to the host, as the system does once it finishes. */
    private fun result(): OKycResponse {
        // Fails unless the flow has already called finish.
        assertTrue(activity.isFinishing)
        shadowOf(host).receiveResult(launch, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
        // single() also fails if the host heard nothing, or heard more than one response.
        return host.responses.single()
    }

    private fun toOtpScreen() {
        // A null first argument with the page's success text moves the form to the OTP screen;
        // idling 100 ms lets that switch run.
        web.messageChange(null, "Successfully Generated One Time Password (OTP) for the Aadhaar number")
        idle(100)
    }

    @Test
    fun offlineEkycRunsFromAadhaarToTheSavedFile() {
        // Plays the page loading and its login button, then the captcha request, the captcha
        // image, and the values the page reports for the Aadhaar number and captcha.
        web.onPageFinished("https://myaadhaar.uidai.gov.in/")
        web.buttonClicked("login")
        web.shouldInterceptRequest(request("https://tathya.uidai.gov.in/api/generateCaptcha"), null)
        web.setCaptcha(captchaDataUrl())
        web.aadhaarNumber("999988887777")
        web.captchaNumber("x7Yz2")
        idle(100)
        val aadhaar = screen<AadhaarScreen>().binding!!
        assertNotNull((aadhaar.captchaImage.drawable as BitmapDrawable).bitmap)
        // Gaining focus starts the screen's loop; after 500 ms the field holds the captcha text
        // the page reported.
        aadhaar.captchaEditText.requestFocus()
        idle(500)
        assertEquals("x7Yz2", aadhaar.captchaEditText.text.toString())
        // After 1000 ms, the last script loaded into the page names the page's OTP button class.
        aadhaar.getOtpButton.performClick()
        idle(1000)
        assertTrue(pageScript().contains("form-section__button"))

        toOtpScreen()
        web.getOtp("123456")
        idle(500)
        val otp = screen<OtpScreen>().binding!!
        assertEquals("123456", otp.otpInput.text.toString())
        otp.submitOtpButton.performClick()
        idle(1000)
        assertTrue(pageScript().contains("button_btn__A84dV"))

        // A load of the redirect address followed by the offline ekyc button plays the step after
        // login, which brings up the share code screen.
        web.onPageFinished("https://myaadhaar.uidai.gov.in/auth/redirect?code=1")
        web.buttonClicked("offline ekyc")
        web.shareCode("4321")
        idle(500)
        val shareCode = screen<ShareCodeScreen>().binding!!
        assertEquals("4321", shareCode.shareCodeInput.text.toString())
        shareCode.downloadButton.performClick()
        idle(2000)
        assertTrue(pageScript().contains("button_btn__HeAxz')[1]"))

        val pdf = "%PDF-1.4 offline eKYC".toByteArray()
        // The download arrives as a base64 data URL. The flow writes its decoded bytes to a file,
        // whose contents must equal pdf, and returns that path as aadhaarXML with code 1001 and
        // the share code 4321.
        web.onDownloadStart("data:application/pdf;base64," + Base64.encodeToString(pdf, Base64.NO_WRAP), null, null, "application/pdf", 0)
        idle(0)
        val response = result()
        assertEquals(1001, response.code)
        assertEquals("4321", response.shareCode)
        assertTrue(pdf.contentEquals(File(response.aadhaarXML!!.path!!).readBytes()))
    }

    @Test
    fun exceededOtpLimitEndsInFailure1002() {
        toOtpScreen()
        // Here the error text comes as the first argument; it ends the flow with errorCode 1002
        // and the same text as message.
        web.messageChange("Exceeded maximum OTP generation limit", null)
        idle(0)
        val response = result()
        assertEquals(1002, response.errorCode)
        assertEquals("Exceeded maximum OTP generation limit", response.message)
    }

    @Test
    fun aListenerPassedOnItsOwnHearsTheResult() {
        // Only create() is called, so init below runs after onCreate but before start and resume.
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).create()
        val activity = controller.get()
        val heard = mutableListOf<OKycResponse>()
        val session = TorvenorOkycSession()
        // The listener is a separate object from the activity. Nothing in the test keeps a
        // reference to it, only to the heard list it fills.
        session.init(activity, TorvenorConfig().apply { environment = TorvenorEnvironment.SANDBOX }, object : OKycResponseListener {
            override fun onOKycSuccess(response: OKycResponse) { heard += response }
            override fun onOKycFailure(response: OKycResponse) { heard += response }
        })
        controller.start().resume()
        session.start()
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        // Calls System.gc until a fresh unreferenced object is cleared, so at least one collection
        // has run before the result arrives. The assertion therefore shows the listener stayed
        // reachable through the session.
        val collected = WeakReference(Any())
        while (collected.get() != null) System.gc()
        // Delivers result code 1002 with no data intent straight to the activity; the session
        // turns it into a failure with errorCode 1002.
        shadowOf(activity).receiveResult(request, 1002, null)
        assertEquals(1002, heard.single().errorCode)
    }

    @Test
    fun invalidOtpReturnsToTheAadhaarScreen() {
        web.setCaptcha(captchaDataUrl())
        web.captchaNumber("x7Yz2")
        toOtpScreen()
        screen<OtpScreen>()
        // Invalid OTP returns the form to the Aadhaar screen and clears the captcha image and
        // typed captcha, without finishing the activity.
        web.messageChange("Invalid OTP", null)
        idle(100)
        screen<AadhaarScreen>()
        assertNull(model.captchaImage.value)
        assertEquals("", model.captchaText.value)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun fourthRestartClosesAsFailed() {
        toOtpScreen()
        // Three HTML errors restart the flow on the Aadhaar screen with its waiting status; the
        // fourth finishes it with errorCode 1002.
        repeat(3) { web.onHTMLError() }
        idle(100)
        assertEquals(activity.getString(R.string.waiting_for_all_details_to_be_filled_meaage),
            screen<AadhaarScreen>().binding!!.statusText.text.toString())
        assertFalse(activity.isFinishing)
        web.onHTMLError()
        idle(0)
        assertEquals(1002, result().errorCode)
    }

    @Test
    fun threeLoadErrorsRestartAndTheFourthFails() {
        repeat(3) {
            // Each load error leaves the flow open. Idling 4100 ms lets whatever the flow
            // schedules in response run before the next error arrives.
            web.onReceivedError(-2, "net::ERR_NAME_NOT_RESOLVED", "https://myaadhaar.uidai.gov.in/")
            idle(4100)
            assertFalse(activity.isFinishing)
        }
        web.onReceivedError(-2, "net::ERR_NAME_NOT_RESOLVED", "https://myaadhaar.uidai.gov.in/")
        idle(0)
        // After the fourth error, the failure shows as code 1002 on the response.
        assertEquals(1002, result().code)
    }

    @Test
    fun screenLoopsStartOnFocusGainAndEndWithTheView() {
        // Moving from the captcha field to the refresh button does not send the page back to the field
        val aadhaar = screen<AadhaarScreen>().binding!!
        aadhaar.captchaEditText.requestFocus()
        idle(500)
        aadhaar.refreshCaptchaButton.requestFocus()
        aadhaar.refreshCaptchaButton.performClick()
        idle(500)
        assertTrue(pageScript().contains("retryButton.lastChild.click()"))

        // A screen whose view is destroyed (the fragment stays) stops writing to the old view
        fun dropView(screen: Fragment) = form().childFragmentManager.beginTransaction().detach(screen).commitNow()
        dropView(screen<AadhaarScreen>())
        web.captchaNumber("x7Yz2")
        idle(500)
        // The old binding keeps whatever was written to it, so an empty field shows the loop
        // stopped once the view went.
        assertEquals("", aadhaar.captchaEditText.text.toString())
        toOtpScreen()
        val otp = screen<OtpScreen>().binding!!.otpInput
        dropView(screen<OtpScreen>())
        web.getOtp("123456")
        idle(500)
        assertEquals("", otp.text.toString())
        // Reaching the share code screen here needs only the button event, not a page load.
        web.buttonClicked("offline ekyc")
        idle(100)
        val shareCode = screen<ShareCodeScreen>().binding!!.shareCodeInput
        dropView(screen<ShareCodeScreen>())
        web.shareCode("4321")
        idle(500)
        assertEquals("", shareCode.text.toString())
    }

    @Test
    fun resendOtpFollowsThePageCountdown() {
        toOtpScreen()
        val resend = screen<OtpScreen>().binding!!.resendOtpButton
        // The page's countdown text disables the button and is shown shortened, so 45 sec becomes
        // 45 s.
        web.resentOtpMessageChange("Resend OTP in 45 sec")
        assertFalse(resend.isEnabled)
        assertEquals("Resend OTP in 45 s", resend.text.toString())
        web.resentOtpMessageChange("Resend OTP in 1 sec")
        // After the 1 sec tick and 3000 ms, the countdown has run out and the button is enabled
        // again.
        idle(3000)
        assertTrue(resend.isEnabled)
        resend.performClick()
        // Clicking disables the button at once and loads the page's resend script.
        assertFalse(resend.isEnabled)
        assertTrue(pageScript().contains("form-section__resend-otp-button"))
        // A last tick of the old countdown that arrives after the resend is ignored
        web.resentOtpMessageChange("Resend OTP in 1 sec")
        idle(2000)
        // resendCountdown reads 60, not the stale 1 from the old countdown's last tick.
        assertEquals(60, model.resendCountdown.value)
    }

    @Test
    fun captchaRefreshWaitsForThePollAndClearsTheTypedCaptcha() {
        val refresh = screen<AadhaarScreen>().binding!!.refreshCaptchaButton
        val captcha = captchaDataUrl()
        // The captcha request starts a poll that the first setCaptcha answers. The second
        // setCaptcha, with the same image, leaves the typed captcha alone.
        web.shouldInterceptRequest(request("https://tathya.uidai.gov.in/api/generateCaptcha"), null)
        web.setCaptcha(captcha)
        web.captchaNumber("x7Yz2")
        web.setCaptcha(captcha)
        assertEquals("x7Yz2", model.captchaText.value)
        // Refresh clears the image and clicks the page's retry button; the image that follows then
        // clears the typed captcha.
        refresh.performClick()
        idle(100)
        assertNull(model.captchaImage.value)
        assertTrue(pageScript().contains("retryButton.lastChild.click()"))
        web.setCaptcha(captcha)
        assertEquals("", model.captchaText.value)
        // While a new captcha is still being polled for, a refresh is ignored
        web.shouldInterceptRequest(request("https://tathya.uidai.gov.in/api/generateCaptcha"), null)
        // The intercepted request has started a new poll, so this refresh is dropped and the image
        // stays.
        refresh.performClick()
        idle(100)
        assertNotNull(model.captchaImage.value)
    }
}
