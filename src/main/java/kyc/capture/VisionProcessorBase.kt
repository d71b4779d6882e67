/*
 * Turns each ImageProxy into an ML Kit InputImage, starts the subclass's detectInImage task, and
 * routes the result to onSuccess or onFailure on the main executor. Every path closes the frame
 * exactly once. After stop it is closed at once. When the frame cannot be converted, it is closed
 * before throwing. Otherwise the complete listener closes it after detection.
 */
package kyc.capture

import android.content.Context
import androidx.camera.core.ImageProxy
import androidx.core.content.ContextCompat
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import detection.DetectionException
import `in`.torvenor.sdk.kyc.mlkit.GraphicOverlay

/**
 * Runs the detector of a subclass on each camera frame. Results arrive on the main thread: the
 * overlay is cleared, then onSuccess (or onFailure) is called, and the frame is closed.
 */
abstract class VisionProcessorBase<T>(context: Context) : ImageProcessor {

    private val executor = ContextCompat.getMainExecutor(context)
    private var isShutdown = false

    override fun processImageProxy(image: ImageProxy, graphicOverlay: GraphicOverlay) {
        if (isShutdown) {
            image.close()
            return
        }
        val inputImage = try {
            // The rotation is passed along with the bitmap, so the detector sees the image
            // upright.
            InputImage.fromBitmap(image.toBitmap(), image.imageInfo.rotationDegrees)
        } catch (e: RuntimeException) {
            image.close()
            throw DetectionException("Cannot read the camera frame", e)
        }
        detectInImage(inputImage)
            .addOnSuccessListener(executor) { results ->
                graphicOverlay.clear()
                // Clearing first leaves only this frame's graphics, which onSuccess adds; the
                // redraw follows.
                onSuccess(results, graphicOverlay)
                graphicOverlay.postInvalidate()
            }
            .addOnFailureListener(executor) { e ->
                graphicOverlay.clear()
                // The overlay is emptied, so graphics from an earlier frame do not remain after a
                // failed one.
                graphicOverlay.postInvalidate()
                onFailure(e)
            }
            .addOnCompleteListener(executor) { image.close() }
    }

    override fun stop() {
        isShutdown = true
    }

    protected abstract fun detectInImage(image: InputImage): Task<T>

    protected abstract fun onSuccess(results: T, graphicOverlay: GraphicOverlay)

    protected abstract fun onFailure(e: Exception)
}
