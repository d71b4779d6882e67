package base

import androidx.fragment.app.createViewModelLazy
import `in`.torvenor.sdk.kyc.offline.ui.ActivityCreationExtrasProvider
import `in`.torvenor.sdk.kyc.offline.ui.ActivityViewModelStoreProvider
import `in`.torvenor.sdk.kyc.offline.ui.SharedViewModelFactoryProvider
import zd.KycViewModel

/**
 * A screen of the offline eKYC form. All screens share the activity's KycViewModel, the same one
 * that OfflineKycWebView writes.
 */
abstract class BaseFragment(layoutId: Int) : `in`.torvenor.sdk.gateway.ui.BaseFragment(layoutId) {

    val viewModel: KycViewModel by createViewModelLazy(
        KycViewModel::class,
        ActivityViewModelStoreProvider(this),
        ActivityCreationExtrasProvider(null, this),
        SharedViewModelFactoryProvider
    )

    fun viewModel(): KycViewModel = viewModel
}
