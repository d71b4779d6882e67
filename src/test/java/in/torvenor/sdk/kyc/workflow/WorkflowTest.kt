/*
 * Drives the KYC workflow under Robolectric. A host activity starts a TorvenorWorkflowSession, and
 * the TorvenorActivity is built from the recorded intent. The remote page is played by calling the
 * JavaScript interface registered on the workflow WebView and the WebChromeClient's hooks.
 * Navigation is checked through the activity's NavHostFragment, and results reach the host through
 * returnToHost. File chooser requests are answered through a recording ValueCallback. The tests
 * cover success and failure results, config checks at init, the camera, offline KYC and photo
 * chooser paths, permission requests, the UPI app list and external links.
 */
package `in`.torvenor.sdk.kyc.workflow

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.core.os.bundleOf
import androidx.navigation.fragment.NavHostFragment
import `in`.torvenor.sdk.esign.R
import `in`.torvenor.sdk.gateway.TorvenorActivity
import `in`.torvenor.sdk.gateway.enums.TorvenorEnvironment
import `in`.torvenor.sdk.gateway.enums.TorvenorErrorCode
import `in`.torvenor.sdk.gateway.event.model.GatewayEvent
import `in`.torvenor.sdk.gateway.model.TorvenorConfig
import `in`.torvenor.sdk.gateway.model.TorvenorException
import `in`.torvenor.sdk.kyc.TorvenorWorkflowSession
import `in`.torvenor.sdk.kyc.offline.ui.OfflineKycWebView
import `in`.torvenor.sdk.kyc.offline.ui.OkycFormFragment
import `in`.torvenor.sdk.kyc.workflow.interfaces.AndroidKycListener
import `in`.torvenor.sdk.kyc.workflow.model.WorkflowResponse
import `in`.torvenor.sdk.kyc.workflow.ui.WorkflowFragment
import kotlin.concurrent.thread
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** A host starts the workflow; the remote page is played through its bridge and the WebView's hooks. */
@RunWith(RobolectricTestRunner::class)
class WorkflowTest {

    /**
     * init runs in onCreate, and any TorvenorException it throws is kept in initError instead of
     * failing setup. config is a var so a test can replace it after buildActivity and before
     * setup.
     */
    class HostActivity : ComponentActivity(), WorkflowResponseListener {
        val session = TorvenorWorkflowSession()
        var config = TorvenorConfig().apply { environment = TorvenorEnvironment.SANDBOX }
        var initError: TorvenorException? = null
        val successes = mutableListOf<WorkflowResponse>()
        val failures = mutableListOf<WorkflowResponse>()

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            try {
                session.init(this, config)
            } catch (e: TorvenorException) {
                initError = e
            }
        }

