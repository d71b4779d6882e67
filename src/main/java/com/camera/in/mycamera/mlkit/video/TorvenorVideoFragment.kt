/*
 * Shows a camera preview, waits for face detection to report a face, then records a short video
 * and passes its Uri back to the caller as a fragment result. Navigation arguments set the lens,
 * detector model, texts and maximum duration. A view model's camera provider then drives
 * configureCamera and then bindAllCameraUseCases, which binds preview, video capture and face
 * analysis together. Detection results arrive in onFacesDetected, which reveals the record
 * controls once. A recording stops through the stop button's confirm tap or when the chronometer
 * reaches the duration; the saved file opens the preview screen, whose "video_preview" result is
 * passed on as "camera_capture". onPause tears the camera down, onResume rebuilds it, and back
 * presses and errors report a null Uri.
 */
package com.camera.`in`.mycamera.mlkit.video

import android.Manifest
import android.annotation.SuppressLint
import android.app.Application
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Chronometer
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.VideoCapture
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.setFragmentResult
import androidx.fragment.app.setFragmentResultListener
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavArgsLazy
import androidx.navigation.fragment.findNavController
import capture.CameraProviderViewModel
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetectorOptions
import `in`.torvenor.sdk.gateway.ui.BaseFragment
import `in`.torvenor.sdk.kyc.mlkit.GraphicOverlay
import detection.DetectionException
import executors.ExecutorProvider
import navigation.DigioVideoFragmentArgs
import navigation.DigioVideoFragmentDirections
import `in`.torvenor.sdk.esign.R
import kyc.capture.FaceDetectorProcessor
import kyc.capture.FaceDetectorSettings
import kyc.capture.ImageProcessor
import kyc.detection.FaceDetectionResultHandler
import utils.UiUtils
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

