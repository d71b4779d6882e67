package camera

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.navigation.NavDirections
import `in`.torvenor.sdk.esign.R

/**
 * Directions from the workflow page to the capture destinations of torvenor_graph. The arguments
 * are those that kyc.capture.MLCameraFragmentArgs and navigation.DigioVideoFragmentArgs read.
 */
object CameraDirections {

    private class Directions(override val actionId: Int, override val arguments: Bundle) : NavDirections

    fun imageCaptureDirections(
        title: String?,
        description: String?,
        cameraFacing: Int,
        detectionNumber: Int,
        liveness: Boolean,
        isSelfie: Boolean,
        isBackRequired: Boolean,
        isRetake: Boolean,
        isFaceDetection: Boolean,
        preMessageOne: String?,
        preMessageTwo: String?,
        userInstructionList: Array<String>?
    ): NavDirections = Directions(
        R.id.torvenorMLCameraFragment,
        bundleOf(
            "title" to title,
            "description" to description,
            "cameraSide" to cameraFacing,
            "detectionNumber" to detectionNumber,
            "liveness" to liveness,
            "isSelfie" to isSelfie,
            "isbackRequired" to isBackRequired,
            "isRetake" to isRetake,
            "isFaceDetection" to isFaceDetection,
            "preFaceDetectMessageOne" to preMessageOne,
            "preFaceDetectMessageTwo" to preMessageTwo,
            "subActionDescriptionList" to userInstructionList
        )
    )

    fun videoCaptureDirections(
        cameraFacing: Int,
        mode: String?,
        method: String?,
        otp: String?,
        otpTextMessage: String?,
        otpAudioMessage: String?,
        videoLength: Int,
        preMessageOne: String?,
        preMessageTwo: String?,
        userInstructionList: Array<String>?,
        description: String?,
        typeInstruction: String?,
        typeInstructionDescription: String?
    ): NavDirections = Directions(
        R.id.torvenorVideoFragment,
        bundleOf(
            "lensFacing" to cameraFacing,
            "modelName" to mode,
            "subtitle" to description,
            "title" to otp,
            "otpMode" to method,
            "captureMode" to typeInstructionDescription,
            "instructionType" to typeInstruction,
            "otpText" to otpTextMessage,
            "otpAudio" to otpAudioMessage,
            "buttonMessage" to preMessageOne,
            "smallInstruction" to preMessageTwo,
            "recordDuration" to videoLength,
            "userInstructions" to userInstructionList
        )
    )
}
