/*
 * Carries a camera screen's arguments as a NavArgs data class and rebuilds it from a Bundle.
 * fromBundle reads twelve keys in a fixed order and throws IllegalArgumentException at the first
 * missing one, so every key must be present even when its value may be null. The custom toString
 * prints the array's contents rather than its identity.
 */
package kyc.capture

import android.os.Bundle
import java.util.Arrays
import androidx.navigation.NavArgs

/**
 * The String fields and the array are nullable because a key can be present with a null value; the
 * Int and Boolean fields come from getInt and getBoolean, which never yield null.
 */
data class MLCameraFragmentArgs(
    val title: String?,
    val description: String?,
    val cameraSide: Int,
    val detectionNumber: Int,
    val liveness: Boolean,
    val isSelfie: Boolean,
    val isbackRequired: Boolean,
    val isRetake: Boolean,
    val isFaceDetection: Boolean,
    val preFaceDetectMessageOne: String?,
    val preFaceDetectMessageTwo: String?,
    val subActionDescriptionList: Array<out String>?
) : NavArgs {

    /**
     * Arrays.toString prints the list's elements, or "null" when the array is null, which a data
     * class's default toString does not do for an array property; the label begins with
     * TorvenorMLCameraFragmentArgs rather than the class name.
     */
    override fun toString(): String {
        return "TorvenorMLCameraFragmentArgs(title=" + title + ", description=" + description + ", cameraSide=" + cameraSide +
            ", detectionNumber=" + detectionNumber + ", liveness=" + liveness + ", isSelfie=" + isSelfie + ", isbackRequired=" + isbackRequired +
            ", isRetake=" + isRetake + ", isFaceDetection=" + isFaceDetection + ", preFaceDetectMessageOne=" + preFaceDetectMessageOne +
            ", preFaceDetectMessageTwo=" + preFaceDetectMessageTwo + ", subActionDescriptionList=" + Arrays.toString(subActionDescriptionList) + ")"
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): MLCameraFragmentArgs {
            // The class loader is set before any read so that any unparcelling done by the reads
            // below uses this class's loader.
            bundle.classLoader = MLCameraFragmentArgs::class.java.classLoader
            // Presence is decided by containsKey, not by a null check, so a title stored as null
            // passes and the field is null.
            val title: String?
            if (bundle.containsKey("title")) {
                title = bundle.getString("title")
            } else {
                throw IllegalArgumentException("Required argument \"title\" is missing and does not have an android:defaultValue")
            }
            val description: String?
            if (bundle.containsKey("description")) {
                description = bundle.getString("description")
            } else {
                throw IllegalArgumentException("Required argument \"description\" is missing and does not have an android:defaultValue")
            }
            val cameraSide: Int
            // Primitive keys must be present too, because without this check getInt would quietly
            // return 0 for a missing key.
            if (bundle.containsKey("cameraSide")) {
                cameraSide = bundle.getInt("cameraSide")
            } else {
                throw IllegalArgumentException("Required argument \"cameraSide\" is missing and does not have an android:defaultValue")
            }
            val detectionNumber: Int
            if (bundle.containsKey("detectionNumber")) {
                detectionNumber = bundle.getInt("detectionNumber")
            } else {
                throw IllegalArgumentException("Required argument \"detectionNumber\" is missing and does not have an android:defaultValue")
            }
            val liveness: Boolean
            // The same rule applies to booleans, where getBoolean on a missing key would give
            // false.
            if (bundle.containsKey("liveness")) {
                liveness = bundle.getBoolean("liveness")
            } else {
                throw IllegalArgumentException("Required argument \"liveness\" is missing and does not have an android:defaultValue")
            }
            val isSelfie: Boolean
            if (bundle.containsKey("isSelfie")) {
                isSelfie = bundle.getBoolean("isSelfie")
            } else {
                throw IllegalArgumentException("Required argument \"isSelfie\" is missing and does not have an android:defaultValue")
            }
            val isbackRequired: Boolean
            if (bundle.containsKey("isbackRequired")) {
                isbackRequired = bundle.getBoolean("isbackRequired")
            } else {
                throw IllegalArgumentException("Required argument \"isbackRequired\" is missing and does not have an android:defaultValue")
            }
            val isRetake: Boolean
            if (bundle.containsKey("isRetake")) {
                isRetake = bundle.getBoolean("isRetake")
            } else {
                throw IllegalArgumentException("Required argument \"isRetake\" is missing and does not have an android:defaultValue")
            }
            val isFaceDetection: Boolean
            if (bundle.containsKey("isFaceDetection")) {
                isFaceDetection = bundle.getBoolean("isFaceDetection")
            } else {
                throw IllegalArgumentException("Required argument \"isFaceDetection\" is missing and does not have an android:defaultValue")
            }
            // Both pre-detection messages are required keys like the rest, though their stored
            // values may be null.
            val preFaceDetectMessageOne: String?
            if (bundle.containsKey("preFaceDetectMessageOne")) {
                preFaceDetectMessageOne = bundle.getString("preFaceDetectMessageOne")
            } else {
                throw IllegalArgumentException("Required argument \"preFaceDetectMessageOne\" is missing and does not have an android:defaultValue")
            }
            val preFaceDetectMessageTwo: String?
            if (bundle.containsKey("preFaceDetectMessageTwo")) {
                preFaceDetectMessageTwo = bundle.getString("preFaceDetectMessageTwo")
            } else {
                throw IllegalArgumentException("Required argument \"preFaceDetectMessageTwo\" is missing and does not have an android:defaultValue")
            }
            // getStringArray returns null when the stored value is not a String array, so a key
            // holding another type yields a null list rather than an exception.
            val subActionDescriptionList: Array<String>?
            if (bundle.containsKey("subActionDescriptionList")) {
                subActionDescriptionList = bundle.getStringArray("subActionDescriptionList")
            } else {
                throw IllegalArgumentException("Required argument \"subActionDescriptionList\" is missing and does not have an android:defaultValue")
            }
            // Arguments are passed by position, so their order must match the constructor's
            // parameters; swapping two Booleans would still compile but would mix up the flags.
            return MLCameraFragmentArgs(
                title, description, cameraSide,
                detectionNumber,
                liveness,
                isSelfie,
                isbackRequired,
                isRetake,
                isFaceDetection,
                preFaceDetectMessageOne,
                preFaceDetectMessageTwo,
                subActionDescriptionList
            )
        }
    }
}
