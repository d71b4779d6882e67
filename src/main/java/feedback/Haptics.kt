/*
 * Gives one 150 ms vibration through the system vibrator, choosing the call by API level so that
 * older devices still vibrate.
 */
package feedback

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator

/** Short vibrations that confirm a step to the user. */
object Haptics {

    private const val DURATION_MS = 150L

    @JvmStatic
    fun vibrate(context: Context) {
        // With no vibrator service the method returns quietly.
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator? ?: return
        // VibrationEffect exists only from API 26; older devices use the deprecated overload that
        // takes milliseconds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(DURATION_MS, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(DURATION_MS)
        }
    }
}
