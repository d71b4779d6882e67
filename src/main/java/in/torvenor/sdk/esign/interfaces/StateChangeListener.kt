package `in`.torvenor.sdk.esign.interfaces

import android.webkit.JavascriptInterface
import `in`.torvenor.sdk.esign.model.EsignState
import `in`.torvenor.sdk.esign.model.TorvenorEsignStateObject
import org.json.JSONObject
import viewmodel.EsignViewModel

/** The page's bridge "androidStateChangeListener": the page reports its state as JSON {"screen": …}. */
class StateChangeListener(private val esignViewModel: EsignViewModel) {

    @JavascriptInterface
    fun onStateChange(state: String) {
        val screen = JSONObject(state).optString("screen").ifEmpty { null }
        esignViewModel.state = EsignState(TorvenorEsignStateObject(screen))
    }
}
