package startup

import android.content.Context

/**
 * Stand-in for the start of the on-device vision library (ML Kit) that the capture screens use.
 * ML Kit is not served; its stand-in in stubs/ needs no start, so this does nothing.
 */
object SdkInitializer {
    @Suppress("UNUSED_PARAMETER")
    fun initialize(context: Context) {
    }
}
