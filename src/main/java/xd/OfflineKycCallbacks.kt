/*
 * The path from KycViewModel back to the page: attachCallbacks installs an implementation, and the
 * view model's screen and captcha methods call it.
 */
package xd

/**
 * What the native offline eKYC screens ask of the UIDAI page behind them.
 */
interface OfflineKycCallbacks {
    fun onAadhaarScreenShown()

    fun onCaptchaScreenShown()

    fun onOtpScreenShown()

    fun onShareCodeScreenShown()

    fun onRefreshCaptcha()

    fun setAadhaarCaptcha(aadhaar: String?, captcha: String?)

    fun submitOtp(otp: String)

    fun onResendOtp()

    fun startXmlDownload()
}
