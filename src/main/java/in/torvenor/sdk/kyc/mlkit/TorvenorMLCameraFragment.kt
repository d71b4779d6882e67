/*
 * Runs a CameraX capture screen for selfies and document photos, configured entirely from
 * navigation arguments. A CameraProviderViewModel emits the ProcessCameraProvider, which triggers
 * building a CameraController with this fragment as its listener; the controller then calls back
 * to bind use cases, ask for capture and report saved images. In selfie mode, face lists arrive in
 * onFacesDetected and are checked against the circle bounds reported by onShapeUpdated, while
 * randomly picked liveness challenges are cleared one at a time until an automatic shot is taken.
 * A saved image switches to a review state, from which the URI is returned directly for selfies or
 * passed through the cropper for documents, possibly once per side. Results go back under the
 * "camera_capture" fragment-result key before navigating up, and a back press sends a null URI
 * under the same key.
 */
package `in`.torvenor.sdk.kyc.mlkit

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs

import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetectorOptions

import `in`.torvenor.sdk.gateway.viewmodel.TorvenorViewModel
import `in`.torvenor.sdk.kyc.cropper.CropImage
import `in`.torvenor.sdk.kyc.cropper.CropImageView

import kotlin.math.roundToInt
import kotlin.random.Random

import kyc.capture.CameraController
import capture.CameraProviderViewModel
import kyc.capture.MLCameraFragmentArgs
import kyc.detection.FaceDetectionResultHandler
import feedback.Haptics
import overlay.FaceOverlayView
import `in`.torvenor.sdk.esign.R

/**
 * Implements five callback interfaces so the camera controller, the face-result handler, the view
 * tree's layout pass and the overlay can all call into this one object.
 */
