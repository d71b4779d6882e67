/*
 * Keeps the crop window in image pixels and maps it to the screen only when drawing, so a view
 * resize leaves the window unchanged. setImage picks the first window and the guidelines mode, and
 * updateMatrix fits the whole image, centred, into the view. onDraw dims everything outside the
 * mapped window. onTouchEvent shifts the window by the finger's movement divided by the scale.
 * getCroppedImage cuts the window from the original bitmap, so the output keeps the image's full
 * resolution.
 */
package `in`.torvenor.sdk.kyc.cropper

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.min

/**
 * Shows an image with a crop window over it. With a fixed aspect ratio the window is the largest
 * one of that ratio, centred; otherwise it covers the whole image. Dragging moves the window.
 */
class CropImageView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    enum class Guidelines { OFF, ON_TOUCH, ON }

    private var bitmap: Bitmap? = null
    private var guidelines = Guidelines.ON_TOUCH
    /** The crop window in image pixels. */
    private val cropRect = RectF()
    /**
     * Maps image pixels to view pixels as a uniform scale followed by a centring offset;
     * updateMatrix rebuilds it.
     */
    private val imageToView = Matrix()
    /**
     * View pixels per image pixel. onTouchEvent divides finger movement by it to get image pixels.
     * It stays 1 until the view has a size.
     */
    private var scale = 1f
    /**
     * True from ACTION_DOWN until the gesture ends. With Guidelines.ON_TOUCH, the thirds grid is
     * drawn only while this is set.
     */
    private var touching = false
    private var lastX = 0f
    private var lastY = 0f
    private val dimPaint = Paint().apply { color = 0x99000000.toInt() }
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 4f
        color = Color.WHITE
    }
    private val guidePaint = Paint().apply {
        style = Paint.Style.STROKE
        color = 0xAAFFFFFF.toInt()
    }

    fun setImage(bitmap: Bitmap, aspectX: Float, aspectY: Float, fixAspectRatio: Boolean, guidelines: Guidelines) {
        this.bitmap = bitmap
        this.guidelines = guidelines
        val w = bitmap.width.toFloat()
        val h = bitmap.height.toFloat()
        // Worked example for a 4000x3000 image. A 3:2 ratio (1.5) gives cropWidth = min(4000,
        // 4500) = 4000 and cropHeight = 2666.7, so the window spans the full width, centred
        // vertically. A 2:3 ratio gives cropWidth = min(4000, 2000) = 2000 and height 3000, so the
        // window covers x 1000..3000.
        if (fixAspectRatio) {
            val ratio = aspectX / aspectY
            val cropWidth = min(w, h * ratio)
            val cropHeight = cropWidth / ratio
            cropRect.set((w - cropWidth) / 2, (h - cropHeight) / 2, (w + cropWidth) / 2, (h + cropHeight) / 2)
        } else {
            cropRect.set(0f, 0f, w, h)
        }
        // The matrix needs both the bitmap and a laid-out size. If the view is not yet measured,
        // onSizeChanged builds it later, so either order works.
        updateMatrix()
        invalidate()
    }

    /** The part of the image inside the crop window. */
    fun getCroppedImage(): Bitmap {
        // Precondition: setImage has run; otherwise the !! assertion throws.
        val source = bitmap!!
        val r = Rect()
        cropRect.round(r)
        // Keeps the rounded rectangle within the bitmap, as createBitmap requires.
        r.intersect(0, 0, source.width, source.height)
        return Bitmap.createBitmap(source, r.left, r.top, r.width(), r.height())
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateMatrix()
    }

    private fun updateMatrix() {
        val source = bitmap ?: return
        if (width == 0 || height == 0) return
        // Fit-centre. Example: a 1080x1920 view and a 4000x3000 image give scale = min(0.27, 0.64)
        // = 0.27. The image is then drawn 1080x810, offset vertically by (1920 - 810) / 2 = 555.
        scale = min(width.toFloat() / source.width, height.toFloat() / source.height)
        imageToView.setScale(scale, scale)
        imageToView.postTranslate((width - source.width * scale) / 2, (height - source.height * scale) / 2)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val source = bitmap ?: return
        canvas.drawBitmap(source, imageToView, null)
        val window = RectF()
        // Maps the image-pixel window to view coordinates, so the dimming and the border follow
        // both the scale and the centring.
        imageToView.mapRect(window, cropRect)
        val w = width.toFloat()
        val h = height.toFloat()
        // Four bands (above, below, left and right of the window) dim everything except the window
        // without overlapping one another.
        canvas.drawRect(0f, 0f, w, window.top, dimPaint)
        canvas.drawRect(0f, window.bottom, w, h, dimPaint)
        canvas.drawRect(0f, window.top, window.left, window.bottom, dimPaint)
        canvas.drawRect(window.right, window.top, w, window.bottom, dimPaint)
        canvas.drawRect(window, borderPaint)
        if (guidelines == Guidelines.ON || (guidelines == Guidelines.ON_TOUCH && touching)) {
            // i = 1 and 2 place lines at one third and two thirds of the window's width and
            // height.
            for (i in 1..2) {
                val x = window.left + window.width() * i / 3
                val y = window.top + window.height() * i / 3
                canvas.drawLine(x, window.top, x, window.bottom, guidePaint)
                canvas.drawLine(window.left, y, window.right, y, guidePaint)
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Without an image, touches are not consumed.
        val source = bitmap ?: return false
        // UP, CANCEL and every other action end the touch state, which hides ON_TOUCH guidelines.
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                touching = true
                lastX = event.x
                lastY = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                // Movement is converted to image pixels and clamped, so the window stays inside
                // the image at its full size. For example, with left 1000 and right 3000 in a
                // 4000-wide image, dx is held to -1000..1000. A window as wide as the image cannot
                // move sideways at all.
                val dx = ((event.x - lastX) / scale).coerceIn(-cropRect.left, source.width - cropRect.right)
                val dy = ((event.y - lastY) / scale).coerceIn(-cropRect.top, source.height - cropRect.bottom)
                cropRect.offset(dx, dy)
                lastX = event.x
                lastY = event.y
            }
            else -> touching = false
        }
        invalidate()
        // Returning true claims the gesture, so the view keeps receiving its MOVE events.
        return true
    }
}
