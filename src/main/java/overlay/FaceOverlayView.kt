/*
 * Draws the capture mask and reports where the face circle sits. The setters only store the
 * radius, colour and outline style. redraw() or a size change recomputes the square that bounds
 * the circle and hands the listener a copy. onDraw then fills the mask, clears the circle and
 * strokes the outline.
 */
package overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.view.View

/**
 * The mask over the camera preview: a translucent colour everywhere except a circular cut-out
 * where the face goes, outlined in the frame colour (by a square around the circle when
 * setDrawRectangle is on). The cut-out's bounds go to the listener whenever they change.
 */
class FaceOverlayView(context: Context, private val listener: Listener) : View(context) {

    interface Listener {
        fun onShapeUpdated(rect: RectF)
    }

    /**
     * Until it is set, the radius is 0, so the cut-out is a single point at the centre.
     */
    private var radius = 0
    private var maskColor = 0x77000000
    private var drawRectangle = false
    private val shape = RectF()
    private val clearPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    }
    private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 6f
        color = Color.WHITE
    }

    init {
        // The cut-out clears pixels of the mask, which needs a layer of its own.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
    }

    /**
     * Takes effect only at the next redraw() or size change, because the shape is recomputed
     * nowhere else.
     */
    fun setRadius(radius: Int) {
        this.radius = radius
    }

    fun setMaskColor(color: Int) {
        maskColor = color
    }

    fun setDrawRectangle(drawRectangle: Boolean) {
        this.drawRectangle = drawRectangle
    }

    fun setFrameColor(color: Int) {
        framePaint.color = color
        invalidate()
    }

    fun redraw() {
        updateShape()
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateShape()
    }

    private fun updateShape() {
        // Before layout the size is 0, so nothing is reported; onSizeChanged runs this again once
        // the view is measured.
        if (width == 0 || height == 0) return
        // A square centred in the view, 2 × radius wide: in a 1080 × 1920 view with radius 300 it
        // is (240, 660, 840, 1260).
        shape.set(width / 2f - radius, height / 2f - radius, width / 2f + radius, height / 2f + radius)
        // The listener gets a copy, so it cannot move the shape that onDraw uses.
        listener.onShapeUpdated(RectF(shape))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawColor(maskColor)
        // The CLEAR paint wipes the oval out of the colour just drawn; the outline is drawn
        // afterwards so it is not wiped as well.
        canvas.drawOval(shape, clearPaint)
        if (drawRectangle) canvas.drawRect(shape, framePaint) else canvas.drawOval(shape, framePaint)
    }
}
