/*
 * Runs face detection on images given to one FaceDetector and acts on the outcome. Detected faces
 * go first to the shared FaceDetectionResultHandler, then each becomes a FaceGraphic on the
 * overlay. Failures are logged and also reported to that handler. stop() releases the detector.
 */
package kyc.capture

import android.content.Context
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import `in`.torvenor.sdk.kyc.mlkit.GraphicOverlay
import kyc.detection.FaceDetectionResultHandler

class FaceDetectorProcessor(context: Context, options: FaceDetectorOptions?)
    : VisionProcessorBase<List<Face>>(context) {

    private val detector: FaceDetector

    init {

        // A null options argument falls back to classifying all attributes with tracking on, which
        // gives faces the trackingId that FaceGraphic uses to pick a colour.
        val faceDetectOptions: FaceDetectorOptions = options ?: FaceDetectorOptions.Builder().setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL).enableTracking().build()

        detector = FaceDetection.getClient(faceDetectOptions)
    }

    override fun detectInImage(image: InputImage): Task<List<Face>> {
        return detector.process(image)
    }

    override fun onSuccess(
        faces: List<Face>,
        graphicOverlay: GraphicOverlay
    ) {
        FaceDetectionResultHandler.getInstance().onFacesDetected(faces)

        for (face in faces) {
            graphicOverlay.add(FaceGraphic(graphicOverlay, face))
        }
    }

    override fun onFailure(e: Exception) {
        Log.e("KycSdk", "Face detection failed $e")
        FaceDetectionResultHandler.getInstance().onDetectionFailed()
    }

    override fun stop() {
        super.stop()
        // The base class is stopped before the detector is closed.
        detector.close()
    }
}
