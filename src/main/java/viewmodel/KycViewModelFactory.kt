/*
 * A singleton factory for the offline eKYC screens' view model.
 */
package viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import zd.KycViewModel

/**
 * Makes the offline eKYC screens' KycViewModel. One instance serves every screen.
 */
class KycViewModelFactory private constructor() : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = KycViewModel() as T

    companion object {
        private val instance = KycViewModelFactory()

        fun getInstance(): KycViewModelFactory = instance
    }
}
