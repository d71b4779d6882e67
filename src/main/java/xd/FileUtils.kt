/*
 * File helpers for the offline eKYC download. createFile names a time-stamped target in filesDir
 * without creating it, and saveStream writes a stream into it.
 */
package xd

import android.content.Context
import java.io.File
import java.io.InputStream

object FileUtils {

    /**
     * A new file in the app's files folder for the downloaded offline eKYC document. A null
     * context throws.
     */
    @JvmStatic
    fun createFile(context: Context?): File =
        File(requireNotNull(context).filesDir, "offline_ekyc_${System.currentTimeMillis()}")

    @JvmStatic
    fun saveStream(inputStream: InputStream, file: File) {
        // Creates or overwrites the file and closes only its own output stream; the caller still
        // owns and closes inputStream.
        file.outputStream().use { inputStream.copyTo(it) }
    }
}
