/*
 * Returns the hosting activity's view-model store when invoked, so view models live in activity
 * scope.
 */
package `in`.torvenor.sdk.kyc.offline.ui

import androidx.fragment.app.Fragment

class ActivityViewModelStoreProvider(private val fragment: Fragment) : Function0<androidx.lifecycle.ViewModelStore> {
    override fun invoke(): androidx.lifecycle.ViewModelStore = fragment.requireActivity().viewModelStore
}
