/*
 * Returns KycViewModelFactory.getInstance() on each invocation, as a no-argument factory supplier.
 */
package `in`.torvenor.sdk.kyc.offline.ui

import viewmodel.KycViewModelFactory

object SharedViewModelFactoryProvider : Function0<androidx.lifecycle.ViewModelProvider.Factory> {
    override fun invoke(): androidx.lifecycle.ViewModelProvider.Factory = KycViewModelFactory.getInstance()
}
