package kyc.capture

import android.content.Context
import android.util.Log
import com.google.android.gms.tasks.Task
import `in`.torvenor.sdk.kyc.mlkit.GraphicOverlay
import kyc.detection.FaceDetectionResultHandler
import pb.a_2
import pb.c_2
import pb.d_2
import pb.e_2

/**
 * Runs face detection on each frame, reports the faces to the shared FaceDetectionResultHandler,
 * and adds one FaceGraphic per face.
 */
class FaceDetectorProcessor(context: Context, options: e_2?)
    : VisionProcessorBase<List<a_2>>(context) {

    private val detector: d_2

    init {

        // Passing null options falls back to this default set.
        val faceDetectOptions: e_2 = options ?: e_2.a_2().c(2).b().a()

        detector = c_2.a(faceDetectOptions)
    }

    override fun detectInImage(image: nb.a_2): Task<List<a_2>> {
        return detector.f0(image)
    }

    override fun onSuccess(
        faces: List<a_2>,
        graphicOverlay: GraphicOverlay
    ) {
        // The handler is told first and also receives an empty list, so it sees frames with no
        // face.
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
        // The detector is closed after the base class has stopped.
        detector.close()
    }
}
