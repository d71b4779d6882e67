package kyc.capture

import androidx.camera.core.ImageProxy
import detection.DetectionException
import `in`.torvenor.sdk.kyc.mlkit.GraphicOverlay

/**
 * Analyses camera frames and draws what it finds on the overlay; the camera screens hold one.
 */
interface ImageProcessor {

    /** Processes one frame and closes it when done. */
    @Throws(DetectionException::class)
    fun processImageProxy(image: ImageProxy, graphicOverlay: GraphicOverlay)

    /** Stops the processor; later frames are closed unprocessed. */
    fun stop()
}
