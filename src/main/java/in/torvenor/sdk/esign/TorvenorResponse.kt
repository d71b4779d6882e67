/*
 * A mutable result holder with a code plus optional message, screen, ids, failure details and the
 * page's last state; every field starts as 0 or null.
 */
package `in`.torvenor.sdk.esign

import `in`.torvenor.sdk.esign.model.EsignState

/** The outcome of an eSign flow, handed to [TorvenorResponseListener]. */
class TorvenorResponse {
    var code: Int = 0
    var message: String? = null
    var screen: String? = null
    var documentId: String? = null
    var txnId: String? = null
    var npciTxnId: String? = null
    var failingUrl: String? = null
    var errorCode: Int? = null
    var stackTrace: String? = null
    var esignState: EsignState? = null
}
