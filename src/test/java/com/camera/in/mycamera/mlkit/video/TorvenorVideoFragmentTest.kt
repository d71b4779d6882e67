/*
 * Runs the video capture fragment through CameraTestHost on a fixed 360x640dp xhdpi screen with
 * native graphics. open grants camera and audio unless told not to, then opens the capture with a
 * three-second length and fixed OTP and instruction texts. Faces reach the detector through
 * facesInView, and run gives queued work time to happen, including the recording's end and the
 * move to VideoPreviewFragment. The tests read the result bundle the host collects: a file Uri
 * with a retake flag, or a fileUri key that is present but null when permission is missing or the
 * user goes back.
 */
package com.camera.`in`.mycamera.mlkit.video

import android.Manifest
import android.graphics.Rect
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.camera.core.Preview
import androidx.core.view.isVisible
import com.google.mlkit.vision.face.Face
import `in`.torvenor.sdk.esign.R
import kyc.capture.CameraTestHost
import kyc.capture.CameraTestHost.Companion.facesInView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import camera.CameraDirections
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TorvenorVideoFragmentTest {

    private fun open(granted: Boolean = true, otpMode: String = "otp_text"): CameraTestHost {
        // Permissions are granted before the host opens; the no-permission test relies on skipping
        // this step.
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        return CameraTestHost.open(CameraDirections.videoCaptureDirections(
            cameraFacing = 0, mode = "Face_Detection", method = otpMode, otp = "4821",
            otpTextMessage = "Read the number aloud", otpAudioMessage = null, videoLength = 3,
            preMessageOne = "Show your face", preMessageTwo = "(Hold still)",
            userInstructionList = arrayOf("Look at the camera", "Speak clearly"), description = null,
            typeInstruction = "USER_INSTRUCTION", typeInstructionDescription = null
        ))
    }

    private fun CameraTestHost.text(id: Int) = view<TextView>(id).text.toString()

    private fun CameraTestHost.recordUntilPreview() {
        // The record button stays hidden until a face is seen (the first test checks this), so a
        // face box is fed in first and run lets it be processed.
        facesInView(Face(Rect(100, 100, 300, 300), 0f, 0f, null, null, null, null, null))
        run()
        assertTrue(view<View>(R.id.fabRecordVideo).isVisible)
        click(R.id.fabRecordVideo)
        // With videoLength 3 the total label reads "/00:3".
        assertEquals("/00:3", text(R.id.txt_chronometer_total))
        // 3500 ms passes the three-second length with room for the recording to stop and the
        // preview to open.
        run(3500)
        assertTrue(current() is VideoPreviewFragment)
    }

    @Test
    fun recordingStopsAfterItsDurationAndTheVideoIsReturnedFromThePreview() {
        val host = open()
        assertFalse(host.view<View>(R.id.fabRecordVideo).isVisible)
        host.recordUntilPreview()
        host.click(R.id.video_preview_use)
        // The Uri's path names the recorded file, which must hold data.
        val uri = host.result!!.getParcelable<Uri>("fileUri")!!
        assertTrue(File(uri.path!!).length() > 0)
        assertFalse(host.result!!.getBoolean("retake"))
    }

    @Test
    fun thePreviewIsBoundWithTheCamera() {
        val host = open()
        // preview is a private field, so it is read by reflection; a non-null owner shows that the
        // Preview was bound.
        val preview = TorvenorVideoFragment::class.java.getDeclaredField("preview").apply { isAccessible = true }
        assertNotNull((preview.get(host.current()) as Preview).owner)
    }

    @Test
    fun retakeInThePreviewIsReturned() {
        val host = open()
        host.recordUntilPreview()
        host.click(R.id.video_preview_retake)
        assertTrue(host.result!!.getBoolean("retake"))
    }

    @Test
    fun withoutPermissionsTheErrorReachesUserAndCaller() {
        val host = open(granted = false)
        assertEquals("Camera and audio permissions are required", ShadowToast.getTextOfLatestToast())
        // containsKey together with a null value shows that a result was delivered, only without a
        // file.
        assertTrue(host.result!!.containsKey("fileUri"))
        assertNull(host.result!!.getParcelable<Uri>("fileUri"))
    }

    @Test
    fun backReturnsNoFile() {
        val host = open()
        // Back goes through the host's OnBackPressedDispatcher, and run lets the result arrive
        // before it is read.
        host.onBackPressedDispatcher.onBackPressed()
        host.run()
        assertTrue(host.result!!.containsKey("fileUri"))
        assertNull(host.result!!.getParcelable<Uri>("fileUri"))
    }

    @Test
    fun otpAndInstructionTextsFollowTheArguments() {
        var host = open()
        assertEquals("4821", host.text(R.id.txt_otp_torvenor))
        assertEquals("Read the number aloud", host.text(R.id.txt_call_otp))
        // preMessageTwo was passed with parentheses, and the small instruction shows it without
        // them.
        assertEquals("Hold still", host.text(R.id.torvenor_txt_small_instruction))
        assertEquals("Show your face", host.text(R.id.txt_button_msg))
        facesInView(Face(Rect(100, 100, 300, 300), 0f, 0f, null, null, null, null, null))
        host.run()
        assertFalse(host.view<View>(R.id.txt_button_msg).isVisible)
        // The user instruction list is shown one item per line, each with a "* " prefix.
        assertEquals("* Look at the camera\n* Speak clearly", host.text(R.id.torvenor_txt_user_instruction))

        // A second host opened with otp_none hides both OTP views.
        host = open(otpMode = "otp_none")
        assertFalse(host.view<View>(R.id.txt_otp_torvenor).isVisible)
        assertFalse(host.view<View>(R.id.txt_call_otp).isVisible)
    }
}
