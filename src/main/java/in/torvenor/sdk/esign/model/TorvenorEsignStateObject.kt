package `in`.torvenor.sdk.esign.model

import java.io.Serializable

/** One state the eSign page reported: the screen it shows. */
class TorvenorEsignStateObject(val screen: String?) : Serializable
