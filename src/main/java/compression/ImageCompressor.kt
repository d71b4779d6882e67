package compression

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Makes a captured photo small enough to upload: at most MAX_SIDE pixels on its longer side,
 * JPEG at QUALITY, written to a new file in the cache.
 */
class ImageCompressor(private val context: Context) {

    fun compress(file: File?): File {
        val source = BitmapFactory.decodeFile(file!!.path) ?: throw IOException("Cannot decode $file")
        val scale = MAX_SIDE.toFloat() / max(source.width, source.height)
        val bitmap = if (scale < 1f) {
            Bitmap.createScaledBitmap(source, (source.width * scale).roundToInt(), (source.height * scale).roundToInt(), true)
        } else source
        val dir = File(context.cacheDir, "compressed").apply { mkdirs() }
        val out = File(dir, file.name)
        FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, it) }
        return out
    }

    companion object {
        private const val MAX_SIDE = 1024
        private const val QUALITY = 80
    }
}
