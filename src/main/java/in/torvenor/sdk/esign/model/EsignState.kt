package `in`.torvenor.sdk.esign.model

import java.io.Serializable

/** Where the eSign flow stood when it ended: the page's last reported state. */
class EsignState(val lastState: TorvenorEsignStateObject?) : Serializable
