/*
 * Hands callers the context's main-thread executor, so callbacks can touch views directly.
 */
package executors

import android.content.Context
import androidx.core.content.ContextCompat
import java.util.concurrent.Executor

object ExecutorProvider {

    /** The executor camera callbacks run on: the main thread, since they update the screen. */
    @JvmStatic
    fun get(context: Context): Executor = ContextCompat.getMainExecutor(context)
}
