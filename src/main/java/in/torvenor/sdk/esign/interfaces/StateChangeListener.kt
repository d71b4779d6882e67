/*
 * Turns each state report into an EsignState and stores it in two places: the eSign view model and
 * the gateway view model's currentState, which the activity reads when a toolbar item is clicked.
 */
package `in`.torvenor.sdk.esign.interfaces

import android.webkit.JavascriptInterface
import `in`.torvenor.sdk.esign.model.EsignState
import `in`.torvenor.sdk.esign.model.TorvenorEsignStateObject
import `in`.torvenor.sdk.gateway.viewmodel.TorvenorViewModel
import org.json.JSONObject
import viewmodel.EsignViewModel

/**
 * The page's bridge "androidStateChangeListener": the page reports its state as JSON {"screen": …};
 * it is also the activity's current state, which the toolbar's clicks hand to the host.
 */
class StateChangeListener(private val esignViewModel: EsignViewModel, private val torvenorViewModel: TorvenorViewModel) {

    @JavascriptInterface
    fun onStateChange(state: String) {
        // A missing or empty "screen" becomes null, while malformed JSON throws JSONException out
        // of the bridge call.
        val screen = JSONObject(state).optString("screen").ifEmpty { null }
        esignViewModel.state = EsignState(TorvenorEsignStateObject(screen))
        torvenorViewModel.currentState.set(esignViewModel.state?.lastState)
    }
}
