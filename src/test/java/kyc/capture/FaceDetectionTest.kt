/*
 * Runs FaceDetectorProcessor under Robolectric on a made-up camera frame and checks its output:
 * the faces it reports through FaceDetectionResultHandler and the boxes GraphicOverlay draws for
 * them. The second test checks how detector settings read from the default shared preferences
 * change which faces and fields are reported. Each test puts faces in view with facesInView, then
 * calls detect, which feeds one frame and returns what the listener received.
 */
package kyc.capture

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.preference.PreferenceManager
import android.util.Size
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.face.Face
import `in`.torvenor.sdk.esign.R
import `in`.torvenor.sdk.kyc.mlkit.GraphicOverlay
import kyc.capture.CameraTestHost.Companion.facesInView
import kyc.detection.FaceDetectionResultHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class FaceDetectionTest {
    private val context = RuntimeEnvironment.getApplication()
    private val overlay = GraphicOverlay(context, null)
    private var reported: List<Face>? = null

    /**
     * The listener is registered before the frame is processed so no report is missed; the frame
     * is a blank ARGB bitmap of the given size with rotation 0.
     */
    private fun detect(processor: FaceDetectorProcessor, width: Int, height: Int): List<Face> {
        FaceDetectionResultHandler.getInstance().setListener(object : FaceDetectionResultHandler.Listener {
            override fun onFacesDetected(faces: List<Face>) { reported = faces }
        })
        processor.processImageProxy(object : ImageProxy {
            override fun getWidth() = width
            override fun getHeight() = height
            override fun getImageInfo() = ImageInfo { 0 }
            override fun toBitmap(): Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            override fun close() {}
        }, overlay)
        // Results may be posted to the main thread, so its looper is drained before reported is
        // read; reported!! throws if the listener never ran.
        shadowOf(Looper.getMainLooper()).idle()
        return reported!!
    }

    private fun face(box: Rect, trackingId: Int) = Face(box, 0f, 0f, 0.8f, 0.9f, 0.9f, trackingId, null)

    @Test
    fun faceGraphicDrawsABoxPerFaceInOverlayCoordinates() {
        overlay.layout(0, 0, 720, 960)
        overlay.setImageSourceInfo(360, 480, false)
        facesInView(face(Rect(100, 150, 300, 400), 1), face(Rect(10, 20, 60, 80), 2))
        detect(FaceDetectorProcessor(context, null), 360, 480)

        val boxes = mutableListOf<RectF>()
        // This Canvas records each drawRect instead of drawing, so the expected list fixes the
        // order of the boxes as well as their coordinates.
        overlay.draw(object : Canvas() {
            override fun drawRect(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) {
                boxes += RectF(left, top, right, bottom)
            }
        })
        // Worked: the 720x960 overlay over an unmirrored 360x480 image scales by 2, so Rect(100,
        // 150, 300, 400) is drawn at (200, 300, 600, 800).
        assertEquals(listOf(RectF(200f, 300f, 600f, 800f), RectF(20f, 40f, 120f, 160f)), boxes)
    }

    @Test
    fun detectorSettingsComeFromThePreferences() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        fun key(id: Int) = context.getString(id)
        assertNull(FaceDetectorSettings.getTargetAnalysisSize(context))
        // commit writes synchronously, so the settings read next already see these values.
        prefs.edit().putString(key(R.string.pref_key_target_analysis_size), "240x320")
            .putString(key(R.string.pref_key_min_face_size), "0.5")
            .putBoolean(key(R.string.pref_key_show_face_box), true).commit()
        assertEquals(Size(240, 320), FaceDetectorSettings.getTargetAnalysisSize(context))

        facesInView(face(Rect(0, 0, 200, 200), 7), face(Rect(0, 0, 100, 100), 8))
        val tracked = detect(FaceDetectorProcessor(context, FaceDetectorSettings.buildDetectorOptions(context, 1)), 240, 320)
        assertEquals(listOf(7), tracked.map { it.trackingId })
        assertNull(tracked[0].smilingProbability)

        // Between the two detections only the face-box preference and the second argument change;
        // the assertions expect tracking ids to go and the smiling probability to appear.
        prefs.edit().putBoolean(key(R.string.pref_key_show_face_box), false).commit()
        val classified = detect(FaceDetectorProcessor(context, FaceDetectorSettings.buildDetectorOptions(context, 2)), 240, 320)
        assertEquals(listOf<Int?>(null), classified.map { it.trackingId })
        assertEquals(0.8f, classified[0].smilingProbability)
    }
}
