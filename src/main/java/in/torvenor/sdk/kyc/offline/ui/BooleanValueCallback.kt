/*
 * Turns a web view's string callback into a coroutine resume: text reading "true" in any case
 * gives true, and null or other text gives false.
 */
package `in`.torvenor.sdk.kyc.offline.ui

import android.webkit.ValueCallback
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class BooleanValueCallback(private val continuation: Continuation<Boolean>) : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
        continuation.resume(value?.toBoolean() == true)
    }
}
