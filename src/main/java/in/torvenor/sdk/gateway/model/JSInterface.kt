package `in`.torvenor.sdk.gateway.model

/** An object added to the page's WebView under [name]. */
class JSInterface(val name: String, val obj: Any)
