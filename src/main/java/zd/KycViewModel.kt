/*
 * Holds the flow's state as observable fields that the screens bind to and the page's writer sets.
 * Screen actions go the other way, through the attached OfflineKycCallbacks. Callbacks must be
 * attached first, because every forwarding method does nothing while none is set. ObservableValue
 * adds a value property over get and set, so Kotlin code can read it like a plain property.
 */
package zd

import android.graphics.Bitmap
import androidx.databinding.ObservableBoolean
import androidx.databinding.ObservableField
import androidx.lifecycle.ViewModel
import `in`.torvenor.sdk.kyc.offline.OkycScreen
import xd.OfflineKycCallbacks

/**
 * State of the offline eKYC flow, shared by OfflineKycWebView, which writes what the UIDAI page
 * reports (often from the page's bridge thread), and the native screens, which show it.
 */
class KycViewModel : ViewModel() {

    /**
     * The flow starts on the Aadhaar screen.
     */
    val screen = ObservableValue(OkycScreen.AADHAAR)

    // What the page reports as typed into its fields; the screens mirror it
    val aadhaarNumber = ObservableValue<String?>(null)
    val captchaText = ObservableValue<String?>(null)
    val otp = ObservableValue<String?>(null)
    val shareCode = ObservableValue<String?>(null)

    val captchaImage = ObservableValue<Bitmap?>(null)
    val captchaRefreshNeeded = ObservableValue(false)
    val errorMessage = ObservableValue<String?>(null)
    val otpMessage = ObservableValue<String?>(null)
    val statusMessage = ObservableValue<String?>(null)
    val otpSent = ObservableValue(false)
    val resendCountdown = ObservableValue(0)
    val loggedIn = ObservableValue(false)
    val offlineEnabled = ObservableValue(true)
    val xmlDownloading = ObservableValue(false)

    /**
     * Plain observable types rather than ObservableValue, so they are read and written with get
     * and set.
     */
    val aadhaarFocus = ObservableBoolean()
    val captchaFocus = ObservableBoolean()
    val busy = ObservableBoolean()
    val aadhaarMessage = ObservableField<String>()

    /** The Aadhaar screen's field shows the number the page reports. */
    val aadhaarText get() = aadhaarNumber

    /** The page's error text is the captcha screen's message. */
    val captchaMessage get() = errorMessage

    var callbacks: OfflineKycCallbacks? = null
        /**
         * Only attachCallbacks changes it, and a later attach replaces the earlier one.
         */
        private set

    fun attachCallbacks(callbacks: OfflineKycCallbacks) {
        this.callbacks = callbacks
    }

    /**
     * Method forms of the same fields, for callers that use method syntax.
     */
    fun errorMessage(): ObservableValue<String?> = errorMessage

    fun otp(): ObservableValue<String?> = otp

    fun shareCode(): ObservableValue<String?> = shareCode

    // Each screen state moves the page's focus to the matching field
    fun resetAadhaar() {
        callbacks?.onAadhaarScreenShown()
    }

    fun resetCaptcha() {
        callbacks?.onCaptchaScreenShown()
    }

    fun refreshOtpState() {
        callbacks?.onOtpScreenShown()
    }

    fun refreshShareCodeState() {
        callbacks?.onShareCodeScreenShown()
    }

    /** Asks the page for a new captcha; the typed captcha is cleared when it arrives. */
    fun refreshCaptcha() {
        // The flag is raised before the request, so an answer that comes back at once already
        // finds it set. It is set even when no callbacks are attached.
        captchaRefreshNeeded.value = true
        callbacks?.onRefreshCaptcha()
    }
}

/**
 * An ObservableField that is also read and written as value, from any thread. Callbacks run on
 * the writer's thread.
 */
class ObservableValue<T>(initial: T) : ObservableField<T>(initial) {
    /**
     * Inside the accessors, get() and set() are ObservableField's own methods, so the property
     * neither recurses nor keeps a second copy.
     */
    var value: T
        get() = get()
        set(value) = set(value)
}
