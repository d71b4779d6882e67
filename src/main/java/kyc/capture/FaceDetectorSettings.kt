package kyc.capture

import android.content.Context
import android.preference.PreferenceManager
import android.util.Size
import com.google.mlkit.vision.face.FaceDetectorOptions
import `in`.torvenor.sdk.esign.R

internal class FaceDetectorSettings {

    companion object {
        /**
         * Getting and parsing preference for the target camera view size.
         *
         * @return parsed view size, or null if preference is not set
         */
        fun getTargetAnalysisSize(context: Context): Size? {
            val prefKey = context.getString(R.string.pref_key_target_analysis_size)
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
            var size: Size? = null
            // An unset preference passes null, which parseSize rejects. That and a malformed value
            // both fall to the catch and yield null.
            try {
                size = Size.parseSize(sharedPref.getString(prefKey, null))
            } catch (e: Exception) {
                // If target size can't be parsed, just leave it as null
            }
            return size
        }

        /**
         * Builds new face detector options based on the stored preference settings.
         */

        fun buildDetectorOptions(context: Context, classificationMode: Int?): FaceDetectorOptions {
            getPrefInt(context, R.string.pref_key_landmark_mode, 1)
            getPrefInt(context, R.string.pref_key_contour_mode, 2)
            getPrefInt(context, R.string.pref_key_classification_mode, FaceDetectorOptions.CLASSIFICATION_MODE_NONE)
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
            val shouldShowFaceBox = sharedPref.getBoolean(context.getString(R.string.pref_key_show_face_box), false)

            // Stored as a string. A non-numeric value throws NumberFormatException here, and
            // nothing catches it.
            val minFaceSize =
                sharedPref.getString(context.getString(R.string.pref_key_min_face_size), "0.1")!!
                    .toFloat()
            // classificationMode must be non-null, or the !! below throws.
            val detectorOptionsBuilder = FaceDetectorOptions.Builder()

                .setContourMode(2)

                .setClassificationMode(classificationMode!!)

                .setPerformanceMode(1)

                .setMinFaceSize(minFaceSize)
            // The extra option is added only when the face-box preference is on. It defaults to
            // off.
            if (shouldShowFaceBox) {

                detectorOptionsBuilder.enableTracking()
            }

            return detectorOptionsBuilder.build()
        }



        /**
         * Integer preferences are stored as strings. The default is converted so the parse always
         * receives text, but a stored non-integer throws NumberFormatException.
         */
        private fun getPrefInt(context: Context, key: Int, defaultVal: Int): Int {
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
            return sharedPref
                .getString(context.getString(key), defaultVal.toString())!!
                .toInt()
        }

        /**
         * Gets whether the "Camera Live Viewport" feature is enabled or not.
         */
        fun getCameraLiveViewport(context: Context): Boolean {
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            val prefKey = context.getString(R.string.pref_key_camera_live_viewport)
            return sharedPreferences.getBoolean(prefKey, false)
        }



        fun savePreference(context: Context, value: Boolean?, preferenceKey: Int) {
            // A null value writes nothing and leaves any stored preference unchanged. apply()
            // commits in the background.
            value?.also {
                PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putBoolean(context.getString(preferenceKey), it)
                    .apply()
            }
        }


    }

}
