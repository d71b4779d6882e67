/*
 * Tests the rules of the Torvenor eSign flow: cancelling in the eSign app, face mode's install
 * prompt, results after recreation, the init and listener checks, UPI app lookup and launch, and
 * gateway events and toolbar clicks reaching the host. Each test starts from a KycHostExample
 * built for that test instance. openPage builds a TorvenorActivity controller from the intent the
 * host started and returns the shadow of the EsignFragment's WebView. Results travel back by hand
 * with receiveResult, and the main looper is idled wherever dialogs or page loads are posted.
 */
package `in`.torvenor.sdk.esign

import android.app.Activity
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AlertDialog
import androidx.navigation.fragment.NavHostFragment
import com.nsdl.egov.esignaar.NsdlEsignActivity
import example.KycHostExample
import `in`.torvenor.sdk.esign.interfaces.AndroidListener
import `in`.torvenor.sdk.esign.model.TorvenorEsignStateObject
import `in`.torvenor.sdk.esign.interfaces.EsignListener
import `in`.torvenor.sdk.esign.interfaces.StateChangeListener
import `in`.torvenor.sdk.esign.ui.EsignFragment
import `in`.torvenor.sdk.gateway.TorvenorActivity
import `in`.torvenor.sdk.gateway.enums.TorvenorErrorCode
import `in`.torvenor.sdk.gateway.enums.TorvenorServiceMode
import `in`.torvenor.sdk.gateway.event.model.GatewayEvent
import `in`.torvenor.sdk.gateway.model.AdditionalFunctionalInterfaces
import `in`.torvenor.sdk.gateway.model.TorvenorConfig
import `in`.torvenor.sdk.gateway.model.TorvenorException
import `in`.torvenor.sdk.gateway.ui.WebviewFragment
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EsignRulesTest {

    /**
     * JUnit makes a new instance for each test method, so every test gets a fresh host.
     */
    private val host = Robolectric.buildActivity(KycHostExample::class.java).setup().get()
    /**
     * Set only by openPage; reading either before it runs throws, as lateinit does.
     */
    private lateinit var toGateway: Intent
    private lateinit var gatewayController: ActivityController<TorvenorActivity>
    /**
     * Read through the controller each time, so after recreate it returns the new activity.
     */
    private val gateway get() = gatewayController.get()

    /** Starts the eSign flow from the host and returns the page's WebView. */
    private fun openPage(): org.robolectric.shadows.ShadowWebView {
        host.sign("DOC1")
        toGateway = shadowOf(host).nextStartedActivityForResult.intent
        gatewayController = Robolectric.buildActivity(TorvenorActivity::class.java, toGateway).setup()
        val navHost = gateway.supportFragmentManager.findFragmentById(R.id.torvenor_nav_host) as NavHostFragment
        return shadowOf((navHost.childFragmentManager.primaryNavigationFragment as EsignFragment).getBinding()!!.webView)
    }

    @Test
    fun cancelInTheEsignAppEndsInFailure() {
        val page = openPage()
        (page.getJavascriptInterface("androidEsignListener") as EsignListener)
            .onEsignEvent("sign", null, "DOC1", "1234", "TXN1", "<Esign txn=\"TXN1\"/>")
        val toEsignApp = shadowOf(gateway).nextStartedActivityForResult.intent
        val esignApp = Robolectric.buildActivity(NsdlEsignActivity::class.java, toEsignApp).setup().get()
        // button2 in the eSign app cancels; passed back through the gateway, this gives the host
        // code and errorCode -1000 with Signing cancelled.
        esignApp.requireViewById<android.view.View>(android.R.id.button2).performClick()
        shadowOf(gateway).receiveResult(toEsignApp, shadowOf(esignApp).resultCode, shadowOf(esignApp).resultIntent)
        shadowOf(host).receiveResult(toGateway, shadowOf(gateway).resultCode, shadowOf(gateway).resultIntent)
        assertEquals(-1000, host.response!!.code)
        assertEquals(-1000, host.response!!.errorCode)
        assertEquals("Signing cancelled", host.response!!.message)
    }

    /** Face mode: the page asks to sign, the user takes the prompt to the store and installs the face app. */
    private fun installTheFaceAppFromThePrompt() {
        // setConfig after init switches to face mode before the flow starts.
        host.torvenor.setConfig(TorvenorConfig().apply { serviceMode = TorvenorServiceMode.FACE })
        val page = openPage()
        (page.getJavascriptInterface("androidEsignListener") as EsignListener)
            .onEsignEvent("sign", null, "DOC1", "1234", "TXN1", "<Esign txn=\"TXN1\"/>")
        // Idles so that the prompt dialog is showing before its positive button is clicked.
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The positive button opens the store page for the face app's package.
        assertEquals("market://details?id=in.gov.uidai.facerd.nonprod", shadowOf(gateway).nextStartedActivity.dataString)

        val faceApp = ComponentName("in.gov.uidai.facerd.nonprod", "in.gov.uidai.facerd.Capture")
        // Registers the face app with a MAIN filter, so a later check finds it installed.
        shadowOf(host.packageManager).addActivityIfNotPresent(faceApp)
        shadowOf(host.packageManager).addIntentFilterForActivity(faceApp, IntentFilter(Intent.ACTION_MAIN))
    }

    @Test
    fun faceModeAsksForTheFaceAppAndSignsOnceItIsInstalled() {
        installTheFaceAppFromThePrompt()
        // Pausing and resuming the gateway makes it check again; with the app present it now
        // starts the eSign app.
        gatewayController.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        val toEsignApp = shadowOf(gateway).nextStartedActivityForResult.intent
        assertEquals(NsdlEsignActivity::class.java.name, toEsignApp.component!!.className)
    }

    @Test
    fun faceModeSignsOnceTheAppIsInstalledEvenIfThePageWasRecreatedMeanwhile() {
        installTheFaceAppFromThePrompt()
        // The pending sign request survives recreation: the new gateway instance still starts the
        // eSign app.
        gatewayController.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        val toEsignApp = shadowOf(gateway).nextStartedActivityForResult.intent
        assertEquals(NsdlEsignActivity::class.java.name, toEsignApp.component!!.className)
    }

    @Test
    fun resultWithoutDataAfterTheHostWasRecreatedIsAFailure() {
        val controller = Robolectric.buildActivity(KycHostExample::class.java).setup()
        controller.get().sign("DOC1")
        val toGateway = shadowOf(controller.get()).nextStartedActivityForResult.intent
        // The host is recreated before its result arrives, and the result is RESULT_CANCELED with
        // no data; the new instance's listener still gets errorCode 1002.
        val recreated = controller.recreate().get()
        shadowOf(recreated).receiveResult(toGateway, Activity.RESULT_CANCELED, null)
        assertEquals(1002, recreated.response!!.errorCode)
    }

    @Test
    fun startBeforeInitThrows() {
        // A Torvenor that was never given init throws INIT_NOT_CALLED on start.
        val error = assertThrows(TorvenorException::class.java) { Torvenor().start("DOC1", "signer") }
        assertEquals(TorvenorErrorCode.INIT_NOT_CALLED, error.code)
    }

    @Test
    fun hostWithoutListenerThrows() {
        // A plain ComponentActivity does not implement TorvenorResponseListener, so start throws
        // UNIMPLEMENTED_RESPONSE_LISTENER.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).create().get()
        val torvenor = Torvenor().apply { init(activity, TorvenorConfig()) }
        val error = assertThrows(TorvenorException::class.java) { torvenor.start("DOC1", "signer") }
        assertEquals(TorvenorErrorCode.UNIMPLEMENTED_RESPONSE_LISTENER, error.code)
    }

    @Test
    fun resolveUpiAppsListsInstalledUpiApps() {
        val packageManager = shadowOf(host.packageManager)
        // Installs a package with versionName 5.1 and a VIEW activity for the upi scheme in the
        // default category, which implicit intents need in order to resolve to an activity.
        packageManager.installPackage(PackageInfo().apply {
            packageName = "com.phonepe.app"
            versionName = "5.1"
            applicationInfo = ApplicationInfo().apply { packageName = "com.phonepe.app" }
        })
        val payActivity = ComponentName("com.phonepe.app", "com.phonepe.app.Pay")
        packageManager.addActivityIfNotPresent(payActivity)
        packageManager.addIntentFilterForActivity(
            payActivity,
            IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("upi"); addCategory(Intent.CATEGORY_DEFAULT) }
        )
        val listener = openPage().getJavascriptInterface("androidListener") as AndroidListener
        // resolveUpiApps returns a JSON array string with one entry per resolving app, each
        // carrying packageName and versionName.
        val apps = JSONArray(listener.resolveUpiApps("upi://mandate?pa=shop@upi")!!)
        assertEquals(1, apps.length())
        assertEquals("com.phonepe.app", apps.getJSONObject(0).getString("packageName"))
        assertEquals("5.1", apps.getJSONObject(0).getString("versionName"))
    }

    @Test
    fun openUpiAppReports1101WhenNoAppResolves() {
        // No activity handles the upi intent in this test, so openUpiApp fails.
        val page = openPage()
        (page.getJavascriptInterface("androidListener") as AndroidListener)
            .openUpiApp("com.phonepe.app", "upi://pay?pa=shop@upi")
        // The failure is posted to the page, so the looper is idled before the URL and toast are
        // read; the page gets statusCode 1101 through getUpiFailureFromMobileSDK.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(page.lastLoadedUrl.startsWith("javascript:getUpiFailureFromMobileSDK("))
        assertTrue(page.lastLoadedUrl.contains("\"statusCode\":1101"))
        assertEquals("UPI app not install in phone", ShadowToast.getTextOfLatestToast())
    }

    /** A host that also answers the toolbar's items. */
    class ToolbarHost : ComponentActivity(), TorvenorResponseListener {
        val torvenor = Torvenor()
        val heard = mutableListOf<String>()
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // init's third argument takes the toolbar callbacks, and each is handed the page's
            // latest state object, whose screen the host records.
            torvenor.init(this, TorvenorConfig(), object : AdditionalFunctionalInterfaces<TorvenorEsignStateObject> {
                override fun onFaqClick(eSignState: TorvenorEsignStateObject?) { heard += "faq:${eSignState?.screen}" }
                override fun onCloseClick(eSignState: TorvenorEsignStateObject?) { heard += "close:${eSignState?.screen}" }
            })
        }
        override fun onTorvenorSuccess(response: TorvenorResponse) {}
        override fun onTorvenorFailure(response: TorvenorResponse) {}
        /**
         * Gateway events arrive as JSON, and only the event field is kept.
         */
        override fun onGatewayEvent(event: GatewayEvent) { heard += event.data.getString("event") }
    }

    @Test
    fun gatewayEventsAndToolbarClicksReachTheHost() {
        val toolbarHost = Robolectric.buildActivity(ToolbarHost::class.java).setup().get()
        toolbarHost.torvenor.start("DOC1", "signer")
        val gateway = Robolectric.buildActivity(TorvenorActivity::class.java,
            shadowOf(toolbarHost).nextStartedActivityForResult.intent).setup().get()
        val navHost = gateway.supportFragmentManager.findFragmentById(R.id.torvenor_nav_host) as NavHostFragment
        val page = shadowOf((navHost.childFragmentManager.primaryNavigationFragment as EsignFragment).getBinding()!!.webView)
        (page.getJavascriptInterface("androidGatewayListener") as WebviewFragment).onGatewayEvent("{\"event\":\"otp_sent\"}")
        (page.getJavascriptInterface("androidStateChangeListener") as StateChangeListener).onStateChange("{\"screen\":\"otp\"}")
        // The state bridge above set the screen to otp, so after the event both menu clicks record
        // otp as the screen.
        shadowOf(gateway).clickMenuItem(R.id.torvenor_faq)
        shadowOf(gateway).clickMenuItem(R.id.torvenor_close)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("otp_sent", "faq:otp", "close:otp"), toolbarHost.heard)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Close asks for confirmation; confirming finishes the gateway with result code -1000.
        assertTrue(gateway.isFinishing)
        assertEquals(-1000, shadowOf(gateway).resultCode)
    }
}
