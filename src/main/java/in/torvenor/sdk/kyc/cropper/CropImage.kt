/*
 * Builds the Intent that starts CropImageActivity and unpacks the Intent that screen returns. The
 * EXTRA_ keys are the contract between the two sides. ActivityBuilder writes the source Uri and
 * the crop options under them, and the activity reads them back with the same defaults. On success
 * the activity puts the cropped file's Uri under EXTRA_RESULT, which getResult reads. A caller
 * registers an ActivityResultLauncher, calls builder(uri), sets the options, calls start, and
 * passes the returned Intent to getResult.
 */
package `in`.torvenor.sdk.kyc.cropper

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.Fragment

/**
 * Opens the crop screen (CropImageActivity) for an image and reads back the Uri of the cropped
 * copy it writes.
 */
object CropImage {

    internal const val EXTRA_SOURCE = "crop_image_source"
    internal const val EXTRA_ASPECT_X = "crop_image_aspect_x"
    internal const val EXTRA_ASPECT_Y = "crop_image_aspect_y"
    internal const val EXTRA_FIX_ASPECT_RATIO = "crop_image_fix_aspect_ratio"
    internal const val EXTRA_GUIDELINES = "crop_image_guidelines"
    internal const val EXTRA_RESULT = "crop_image_result"

    @JvmStatic
    fun builder(uri: Uri): ActivityBuilder = ActivityBuilder(uri)

    /** The crop screen's answer; the uri is empty when it was left without cropping. */
    @JvmStatic
    fun getResult(data: Intent?): ActivityResult {
        // Cancelling sets no data Intent, so data is null here and the safe call falls back to
        // Uri.EMPTY. The result is therefore never null.
        @Suppress("DEPRECATION")
        return ActivityResult(data?.getParcelableExtra(EXTRA_RESULT) ?: Uri.EMPTY)
    }

    class ActivityBuilder(private val source: Uri) {
        /**
         * These defaults (1:1, ratio not fixed, guidelines on touch) equal the ones
         * CropImageActivity falls back to when an extra is absent.
         */
        private var aspectX = 1f
        private var aspectY = 1f
        private var fixAspectRatio = false
        private var guidelines = CropImageView.Guidelines.ON_TOUCH

        fun setAspectRatio(aspectX: Float, aspectY: Float) = apply {
            this.aspectX = aspectX
            this.aspectY = aspectY
        }

        fun setFixAspectRatio(fixAspectRatio: Boolean) = apply { this.fixAspectRatio = fixAspectRatio }

        fun setGuidelines(guidelines: CropImageView.Guidelines) = apply { this.guidelines = guidelines }

        /** Opens the crop screen over activity; the result goes to fragment through launcher. */
        fun start(launcher: ActivityResultLauncher<Intent>, activity: Activity, fragment: Fragment) {
            launcher.launch(
                Intent(activity, CropImageActivity::class.java)
                    .putExtra(EXTRA_SOURCE, source)
                    .putExtra(EXTRA_ASPECT_X, aspectX)
                    .putExtra(EXTRA_ASPECT_Y, aspectY)
                    .putExtra(EXTRA_FIX_ASPECT_RATIO, fixAspectRatio)
                    .putExtra(EXTRA_GUIDELINES, guidelines.name)
            )
        }
    }

    class ActivityResult(val uri: Uri)
}