class TorvenorVideoFragment : BaseFragment(R.layout.fragment_torvenor_video), FaceDetectionResultHandler.Listener {
    /**
     * Parsed lazily from the fragment's bundle through the provider, so the first access, in
     * readArguments, throws IllegalStateException when the fragment has no arguments.
     */
    val navArgs: DigioVideoFragmentArgs by NavArgsLazy(
        DigioVideoFragmentArgs::class,
        TorvenorVideoFragmentArgumentsProvider(this)
    )
    private lateinit var previewView: PreviewView
    private lateinit var mActivity: AppCompatActivity
    private lateinit var cameraProvider: ProcessCameraProvider
    private lateinit var listener: VideoCaptureListener
    var videoCapture: VideoCapture? = null
        private set
    private var preview: Preview? = null
    lateinit var chronometer: Chronometer
    lateinit var txt_chronometer_total: TextView
    lateinit var fabRecordVideo: ImageView
    lateinit var fabstopVideo: ImageView
    lateinit var txt_powered_torvenor: TextView
    lateinit var txt_otp_torvenor: TextView
    lateinit var txt_button_msg: TextView
    lateinit var txt_call_otp: TextView
    lateinit var torvenor_instruction_img: ImageView
    lateinit var torvenor_instruction_img_up: ImageView
    lateinit var txt_instruction: TextView
    lateinit var torvenor_txt_user_instruction: TextView
    lateinit var torvenor_txt_user_instruction_more: TextView
    lateinit var torvenor_txt_small_instruction: TextView
    lateinit var torvenor_toast_layout: RelativeLayout
    lateinit var torvenor_txt_toast: TextView
    lateinit var torvenor_lnr_otp: LinearLayout
    lateinit var torvenor_lnr_error: LinearLayout
    private lateinit var graphicOverlay: GraphicOverlay
    /**
     * Stays -1 until readArguments sets it; configureCamera passes it to requireLensFacing, and
     * the analyzer compares it to LENS_FACING_FRONT to decide whether the overlay is mirrored.
     */
    private var lensFacing: Int = -1
    private var cameraSelector: CameraSelector? = null
    lateinit var videoFile: File
    /**
     * Maximum length in seconds, replaced by the navigation argument; the timer label shows it and
     * the tick listener stops recording once it is reached.
     */
    private var recordDuration = 10
    private val permissions: Array<String> = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    /**
     * Latch so that only the first non-empty face list reveals the record controls; onPause clears
     * it so the next detection reveals them again.
     */
    private var hasUserInstructions = false
    private var modelName: String? = null
    private var userInstructions: List<String>? = null
    private val classificationMode = FaceDetectorOptions.CLASSIFICATION_MODE_NONE
    private var imageAnalysis: ImageAnalysis? = null
    private var imageProcessor: ImageProcessor? = null
    /**
     * Set when a new analysis use case is built so the first analysed frame gives the overlay its
     * source size; the analyzer clears it after that frame.
     */
    private var needsOverlayUpdate = false
    /**
     * Flipped at the end of each toggleRecording call that obtained a file, so it tracks whether
     * the last call was a start or a stop.
     */
    private var isRecording = false
    private var subtitle: String? = null
    var title: String? = null
        private set
    var otpMode: String? = null
        private set
    private var otpTextValue: String? = null
    private var otpAudioValue: String? = null
    private var instructionType: String? = null
    private var smallInstruction: String? = null
    /**
     * True only during the 3000 ms window after a first tap on the stop button; while it is true,
     * onVideoSaved unbinds but does not open the preview screen.
     */
    private var awaitingConfirm = false
    /**
     * Set by onPause when it tore down live use cases; onResume rebuilds the camera when it is
     * set, and onVideoSaved skips navigation while it is set.
     */
    private var needsRestart = false
    private var backPressedCallback: OnBackPressedCallback? = null
    private var buttonMessage: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Disables itself before acting, so the null result is delivered and navigateUp is called
        // at most once through this callback.
        backPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                isEnabled = false
                setFragmentResult("camera_capture", bundleOf("fileUri" to null))
                this@TorvenorVideoFragment.findNavController().navigateUp()
            }
        }
        // Registered with this fragment as lifecycle owner, so it is active only while the
        // fragment is at least started and is removed when it is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this, backPressedCallback!!)
        // An error reaches the user as a toast and the caller as a null fileUri, as a back press.
        listener = object : VideoCaptureListener {
            override fun onError(message: String) {
                Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
                // The isEnabled check lets an error end the screen only if a back press has not
                // already done so; later errors just show the toast.
                backPressedCallback?.takeIf { it.isEnabled }?.handleOnBackPressed()
            }
        }
        // The preview screen's answer is passed on unchanged: its Uri and retake flag go to the
        // caller under "camera_capture", and this screen then leaves as well.
        setFragmentResultListener("video_preview") { _, bundle ->
            val retake = bundle.getBoolean("retake")
            // From API 33 the typed getParcelable overload is used; older releases only have the
            // untyped one.
            val fileUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                bundle.getParcelable("fileUri", Uri::class.java)
            } else {
                @Suppress("DEPRECATION")
                bundle.getParcelable("fileUri")
            }
            setFragmentResult("camera_capture", bundleOf("fileUri" to fileUri, "retake" to retake))
            this@TorvenorVideoFragment.findNavController().navigateUp()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Requires the host activity to be an AppCompatActivity; it is kept for context, the
        // application and cache directory lookups.
        mActivity = (activity as AppCompatActivity?)!!
        val root = getPersistentView(inflater, container, R.layout.fragment_torvenor_video)
        // Missing permissions send the error path (toast, null result, navigate up), yet view
        // setup below still runs.
        if (!UiUtils.hasPermissions(mActivity, permissions)) {
            listener.onError("Camera and audio permissions are required")
        }
        // Order matters: arguments must be read before bindViews writes title, subtitle and OTP
        // texts, and before setupViewModel, whose camera setup needs lensFacing, modelName and
        // previewView.
        readArguments()
        root?.let { bindViews(it) }
        setupViewModel()
        return root
    }

    private fun readArguments() {
        lensFacing = navArgs.lensFacing
        modelName = navArgs.modelName
        subtitle = navArgs.subtitle
        title = navArgs.title
        otpMode = navArgs.otpMode
        navArgs.captureMode
        instructionType = navArgs.instructionType
        otpTextValue = navArgs.otpText
        otpAudioValue = navArgs.otpAudio
        buttonMessage = navArgs.buttonMessage
        smallInstruction = navArgs.smallInstruction
        recordDuration = navArgs.recordDuration
        // Copies the array into a list; stays null when the argument is absent, which
        // showUserInstructions treats as no instructions.
        userInstructions = navArgs.userInstructions?.toList()
    }

    private fun bindViews(root: View) {
        previewView = root.findViewById(R.id.viewFinder)
        chronometer = root.findViewById(R.id.chronometer)
        txt_chronometer_total = root.findViewById(R.id.txt_chronometer_total)
        fabRecordVideo = root.findViewById(R.id.fabRecordVideo)
        fabstopVideo = root.findViewById(R.id.fabstopVideo)
        txt_powered_torvenor = root.findViewById(R.id.txt_powered_torvenor)
        txt_otp_torvenor = root.findViewById(R.id.txt_otp_torvenor)
        txt_instruction = root.findViewById(R.id.txt_instruction)
        txt_button_msg = root.findViewById(R.id.txt_button_msg)
        txt_call_otp = root.findViewById(R.id.txt_call_otp)
        torvenor_instruction_img = root.findViewById(R.id.torvenor_instruction_img)
        torvenor_instruction_img_up = root.findViewById(R.id.torvenor_instruction_img_up)
        torvenor_txt_user_instruction = root.findViewById(R.id.torvenor_txt_user_instruction)
        torvenor_txt_user_instruction_more = root.findViewById(R.id.torvenor_txt_user_instruction_more)
        torvenor_txt_small_instruction = root.findViewById(R.id.torvenor_txt_small_instruction)
        graphicOverlay = root.findViewById(R.id.graphic_overlay_video)
        torvenor_toast_layout = root.findViewById(R.id.torvenor_toast_layout)
        torvenor_txt_toast = root.findViewById(R.id.torvenor_txt_toast)
        torvenor_lnr_otp = root.findViewById(R.id.torvenor_lnr_otp)
        torvenor_lnr_error = root.findViewById(R.id.torvenor_lnr_error)
        // Initial state: only the waiting message and error panel are shown, and the record
        // controls stay hidden until onFacesDetected reveals them.
        txt_otp_torvenor.text = title
        txt_instruction.text = subtitle
        txt_instruction.isVisible = false
        txt_button_msg.isVisible = true
        torvenor_lnr_error.isVisible = true
        torvenor_lnr_otp.isVisible = false
        fabRecordVideo.isVisible = false
        fabstopVideo.isVisible = false
        torvenor_toast_layout.isVisible = false
        txt_powered_torvenor.isVisible = false
        torvenor_instruction_img.isVisible = false
        torvenor_instruction_img_up.isVisible = false
        torvenor_txt_user_instruction.isVisible = false
        torvenor_txt_user_instruction_more.isVisible = false
        // Makes this fragment the receiver of the shared detection handler, which is how
        // onFacesDetected gets face results from the analyzer's processor.
        FaceDetectionResultHandler.getInstance().setListener(this)
        updateOtpVisibility()
        setClickListeners()
        setupInstructionText()
    }

    private fun setupViewModel() {
        val application: Application = mActivity.application
        val cameraXViewModel = ViewModelProvider(
            this,
            ViewModelProvider.AndroidViewModelFactory.getInstance(application)
        )[CameraProviderViewModel::class.java]
        // Every provider emission rebuilds the use cases and binds them again, while the view lives.
        cameraXViewModel.processCameraProvider.observe(viewLifecycleOwner) { provider: ProcessCameraProvider ->
            cameraProvider = provider
            configureCamera()
            bindAllCameraUseCases()
        }
    }

    @SuppressLint("CheckResult")
    private fun updateOtpVisibility() {
        // Values other than these three leave the visibility set in bindViews. For "otp_audio" and
        // "otp_text", the title view is shown and the matching OTP value is put in txt_call_otp.
        when (otpMode) {
            "otp_none" -> {
                txt_call_otp.isVisible = false
                torvenor_lnr_otp.isVisible = false
                txt_otp_torvenor.isVisible = false
            }

            "otp_audio" -> {
                txt_otp_torvenor.isVisible = true
                txt_call_otp.text = otpAudioValue
            }

            "otp_text" -> {
                txt_otp_torvenor.isVisible = true
                txt_call_otp.text = otpTextValue
            }
        }
    }

    fun setClickListeners() {
        // The down arrow swaps the short instruction text for the full one and shows the up arrow;
        // the up arrow reverses both swaps.
        torvenor_instruction_img.setOnClickListener {
            torvenor_instruction_img.isVisible = false
            torvenor_instruction_img_up.isVisible = true
            UiUtils.animateShow(torvenor_instruction_img_up)
            torvenor_txt_user_instruction.isVisible = false
            torvenor_txt_user_instruction_more.isVisible = true
        }
        torvenor_instruction_img_up.setOnClickListener {
            torvenor_txt_user_instruction_more.isVisible = false
            torvenor_instruction_img_up.isVisible = false
            UiUtils.animateHide(torvenor_instruction_img_up)
            torvenor_txt_user_instruction.isVisible = true
            torvenor_instruction_img.isVisible = true
        }
        // Taps do nothing while videoCapture is null, that is, before configureCamera has run or
        // after releaseUseCases.
        fabRecordVideo.setOnClickListener {
            videoCapture?.let { capture ->
                toggleRecording(capture)
            }
        }
        fabstopVideo.setOnClickListener {
            if (awaitingConfirm) {
                toggleRecording(videoCapture!!)
            } else {
                // A second tap within three seconds stops the current recording
                torvenor_txt_toast.text = "Click again to restart recording"
                torvenor_toast_layout.isVisible = true
                awaitingConfirm = true
                // The reset runs 3000 ms after the first tap whether or not a second tap came,
                // hiding the toast and closing the window.
                Handler(Looper.getMainLooper()).postDelayed({
                    awaitingConfirm = false
                    torvenor_toast_layout.isVisible = false
                }, 3000L)
            }
        }
    }

    fun setupInstructionText() {
        // Removes every parenthesis, so "(look straight)" becomes "look straight"; a null value
        // stays null.
        smallInstruction = smallInstruction?.replace("(", "")
        smallInstruction = smallInstruction?.replace(")", "")
        torvenor_txt_small_instruction.text = smallInstruction
        txt_button_msg.text = buttonMessage
    }

    @SuppressLint("ClickableViewAccessibility")
    fun configureCamera() {
        // The selector is built before the provider check because videoCapture and bindToLifecycle
        // both need it.
        cameraSelector = CameraSelector.Builder().requireLensFacing(lensFacing).build()
        if (cameraProvider == null) return
        // The old preview is unbound before a new one replaces it, so the provider does not keep
        // the previous instance bound.
        if (preview != null) {
            cameraProvider.unbind(preview)
        }
        preview = Preview.Builder().build().also {
            it.setSurfaceProvider(previewView.surfaceProvider)
        }
        // Video is requested at 426x240 and 24 fps; target rotation is set only when the preview
        // view is attached to a display.
        videoCapture = VideoCapture.Builder().apply {
            setIFrameInterval(0)
            setTargetResolution(Size(VIDEO_FRAME_WIDTH, VIDEO_FRAME_HEIGHT))
            setCameraSelector(cameraSelector!!)
            setVideoFrameRate(VIDEO_FRAME_RATE)
            previewView.display?.let { setTargetRotation(it.rotation) }
        }.build()
    }

    fun bindAllCameraUseCases() {
        if (cameraProvider == null) return
        // The previous analysis use case is unbound and its processor stopped first, so frames are
        // not handled by two processors.
        if (imageAnalysis != null) {
            cameraProvider.unbind(imageAnalysis)
        }
        if (imageProcessor != null) {
            imageProcessor!!.stop()
        }
        val processor: ImageProcessor = try {
            // Only "Face_Detection" is accepted; any other name logs and returns here, before
            // anything is bound, so preview and video capture are not bound either.
            if (modelName != "Face_Detection") {
                throw IllegalStateException("Invalid model name")
            }
            val faceDetectorOptions = FaceDetectorSettings.buildDetectorOptions(mActivity, classificationMode)
            FaceDetectorProcessor(mActivity, faceDetectorOptions)
        } catch (e: Exception) {
            Log.e("Torvenor", "Can not create image processor: $modelName", e)
            return
        }
        imageProcessor = processor
        val builder = ImageAnalysis.Builder()
        // When no target size is returned, the analysis uses the library's default resolution.
        val targetResolution = FaceDetectorSettings.getTargetAnalysisSize(mActivity)
        if (targetResolution != null) {
            builder.setTargetResolution(targetResolution)
        }
        imageAnalysis = builder.build()
        needsOverlayUpdate = true
        // Runs on the main executor, so the overlay and views can be updated directly from the
        // frame callback.
        imageAnalysis?.setAnalyzer(ContextCompat.getMainExecutor(mActivity)) { imageProxy: ImageProxy ->
            if (needsOverlayUpdate) {
                val isImageFlipped = lensFacing == CameraSelector.LENS_FACING_FRONT
                val rotationDegrees = imageProxy.imageInfo.rotationDegrees
                // For 90 or 270 degree frames width and height are swapped, so a 640x480 frame at
                // 90 degrees gives the overlay a 480x640 source.
                if (rotationDegrees == 0 || rotationDegrees == 180) {
                    graphicOverlay.setImageSourceInfo(imageProxy.width, imageProxy.height, isImageFlipped)
                } else {
                    graphicOverlay.setImageSourceInfo(imageProxy.height, imageProxy.width, isImageFlipped)
                }
                needsOverlayUpdate = false
            }
            try {
                imageProcessor!!.processImageProxy(imageProxy, graphicOverlay)
            } catch (e: DetectionException) {
                listener.onError(e.message.toString())
            }
        }
        bindCameraToLifecycle()
    }

    fun bindCameraToLifecycle() {
        try {
            // Preview, video capture and analysis are bound together; a binding failure is only
            // shown as a toast.
            cameraProvider.bindToLifecycle(viewLifecycleOwner, cameraSelector!!, preview, videoCapture, imageAnalysis)
        } catch (e: Exception) {
            Toast.makeText(requireContext(), e.message, Toast.LENGTH_LONG).show()
        }
    }

    @SuppressLint("CheckResult", "UseKtx")
    private fun toggleRecording(videoCapture: VideoCapture) {
        // A new temp file is created on every call, including when stopping. If none can be
        // created, the error reaches the user and the caller.
        videoFile = createVideoFile() ?: return listener.onError("Cannot create the video file")
        if (!isRecording) {
            // The record button is dimmed and disabled while recording; stopRecording restores it.
            fabRecordVideo.isEnabled = false
            fabRecordVideo.alpha = 0.5f
            val outputOptions = VideoCapture.OutputFileOptions.Builder(File(videoFile.path)).build()
            startTimer()
            videoCapture.startRecording(outputOptions,
                ExecutorProvider.get(requireContext()),
                object : VideoCapture.OnVideoSavedCallback {
                    override fun onVideoSaved(outputFileResults: VideoCapture.OutputFileResults) {
                        // The two calls unbind preview, video capture and analysis. The preview
                        // screen opens only if no confirm window is open and no pause happened;
                        // its result comes back through the "video_preview" listener.
                        cameraProvider.unbind(preview, videoCapture)
                        cameraProvider.unbind(preview, imageAnalysis)
                        if (awaitingConfirm || needsRestart) return
                        val navDirections = DigioVideoFragmentDirections.actionToVideoPreview(outputFileResults.savedUri!!, title, otpMode)
                        this@TorvenorVideoFragment.findNavController().navigate(navDirections)
                    }
                    override fun onError(
                        videoCaptureError: Int,
                        message: String,
                        cause: Throwable?,
                    ) {
                        Toast.makeText(
                            requireContext(),
                            "Video capture failed: $message",
                            Toast.LENGTH_SHORT
                        ).show()
                        // After the toast, the shared listener shows the message again and, if the
                        // back callback is still enabled, returns a null Uri and leaves.
                        listener.onError(message)
                        cause?.printStackTrace()
                    }
                })
    }
        else {
        stopRecording(videoCapture)
    }
        // The flip happens right after the start or stop request, not when the file is saved.
        isRecording = !isRecording
    }

    @SuppressLint("UseKtx")
    fun startTimer() {
        chronometer.isVisible = true
        txt_chronometer_total.isVisible = true
        // With a duration of 10 the label reads "/00:10" next to the running chronometer.
        txt_chronometer_total.text = "/00:$recordDuration"
        // Resetting the base makes elapsed time count from this start.
        chronometer.base = SystemClock.elapsedRealtime()
        chronometer.start()
        chronometer.onChronometerTickListener = Chronometer.OnChronometerTickListener { timer ->
            val elapsedMillis: Long = SystemClock.elapsedRealtime() - timer.base
            val hours = (elapsedMillis / 3600000).toInt()
            val minutes = (elapsedMillis - hours * 3600000).toInt() / 60000
            // Ticks come about once a second; with a duration of 10 the tick at 10000 ms or later
            // calls toggleRecording, which takes the stop branch.
            if (TimeUnit.MILLISECONDS.toSeconds(elapsedMillis) >= recordDuration) {
                toggleRecording(videoCapture!!)
            }
        }
    }

    @SuppressLint("CheckResult")
    fun stopRecording(videoCapture: VideoCapture) {
        try {
            // Saving completes later in onVideoSaved; any exception from these steps is only
            // printed.
            videoCapture.stopRecording()
            releaseUseCases()
            stopTimer()
            fabRecordVideo.isEnabled = true
            fabRecordVideo.alpha = 1f
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Drops the use case references without unbinding them; unbinding is done by onVideoSaved and
     * onPause, and configureCamera with bindAllCameraUseCases builds new ones.
     */
    fun releaseUseCases() {
        imageProcessor?.stop()
        imageAnalysis = null
        preview = null
        videoCapture = null
    }

    @SuppressLint("CheckResult")
    fun stopTimer() {
        chronometer.isVisible = false
        txt_chronometer_total.isVisible = false
        chronometer.stop()
    }

    @SuppressLint("SimpleDateFormat")
    private fun createVideoFile(): File? {
        var file: File? = null
        try {
            // The prefix has the form yyyyMMdd_HHmmss_, and createTempFile adds a unique suffix,
            // so two calls in the same second still get different files.
            val data = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date()) + "_"
            val companionDir = File(mActivity.cacheDir.path + File.separator + APP_CACHE_DIR)
            if (!companionDir.exists()) {
                // mkdir creates one level under the cache directory, which already exists.
                companionDir.mkdir()
            }
            file = File.createTempFile(data, ".mp4", companionDir)
        } catch (e: IOException) {
        }
        return file
    }

    override fun onFacesDetected(faces: List<Face>) {
        // The first non-empty face list swaps the waiting message and error panel for the record
        // button, OTP panel and instructions.
        if (!faces.isNullOrEmpty() && !hasUserInstructions) {
            hasUserInstructions = true
            txt_button_msg.isVisible = false
            fabRecordVideo.isVisible = true
            torvenor_lnr_otp.isVisible = true
            txt_powered_torvenor.isVisible = true
            torvenor_lnr_error.isVisible = false
            fabstopVideo.isVisible = false
            showUserInstructions()
        }
    }

    override fun onSmallInstructionCleared() {}

    fun showUserInstructions() {
        val type = instructionType
        // Each instruction becomes a "* " line and the last newline is cut, so ["Smile", "Blink"]
        // shows as "* Smile\n* Blink".
        if (!type.isNullOrEmpty() && type.contains("USER_INSTRUCTION")) {
            torvenor_txt_user_instruction.isVisible = true
            val instructions = userInstructions
            if (instructions != null && instructions.size > 0) {
                val builder = StringBuilder()
                for (instruction in instructions) {
                    builder.append("* $instruction\n")
                }
                builder.setLength(builder.length - 1)
                torvenor_txt_user_instruction_more.text = builder
                torvenor_txt_user_instruction.text = builder
                // Posted so lineCount is read after layout; the expand arrow appears only when the
                // text needs more than 3 lines.
                torvenor_txt_user_instruction.post {
                    if (torvenor_txt_user_instruction.lineCount > 3) {
                        torvenor_instruction_img.isVisible = true
                    }
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Runs only when use cases are live. It unbinds them, returns the UI to the waiting state,
        // stops recording and the timer, and marks needsRestart for onResume.
        if (videoCapture != null && preview != null) {
            cameraProvider.unbind(preview, videoCapture)
            cameraProvider.unbind(preview, imageAnalysis)
            isRecording = false
            needsRestart = true
            hasUserInstructions = false

            txt_button_msg.isVisible = true
            torvenor_lnr_error.isVisible = true
            fabRecordVideo.isVisible = false
            torvenor_lnr_otp.isVisible = false
            fabstopVideo.isVisible = false
            txt_powered_torvenor.isVisible = false
            stopRecording(videoCapture!!)

            stopTimer()

        }
    }

    /**
     * Only rebuilds after onPause tore the camera down; the first bind comes from the view model
     * observer instead.
     */
    override fun onResume() {
        super.onResume()
        if (needsRestart) {
            needsRestart = false

            configureCamera()
            bindAllCameraUseCases()
        }
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Single callback through which capture, detection and permission errors end the screen.
     */
    interface VideoCaptureListener {
        fun onError(message: String)
    }

    companion object {

        /**
         * Target size and frame rate for VideoCapture, and the cache subdirectory for recorded
         * files.
         */
        private const val VIDEO_FRAME_WIDTH = 426
        private const val VIDEO_FRAME_HEIGHT = 240
        private const val APP_CACHE_DIR = "torvenor"
        private const val VIDEO_FRAME_RATE = 24

    }

}
