/*
 * Acts as a no-argument function that, on each call, returns the factory built by
 * WebViewModel.provideFactory.
 */
package `in`.torvenor.sdk.gateway.ui

import androidx.lifecycle.ViewModelProvider
import `in`.torvenor.sdk.gateway.viewmodel.WebViewModel
import kotlin.jvm.functions.Function0

internal object WebviewFragmentViewModelProvider : Function0<ViewModelProvider.Factory> {
    override
    operator
    fun invoke(): ViewModelProvider.Factory = WebViewModel.provideFactory()
}
