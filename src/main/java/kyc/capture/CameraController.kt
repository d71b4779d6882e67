/*
 * Sets up a CameraX preview, a per-frame analyzer and a still-capture use case for one lens, and
 * passes each ready set of use cases to a CameraListener instead of binding them to a lifecycle
 * itself. A Builder gathers the settings, and the constructor requires a non-null context,
 * cameraId and graphicOverlay. start() must run before takePicture(). Its preview step builds the
 * CameraSelector, and the analysis step that follows reads that selector. Analysed frames go
 * through a face processor onto the overlay. A capture is written to a cache file, re-encoded,
 * compressed, and its Uri is returned after the preview and analysis are unbound.
 */
package kyc.capture

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import android.util.Size
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import compression.ImageCompressor
import config.CameraSettings
import detection.DetectionException
import `in`.torvenor.sdk.kyc.mlkit.GraphicOverlay
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Only Builder.build() can construct an instance, so every field starts from the builder's values,
 * and no camera work happens until start() is called.
 */
class CameraController private constructor(builder: Builder) {

    val context: Context
    /**
     * Chooses the frame processor in bindImageAnalysis. Only "Face_Detection" and "NOT_REQUIRED"
     * are accepted; any other value, including null, is logged there and no new analysis or
     * capture use case is created.
     */
    private var modelName: String?
    private var cameraId: Int
    private val graphicOverlay: GraphicOverlay
    private var previewUseCase: Preview? = null
    private var imageAnalysis: ImageAnalysis? = null
    private var imageCapture: ImageCapture? = null
    /**
     * Set in bindPreviewUseCase and read with !! in bindImageAnalysis, which is why start() binds
     * the preview first.
     */
    private var cameraSelector: CameraSelector? = null
    var cameraProvider: ProcessCameraProvider? = null
        private set
    private var previewView: PreviewView?
    private var needsOverlayUpdate = false
    private var imageProcessor: ImageProcessor? = null
    var cameraListener: CameraListener? = null
        private set
    /**
     * Replaced on each takePicture() call, and again in onImageSaved by the compressed file.
     */
    private var photoFile: File? = null
    /**
     * Passed unchanged to FaceDetectorSettings.buildDetectorOptions when the face processor is
     * created.
     */
    private var classificationMode: Int?

    init {
        context = builder.context!!
        builder.activity
        modelName = builder.modelName
        cameraId = builder.cameraId!!
        graphicOverlay = builder.graphicOverlay!!
        previewView = builder.previewView
        builder.landmarkMode
        builder.contourMode
        classificationMode = builder.classificationMode
        builder.performanceMode
        cameraProvider = builder.cameraProvider
        cameraListener = builder.cameraListener

        // Stored at construction, before any binding, so the flag is saved even if start() is
        // never called.
        FaceDetectorSettings.savePreference(
            context,
            builder.cameraLivePort,
            CameraSettings.LIVE_PORT
        )
    }

