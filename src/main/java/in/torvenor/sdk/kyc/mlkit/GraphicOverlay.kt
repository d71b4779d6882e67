/*
 * Maps coordinates of the analysed camera image to view pixels, so detection results line up with
 * a preview that fills the view. The analysis side calls setImageSourceInfo, clear and add, and
 * each Graphic's draw uses scale, translateX and translateY. onDraw recomputes the transform under
 * the lock from the latest view and image sizes, then draws every graphic. The lock guards the
 * list and the image info, which callers may change off the UI thread while onDraw iterates.
 */
package `in`.torvenor.sdk.kyc.mlkit

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View

/**
 * A view over the camera preview that draws graphics given in the coordinates of the analysed
 * image. The image is scaled to fill the view, centred, and mirrored for the front camera.
 */
class GraphicOverlay(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val lock = Any()
    private val graphics = ArrayList<Graphic>()
    private var imageWidth = 0
    private var imageHeight = 0
    private var isImageFlipped = false
    private var scaleFactor = 1.0f
    private var postScaleWidthOffset = 0f
    /**
     * How far, in view pixels, the scaled image overflows the view on each side and is cropped.
     * translateX and translateY subtract these amounts.
     */
    private var postScaleHeightOffset = 0f

    /** One item drawn on the overlay, with helpers that map image coordinates to the view. */
    abstract class Graphic(private val overlay: GraphicOverlay?) {

        abstract fun draw(canvas: Canvas)

        /**
         * A Graphic without an overlay maps coordinates unchanged.
         */
        fun scale(imagePixel: Float): Float = imagePixel * (overlay?.scaleFactor ?: 1.0f)

        fun translateX(x: Float): Float {
            val overlay = overlay ?: return x
            val viewX = scale(x) - overlay.postScaleWidthOffset
            // Mirroring comes after scaling and cropping: the point is reflected across the view's
            // width.
            return if (overlay.isImageFlipped) overlay.width - viewX else viewX
        }

        fun translateX(x: Int): Float = translateX(x.toFloat())

        fun translateY(y: Float): Float = scale(y) - (overlay?.postScaleHeightOffset ?: 0f)

        fun translateY(y: Int): Float = translateY(y.toFloat())
    }

    fun clear() {
        synchronized(lock) { graphics.clear() }
        postInvalidate()
    }

    fun add(graphic: Graphic) {
        // Unlike clear, this posts no redraw. The caller invalidates after adding, as
        // VisionProcessorBase does after onSuccess.
        synchronized(lock) { graphics.add(graphic) }
    }

    /** Sets the size of the analysed image (upright) and whether it is shown mirrored. */
    fun setImageSourceInfo(imageWidth: Int, imageHeight: Int, isFlipped: Boolean) {
        synchronized(lock) {
            this.imageWidth = imageWidth
            this.imageHeight = imageHeight
            isImageFlipped = isFlipped
        }
        postInvalidate()
    }

    private fun updateTransformation() {
        // Until both the view size and the image size are known, the previous scale and offsets
        // stay in use; at first these are the identity.
        if (width <= 0 || height <= 0 || imageWidth <= 0 || imageHeight <= 0) return
        val viewAspectRatio = width.toFloat() / height
        val imageAspectRatio = imageWidth.toFloat() / imageHeight
        postScaleWidthOffset = 0f
        postScaleHeightOffset = 0f
        if (viewAspectRatio > imageAspectRatio) {
            // The image is taller than the view: fit the width and crop top and bottom.
            scaleFactor = width.toFloat() / imageWidth
            postScaleHeightOffset = (width / imageAspectRatio - height) / 2
        } else {
            // Worked example: a 1080x1920 view (0.5625) and a 480x640 image (0.75) take this
            // branch. scaleFactor = 1920 / 640 = 3 and postScaleWidthOffset = (1440 - 1080) / 2 =
            // 180. Image x 0..480 therefore maps to -180..1260, and only the centre shows.
            scaleFactor = height.toFloat() / imageHeight
            postScaleWidthOffset = (height * imageAspectRatio - width) / 2
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        synchronized(lock) {
            updateTransformation()
            for (graphic in graphics) graphic.draw(canvas)
        }
    }
}
