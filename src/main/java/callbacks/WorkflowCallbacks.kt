package callbacks

/**
 * What the workflow page asks of its fragment through AndroidKycListener.
 */
interface WorkflowCallbacks {
    fun openExternalUrl(url: String)
    fun onSuccess()
    fun launchUpiApp(packageName: String, url: String)
    fun onStateChanged(counter: Int, lastState: String)
    fun getUpiAppsJson(url: String): String?
}
