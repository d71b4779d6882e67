/*
 * A process-wide singleton with one listener slot, which each setListener call replaces; passing
 * null detaches the current screen. Only onFacesDetected is called from here; the other Listener
 * methods default to doing nothing.
 */
package kyc.detection

import com.google.mlkit.vision.face.Face

/**
 * The one hub between the face detector and the camera screen on show: the processor reports the
 * faces of each frame here, and the screen that set itself as listener receives them.
 */
class FaceDetectionResultHandler private constructor() {

    interface Listener {
        fun onFacesDetected(faces: List<Face>)

        fun onCaptureRequested() {}

        fun onSmallInstructionCleared() {}
    }

    private var listener: Listener? = null

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun onFacesDetected(faces: List<Face>) {
        listener?.onFacesDetected(faces)
    }

    /** A frame the detector failed on shows the listener no face. */
    fun onDetectionFailed() {
        // An empty list lets the screen treat a failed frame the same as a frame with no face.
        listener?.onFacesDetected(emptyList())
    }

    companion object {
        private val instance = FaceDetectionResultHandler()

        @JvmStatic
        fun getInstance(): FaceDetectionResultHandler = instance
    }
}
