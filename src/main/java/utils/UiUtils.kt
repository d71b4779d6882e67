/*
 * Small view helpers: a permission check, and alpha fades that start on the next frame without
 * changing visibility.
 */
package utils

import android.content.Context
import android.content.pm.PackageManager
import android.view.View
import androidx.core.content.ContextCompat

object UiUtils {

    private const val FADE_MS = 200L

    @JvmStatic
    fun hasPermissions(context: Context, permissions: Array<String>): Boolean =
        permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

    /** Fades the view in. */
    @JvmStatic
    fun animateShow(view: View) {
        // Starting from 0 makes the fade run from fully transparent, even if the view was already
        // showing.
        view.alpha = 0f
        view.animate().alpha(1f).setDuration(FADE_MS)
    }

    /** Fades the view out. */
    @JvmStatic
    fun animateHide(view: View) {
        // Visibility stays as it was, so the faded view still takes space and still receives
        // touches.
        view.animate().alpha(0f).setDuration(FADE_MS)
    }
}
