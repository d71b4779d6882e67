package kyc.capture

import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResultListener
import androidx.navigation.NavController
import androidx.navigation.createGraph
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.fragment.fragment
import com.camera.`in`.mycamera.mlkit.video.TorvenorVideoFragment
import com.camera.`in`.mycamera.mlkit.video.VideoPreviewFragment
import com.google.mlkit.vision.face.Face
import `in`.torvenor.sdk.esign.R
import com.google.mlkit.vision.face.FaceDetection
import `in`.torvenor.sdk.kyc.mlkit.TorvenorMLCameraFragment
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
        setTheme(com.google.android.material.R.style.Theme_MaterialComponents_DayNight_NoActionBar)
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply { id = View.generateViewId() }.also { container ->
            val host = NavHostFragment()
            supportFragmentManager.beginTransaction().replace(container.id, host).setPrimaryNavigationFragment(host)
                .runOnCommit { navController = host.navController; navController.graph = graph(navController) }
                .commit()
        })
    }

    class Caller : Fragment() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setFragmentResultListener("camera_capture") { _, bundle -> (requireActivity() as CameraTestHost).result = bundle }
        }
    }

    /** Runs the main thread for the given time (the camera sends a frame every 33 ms). */
    fun run(millis: Long = 300) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    fun current(): Fragment = supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.primaryNavigationFragment!!

    fun <T : View> view(id: Int): T = current().requireView().findViewById(id)

    fun click(id: Int) = view<View>(id).performClick().also { run() }

    companion object {
        const val CALLER = 1
        const val ML_CAMERA = 2
        const val VIDEO = 3
        const val VIDEO_PREVIEW = 4

        fun graph(navController: NavController) = navController.createGraph(100, CALLER) {
            fragment<Caller>(CALLER)
            fragment<TorvenorMLCameraFragment>(ML_CAMERA)
            fragment<TorvenorVideoFragment>(VIDEO) { action(R.id.action_to_video_preview) { destinationId = VIDEO_PREVIEW } }
            fragment<VideoPreviewFragment>(VIDEO_PREVIEW)
        }

        fun open(destination: Int, args: Bundle): CameraTestHost {
            facesInView()
            val controller = Robolectric.buildActivity(CameraTestHost::class.java).setup()
            val host = controller.get().also { it.controller = controller }
            host.run(0)
            host.navController.navigate(destination, args)
            host.run()
            return host
        }

        fun facesInView(vararg faces: Face) = FaceDetection.setFacesInView(faces.toList())
    }
}
