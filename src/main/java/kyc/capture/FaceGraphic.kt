/*
 * Draws one detected face onto a GraphicOverlay as a stroked rectangle around its bounding box,
 * with small white dots at four landmarks. The stroke colour comes from a ten-entry palette chosen
 * by the face's tracking id, so faces sharing an id share a colour. Paints are built once per
 * instance in init, one set per palette entry, and draw() only reads them.
 */
package kyc.capture

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import `in`.torvenor.sdk.kyc.mlkit.GraphicOverlay
import java.util.Locale
import com.google.mlkit.vision.face.Face

class FaceGraphic(overlay: GraphicOverlay?, private val face: Face) :
    GraphicOverlay.Graphic(overlay) {


    private val whitePaint: Paint
    private val boxPaints: Array<Paint>
    private val textPaints: Array<Paint>
    private val fillPaints: Array<Paint>

    /**
     * Equals the palette length, so every index 0..9 derived from the tracking id has a matching
     * paint.
     */
    private val colorCount = COLOR_PALETTE.size

    init {
        textPaints = Array(colorCount) { Paint() }
        boxPaints = Array(colorCount) { Paint() }
        fillPaints = Array(colorCount) { Paint() }
        whitePaint = Paint()
        whitePaint.color = Color.WHITE

        // Each slot's box and fill paints take the second colour of its palette pair, while every
        // text paint is red at size 30.
        for (i in 0 until colorCount) {
            textPaints[i] = Paint()
            textPaints[i].color = Color.RED
            textPaints[i].textSize = 30.0f

            boxPaints[i] = Paint()
            boxPaints[i].color = COLOR_PALETTE[i][1]
            boxPaints[i].style = Paint.Style.STROKE
            boxPaints[i].strokeWidth = 5.0f

            fillPaints[i] = Paint()
            fillPaints[i].color = COLOR_PALETTE[i][1]
            fillPaints[i].style = Paint.Style.FILL
        }
    }

    private fun drawLandmark(
        canvas: Canvas, landmarkID: Int
    ) {
        // A landmark the detector did not return comes back null and is simply not drawn.
        val landmark = face.getLandmark(landmarkID)
        if (landmark != null) {
            canvas.drawCircle(
                translateX(landmark.position.x),
                translateY(landmark.position.y),
                4f,
                whitePaint
            )
        }
    }

    override fun draw(canvas: Canvas) {
        // The box is rebuilt around the translated centre, with each side at the centre plus or
        // minus the scaled half-extent; for example, a box 200 wide offsets left and right by
        // scale(100f).
        val cx = translateX(face.boundingBox.centerX())
        val cy = translateY(face.boundingBox.centerY())
        val left = cx - scale(face.boundingBox.width() / 2.0f)
        val top = cy - scale(face.boundingBox.height() / 2.0f)
        val right = cx + scale(face.boundingBox.width() / 2.0f)
        val bottom = cy + scale(face.boundingBox.height() / 2.0f)

        // Maps the tracking id into 0..9 for the paint arrays; abs keeps negative remainders in
        // range (id -13 gives -3, then 3), and a null id uses slot 0.
        val idColorIndex = if (face.trackingId == null) 0 else Math.abs(face.trackingId!! % 10)

        // The width starts from the ID line and grows to the happiness and left-eye lines when
        // those probabilities exist, each formatted to two decimals in Locale.US.
        var textWidth = textPaints[idColorIndex].measureText("ID: " + face.trackingId)

        if (face.smilingProbability != null) {
            val smilingPrediction =
                String.format(Locale.US, "Happiness: %.2f", face.smilingProbability)
            textWidth = textWidth.coerceAtLeast(textPaints[idColorIndex].measureText(smilingPrediction))
        }

        if (face.leftEyeOpenProbability != null) {
            val leftEyeOpenPrediction =
                String.format(Locale.US, "Left eye: %.2f", face.leftEyeOpenProbability)
            textWidth = textWidth.coerceAtLeast(textPaints[idColorIndex].measureText(leftEyeOpenPrediction))
        }

        if (face.rightEyeOpenProbability != null) {
            val rightEyeOpenPrediction =
                String.format(Locale.US, "Right eye: %.2f", face.leftEyeOpenProbability)
            textWidth.coerceAtLeast(textPaints[idColorIndex].measureText(rightEyeOpenPrediction))
        }

        // Draws a bounding box around the face.
        canvas.drawRect(left, top, right, bottom, boxPaints[idColorIndex])


        // Dots are drawn after the rectangle so they sit on top of it.
        drawLandmark(canvas, 4)
        drawLandmark(canvas, 10)
        drawLandmark(canvas, 1)
        drawLandmark(canvas, 7)
    }

    companion object {
        private val COLOR_PALETTE = arrayOf(
            intArrayOf(Color.BLACK, Color.WHITE),
            intArrayOf(Color.WHITE, Color.MAGENTA),
            intArrayOf(Color.BLACK, Color.LTGRAY),
            intArrayOf(Color.WHITE, Color.RED),
            intArrayOf(Color.WHITE, Color.BLUE),
            intArrayOf(Color.WHITE, Color.DKGRAY),
            intArrayOf(Color.BLACK, Color.CYAN),
            intArrayOf(Color.BLACK, Color.YELLOW),
            intArrayOf(Color.WHITE, Color.BLACK),
            intArrayOf(Color.BLACK, Color.GREEN)
        )
    }
}
