/*
 * Keeps the eSign flow's event and state across configuration changes. state and pendingFaceCheck
 * are volatile, so writes from another thread are seen.
 */
package viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import `in`.torvenor.sdk.esign.model.EsignEvent
import `in`.torvenor.sdk.esign.model.EsignState

/** The eSign flow's state across the page, the eSign app and the face-app check. */
class EsignViewModel : ViewModel() {
    var event: EsignEvent? = null
    @Volatile
    var state: EsignState? = null
    /** Set while the face authentication app is being installed; onResume checks again. */
    @Volatile
    var pendingFaceCheck = false

    companion object {
        /**
         * One factory shared by all callers, which makes a fresh EsignViewModel for each new
         * store.
         */
        val factory = viewModelFactory { initializer { EsignViewModel() } }
    }
}
