/*
 * Shows the OTP entry screen bound to the view model and keeps the input mirrored from that model.
 * Gaining or losing focus and each resume ask the model to refresh its OTP state. Error messages
 * from the model appear as snackbars only between onStart and onStop. The binding lives from
 * onViewCreated to onDestroyView, and every use of it is null-safe.
 */
package `in`.torvenor.sdk.kyc.offline.ui

import android.os.Bundle
import android.view.View
import androidx.databinding.Observable
import androidx.databinding.ObservableField
import androidx.lifecycle.coroutineScope
import androidx.lifecycle.lifecycleScope
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import res.LayoutIds
import bindings.OtpScreenBinding
import base.BaseFragment

class OtpScreen : BaseFragment(LayoutIds.otpScreen), View.OnFocusChangeListener {
    var binding: OtpScreenBinding? = null
        private set
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        // Runs in the fragment lifecycle scope, so the refresh is cancelled once the fragment is
        // destroyed; it fires on both gaining and losing focus.
        lifecycle.coroutineScope.launch {
            viewModel().refreshOtpState()
        }
    }

    override fun onResume() {
        super.onResume()
        viewModel().refreshOtpState()
    }

    override fun onStart() {
        super.onStart()
        viewModel().errorMessage().addOnPropertyChangedCallback(errorMessageCallback)
    }

    override fun onStop() {
        // Removed before super.onStop, so a stopped fragment shows no snackbars.
        viewModel().errorMessage().removeOnPropertyChangedCallback(errorMessageCallback)
        super.onStop()
    }

    override fun onDestroyView() {
        // Cleared so the binding does not hold the destroyed view; later callbacks see null and
        // skip their work.
        binding = null
        super.onDestroyView()
    }

    override
fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        this.binding = OtpScreenBinding.bind(view).apply {
            setViewModel(viewModel())
        }

        binding?.otpInput?.onFocusChangeListener = this
        // Copies the view model's OTP into the field every 400 ms, 9999 times (about 67 minutes),
        // while the view lives; a null OTP leaves the field unchanged.
        viewLifecycleOwner.lifecycleScope.launch {
            repeat(9999) {
                delay(400)
                with(binding){
                    this?.otpInput?.isPressed = true
                    val otp = viewModel().otp().value
                    if(otp != null){
                       this?.otpInput?.setText(otp)
                        this?.otpInput?.setSelection(otp.length)
                    }
                }
            }
        }
        // Handles an input that already has focus, since setting the listener does not report
        // focus held before it.
        if(binding?.otpInput?.isFocused == true) {
            viewModel().refreshOtpState()
        }
    }

    private val errorMessageCallback = object : Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
            // Assumes the sender is an ObservableField; a null value shows nothing.
            val errorMessage = (sender as ObservableField<*>).get()
            errorMessage?.let {
                binding?.rootLayout?.let { layout ->
                    Snackbar.make(
                        layout,
                        errorMessage.toString(),
                        Snackbar.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }
}
