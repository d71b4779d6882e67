package com.camera.`in`.mycamera.mlkit.video

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.VideoView
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResult
import androidx.navigation.fragment.findNavController
import `in`.torvenor.sdk.esign.R

/**
 * Plays the recorded video (argument "uri") in a loop, with the OTP ("title") unless otpMode is
 * "otp_none". "Use" answers "video_preview" with the fileUri, "Retake" with retake = true.
 */
class VideoPreviewFragment : Fragment(R.layout.fragment_video_preview) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = requireArguments()
        @Suppress("DEPRECATION")
        val uri: Uri? = args.getParcelable("uri")
        view.findViewById<TextView>(R.id.video_preview_title).apply {
            text = args.getString("title")
            isVisible = args.getString("otpMode") != "otp_none"
        }
        view.findViewById<VideoView>(R.id.video_preview_player).apply {
            setOnPreparedListener { it.isLooping = true }
            setVideoURI(uri)
            start()
        }
        view.findViewById<View>(R.id.video_preview_use).setOnClickListener { answer(bundleOf("fileUri" to uri, "retake" to false)) }
        view.findViewById<View>(R.id.video_preview_retake).setOnClickListener { answer(bundleOf("fileUri" to null, "retake" to true)) }
    }

    private fun answer(result: Bundle) {
        setFragmentResult("video_preview", result)
        findNavController().navigateUp()
    }
}
