/*
 * A mutable holder filled field by field. screen and step mirror TorvenorStateObject's fields, and
 * errorCode is null rather than 0 when unset.
 */
package `in`.torvenor.sdk.kyc.workflow.model

import androidx.annotation.Keep

/**
 * What the host's WorkflowResponseListener receives when the workflow ends.
 */
@Keep
class WorkflowResponse {
    var code: Int = 0
    var message: String? = null
    var screen: String? = null
    var step: String? = null
    var documentId: String? = null
    var permissions: Array<String>? = null
    var failingUrl: String? = null
    var errorCode: Int? = null
    var stackTrace: String? = null
}
