package `in`.torvenor.sdk.esign.model

/** The page's request to sign: the document (docId, or sdi when type is "seed") and the eSign XML. */
class EsignEvent(
    val type: String?,
    val sdi: String?,
    val docId: String?,
    val aadhaarId: String?,
    val txnId: String?,
    val xml: String?
)
