/*
 * Hosts the workflow navigation graph in a bare activity so camera screens can be tested on their
 * own. onCreate commits a NavHostFragment and sets the graph once the commit runs, with a Caller
 * fragment as start destination that stores any camera_capture result on the activity. open resets
 * face detection, builds the activity, lets the commit run and navigates from the caller to the
 * screen under test. run, current, view and click then drive that screen.
 */
package kyc.capture

import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResultListener
import androidx.navigation.NavController
import androidx.navigation.NavDirections
import androidx.navigation.fragment.FragmentNavigator
import androidx.navigation.fragment.NavHostFragment
import com.google.mlkit.vision.face.Face
import `in`.torvenor.sdk.esign.R
import com.google.mlkit.vision.face.FaceDetection
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/**
 * Hosts the camera screens as the workflow graph does: a NavHostFragment whose start destination
 * (the caller) listens for the "camera_capture" result.
 */
class CameraTestHost : AppCompatActivity() {
    lateinit var navController: NavController
    lateinit var controller: ActivityController<CameraTestHost>
    var result: Bundle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the Material theme is in place before any view is made.
        setTheme(com.google.android.material.R.style.Theme_MaterialComponents_DayNight_NoActionBar)
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply { id = View.generateViewId() }.also { container ->
            val host = NavHostFragment()
            // commit is asynchronous, so navController exists only after the main looper runs;
            // open does that with run(0) before navigating.
            supportFragmentManager.beginTransaction().replace(container.id, host).setPrimaryNavigationFragment(host)
                .runOnCommit { navController = host.navController; navController.graph = graph(navController) }
                .commit()
        })
    }

    class Caller : Fragment() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // Keeps the bundle on the activity, where tests read it as result.
            setFragmentResultListener("camera_capture") { _, bundle -> (requireActivity() as CameraTestHost).result = bundle }
        }
    }

    /** Runs the main thread for the given time (the camera sends a frame every 33 ms). */
    fun run(millis: Long = 300) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * The screen shown: the primary navigation fragment inside the nav host.
     */
    fun current(): Fragment = supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.primaryNavigationFragment!!

    fun <T : View> view(id: Int): T = current().requireView().findViewById(id)

    /**
     * Clicks, then runs the looper for 300 ms so the work queued in that time runs.
     */
    fun click(id: Int) = view<View>(id).performClick().also { run() }

    companion object {
        private const val CALLER = 1

        /** The workflow's graph, with the caller in the workflow page's place. */
        fun graph(navController: NavController) = navController.navInflater.inflate(R.xml.torvenor_graph).apply {
            // Adds Caller as a fragment destination with id CALLER and makes it the graph's start.
            addDestination(navController.navigatorProvider.getNavigator(FragmentNavigator::class.java).createDestination()
                .apply { id = CALLER; setClassName(Caller::class.java.name) })
            setStartDestination(CALLER)
        }

        fun open(directions: NavDirections): CameraTestHost {
            // Starts with no faces, until a test calls facesInView with some.
            facesInView()
            val controller = Robolectric.buildActivity(CameraTestHost::class.java).setup()
            val host = controller.get().also { it.controller = controller }
            host.run(0)
            host.navController.navigate(directions)
            host.run()
            return host
        }

        fun facesInView(vararg faces: Face) = FaceDetection.setFacesInView(faces.toList())
    }
}
