/*
 * A thin wrapper: the context goes straight to MlKit.initialize, with no check of its own for
 * repeated calls.
 */
package startup

import android.content.Context
import com.google.mlkit.common.MlKit

/**
 * Starts the on-device vision library (ML Kit) that the capture screens use, before the workflow
 * page can ask for the camera.
 */
object SdkInitializer {
    fun initialize(context: Context) {
        MlKit.initialize(context)
    }
}
