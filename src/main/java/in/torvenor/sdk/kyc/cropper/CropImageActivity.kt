/*
 * Decodes the image named by CropImage's source extra and hands it, with the crop options, to
 * CropImageView. On Crop it writes the cut-out to a cache file. If the image cannot be read, the
 * screen closes at once with RESULT_CANCELED, before any button is wired.
 */
package `in`.torvenor.sdk.kyc.cropper

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.View
import `in`.torvenor.sdk.esign.R
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * The crop screen: shows the image with its crop window; "Crop" writes the window's part as a new
 * JPEG file in the cache and returns its Uri (CropImage.getResult), "Cancel" returns nothing.
 */
class CropImageActivity : Activity() {

    private lateinit var cropImageView: CropImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.crop_image_activity)
        cropImageView = findViewById(R.id.crop_image_view)
        @Suppress("DEPRECATION")
        val source: Uri? = intent.getParcelableExtra(CropImage.EXTRA_SOURCE)
        // Every failure to read ends as null: a missing source extra, a null stream from the
        // resolver, an IOException, or data BitmapFactory cannot decode.
        val bitmap = try {
            source?.let { uri -> contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } }
        } catch (e: IOException) {
            null
        }
        if (bitmap == null) {
            setResult(RESULT_CANCELED)
            finish()
            return
        }
        // These defaults equal ActivityBuilder's, so an Intent without the extras still gives a
        // free 1:1 window with guidelines on touch.
        cropImageView.setImage(
            bitmap,
            intent.getFloatExtra(CropImage.EXTRA_ASPECT_X, 1f),
            intent.getFloatExtra(CropImage.EXTRA_ASPECT_Y, 1f),
            intent.getBooleanExtra(CropImage.EXTRA_FIX_ASPECT_RATIO, false),
            CropImageView.Guidelines.valueOf(intent.getStringExtra(CropImage.EXTRA_GUIDELINES) ?: "ON_TOUCH")
        )
        // The listeners are set only after setImage, so crop() never runs without a bitmap for
        // getCroppedImage.
        findViewById<View>(R.id.crop_cancel).setOnClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }
        findViewById<View>(R.id.crop_done).setOnClickListener { crop() }
    }

    private fun crop() {
        // The millisecond stamp gives successive crops separate file names in the cache, so an
        // earlier result is not overwritten.
        val out = File(cacheDir, "cropped_" + System.currentTimeMillis() + ".jpg")
        // Writes a JPEG at quality 90. The use block closes the stream once compress returns,
        // before the file's Uri is handed back.
        FileOutputStream(out).use { cropImageView.getCroppedImage().compress(Bitmap.CompressFormat.JPEG, 90, it) }
        setResult(RESULT_OK, Intent().putExtra(CropImage.EXTRA_RESULT, Uri.fromFile(out)))
        finish()
    }
}
