/*
 * Carries calls from the workflow page's JavaScript into the SDK. State and camera-state strings
 * are parsed on the calling thread and written to WorkflowViewModel and TorvenorViewModel before
 * anything is posted. The main-thread callbacks therefore find those models already updated. The
 * other methods only forward to WorkflowCallbacks through mainHandler, except getUpiAppsJson,
 * which must return a value to the page.
 */
package `in`.torvenor.sdk.kyc.workflow.interfaces

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import callbacks.WorkflowCallbacks
import `in`.torvenor.sdk.gateway.viewmodel.TorvenorViewModel
import `in`.torvenor.sdk.kyc.workflow.TorvenorStateObject
import org.json.JSONObject
import state.CameraState
import state.WorkflowViewModel

/**
 * The workflow page's bridge, added to the WebView as "androidKycListener". The page calls it on
 * the WebView's bridge thread: states are stored at once, and the callbacks that touch the UI run
 * on the main thread.
 */
class AndroidKycListener(
    private val workflowViewModel: WorkflowViewModel,
    private val torvenorViewModel: TorvenorViewModel,
    private val callbacks: WorkflowCallbacks
) {
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * lastState is the page's state as JSON, e.g. {"screen":"selfie","step":"2"}; a counter of -1
     * means no failure.
     */
    @JavascriptInterface
    fun onStateChanged(counter: Int, lastState: String) {
        // A string that is not a JSON object throws JSONException here, before any state is
        // stored.
        val json = JSONObject(lastState)
        // A missing key becomes null rather than an empty string.
        val state = TorvenorStateObject(json.optString("screen", null), json.optString("step", null))
        workflowViewModel.lastState = state
        torvenorViewModel.currentState.set(state)
        // The callback receives the raw JSON string, not the parsed object.
        mainHandler.post { callbacks.onStateChanged(counter, lastState) }
    }

    /** The capture screen the page's next capture chooser opens, as JSON. */
    @JavascriptInterface
    fun setCameraState(cameraState: String) {
        // Stored only; no callback is made.
        workflowViewModel.cameraState = CameraState(JSONObject(cameraState))
    }

    @JavascriptInterface
    fun onSuccess() {
        mainHandler.post { callbacks.onSuccess() }
    }

    @JavascriptInterface
    fun openExternalUrl(url: String) {
        mainHandler.post { callbacks.openExternalUrl(url) }
    }

    @JavascriptInterface
    fun launchUpiApp(packageName: String, url: String) {
        mainHandler.post { callbacks.launchUpiApp(packageName, url) }
    }

    /** Answered on the calling thread: the page reads the returned JSON. */
    @JavascriptInterface
    fun getUpiAppsJson(url: String): String? = callbacks.getUpiAppsJson(url)
}
