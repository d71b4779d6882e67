package cancel

import `in`.torvenor.sdk.esign.R

/** String ids of the question asked before a flow is cancelled. */
object CancelMessage {
    val DEFAULT = R.string.cancelMessage
}
