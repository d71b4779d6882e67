/*
 * Carries the latest page state and the requested capture screen from the bridge to the screens.
 * Both fields are volatile, so a write on the bridge thread is seen by readers on the main thread.
 */
package state

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import `in`.torvenor.sdk.kyc.workflow.TorvenorStateObject

/**
 * The workflow page's state as its bridge reports it. Written from the page's bridge thread.
 */
class WorkflowViewModel : ViewModel() {

    @Volatile
    var lastState: TorvenorStateObject? = null

    /** The capture screen the page asks for; set before the page opens a capture chooser. */
    @Volatile
    var cameraState: CameraState? = null

    companion object {
        /**
         * Each call makes a new factory; instances are shared only through the ViewModelStore they
         * are requested from.
         */
        fun factory(): ViewModelProvider.Factory = viewModelFactory { initializer { WorkflowViewModel() } }
    }
}
