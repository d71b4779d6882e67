/*
 * Holds the options the video capture screen is opened with and rebuilds them from the fragment's
 * argument Bundle. The defaults in the constructor and in fromBundle match, so an empty Bundle
 * gives the same object as the no-argument constructor.
 */
package navigation

import android.os.Bundle
import androidx.navigation.NavArgs

/**
 * Arguments of the video capture screen (TorvenorVideoFragment). Every key is optional and falls
 * back to the default given here, as the navigation graph declares them.
 */
data class DigioVideoFragmentArgs(
    val lensFacing: Int = 0,
    val modelName: String? = "Face_Detection",
    val subtitle: String? = null,
    val title: String? = null,
    val otpMode: String? = null,
    val captureMode: String? = null,
    val instructionType: String? = null,
    val otpText: String? = null,
    val otpAudio: String? = null,
    val buttonMessage: String? = null,
    val smallInstruction: String? = null,
    val recordDuration: Int = 10,
    val userInstructions: Array<String>? = null
) : NavArgs {

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): DigioVideoFragmentArgs {
            // The class loader is set before any read, so the Bundle unparcels its contents with
            // the SDK's classes.
            bundle.classLoader = DigioVideoFragmentArgs::class.java.classLoader
            return DigioVideoFragmentArgs(
                lensFacing = bundle.getInt("lensFacing", 0),
                modelName = bundle.getString("modelName", "Face_Detection"),
                subtitle = bundle.getString("subtitle"),
                title = bundle.getString("title"),
                otpMode = bundle.getString("otpMode"),
                captureMode = bundle.getString("captureMode"),
                instructionType = bundle.getString("instructionType"),
                otpText = bundle.getString("otpText"),
                otpAudio = bundle.getString("otpAudio"),
                buttonMessage = bundle.getString("buttonMessage"),
                smallInstruction = bundle.getString("smallInstruction"),
                recordDuration = bundle.getInt("recordDuration", 10),
                userInstructions = bundle.getStringArray("userInstructions")
            )
        }
    }
}
