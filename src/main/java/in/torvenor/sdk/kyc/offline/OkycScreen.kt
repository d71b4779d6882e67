/*
 * OkycFormFragment maps each value to one screen fragment, tagged by name.
 */
package `in`.torvenor.sdk.kyc.offline

/**
 * The native screen that the offline eKYC form shows over the UIDAI page.
 */
enum class OkycScreen {
    AADHAAR,
    OTP,
    SHARE_CODE
}
