/*
 * Returns the hosting activity's default view-model factory when invoked; requireActivity throws
 * if the fragment is not attached.
 */
package `in`.torvenor.sdk.kyc.offline.ui

import androidx.fragment.app.Fragment

class ActivityViewModelFactoryProvider(private val fragment: Fragment) : Function0<androidx.lifecycle.ViewModelProvider.Factory> {
    override fun invoke(): androidx.lifecycle.ViewModelProvider.Factory = fragment.requireActivity().defaultViewModelProviderFactory
}
