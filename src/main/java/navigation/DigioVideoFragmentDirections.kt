/*
 * Builds the navigation step from video capture to its preview. actionToVideoPreview wraps the
 * recorded video's Uri, title and OTP mode in a NavDirections whose bundle carries them under
 * "uri", "title" and "otpMode". A null title or mode goes in as a null entry, and the bundle is
 * rebuilt on every read.
 */
package navigation

import android.net.Uri
import androidx.core.os.bundleOf
import androidx.navigation.NavDirections
import `in`.torvenor.sdk.esign.R

/** Where the video capture screen leads: the preview of the recorded video. */
class DigioVideoFragmentDirections private constructor() {

    private data class ActionToVideoPreview(val uri: Uri, val title: String?, val otpMode: String?) : NavDirections {
        override val actionId = R.id.action_to_video_preview
        override val arguments get() = bundleOf("uri" to uri, "title" to title, "otpMode" to otpMode)
    }

    companion object {
        @JvmStatic
        fun actionToVideoPreview(uri: Uri, title: String?, otpMode: String?): NavDirections =
            ActionToVideoPreview(uri, title, otpMode)
    }
}
