package `in`.torvenor.sdk.kyc.offline.ui

import android.os.Bundle
import android.view.View
import androidx.databinding.Observable
import androidx.databinding.ObservableField
import androidx.lifecycle.coroutineScope
import androidx.lifecycle.lifecycleScope
import base.BaseFragment
import com.google.android.material.snackbar.Snackbar
import databinding.AadhaarScreenBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import `in`.torvenor.sdk.esign.R

internal class AadhaarScreen : BaseFragment(R.layout.fragment_aadhaar),
    View.OnFocusChangeListener {
    var binding: AadhaarScreenBinding? = null
        private set

    private fun cursorFocusAadhaarCode() {
        viewLifecycleOwner.lifecycleScope.launch {
            // Clearing the other flag first makes that field's loop stop at its next check, so
            // only one field is kept pressed at a time.
            viewModel.captchaFocus.set(false)
            viewModel.aadhaarFocus.set(true)
            viewModel.resetAadhaar()
            // Keeps the Aadhaar field pressed and its text in sync while it holds the focus
            repeat(9999) {
                // Bounded at 9999 passes of 400 ms, which is about 4000 s or roughly 67 minutes;
                // the loop is also cancelled when the view is destroyed.
                if (!viewModel.aadhaarFocus.get()) return@launch
                delay(400)
                binding?.captchaEditText?.isPressed = false
                binding?.aadhaarEditText?.isPressed = true
                viewModel.aadhaarText.get()?.let {
                    binding?.aadhaarEditText?.setText(it)
                    binding?.aadhaarEditText?.setSelection(it.length)
                }
            }
        }
    }

    private fun cursorFocusCaptcha() {
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.aadhaarFocus.set(false)
            viewModel.captchaFocus.set(true)
            viewModel.resetCaptcha()
            // Keeps the captcha field pressed and its text in sync while it holds the focus
            repeat(9999) {
                // Same bound as the Aadhaar loop, about 67 minutes at 400 ms per pass.
                if (!viewModel.captchaFocus.get()) return@launch
                delay(400)
                binding?.aadhaarEditText?.isPressed = false
                binding?.captchaEditText?.isPressed = true
                viewModel.captchaText.get()?.let {
                    binding?.captchaEditText?.setText(it)
                    binding?.captchaEditText?.setSelection(it.length)
                }
            }
        }
    }

    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        // Only a gain starts a field's loop. On a loss (e.g. to the page, which then takes the
        // typing) the running loop keeps the field pressed until the other field gains focus.
        if (!hasFocus) return
        when (v?.id) {
            binding?.aadhaarEditText?.id -> cursorFocusAadhaarCode()
            binding?.captchaEditText?.id -> cursorFocusCaptcha()
        }
    }

    override fun onResume() {
        super.onResume()
        lifecycle.coroutineScope.launch(Dispatchers.Main) {
            viewModel.resetAadhaar()
        }
    }

    private val observer = object : Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
            (sender as ObservableField<*>).get()?.let {
                binding?.snackbarContainer?.let { view ->
                    Snackbar.make(view, it.toString(), Snackbar.LENGTH_SHORT).apply {
                        show()
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // One observer serves both messages and is removed in onStop, so snackbars appear only
        // while the screen is started.
        viewModel.aadhaarMessage.addOnPropertyChangedCallback(observer)
        viewModel.captchaMessage.addOnPropertyChangedCallback(observer)
    }

    override fun onStop() {
        viewModel.aadhaarMessage.removeOnPropertyChangedCallback(observer)
        viewModel.captchaMessage.removeOnPropertyChangedCallback(observer)
        super.onStop()
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = AadhaarScreenBinding.bind(view).also {
            it.viewModel = viewModel
            it.aadhaarEditText?.onFocusChangeListener = this
            it.captchaEditText?.onFocusChangeListener = this
        }

        viewModel.busy.set(false)
        viewModel.aadhaarFocus.set(true)
        binding?.aadhaarEditText?.let {
            it.isPressed = true
            // isPressed was just set, so this depends only on aadhaarText being non-null.
            if (viewModel.aadhaarText.get() != null && it.isPressed) {
                cursorFocusAadhaarCode()
            }
        }
    }
}
