/*
 * Subclasses call getPersistentView from onCreateView. The cache lives as long as the fragment
 * object rather than its view, so layoutId matters only on the first call.
 */
package `in`.torvenor.sdk.gateway.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
 * A fragment showing [layoutId]. [getPersistentView] inflates the layout once and hands the same
 * view back on later calls, so a screen keeps its views when it comes back from the back stack.
 */
open class BaseFragment(layoutId: Int) : Fragment(layoutId) {

    private var persistentView: View? = null

    fun getPersistentView(inflater: LayoutInflater, container: ViewGroup?, layoutId: Int): View? {
        // A cached view still attached to its old container must be detached first, since adding a
        // view that already has a parent throws IllegalStateException.
        persistentView?.let { view ->
            (view.parent as? ViewGroup)?.removeView(view)
            return view
        }
        return inflater.inflate(layoutId, container, false).also { persistentView = it }
    }
}
