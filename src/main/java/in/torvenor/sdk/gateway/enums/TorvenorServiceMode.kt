package `in`.torvenor.sdk.gateway.enums

/** How the signer authenticates: OTP, fingerprint, iris or face. */
enum class TorvenorServiceMode { OTP, FP, IRIS, FACE }