        /**
         * Successes and failures go to separate lists, so a test checks both which callback ran
         * and what it carried.
         */
        override fun onWorkflowSuccess(response: WorkflowResponse) { successes += response }
        override fun onWorkflowFailure(response: WorkflowResponse) { failures += response }
        override fun onGatewayEvent(event: GatewayEvent) {}
    }

    /**
     * Fake chooser parameters; only the accept types and capture flag vary between tests. Image
     * with capture leads to the camera, image without capture to the photo dialog, and zip on the
     * offline_kyc screen to offline KYC.
     */
    private class Chooser(private val types: Array<String>, private val capture: Boolean) : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = types
        override fun isCaptureEnabled() = capture
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        /**
         * Only the first accept type goes into the intent.
         */
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType(types[0])
    }

    /**
     * Records what the flow answers the page's chooser with; value stays null until an answer
     * comes, and an empty array is an answer with no file.
     */
    private class Answer : ValueCallback<Array<Uri>> {
        var value: Array<Uri>? = null
        override fun onReceiveValue(value: Array<Uri>?) { this.value = value }
    }

    private lateinit var host: HostActivity
    private lateinit var request: Intent
    private lateinit var flowController: ActivityController<TorvenorActivity>
    /**
     * Read through the controller each time, so it always gives the controller's current activity.
     */
    private val flow: TorvenorActivity get() = flowController.get()
    private lateinit var navHost: NavHostFragment

    /**
     * Assumes the workflow page is the nav host's first child fragment and its binding is still
     * set.
     */
    private val webView: WebView get() = (navHost.childFragmentManager.fragments[0] as WorkflowFragment).getBinding()!!.webView
    /**
     * The object the WebView exposes to page script under androidKycListener; calling it stands in
     * for the page calling the bridge.
     */
    private val page: AndroidKycListener get() = shadowOf(webView).getJavascriptInterface("androidKycListener") as AndroidKycListener

    private fun start() {
        host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        // The first argument comes back as the response's documentId.
        host.session.start("DOC1", "user@example.com")
        request = shadowOf(host).nextStartedActivityForResult.intent
        // Kept as a controller so a test can later pause and stop the activity.
        flowController = Robolectric.buildActivity(TorvenorActivity::class.java, request).setup()
        navHost = flow.supportFragmentManager.findFragmentById(R.id.torvenor_nav_host) as NavHostFragment
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Hands TorvenorActivity's result back to the host, as the system does when it finishes. */
    private fun returnToHost() {
        assertTrue(flow.isFinishing)
        shadowOf(host).receiveResult(request, shadowOf(flow).resultCode, shadowOf(flow).resultIntent)
    }

    @Test
    fun workflowEndsInHostSuccessWithDocumentId() {
        start()
        assertEquals(R.id.workflowFragment, navHost.navController.currentDestination?.id)
        // A counter of -1 records the state without ending the flow; the screen from the last
        // state is what the success response reports.
        page.onStateChanged(-1, """{"screen":"selfie","step":"1"}""")
        idle()
        // Success finishes the flow with code 1001, documentId DOC1 and screen selfie.
        page.onSuccess()
        idle()
        returnToHost()
        val response = host.successes.single()
        assertEquals(1001, response.code)
        assertEquals("DOC1", response.documentId)
        assertEquals("selfie", response.screen)
    }

    @Test
    fun stateWithFailureCounterEndsIn1002() {
        start()
        // A counter of 2 ends the flow with code 1002, keeping the state's screen pan and step 3.
        page.onStateChanged(2, """{"screen":"pan","step":"3"}""")
        idle()
        returnToHost()
        val response = host.failures.single()
        assertEquals(1002, response.code)
        assertEquals("pan", response.screen)
        assertEquals("3", response.step)
    }

    @Test
    fun missingEnvironmentThrowsInvalidInputAtInit() {
        val controller = Robolectric.buildActivity(HostActivity::class.java)
        // A config with no environment makes init throw; onCreate catches it, and the code is
        // INVALID_INPUT.
        controller.get().config = TorvenorConfig()
        assertSame(TorvenorErrorCode.INVALID_INPUT, controller.setup().get().initError?.code)
    }

    @Test
    fun captureChooserOpensCameraAndItsResultAnswersThePage() {
        start()
        // Granted up front so the capture chooser opens the camera without a permission request.
        shadowOf(flow.application).grantPermissions(Manifest.permission.CAMERA)
        // The camera state set from the page becomes the camera destination's arguments: the
        // title, the instruction list, and isSelfie true.
        page.setCameraState("""{"title":"Selfie","description":"Face the camera","userInstructionList":["No glasses"]}""")
        val answer = Answer()
        shadowOf(webView).webChromeClient.onShowFileChooser(webView, answer, Chooser(arrayOf("image/*"), true))
        idle()
        val entry = navHost.navController.currentBackStackEntry!!
        assertEquals(R.id.torvenorMLCameraFragment, entry.destination.id)
        assertEquals("Selfie", entry.arguments?.getString("title"))
        assertTrue(entry.arguments!!.getBoolean("isSelfie"))
        assertArrayEquals(arrayOf("No glasses"), entry.arguments?.getStringArray("subActionDescriptionList"))

        val photo = Uri.parse("file:///data/selfie.jpg")
        // The camera screen reports its photo as fileUri in a camera_capture fragment result on
        // the nav host's child manager. After navigating up, the chooser is answered with that Uri
        // alone.
        navHost.childFragmentManager.setFragmentResult("camera_capture", bundleOf("fileUri" to photo))
        navHost.navController.navigateUp()
        idle()
        assertArrayEquals(arrayOf(photo), answer.value)
    }

    @Test
    fun offlineKycResultAnswersTheChooserBackOnThePage() {
        start()
        // With the offline_kyc screen state, a zip chooser opens the offline KYC destination.
        page.onStateChanged(-1, """{"screen":"offline_kyc","step":"1"}""")
        val answer = Answer()
        shadowOf(webView).webChromeClient.onShowFileChooser(webView, answer, Chooser(arrayOf("application/zip"), false))
        idle()
        assertEquals(R.id.offlineKycFragment, navHost.navController.currentDestination?.id)
        // Published as OfflineKycWebView does when its download is saved.
        val xml = Uri.parse("file:///data/aadhaar.zip")
        // Published on the activity's own fragment manager under offline_ekyc_result. Code 1001
        // takes the flow back to the workflow page, answers the chooser with aadhaar_xml and keeps
        // the activity open.
        flow.supportFragmentManager.setFragmentResult(
            "offline_ekyc_result", bundleOf("response_code" to 1001, "share_code" to "1234", "aadhaar_xml" to xml)
        )
        idle()
        assertEquals(R.id.workflowFragment, navHost.navController.currentDestination?.id)
        assertArrayEquals(arrayOf(xml), answer.value)
        assertTrue(!flow.isFinishing)
    }

    @Test
    fun leavingTheAppWithThePhotoDialogOpenAnswersTheChooser() {
        start()
        val answer = Answer()
        shadowOf(webView).webChromeClient.onShowFileChooser(webView, answer, Chooser(arrayOf("image/*"), false))
        idle()
        // Stopping the activity while the photo dialog is open answers the chooser with an empty
        // array.
        flowController.pause().stop()
        idle()
        assertArrayEquals(arrayOf<Uri>(), answer.value)
    }

    @Test
    fun offlineKycFailureFromThePageThreadReturnsToTheWorkflowPage() {
        start()
        page.onStateChanged(-1, """{"screen":"offline_kyc","step":"1"}""")
        shadowOf(webView).webChromeClient.onShowFileChooser(webView, Answer(), Chooser(arrayOf("application/zip"), false))
        idle()
        // The offline KYC form is now the nav host's primary navigation fragment, with the WebView
        // fragment in its web container.
        val form = navHost.childFragmentManager.primaryNavigationFragment as OkycFormFragment
        val offline = form.childFragmentManager.findFragmentById(R.id.okyc_web_container) as OfflineKycWebView
        // The UIDAI page calls its bridge on a thread of its own
        thread { offline.messageChange("Exceeded maximum OTP generation limit", null) }.join()
        // After idling, the flow is back on the workflow page and has passed the failure to page
        // script as a 1002 callback.
        idle()
        assertEquals(R.id.workflowFragment, navHost.navController.currentDestination?.id)
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.startsWith("offlineKycSDKCallback('1002'"))
    }

    @Test
    fun deniedCameraEndsWithPermissionsRequired() {
        start()
        shadowOf(webView).webChromeClient.onShowFileChooser(webView, Answer(), Chooser(arrayOf("image/*"), true))
        // The camera request is answered as denied through the activity's own callback. The flow
        // then fails with TORVENOR_PERMISSIONS_REQUIRED and lists CAMERA in permissions.
        val asked = shadowOf(flow).lastRequestedPermission
        flow.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        returnToHost()
        val response = host.failures.single()
        assertEquals(TorvenorErrorCode.TORVENOR_PERMISSIONS_REQUIRED.errorCode, response.errorCode)
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), response.permissions)
    }

    @Test
    fun geolocationPromptWithoutPermissionAsksForIt() {
        start()
        // A no-op callback; the test only checks that the activity asks for coarse location.
        val callback = GeolocationPermissions.Callback { _, _, _ -> }
        shadowOf(webView).webChromeClient.onGeolocationPermissionsShowPrompt("https://page.example", callback)
        assertArrayEquals(
            arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
            shadowOf(flow).lastRequestedPermission.requestedPermissions
        )
    }

    @Test
    fun upiAppsJsonListsInstalledUpiApps() {
        start()
        val pm = shadowOf(flow.packageManager)
        // Installs a labelled package with one activity that views upi links, so that activity
        // resolves for the upi link passed below.
        pm.installPackage(PackageInfo().apply {
            packageName = "com.phonepe.app"
            versionName = "5.1"
            applicationInfo = ApplicationInfo().apply { packageName = "com.phonepe.app"; nonLocalizedLabel = "PhonePe" }
        })
        val pay = ComponentName("com.phonepe.app", "com.phonepe.app.Pay")
        pm.addActivityIfNotPresent(pay)
        pm.addIntentFilterForActivity(pay, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("upi")
        })
        // The result is a JSON array with one object per matching app, holding its packageName and
        // its label as appName.
        val apps = JSONArray(page.getUpiAppsJson("upi://pay?pa=shop@upi&am=10"))
        assertEquals(1, apps.length())
        assertEquals("com.phonepe.app", apps.getJSONObject(0).getString("packageName"))
        assertEquals("PhonePe", apps.getJSONObject(0).getString("appName"))
    }

    @Test
    fun externalUrlOpensInAViewer() {
        start()
        // Called from the page, it starts an ACTION_VIEW intent for the same URL from the
        // activity.
        page.openExternalUrl("https://example.com/terms")
        idle()
        val opened = shadowOf(flow).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse("https://example.com/terms"), opened.data)
    }
}
