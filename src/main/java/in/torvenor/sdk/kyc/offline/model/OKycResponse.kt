/*
 * A mutable holder the flow fills field by field; fields left unset keep 0 or null. @Keep
 * preserves it under shrinking.
 */
package `in`.torvenor.sdk.kyc.offline.model

import android.net.Uri
import androidx.annotation.Keep

/**
 * Result of an offline eKYC flow: code 1001 with the share code and the saved file on success,
 * otherwise errorCode.
 */
@Keep
class OKycResponse {
    var code: Int = 0
    var message: String? = null
    var shareCode: String? = null
    var aadhaarXML: Uri? = null
    var errorCode: Int = 0
}