    /**
     * Unbinds the old analysis and capture use cases and stops the old processor before creating
     * new ones, so calling start() again does not leave a second analyzer running. If there is no
     * provider, the method returns without doing anything.
     */
    private fun bindImageAnalysis() {
        if (cameraProvider == null) return
        if (imageAnalysis != null) {
            cameraProvider!!.unbind(imageAnalysis!!)
        }
        imageProcessor?.stop()
        if (imageCapture != null) {
            cameraProvider!!.unbind(imageCapture!!)
        }
        // Any exception from creating the processor, including the unknown-model case, is logged
        // and ends the bind before the capture or analysis use case is built.
        try {
            when (modelName) {
                "Face_Detection" -> {
                    val faceDetectorOptions = FaceDetectorSettings.buildDetectorOptions(context, classificationMode)
                    imageProcessor = FaceDetectorProcessor(context, faceDetectorOptions)
                }

                "NOT_REQUIRED" -> {
                    imageProcessor = null
                    Log.e("Acme", "Not_Required")
                }

                else -> throw IllegalStateException("Invalid model name")
            }
        } catch (e: Exception) {
            Log.e(
                "Acme",
                "Can not create image processor: $modelName",
                e
            )
            return
        }

        // Favours shutter speed over image quality; the saved file is re-encoded and compressed
        // later in any case.
        imageCapture = ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
            .build()

        // Uses 360x480 as the target resolution when the settings return no analysis size.
        imageAnalysis = ImageAnalysis.Builder()
            .setTargetResolution(
                FaceDetectorSettings.getTargetAnalysisSize(context) ?: Size(360, 480)
            )
            .build()
        needsOverlayUpdate = true
        // The analyzer runs on the main executor, so analyzeImage and the overlay updates it
        // triggers happen on the UI thread.
        imageAnalysis?.setAnalyzer(
            ContextCompat.getMainExecutor(context)
        ) { imageProxy: ImageProxy ->
            analyzeImage(imageProxy)
        }

        // Binding to a lifecycle is left to the listener; the controller only hands over the
        // provider, the selector built in bindPreviewUseCase, and both new use cases.
        cameraListener!!.onAnalysisBound(
            cameraProvider!!,
            cameraSelector!!,
            imageCapture!!,
            imageAnalysis!!
        )
    }

    private fun analyzeImage(imageProxy: ImageProxy) {
        if (needsOverlayUpdate) {
            // Frames from the front lens are marked as flipped so the overlay mirrors its drawings
            // to match the preview.
            val isImageFlipped = cameraId == CameraSelector.LENS_FACING_FRONT
            val rotationDegrees = imageProxy.imageInfo.rotationDegrees
            var imageWidth: Int
            var imageHeight: Int
            // The overlay needs the upright image size, so the sides swap for 90/270 degree rotations
            if (rotationDegrees == 0 || rotationDegrees == 180) {
                imageWidth = imageProxy.width
                imageHeight = imageProxy.height
            } else {
                // For example, a 640x480 buffer at 90 degrees is reported to the overlay as
                // 480x640.
                imageWidth = imageProxy.height
                imageHeight = imageProxy.width
            }
            graphicOverlay.setImageSourceInfo(imageWidth, imageHeight, isImageFlipped)
            // Cleared here so the size is computed once per bind, not on every frame.
            needsOverlayUpdate = false
        }

        try {
            // For NOT_REQUIRED the processor is null, so this guard is what keeps the !! below
            // from throwing; the frame is closed unused so that the next one is delivered.
            if (modelName != "NOT_REQUIRED") {
                imageProcessor!!.processImageProxy(imageProxy, graphicOverlay)
            } else imageProxy.close()
        } catch (e: DetectionException) {
            // Only DetectionException is passed to the listener; any other exception from the
            // processor is not caught here.
            cameraListener!!.onError(e.localizedMessage)
        }
    }

    /**
     * Builds the selector from cameraId on every call, even when no provider is set. cameraId is
     * also compared with CameraSelector.LENS_FACING_FRONT elsewhere, so it must hold a LENS_FACING
     * value.
     */
    private fun bindPreviewUseCase() {
        Log.d("TAG", "bindPreviewUseCase: $cameraProvider $previewUseCase")
        cameraSelector = CameraSelector.Builder()
            .requireLensFacing(cameraId)
            .build()
        if (cameraProvider == null) return
        // The old preview is unbound before a new one replaces it, so repeated start() calls keep
        // a single preview.
        if (previewUseCase != null) {
            cameraProvider!!.unbind(previewUseCase!!)
        }
        previewUseCase = Preview.Builder()
            .build()
        // previewView is nullable in the Builder but is required here once a provider exists.
        previewUseCase!!.setSurfaceProvider(
            previewView!!.surfaceProvider
        )
        cameraListener!!.onPreviewBound(
            cameraProvider!!,
            cameraSelector!!,
            previewUseCase!!
        )
    }

