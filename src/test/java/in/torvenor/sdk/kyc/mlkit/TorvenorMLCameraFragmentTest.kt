/*
 * Drives the camera capture screen through CameraTestHost, with detected faces supplied by
 * facesInView, on a fixed xhdpi screen with native graphics so that saved images hold real pixels.
 * open builds capture directions for a selfie or a document, and each host.run lets the screen act
 * on the faces in view. The tests cover capture gated on the face circle, the six liveness
 * prompts, the overlay after the view is made again, front and back document capture with
 * cropping, cancelling a crop, and closing without a file.
 */
package `in`.torvenor.sdk.kyc.mlkit

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.google.mlkit.vision.face.Face
import `in`.torvenor.sdk.esign.R
import `in`.torvenor.sdk.kyc.cropper.CropImageActivity
import kyc.capture.CameraTestHost
import kyc.capture.CameraTestHost.Companion.facesInView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import camera.CameraDirections
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TorvenorMLCameraFragmentTest {

    /**
     * isFaceDetection follows selfie; all other settings apart from liveness and the back side are
     * the same for every test.
     */
    private fun open(selfie: Boolean, liveness: Boolean = false, backRequired: Boolean = false) =
        CameraTestHost.open(CameraDirections.imageCaptureDirections(
            "Selfie", "Keep your face in the circle", cameraFacing = 0, detectionNumber = 6,
            liveness = liveness, isSelfie = selfie, isBackRequired = backRequired, isRetake = false,
            isFaceDetection = selfie, preMessageOne = "No face", preMessageTwo = "Look at the camera",
            userInstructionList = arrayOf()
        ))

    /** A face in the analysed 360x480 image; inside the circle unless it is too high. */
    private fun face(x: Float = 0f, y: Float = 0f, smile: Float = 0.1f, eyes: Float = 0.9f, tooHigh: Boolean = false) =
        Face(if (tooHigh) Rect(100, 20, 300, 250) else Rect(100, 150, 300, 400), x, y, smile, eyes, eyes, 1, null)

    /**
     * Reads a TextView's current text as a String for equality checks.
     */
    private fun CameraTestHost.text(id: Int) = view<TextView>(id).text.toString()

    /**
     * The bundle the screen returned; its fileUri is null when the screen closed without a file.
     */
    private fun CameraTestHost.resultUri(): Uri? = result!!.getParcelable("fileUri")

    @Test
    fun selfieIsCapturedOnlyWithTheFaceInTheCircleAndReturned() {
        val host = open(selfie = true)
        val capture = host.view<View>(R.id.capture_button)
        facesInView(face())
        // With the face box inside the circle, capture is enabled and the label reads Capture
        // Selfie.
        host.run()
        assertTrue(capture.isEnabled)
        assertEquals("Capture Selfie", host.text(R.id.torvenor_txt_capture))

        // The tooHigh box runs from y 20 to 250 instead of 150 to 400, which leaves the circle, so
        // capture is disabled and the first message reads No face.
        facesInView(face(tooHigh = true))
        host.run()
        assertFalse(capture.isEnabled)
        assertEquals("No face", host.text(R.id.torvenor_txt_message1))

        facesInView(face())
        host.run()
        host.click(R.id.capture_button)
        // Capturing shows the retake layout; only Use this returns the result, and the file it
        // points to is not empty.
        assertEquals(View.VISIBLE, host.view<View>(R.id.lnr_retake_layout).visibility)
        host.click(R.id.btn_use_this)
        assertTrue(File(host.resultUri()!!.path!!).length() > 0)
    }

    @Test
    fun everyLivenessChallengeIsPromptedAndTheSelfieIsReturnedOnlyAfterCaptureAndUseThis() {
        val host = open(selfie = true, liveness = true)
        val capture = host.view<View>(R.id.capture_button)
        // Each step: the prompt on show, then the gesture that passes it; the face then turns back
        // to the camera, which takes a selfie by itself once and goes on capturing.
        val steps = listOf(
            "Blink your eyes" to face(eyes = 0.2f),
            "Smile please" to face(smile = 0.9f),
            "Look over right shoulder" to face(y = -30f),
            "Look up side" to face(x = 10f),
            "Look down Side" to face(x = -10f),
            "Look left Side" to face(y = 30f)
        )
        for ((prompt, gesture) in steps) {
            // Between prompts the face looks at the camera, held at y -30 for the smile prompt and
            // at y 0 for the others.
            facesInView(face(y = if (prompt == "Smile please") -30f else 0f))
            // run(1600) advances far enough for the next prompt to be on show while capture stays
            // disabled.
            host.run(1600)
            assertEquals(prompt, host.text(R.id.torvenor_txt_message))
            assertFalse(capture.isEnabled)
            facesInView(gesture)
            host.run()
            facesInView(face())
            host.run()
            // Nothing is returned during the challenges, not even after the selfie the camera
            // takes by itself.
            assertNull(host.result)
        }
        // After all six steps capture is enabled, and the selfie is returned only after both
        // capture and Use this.
        assertTrue(capture.isEnabled)
        host.click(R.id.capture_button)
        assertNull(host.result)
        host.click(R.id.btn_use_this)
        assertTrue(File(host.resultUri()!!.path!!).length() > 0)
    }

    @Test
    fun afterTheViewIsMadeAgainTheCameraFeedsTheNewView() {
        val host = open(selfie = true)
        val fragment = host.current()
        // Detaching and attaching destroys and rebuilds the fragment's view while the fragment
        // object stays the same, so the camera must feed the new view.
        fragment.parentFragmentManager.beginTransaction().detach(fragment).commitNow()
        fragment.parentFragmentManager.beginTransaction().attach(fragment).commitNow()
        facesInView(face())
        host.run()
        // The face's box is drawn on the overlay of the new view.
        var boxes = 0
        val overlay = fragment.requireView().findViewById<GraphicOverlay>(R.id.graphic_overlay)
        // A Canvas that counts drawRect calls; one face in view must give exactly one box on the
        // new overlay.
        overlay.draw(object : Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)) {
            override fun drawRect(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) { boxes++ }
        })
        assertEquals(1, boxes)
    }

    /** Captures, accepts and crops (or cancels) on the crop screen, with the host covered meanwhile. */
    private fun CameraTestHost.captureAndCrop(button: Int = R.id.crop_done) {
        click(R.id.capture_button)
        click(R.id.btn_use_this)
        // Use this starts the crop screen for a result; the host is paused and stopped while it is
        // covered and restarted once the result is delivered.
        val started = shadowOf(this).nextStartedActivityForResult
        controller.pause().stop()
        val crop = Robolectric.buildActivity(CropImageActivity::class.java, started.intent).setup().get()
        crop.findViewById<View>(button).performClick()
        // Only Done must give RESULT_OK; a cancel's result code is passed back as it is.
        if (button == R.id.crop_done) assertEquals(Activity.RESULT_OK, shadowOf(crop).resultCode)
        shadowOf(this).receiveResult(started.intent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        controller.restart().start().resume()
        // Lets the host act on the delivered crop before the caller checks it.
        run()
    }

    @Test
    fun documentAsksForTheBackSideFirstAndReturnsTheCropAtFourToTwoAndAHalf() {
        val host = open(selfie = false, backRequired = true)
        // The front side comes first; after its crop nothing is returned yet and the label moves
        // to Back Side.
        assertEquals("Front Side", host.text(R.id.torvenor_txt_capture))
        host.captureAndCrop()
        assertNull(host.result)
        assertEquals("Back Side", host.text(R.id.torvenor_txt_capture))

        host.captureAndCrop()
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(host.resultUri()!!.path, bounds)
        // The returned crop's width over height is 4 / 2.5 = 1.6, within 0.01; inJustDecodeBounds
        // reads only the size, not the pixels.
        assertEquals(4 / 2.5, bounds.outWidth.toDouble() / bounds.outHeight, 0.01)
    }

    @Test
    fun cancellingTheCropGoesBackToTheCamera() {
        val host = open(selfie = false)
        // Cancelling the crop returns nothing and hides the retake layout, leaving the camera
        // ready; a second capture with Done then returns a file that exists.
        host.captureAndCrop(R.id.crop_cancel)
        assertNull(host.result)
        assertEquals(View.GONE, host.view<View>(R.id.lnr_retake_layout).visibility)
        host.captureAndCrop()
        assertTrue(File(host.resultUri()!!.path!!).exists())
    }

    @Test
    fun closingTheScreenReturnsNoFile() {
        val host = open(selfie = false)
        host.click(R.id.torvenor_close_screen)
        // Closing still returns a bundle with the fileUri key, but its value is null.
        assertTrue(host.result!!.containsKey("fileUri"))
        assertNull(host.resultUri())
    }
}