class TorvenorMLCameraFragment : Fragment(), FaceDetectionResultHandler.Listener, CameraController.CameraListener,
    ViewTreeObserver.OnGlobalLayoutListener, FaceOverlayView.Listener {
    /**
     * Read only by loadConfig, which copies every value into the fields below.
     */
    val navArgs: MLCameraFragmentArgs by navArgs()
    private val torvenorViewModel: TorvenorViewModel by activityViewModels()

    private lateinit var activity: AppCompatActivity

    /**
     * Stays -1 until loadConfig runs; it is passed to the controller builder as the camera id.
     */
    private var cameraLensFacing: Int = -1
    /**
     * Turns on the challenge flow in onFacesDetected and full face classification in the detector,
     * and also seeds readyToCapture.
     */
    private var livenessRequired = false
    /**
     * Number of challenges to pick; any value of 6 or more uses all six entries loaded by
     * loadAllChallenges.
     */
    private var detectionNumber = 0

    /**
     * UNKNOWN is never picked; onFacesDetected passes it to handleLiveness once no picked
     * challenge is pending and capture is armed, so no flag test matches and only the head-pose
     * capture check applies.
     */
    enum class LivenessChallenge {
        LOOK_RIGHT,
        LOOK_LEFT,
        LOOK_UP,
        LOOK_DOWN,
        SMILE,
        EYE_BLINK,
        UNKNOWN
    }

    /**
     * True means the challenge has not been passed yet; resetLivenessFlags sets them all back to
     * true.
     */
    private var lookLeftPending = true
    private var lookRightPending = true
    private var smilePending = true
    private var lookDownPending = true
    private var lookUpPending = true
    /**
     * Arms the automatic selfie; takeSelfie clears it so that later frames cannot trigger another
     * shot.
     */
    private var readyToCapture = false
    private lateinit var messageText: TextView
    private lateinit var captureText: TextView
    private lateinit var directionIcon: ImageView
    /**
     * Shown by announceInstruction when it is not blank.
     */
    private var description: String? = null
    /**
     * Shown with preFaceDetectMessageTwo by announceTitle, but only when this first message is not
     * blank.
     */
    private var preFaceDetectMessageOne: String? = null
    private var preFaceDetectMessageTwo: String? = null
    private lateinit var errorLayout: LinearLayout
    private lateinit var errorMessage1: TextView
    private lateinit var errorMessage2: TextView
    /**
     * Set by takeSelfie; the next onImageSaved consumes it and restarts capture instead of opening
     * review.
     */
    private var retakeRequested = false
    /**
     * Reversed sense compared with the other flags: false means no blink seen yet, so
     * onFacesDetected tests !eyeBlinkPending.
     */
    private var eyeBlinkPending = false

    private lateinit var directionProgress: ProgressBar

    /**
     * Set only by onShapeUpdated; isFaceInCircle and handleLiveness read it, so a face list
     * arriving before the first shape update would throw UninitializedPropertyAccessException.
     */
    lateinit var shapeBoundingBox: RectF
    /**
     * Holds the box of the last face that handleLiveness examined.
     */
    lateinit var faceBoundingBox: Rect

    /**
     * Written only when the delayed post in showDelayedHint runs, so calls made during the 1500 ms
     * wait still compare against the previous hint.
     */
    private var lastMessage = ""
    private lateinit var directionLeft: ImageView
    private lateinit var directionLayout: LinearLayout

    private lateinit var imagePreview: ImageView
    private lateinit var descriptionText: TextView
    private lateinit var faceOverlay: FaceOverlayView
    /**
     * Both limits are derived from the overlay shape in onShapeUpdated and used as the face box's
     * bottom and right bounds.
     */
    private var bottomlimit: Int = 0
    private var rightlimit: Int = 0

    /**
     * Filled by loadAllChallenges; pickedChallenges is drawn from it once in bindViews.
     */
    private var allChallenges: ArrayList<LivenessChallenge> = arrayListOf<LivenessChallenge>()
    private var pickedChallenges: ArrayList<LivenessChallenge> = arrayListOf<LivenessChallenge>()
    /**
     * Selects the selfie flow (liveness UI, direct return) over the document flow (side labels,
     * cropping).
     */
    private var livenessMode = false
    private lateinit var captureInstruction: String

    /**
     * Set after an image is saved, because showReviewUI detaches the overlay; onResume and
     * restartCapture then rerun onGlobalLayout to attach it again.
     */
    private var layoutListenerActive = false
    /**
     * True from startCrop until a crop result ends the crop, so onResume does not restart the
     * camera and onPause does not reset the capture state while the cropper is open.
     */
    private var cropInProgress = false

    /**
     * Created in onCreate; error paths also call it to leave the screen with a null result.
     */
    private var backCallback: OnBackPressedCallback? = null

    /**
     * With isBackRequired, the first successful crop only sets frontProcessed and returns to
     * capture for the back side.
     */
    private var isBackRequired = false
    private var frontProcessed = false
    /**
     * Copied from isRetake; it makes the document label read "Back Side" from the start.
     */
    private var isBack = false
    /**
     * Copied from isFaceDetection; in selfie mode it hides the capture button until a face is
     * inside the circle and selects the detection model name.
     */
    private var autoCapture: Boolean = false

    // ── Views ────────────────────────────────────────────────────────────
    private lateinit var previewView: PreviewView
    private lateinit var graphicOverlay: GraphicOverlay
    private lateinit var captureFab: FloatingActionButton
    private lateinit var reviewLayout: LinearLayout
    private lateinit var retakeBtn: MaterialButton
    private lateinit var submitBtn: MaterialButton
    private lateinit var headerClose: ImageView

    // ── Camera ───────────────────────────────────────────────────────────
    private lateinit var cameraProvider: ProcessCameraProvider
    /**
     * Null until the provider is observed, so lifecycle calls made earlier go through ?. and do
     * nothing.
     */
    private var cameraController: CameraController? = null
    /**
     * Set in onImageSaved; the submit button reading it is visible only after that, in the review
     * state.
     */
    private lateinit var capturedUri: Uri

    /**
     * Must run before observeCameraProvider and bindViews, since the controller builder and the
     * view setup both read these fields.
     */
    private fun loadConfig() {
        cameraLensFacing = navArgs.cameraSide
        livenessRequired = navArgs.liveness
        detectionNumber = navArgs.detectionNumber
        description = navArgs.description
        preFaceDetectMessageOne = navArgs.preFaceDetectMessageOne
        preFaceDetectMessageTwo = navArgs.preFaceDetectMessageTwo
        livenessMode = navArgs.isSelfie
        isBackRequired = navArgs.isbackRequired
        isBack = navArgs.isRetake
        autoCapture = navArgs.isFaceDetection
        // Automatic capture is armed only when liveness is required.
        readyToCapture = livenessRequired
    }

    /**
     * Registered in a property initializer, so registration happens while the fragment is being
     * constructed.
     */
    private val cropLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
            handleCropResult(pendingRequestCode, res.resultCode, res.data)
            pendingRequestCode = -1
        }
    private var pendingRequestCode = -1
    /**
     * Default crop is 1:1 and not fixed; startCrop switches to a fixed 4:2.5 for documents.
     */
    private var cropAspectX = 1f
    private var cropAspectY = 1f
    private var cropFixAspectRatio = false

    // After a capture: hide the capture button, show the review controls,
    // drop the face overlay and reset the liveness flags.
    private fun showReviewUI() {
        // The hide is posted to the main looper instead of being called directly.
        Handler(Looper.getMainLooper()).post { captureFab.hide() }
        reviewLayout.visibility = View.VISIBLE
        (previewView.parent as RelativeLayout).removeView(faceOverlay)
        resetLivenessFlags()
    }

    // Resets liveness tracking state for the next face detection pass.
    fun resetLivenessFlags() {
        lookLeftPending  = true
        lookRightPending = true
        smilePending     = true
        lookDownPending  = true
        lookUpPending    = true
        eyeBlinkPending  = false
    }

    // Returns n distinct entries picked at random from the given list, or the list itself when n is not smaller than its size.
    fun pickChallenges(list: ArrayList<LivenessChallenge>, n: Int): ArrayList<LivenessChallenge> {
        // Returns the same list instance, so pickedChallenges then aliases allChallenges.
        if (n >= list.size) return list
        val result = arrayListOf<LivenessChallenge>()
        // Retries random draws until n distinct entries are collected; with 6 distinct entries and
        // n = 2, duplicate draws are skipped until a second different entry appears. This loop
        // ends only because n is smaller than the size and the entries differ.
        while (result.size < n) {
            val c = list[Random.nextInt(list.size)]
            if (!result.contains(c)) result.add(c)
        }
        return result
    }

    // Shows the hint after 1500ms unless it is already the current one.
    fun showDelayedHint(view: TextView, message: String, icon: View?) {
        // Suppresses a repeat of the hint already on screen, which keeps every detection frame
        // from queueing another post.
        if (message == lastMessage) return
        Handler(Looper.getMainLooper()).postDelayed({
            lastMessage = message
            view.text = message
            // The icon's id chooses which arrow is shown; a null icon or any other id hides both
            // arrows.
            when (icon?.id) {
                R.id.torvenor_direction_left  -> { directionLeft.visibility = View.VISIBLE; directionIcon.visibility = View.GONE }
                R.id.torvenor_direction_icon -> { directionIcon.visibility = View.VISIBLE; directionLeft.visibility = View.GONE }
                else -> { directionIcon.visibility = View.GONE; directionLeft.visibility = View.GONE }
            }
        }, 1500)
    }

    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, instanceState: Bundle?): View {
        // Throws if the fragment is not attached to an AppCompatActivity.
        activity = (super.getActivity() as AppCompatActivity?)!!
        val view = inflater.inflate(R.layout.mlkit_camera_fragment, group, false)

        loadConfig()
        // The LiveData observer fires only once the view lifecycle reaches started, so bindViews
        // has already assigned the views when the controller is built.
        observeCameraProvider()
        bindViews(view)

        return view
    }

    override fun onResume() {
        super.onResume()
        try {
            // Returning from the cropper is left to handleCropResult, which decides whether
            // capture resumes.
            if (!cropInProgress) {
                // Reattaches the overlay that was detached when the last image was saved.
                if (layoutListenerActive) onGlobalLayout()
                cameraController?.run { start(); resetReviewUI() }
            }
        } catch (e: Exception) {
            // Any start failure is shown to the user and then ends the screen through the back
            // callback, which returns a null URI.
            Toast.makeText(requireContext(), e.message ?: "Something went wrong", Toast.LENGTH_SHORT).show()
            backCallback?.handleOnBackPressed()
        }
    }

    override fun onPreviewBound(cameraProvider: ProcessCameraProvider, cameraSelector: CameraSelector, preview: Preview) {
        // Binds to the fragment's own lifecycle, so CameraX stops and starts the preview along
        // with it.
        cameraProvider.bindToLifecycle(
            this, cameraSelector, preview
        )
    }

    override fun onAnalysisBound(
        cameraProvider: ProcessCameraProvider,
        cameraSelector: CameraSelector,
        imageCapture: ImageCapture,
        analysis: ImageAnalysis
    ) {
        // Binds still capture and frame analysis together on the same lifecycle and selector.
        cameraProvider.bindToLifecycle(
            this, cameraSelector, imageCapture, analysis
        )
    }

    override fun onShapeUpdated(rect: RectF) {
        shapeBoundingBox = rect

        // Example: a shape with bottom 900 and right 720 gives bottomlimit 500 and rightlimit 400.
        bottomlimit = (shapeBoundingBox.bottom / 1.8).roundToInt()
        rightlimit = (shapeBoundingBox.right / 1.8).roundToInt()
    }

    override fun onError(reason: String?) {
        Log.e("Torvenor", "ML_Camera $reason")
    }

    override fun onGlobalLayout() {
        // Runs once per registration: the flag is cleared and the listener removed, so later
        // layout passes do not add the overlay again.
        layoutListenerActive = false

        previewView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        // Pins the preview to its measured size so that the overlay, added with the same params,
        // covers exactly the same area.
        previewView.layoutParams.apply {
            width = previewView.width
            height = previewView.height
        }.also { previewView.layoutParams = it }
        (previewView.parent as RelativeLayout).addView(faceOverlay, previewView.layoutParams)

        // Gives half the shorter side; for a 1080 x 1920 preview, 1080 * 100 / 2 / 100 = 540.
        val overlayRadius = Math.min(previewView.width, previewView.height) * 100 / 2 / 100
        faceOverlay.setRadius(overlayRadius)
        faceOverlay.setMaskColor(0x77000000.toInt())
        faceOverlay.setDrawRectangle(livenessMode)
        faceOverlay.setFrameColor(
            if (livenessMode && !autoCapture) Color.parseColor("#0060AB") else Color.WHITE
        )
        faceOverlay.redraw()
    }

    override fun onPause() {
        super.onPause()
        // Stops frame processing and drops challenge progress, so a paused session restarts its
        // challenges from the beginning.
        cameraController?.run {
            stopImageProcessor()
            resetLivenessFlags()
            // Skipped during cropping so the UI is not reset while the cropper owns the screen.
            if (!cropInProgress) updateCaptureState(null)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only the image processor is stopped; the CameraX bindings follow the lifecycle they were
        // bound to.
        cameraController?.stopImageProcessor()
    }

    private fun observeCameraProvider() {
        // The ViewModel is scoped to this fragment, not to the activity.
        ViewModelProvider(
            this, ViewModelProvider.AndroidViewModelFactory.getInstance(activity.application)
        )[CameraProviderViewModel::class.java]
            .processCameraProvider
            .observe(viewLifecycleOwner) { provider ->
                cameraProvider = provider
                // Every emission builds a new controller that replaces the previous one.
                startCameraController()
            }
    }

    private fun startCameraController() {
        try {
            // CLASSIFICATION_MODE_ALL is what makes ML Kit fill the smiling and eye-open
            // probabilities that handleLiveness tests; with NONE they stay null.
            cameraController = CameraController.Builder()
                .setContext(activity)
                .setCameraId(cameraLensFacing)
                .setGraphicOverlay(graphicOverlay)
                .setPreviewView(previewView)
                .setModelName(if (livenessMode && autoCapture) "Face_Detection" else "NOT_REQUIRED")
                .setCameraProvider(cameraProvider)
                .setCameraListener(this)
                .setCameraLivePort(livenessRequired)
                .setClassificationMode(if (livenessRequired) FaceDetectorOptions.CLASSIFICATION_MODE_ALL else FaceDetectorOptions.CLASSIFICATION_MODE_NONE)
                .build()
            // A failure in build or start is caught below and ends the screen.
            cameraController!!.start()
        } catch (e: Exception) {
            Toast.makeText(requireContext(), e.message ?: "Something went wrong", Toast.LENGTH_SHORT).show()
            backCallback?.handleOnBackPressed()
        }
    }

    private fun bindViews(view: View) {
        previewView = view.findViewById(R.id.preview_view)
        graphicOverlay = view.findViewById(R.id.graphic_overlay)
        captureFab = view.findViewById(R.id.capture_button)
        reviewLayout = view.findViewById(R.id.lnr_retake_layout)
        retakeBtn = view.findViewById(R.id.btn_retake)
        submitBtn = view.findViewById(R.id.btn_use_this)
        headerClose = view.findViewById(R.id.torvenor_close_screen)
        directionLayout = view.findViewById(R.id.torvenor_lnr_direction_layout)
        directionIcon = view.findViewById(R.id.torvenor_direction_icon)
        directionLeft = view.findViewById(R.id.torvenor_direction_left)
        messageText = view.findViewById(R.id.torvenor_txt_message)
        captureText = view.findViewById(R.id.torvenor_txt_capture)
        directionProgress = view.findViewById(R.id.torvenor_progress_direction)
        imagePreview = view.findViewById(R.id.torvenor_img_preview)
        descriptionText = view.findViewById(R.id.torvenor_txt_description)
        errorLayout = view.findViewById(R.id.torvenor_lnr_error)
        errorMessage1 = view.findViewById(R.id.torvenor_txt_message1)
        errorMessage2 = view.findViewById(R.id.torvenor_txt_message2)

        // The overlay can only be sized after the first layout, so attaching it waits for this
        // callback.
        previewView.viewTreeObserver.addOnGlobalLayoutListener(this)
        // Created here but attached only in onGlobalLayout.
        faceOverlay = FaceOverlayView(activity, this)
        captureFab.hide()

        imagePreview.visibility = View.GONE

        // Also assigns captureInstruction, which is lateinit and must be set before anything reads
        // it.
        updateCaptureState(null)
        bindClickListeners()
        descriptionText.visibility = View.GONE
        errorLayout.visibility = View.GONE
        announceTitle()

        if (livenessMode) {
            // Registers for face results only in selfie mode; document mode never receives
            // challenge processing.
            FaceDetectionResultHandler.getInstance().setListener(this)
            captureInstruction = "Position your face in the circle"
            updateCaptureState(null)
            loadAllChallenges()
            // Picks the challenges once per view creation; they stay the same across retakes.
            pickedChallenges = pickChallenges(allChallenges, detectionNumber)
        }

        try {
            // A color resource id tints the controls first, and a non-empty hex color then
            // overrides it. Any failure, such as a bad hex string, leaves the default tint.
            val themeColor = torvenorViewModel.config.theme?.primaryColor
            if (themeColor != null && themeColor > 0) {
                val csl = ContextCompat.getColorStateList(requireContext(), themeColor)
                captureFab.setSupportBackgroundTintList(csl)
                ViewCompat.setBackgroundTintList(retakeBtn, csl)
                ViewCompat.setBackgroundTintList(submitBtn, csl)
            }
            if (!TextUtils.isEmpty(torvenorViewModel.config.theme?.primaryColorHex)) {
                val csl = ColorStateList.valueOf(Color.parseColor(torvenorViewModel.config.theme?.primaryColorHex));
                captureFab.setSupportBackgroundTintList(csl)
                ViewCompat.setBackgroundTintList(retakeBtn, csl)
                ViewCompat.setBackgroundTintList(submitBtn, csl)
            }
        } catch (ex: Exception) {
            // ignored
        }
    }

    private fun bindClickListeners() {
        submitBtn.setOnClickListener {
            // A selfie is returned as it is; with liveness required, the review is reached only
            // after the challenges. Document mode goes through cropping instead.
            if (livenessMode) finishWithUri(capturedUri)
            else startCrop(capturedUri)
        }
        retakeBtn.setOnClickListener { restartCapture() }
        // Manual capture; the result arrives in onImageSaved.
        captureFab.setOnClickListener { cameraController?.takePicture() }
        // Goes through the back dispatcher, so backCallback returns a null result.
        headerClose.setOnClickListener { activity.onBackPressed() }
    }

    // ── Liveness / Capture ───────────────────────────────────────────────

    fun loadAllChallenges() {
        // Cleared first so that repeated calls do not add duplicates.
        allChallenges.clear()
        allChallenges.add(LivenessChallenge.EYE_BLINK)
        allChallenges.add(LivenessChallenge.LOOK_DOWN)
        allChallenges.add(LivenessChallenge.LOOK_LEFT)
        allChallenges.add(LivenessChallenge.LOOK_RIGHT)
        allChallenges.add(LivenessChallenge.LOOK_UP)
        allChallenges.add(LivenessChallenge.SMILE)
    }

    fun takeSelfie() {
        // Does nothing until a controller exists.
        val controller = cameraController ?: return
        // Marks this picture so that its onImageSaved restarts capture.
        retakeRequested = true
        readyToCapture = false
        controller.takePicture()
    }

    fun startCrop(uri: Uri) {
        // Document crops use a fixed 4:2.5 frame; selfie crops keep the 1:1 unfixed defaults.
        if (!livenessMode) {
            cropAspectX = 4f; cropAspectY = 2.5f; cropFixAspectRatio = true
        }
        // handleCropResult acts only on 203, which it gets back through pendingRequestCode.
        pendingRequestCode = 203
        cropInProgress = true
        // Crops capturedUri; the submit handler passes the same value as uri.
        val cropBuilder = CropImage.builder(capturedUri)
            .setAspectRatio(cropAspectX, cropAspectY)
            .setFixAspectRatio(cropFixAspectRatio)
            .setGuidelines(CropImageView.Guidelines.ON)
        cropBuilder.start(cropLauncher, activity, this)
    }

    private fun restartCapture() {
        try {
            // Reattaches the overlay before the camera starts again.
            if (layoutListenerActive) onGlobalLayout()
            cameraController?.start()
            // Clears the review controls and hints, then redraws the idle capture state.
            resetReviewUI()
        } catch (e: Exception) {
            Toast.makeText(requireContext(), e.message ?: "Something went wrong", Toast.LENGTH_SHORT).show()
            backCallback?.handleOnBackPressed()
        }
    }

    private fun finishWithUri(uri: Uri) {
        // Disabling the callback first keeps a later back press from also posting a null result
        // under the same key.
        backCallback?.isEnabled = false
        setFragmentResult("camera_capture", bundleOf("fileUri" to uri))
        findNavController().navigateUp()
    }

    /**
     * The controller asks for a manual capture; the button is shown and enabled.
     */
    override fun onCaptureRequested() = showReadyToCapture()

    fun showReadyToCapture() {
        captureFab.isEnabled = true
        faceOverlay.setFrameColor(Color.parseColor("#0060AB"))
        captureInstruction = "Position your face in the circle\n& capture Selfie"
        captureText.text = captureInstruction
        captureFab.show()
        announceInstruction()
    }

    override fun onImageSaved(uri: Uri) {
        // A picture taken by takeSelfie restarts capture instead of entering review.
        if (retakeRequested) {
            retakeRequested = false
            restartCapture()
        } else {
            capturedUri = uri
            // The review step detaches the overlay, so the next restart must reattach it.
            layoutListenerActive = true
            captureText.visibility = View.GONE
            imagePreview.visibility = View.VISIBLE
            showReviewUI()
        }
    }

    /**
     * Challenges are asked one per frame in a fixed order (blink, smile, right, up, down, left),
     * whatever order they were picked in. A challenge is skipped when it is not picked or is
     * already passed.
     */
    override fun onFacesDetected(face: List<Face>) {

        if (face.size > 0 && livenessRequired) {
            if (!eyeBlinkPending && pickedChallenges.contains(LivenessChallenge.EYE_BLINK)) {
                showDelayedHint(messageText, "Blink your eyes", null)
                handleLiveness(face, LivenessChallenge.EYE_BLINK)
            } else if (smilePending && pickedChallenges.contains(LivenessChallenge.SMILE)) {
                showDelayedHint(messageText, "Smile please", null)
                handleLiveness(face, LivenessChallenge.SMILE)
            } else if (lookRightPending && pickedChallenges.contains(LivenessChallenge.LOOK_RIGHT)) {
                showDelayedHint(messageText, "Look over right shoulder", directionIcon)
                handleLiveness(face, LivenessChallenge.LOOK_RIGHT)
            } else if (lookUpPending && pickedChallenges.contains(LivenessChallenge.LOOK_UP)) {
                showDelayedHint(messageText, "Look up side", null)
                handleLiveness(face, LivenessChallenge.LOOK_UP)
            } else if (lookDownPending && pickedChallenges.contains(LivenessChallenge.LOOK_DOWN)) {
                showDelayedHint(messageText, "Look down Side", null)
                handleLiveness(face, LivenessChallenge.LOOK_DOWN)
            } else if (lookLeftPending && pickedChallenges.contains(LivenessChallenge.LOOK_LEFT)) {
                showDelayedHint(messageText, "Look left Side", directionLeft)
                handleLiveness(face, LivenessChallenge.LOOK_LEFT)
            } else {
                // Once no picked challenge is pending and capture is armed, frames only feed the
                // head-pose capture check.
                if (readyToCapture) {
                    handleLiveness(face, LivenessChallenge.UNKNOWN)
                    return
                }
                // With capture not armed, the arrows are hidden and the manual button is shown
                // instead.
                directionLayout.visibility = View.GONE
                directionIcon.visibility = View.GONE
                directionLeft.visibility = View.GONE
                captureFab.show()
                if (isFaceInCircle(face)) updateCaptureState(face) else updateCaptureState(null)
            }
        } else {
            // Reached when no face is seen or liveness is off; only the inside-the-circle check
            // drives the UI then.
            directionLayout.visibility = View.GONE
            if (isFaceInCircle(face)) updateCaptureState(face) else updateCaptureState(null)
        }
    }

    /**
     * One face meeting all five bounds is enough. Example with shape left 100, top 300, right 900
     * and bottom 1200 (rightlimit 500, bottomlimit 667): a face box of left 150, top 200, right
     * 450 and bottom 600 passes.
     */
    fun isFaceInCircle(faces: List<Face>): Boolean {
        var valid = false
        for (face in faces) {
            if (face.boundingBox.left > shapeBoundingBox.left
                && face.boundingBox.top < shapeBoundingBox.top
                && face.boundingBox.top > 100
                && bottomlimit > face.boundingBox.bottom
                && face.boundingBox.right < rightlimit
            ) valid = true
        }
        return valid
    }

    /**
     * Each face is handled in turn, so with several faces the UI state from the last one remains.
     * The return value is always true and the shown callers ignore it.
     */
    fun handleLiveness(
        faces: List<Face>, livenessType: LivenessChallenge
    ): Boolean {
        for (face in faces) {
            // Kept in the field so the bounds test below reads it.
            faceBoundingBox = face.boundingBox
            if (faceBoundingBox.left > shapeBoundingBox.left &&
                faceBoundingBox.top < shapeBoundingBox.top && faceBoundingBox.top > 100 &&
                bottomlimit > faceBoundingBox.bottom && faceBoundingBox.right < rightlimit
            ) {
                // A face inside the bounds shows the direction hints and recolors the frame for
                // the challenge.
                captureText.visibility = View.GONE
                directionLayout.visibility = View.VISIBLE
                faceOverlay.setFrameColor(Color.parseColor("#0060AB"))

                // Only the test matching livenessType can clear a flag: the Y angle at least 25 or at
                // most -25, the X angle at least 8 or at most -8. The smile test is reached only when none of
                // these matched.
                if (face.headEulerAngleY >= 25 && livenessType == LivenessChallenge.LOOK_LEFT) {
                    directionProgress.visibility = View.GONE
                    directionLeft.visibility = View.GONE
                    lookLeftPending = false
                    Haptics.vibrate(activity)
                } else if (face.headEulerAngleY <= -25 && livenessType == LivenessChallenge.LOOK_RIGHT) {
                    lookRightPending = false
                    directionIcon.visibility = View.GONE
                    Haptics.vibrate(activity)
                } else if (face.headEulerAngleX >= 8 && livenessType == LivenessChallenge.LOOK_UP) {
                    lookUpPending = false
                    Haptics.vibrate(activity)
                } else if (face.headEulerAngleX <= -8 && livenessType == LivenessChallenge.LOOK_DOWN) {
                    lookDownPending = false
                    Haptics.vibrate(activity)
                } else if (face.smilingProbability != null) {
                    val smilingProb = face.smilingProbability
                    if (smilingProb!! >= .7 && livenessType == LivenessChallenge.SMILE) {
                        smilePending = false
                        Haptics.vibrate(activity)
                    }
                }
                // A blink needs both eye-open probabilities at 0.40 or below in the same frame.
                if (livenessType == LivenessChallenge.EYE_BLINK) {
                    if (face.rightEyeOpenProbability != null) {
                        val rightEyeOpen = face.rightEyeOpenProbability
                        if (rightEyeOpen!! <= 0.40) {
                            if (face.leftEyeOpenProbability != null) {
                                val leftEyeOpen = face.leftEyeOpenProbability
                                if (leftEyeOpen!! <= 0.40) {
                                    eyeBlinkPending = true
                                    Haptics.vibrate(activity)
                                }
                            }
                        }
                    }
                }
                // Once any challenge is passed, the selfie is taken while the head faces the camera.
                if (!(smilePending && lookDownPending && lookUpPending &&
                    lookLeftPending && lookRightPending && !eyeBlinkPending)
                ) {
                    // Capture waits until the Y and X angles are both strictly between -10 and 15.
                    if (face.headEulerAngleY > -10 && face.headEulerAngleY < 15
                        && face.headEulerAngleX > -10 && face.headEulerAngleX < 15 && readyToCapture) {
                        // takeSelfie clears readyToCapture, so only the first frame meeting the
                        // pose check triggers a shot.
                        takeSelfie()
                    }
                }

            } else {
                // A face outside the bounds hides the hints and falls back to the no-face capture
                // state.
                directionLayout.visibility = View.GONE
                updateCaptureState(null)
            }
        }
        return true
    }

    /** Updates the capture button, hint text and frame color; [face] is null when no face is inside the frame. */
    fun updateCaptureState(face: List<Face>?) {
        captureText.visibility = View.VISIBLE

        // The frame color comes from the theme's color resource id, otherwise its hex string,
        // otherwise the fixed fallback; a failing parse leaves the current color.
        if (face != null && face.size > 0) {
            captureFab.isEnabled = true
            try {
                val themeColor = torvenorViewModel.config.theme?.primaryColor
                if (themeColor != null && themeColor > 0) {
                    faceOverlay.setFrameColor(resources.getColor(themeColor))
                } else {
                    if (!TextUtils.isEmpty(torvenorViewModel.config.theme?.primaryColorHex)) {
                        faceOverlay.setFrameColor(Color.parseColor(torvenorViewModel.config.theme?.primaryColorHex))
                    } else {
                        faceOverlay.setFrameColor(Color.parseColor("#0060AB"))
                    }
                }
            } catch (ex: Exception) {

            }
            captureInstruction = "Capture Selfie"
            captureText.text = captureInstruction
            captureFab.show()
        } else if (!livenessMode) {
            captureFab.isEnabled = true
            // Reads "Back Side" after the front crop succeeds or when the screen was opened as a
            // retake.
            captureInstruction = if (frontProcessed || isBack) "Back Side" else "Front Side"
            captureText.textSize = 18.0f;
            captureText.isAllCaps = true
            captureText.text = captureInstruction
            captureFab.show()
        } else if (autoCapture) {
            captureFab.isEnabled = false
            captureInstruction = "Position your face in the circle"
            captureText.text = captureInstruction
            faceOverlay.setFrameColor(Color.parseColor("#F5F5F5"))
            captureFab.hide()
            announceTitle()
            return
        } else {
            captureFab.isEnabled = true
            faceOverlay.setFrameColor(Color.parseColor("#0060AB"))
            captureInstruction = "Position your face in the circle\n& capture Selfie"
            captureText.text = captureInstruction
            captureFab.show()
        }
        announceInstruction()
    }

    // ── Helpers ──────────────────────────────────────────────────────────

    private fun resetReviewUI() {
        // Returns from review to live capture and clears the hint state, so the next
        // showDelayedHint call is not suppressed as a repeat.
        reviewLayout.visibility = View.GONE
        directionLayout.visibility = View.VISIBLE
        messageText.text = ""
        directionIcon.visibility = View.GONE
        directionLeft.visibility = View.GONE
        lastMessage = ""
        imagePreview.visibility = View.GONE
        updateCaptureState(null)
    }

    fun handleCropResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled crop only ends the crop, so the next onResume restarts capture. When the back is required,
        // the first crop marks the front done and resets for the back; the second crop returns the result.
        if (requestCode == 203) {
            // The result is read before the result code is checked; only a successful crop uses
            // its URI.
            val result = CropImage.getResult(data)
            if (resultCode == Activity.RESULT_OK) {
                val cropUri = result.uri
                // Only a document that needs a back side, and whose front is not yet done, loops
                // back to capture; every other successful crop finishes the screen.
                if (isBackRequired && !frontProcessed && !livenessMode) {
                    frontProcessed = true
                    cropInProgress = false
                    resetReviewUI()
                } else {
                    finishWithUri(cropUri)
                }
            } else cropInProgress = false
        }
    }

    fun announceInstruction() {
        // Shows the description and hides the pre-detection messages; announceTitle does the
        // reverse, so only one of the two is visible at a time.
        description?.let {
            if (it.trim().isNotEmpty()) {
                Handler(Looper.getMainLooper()).post {
                    errorLayout.visibility = View.GONE
                    descriptionText.visibility = View.VISIBLE
                    descriptionText.text = description
                }
            }
        }
    }

    fun announceTitle() {
        // Skipped when the first message is null or blank, even if the second is set.
        preFaceDetectMessageOne?.let {
            if (it.trim().isNotEmpty()) {
                Handler(Looper.getMainLooper()).post {
                    descriptionText.visibility = View.GONE
                    errorLayout.visibility = View.VISIBLE
                    errorMessage1.text = preFaceDetectMessageOne
                    errorMessage2.text = preFaceDetectMessageTwo
                }
            }
        }
    }


    override fun onCreate(instanceState: Bundle?) {
        super.onCreate(instanceState)
        // Back press returns an empty result to the caller and leaves this screen.
        backCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Disabled before navigating so it does not run a second time.
                isEnabled = false
                setFragmentResult("camera_capture", bundleOf("fileUri" to null))
                this@TorvenorMLCameraFragment.findNavController().navigateUp()
            }
        }
        // Registered with this fragment as owner, so the dispatcher uses it only while the
        // fragment is at least started and drops it when the fragment is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this, backCallback!!)
    }
}