    /**
     * Below Android P the MediaStore loader is used; from P onward ImageDecoder is used, and
     * configureDecoder sets its options.
     */
    private fun loadBitmap(uri: Uri): Bitmap {
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            MediaStore.Images.Media.getBitmap(context.contentResolver, uri)

        } else {
            val source = ImageDecoder.createSource(context.contentResolver, uri)
            ImageDecoder.decodeBitmap(
                source
            ) { decoder: ImageDecoder, info: ImageDecoder.ImageInfo?, source: ImageDecoder.Source? ->
                this.configureDecoder(
                    decoder,
                    info,
                    source
                )
            }
        }
    }

    /**
     * A sample size of 1 decodes at full resolution. Requiring a mutable bitmap stops ImageDecoder
     * from returning a hardware bitmap.
     */
    private fun configureDecoder(
        decoder: ImageDecoder,
        info: ImageDecoder.ImageInfo?,
        source: ImageDecoder.Source?
    ) {
        decoder.setTargetSampleSize(1)
        decoder.setMutableRequired(true)
    }

    /**
     * Names the file JPEG_<yyyyMMdd_HHmmss>_ plus a suffix from createTempFile, ending in .JPEG,
     * under cacheDir/acme. Returns null, after telling the listener, if the directory or file
     * can't be created.
     */
    private fun createImageFile(): File? {
        var imageFile: File? = null
        try {
            val timeStamp: String =
                SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
            val imageFileName = "JPEG_" + timeStamp + "_"
            val storageDir = File(context.cacheDir.path + File.separator + "acme")
            // mkdir creates only the last folder, which is enough because cacheDir already exists.
            if (!storageDir.exists()) storageDir.mkdir()
            // createTempFile adds a unique part to the name, so two captures within the same
            // second do not overwrite each other.
            imageFile = File.createTempFile(imageFileName, ".JPEG", storageDir)
        } catch (e: IOException) {
            cameraListener?.onError(e.message)
        }
        return imageFile
    }

    /**
     * Decodes the image at the Uri and writes it into photoFile as a JPEG at quality 100. The
     * bitmap is fully loaded before FileOutputStream opens and truncates the file, so a Uri
     * pointing at photoFile itself can be read and rewritten in place. Only IOException is caught,
     * and the stream is always closed in finally.
     */
    fun saveBitmapToFile(selectedPhotoUri: Uri) {
        var fos: FileOutputStream? = null
        try {

            val bitmap = loadBitmap(selectedPhotoUri)
            fos = FileOutputStream(photoFile!!)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                fos?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The order matters: bindPreviewUseCase sets cameraSelector, which bindImageAnalysis passes on
     * with !!.
     */
    fun start() {
        bindPreviewUseCase()
        bindImageAnalysis()
    }

    /**
     * Stops frame processing only; the use cases stay bound.
     */
    fun stopImageProcessor() {
        imageProcessor?.stop()
    }

    /**
     * Returns silently when start() has not created a capture use case or the file could not be
     * made. In the second case the listener has already been told by createImageFile.
     */
    fun takePicture() {
        photoFile = createImageFile()
        if (imageCapture == null || photoFile == null) return
        val metadata = ImageCapture.Metadata()
        // Marks front-lens captures as horizontally reversed so the saved photo matches the
        // mirrored preview.
        metadata.setReversedHorizontal(cameraId == CameraSelector.LENS_FACING_FRONT)

        val outputFileOptions =
            ImageCapture.OutputFileOptions.Builder(
                photoFile!!
            )
                .setMetadata(metadata)
                .build()

        // Both callbacks run on the main executor, so the file work in onImageSaved happens on the
        // UI thread.
        imageCapture!!.takePicture(
            outputFileOptions,
            ContextCompat.getMainExecutor(context),
            object : ImageCapture.OnImageSavedCallback {
                override fun onError(exc: ImageCaptureException) {
                    Log.e(
                        "Acme",
                        "Photo capture failed: " + exc.message,
                        exc
                    )
                    cameraListener?.onError(exc.message)
                }

                override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                    val savedUri = output.savedUri
                    if (savedUri != null) {
                        saveBitmapToFile(savedUri)
                    } else {
                        Log.v("TAG", "onImageSaved: Failed to get image")
                    }
                    try {
                        // On success photoFile points at the compressed result. If compression
                        // throws, the uncompressed capture is kept and still reported.
                        photoFile = ImageCompressor(context)
                            .compress(photoFile)
                    } catch (e: Exception) {
                        Log.e("Image_error", "compression not done")
                    }
                    val uri = Uri.fromFile(photoFile)
                    // Only the preview and analysis are unbound; imageCapture stays bound. Calling
                    // start() again rebinds the preview and analysis.
                    cameraProvider?.unbind(
                        previewUseCase,
                        imageAnalysis
                    )
                    // The listener receives a file Uri for whichever file photoFile holds at this
                    // point.
                    cameraListener?.onImageSaved(uri)
                }
            })
    }

    companion object

    /**
     * Properties are readable but set only through the setters or the full constructor.
     * landmarkMode, contourMode, performanceMode and activity have no setter. build() does not
     * validate anything, so a missing context, cameraId or graphicOverlay fails with a
     * null-pointer exception in the controller's init.
     */
    class Builder {
        var context: Context? = null
            private set
        var activity: AppCompatActivity? = null
            private set
        var modelName: String? = null
            private set
        var cameraId: Int? = null
            private set
        var graphicOverlay: GraphicOverlay? = null
            private set
        var previewView: PreviewView? = null
            private set
        var landmarkMode: Int? = null
            private set
        var contourMode: Int? = null
            private set
        var classificationMode: Int? = null
            private set
        var performanceMode: Int? = null
            private set
        var cameraProvider: ProcessCameraProvider? = null
            private set
        var cameraListener: CameraListener? = null
            private set
        var cameraLivePort: Boolean? = null
            private set

        constructor()

        /**
         * Sets all thirteen properties at once, including those that have no individual setter.
         */
        constructor(
            context: Context?,
            modelName: String?,
            cameraId: Int?,
            graphicOverlay: GraphicOverlay?,
            previewView: PreviewView?,
            landmarkMode: Int?,
            contourMode: Int?,
            classificationMode: Int?,
            performanceMode: Int?,
            cameraProvider: ProcessCameraProvider?,
            activity: AppCompatActivity?,
            cameraListener: CameraListener?,
            cameraLivePort: Boolean?
        ) {
            this.context = context
            this.activity = activity
            this.modelName = modelName
            this.cameraId = cameraId
            this.graphicOverlay = graphicOverlay
            this.previewView = previewView
            this.landmarkMode = landmarkMode
            this.contourMode = contourMode
            this.classificationMode = classificationMode
            this.performanceMode = performanceMode
            this.cameraProvider = cameraProvider
            this.cameraListener = cameraListener
            this.cameraLivePort = cameraLivePort
        }

        fun build(): CameraController {
            return CameraController(this)
        }

        fun setCameraId(cameraId: Int): Builder {
            this.cameraId = cameraId
            return this
        }

        fun setCameraListener(cameraListener: CameraListener): Builder {
            this.cameraListener = cameraListener
            return this
        }

        fun setCameraLivePort(cameraLivePort: Boolean): Builder {
            this.cameraLivePort = cameraLivePort
            return this
        }

        fun setCameraProvider(cameraProvider: ProcessCameraProvider): Builder {
            this.cameraProvider = cameraProvider
            return this
        }

        fun setClassificationMode(classificationMode: Int): Builder {
            this.classificationMode = classificationMode
            return this
        }

        fun setModelName(modelName: String): Builder {
            this.modelName = modelName
            return this
        }

        fun setGraphicOverlay(graphicOverlay: GraphicOverlay): Builder {
            this.graphicOverlay = graphicOverlay
            return this
        }

        fun setPreviewView(previewView: PreviewView): Builder {
            this.previewView = previewView
            return this
        }

        fun setContext(context: Context): Builder {
            this.context = context
            return this
        }

        /**
         * Two builders are equal when all thirteen properties are equal, compared with ==.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Builder) return false
            return context == other.context && modelName == other.modelName && cameraId == other.cameraId && graphicOverlay == other.graphicOverlay && previewView == other.previewView && landmarkMode == other.landmarkMode && contourMode == other.contourMode && classificationMode == other.classificationMode && performanceMode == other.performanceMode && cameraProvider == other.cameraProvider && activity == other.activity && cameraListener == other.cameraListener && cameraLivePort == other.cameraLivePort
        }

        /**
         * Uses the 31-multiplier hash over the same thirteen properties as equals, with null
         * counting as 0. Builders that are equal therefore always hash the same.
         */
        override fun hashCode(): Int {
            var result = if (context == null) 0 else context.hashCode()
            result = result * 31 + (if (modelName == null) 0 else modelName.hashCode())
            result = result * 31 + (if (cameraId == null) 0 else cameraId.hashCode())
            result = result * 31 + (if (graphicOverlay == null) 0 else graphicOverlay.hashCode())
            result = result * 31 + (if (previewView == null) 0 else previewView.hashCode())
            result = result * 31 + (if (landmarkMode == null) 0 else landmarkMode.hashCode())
            result = result * 31 + (if (contourMode == null) 0 else contourMode.hashCode())
            result =
                result * 31 + (if (classificationMode == null) 0 else classificationMode.hashCode())
            result = result * 31 + (if (performanceMode == null) 0 else performanceMode.hashCode())
            result = result * 31 + (if (cameraProvider == null) 0 else cameraProvider.hashCode())
            result = result * 31 + (if (activity == null) 0 else activity.hashCode())
            result = result * 31 + (if (cameraListener == null) 0 else cameraListener.hashCode())
            result = result * 31 + (if (cameraLivePort == null) 0 else cameraLivePort.hashCode())
            return result
        }

        override fun toString(): String {
            // Lists every property. Some labels differ from the property names, so keep that in
            // mind when searching logs.
            return "Builder(context=" + context + ", detectiotypen=" + modelName + ", cameraId=" + cameraId + ", graphicOverlay=" + graphicOverlay + ", previewView=" + previewView + ", landmark=" + landmarkMode + ", contourMode=" + contourMode + ", classificationMode=" + classificationMode + ", performanceMode=" + performanceMode + ", cameraProvider=" + cameraProvider + ", mActivity=" + activity + ", cameraListener=" + cameraListener + ", isCameraLivePort=" + cameraLivePort + ")"
        }
    }

    /**
     * Implemented by the host screen, which binds the use cases it receives and handles the
     * results and errors.
     */
    interface CameraListener {
        /**
         * Called after each successful analysis bind, with the capture and analysis use cases
         * ready to be bound.
         */
        fun onAnalysisBound(
            cameraProvider: ProcessCameraProvider,
            cameraSelector: CameraSelector,
            imageCapture: ImageCapture,
            imageAnalysis: ImageAnalysis
        )

        /**
         * Called once per successful capture, after the preview and analysis are unbound.
         */
        fun onImageSaved(uri: Uri)
        /**
         * Receives the messages from file-creation, capture and DetectionException failures; the
         * message may be null.
         */
        fun onError(message: String?)

        /**
         * Called after each preview bind, before the analysis step.
         */
        fun onPreviewBound(
            cameraProvider: ProcessCameraProvider,
            cameraSelector: CameraSelector,
            previewUseCase: Preview
        )
    }
}
