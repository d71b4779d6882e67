/*
 * Shows the share-code entry screen bound to the view model and mirrors its share code into the
 * input. Focus changes, each resume and the polling loop ask the model to refresh its share-code
 * state. The binding lives from onViewCreated to onDestroyView.
 */
package `in`.torvenor.sdk.kyc.offline.ui

import android.os.Bundle
import android.view.View
import androidx.lifecycle.coroutineScope
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import res.LayoutIds
import bindings.ShareCodeScreenBinding
import base.BaseFragment

class ShareCodeScreen : BaseFragment(LayoutIds.shareCodeScreen), View.OnFocusChangeListener {
    var binding: ShareCodeScreenBinding? = null
        private set

    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        // Runs on the main thread in the fragment lifecycle scope, for focus gained and lost
        // alike.
        lifecycle.coroutineScope.launch(Dispatchers.Main) {
            viewModel().refreshShareCodeState()
        }
    }

    override fun onResume() {
        super.onResume()
        viewModel().refreshShareCodeState()
    }

    override fun onDestroyView() {
        // Dropped so later focus callbacks find no view.
        binding = null
        super.onDestroyView()
    }

    override
    fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        this.binding = ShareCodeScreenBinding.bind(view).apply {
            setViewModel(viewModel())
        }
        binding?.shareCodeInput?.onFocusChangeListener = this
        // Mirrors the share code every 400 ms, 9999 times (about 67 minutes), while the view
        // lives; a null code leaves the field unchanged.
        viewLifecycleOwner.lifecycleScope.launch {
            repeat(9999) {
                delay(400)
                with(binding){
                    this?.shareCodeInput?.isPressed = true
                    val code = viewModel().shareCode().value
                    if(code != null){
                        this?.shareCodeInput?.setText(code)
                        this?.shareCodeInput?.setSelection(code.length)
                    }
                    // Checked on each tick, so while the field keeps focus the state is refreshed
                    // about every 400 ms.
                    if(this?.shareCodeInput?.isFocused == true) {
                        viewModel().refreshShareCodeState()
                    }
                }
            }
        }
    }
}
