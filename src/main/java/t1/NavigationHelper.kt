/*
 * A Java-callable route to NavHostFragment.findNavController, which walks up from the fragment to
 * its host and throws if none is found.
 */
package t1

import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment

object NavigationHelper {

    /** The NavController of the NavHostFragment that holds this fragment. */
    @JvmStatic
    fun findNavController(fragment: Fragment): NavController = NavHostFragment.findNavController(fragment)
}
