/*
 * Hosts two child fragments: OfflineKycWebView in okyc_web_container, and the native screen
 * matching kycViewModel.screen in okyc_screen_container. The view model is shared with the
 * activity. A property callback on screen swaps the native screen whenever the value changes, and
 * it is registered only for the lifetime of the view.
 */
package `in`.torvenor.sdk.kyc.offline.ui

import android.os.Bundle
import android.os.Looper
import android.view.View
import androidx.databinding.Observable
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import `in`.torvenor.sdk.esign.R
import `in`.torvenor.sdk.kyc.offline.OkycScreen
import zd.KycViewModel

/**
 * The offline eKYC form: OfflineKycWebView works the UIDAI page behind it, and the native screen
 * for kycViewModel.screen is shown on top.
 */
class OkycFormFragment : Fragment(R.layout.fragment_okyc_form) {

    private val kycViewModel by activityViewModels<KycViewModel>()

    private val screenChanged = object : Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
            // The page may change the screen from its bridge thread
            if (Looper.myLooper() == Looper.getMainLooper()) showScreen() else view?.post { showScreen() }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // After recreation the child manager restores the web fragment, so it is added only once.
        // commitNow makes it present before a screen is chosen.
        if (childFragmentManager.findFragmentById(R.id.okyc_web_container) == null) {
            childFragmentManager.beginTransaction().replace(R.id.okyc_web_container, OfflineKycWebView()).commitNow()
        }
        kycViewModel.screen.addOnPropertyChangedCallback(screenChanged)
        showScreen()
    }

    override fun onDestroyView() {
        // Removing the callback here stops later changes from posting to a destroyed view.
        kycViewModel.screen.removeOnPropertyChangedCallback(screenChanged)
        super.onDestroyView()
    }

    private fun showScreen() {
        if (view == null) return
        val screen = kycViewModel.screen.value
        // A screen already shown under its name as tag is kept, so repeated notifications for the
        // same value do not rebuild it.
        if (childFragmentManager.findFragmentByTag(screen.name) != null) return
        val fragment = when (screen) {
            OkycScreen.AADHAAR -> AadhaarScreen()
            OkycScreen.OTP -> OtpScreen()
            OkycScreen.SHARE_CODE -> ShareCodeScreen()
        }
        // commitAllowingStateLoss lets a change that arrives after the state is saved still swap
        // the screen instead of throwing.
        childFragmentManager.beginTransaction().replace(R.id.okyc_screen_container, fragment, screen.name)
            .commitAllowingStateLoss()
    }
}
