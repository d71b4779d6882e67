/*
 * Shows a host activity using the Torvenor eSign SDK and tests the whole flow under Robolectric,
 * carrying each intent and result between activities by hand. KycHostExample initialises Torvenor
 * in onCreate, starts it from sign and keeps the last TorvenorResponse from either callback. The
 * test builds the gateway activity from the intent the host started and reaches the
 * EsignFragment's WebView through the nav host. It then drives the page's JavaScript bridges and
 * feeds each activity result back with receiveResult.
 */
package example

import android.os.Bundle
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.navigation.fragment.NavHostFragment
import com.nsdl.egov.esignaar.NsdlEsignActivity
import `in`.torvenor.sdk.esign.R
import `in`.torvenor.sdk.esign.Torvenor
import `in`.torvenor.sdk.esign.TorvenorResponse
import `in`.torvenor.sdk.esign.TorvenorResponseListener
import `in`.torvenor.sdk.esign.interfaces.AndroidListener
import `in`.torvenor.sdk.esign.interfaces.EsignListener
import `in`.torvenor.sdk.esign.ui.EsignFragment
import `in`.torvenor.sdk.gateway.TorvenorActivity
import `in`.torvenor.sdk.gateway.enums.TorvenorEnvironment
import `in`.torvenor.sdk.gateway.enums.TorvenorServiceMode
import `in`.torvenor.sdk.gateway.event.model.GatewayEvent
import `in`.torvenor.sdk.gateway.model.TorvenorConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A host app's eSign: init in onCreate, start with the document, the outcome in the listener. */
class KycHostExample : ComponentActivity(), TorvenorResponseListener {
    val torvenor = Torvenor()
    /**
     * Null until a success or failure callback arrives; both callbacks store here, so the
     * response's code tells the outcomes apart.
     */
    var response: TorvenorResponse? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // init must come before start, which otherwise throws TorvenorException with
        // INIT_NOT_CALLED.
        torvenor.init(this, TorvenorConfig().apply {
            environment = TorvenorEnvironment.SANDBOX
            serviceMode = TorvenorServiceMode.FP
        })
    }

    /**
     * start needs the activity passed to init to implement TorvenorResponseListener, or it throws;
     * the signer's address is fixed.
     */
    fun sign(documentId: String) = torvenor.start(documentId, "signer@example.com")

    override fun onTorvenorSuccess(response: TorvenorResponse) { this.response = response }
    override fun onTorvenorFailure(response: TorvenorResponse) { this.response = response }
    override fun onGatewayEvent(event: GatewayEvent) {}
}

/**
 * Runs the example under Robolectric. The eSign page is remote and Robolectric's WebView runs no
 * script, so the test plays the page through its bridges; the eSign app is the stand-in in stubs/.
 */
@RunWith(RobolectricTestRunner::class)
class KycHostExampleTest {

    @Test
    fun signsADocument() {
        val host = Robolectric.buildActivity(KycHostExample::class.java).setup().get()
        host.sign("DOC1")
        // start launches the gateway for a result; the test builds TorvenorActivity from that
        // intent itself.
        val toGateway = shadowOf(host).nextStartedActivityForResult.intent
        val gateway = Robolectric.buildActivity(TorvenorActivity::class.java, toGateway).setup().get()
        val navHost = gateway.supportFragmentManager.findFragmentById(R.id.torvenor_nav_host) as NavHostFragment
        val esign = navHost.childFragmentManager.primaryNavigationFragment as EsignFragment
        val page = shadowOf(esign.getBinding()!!.webView)
        // The page's URL carries the document id that was passed to sign.
        assertTrue(page.lastLoadedUrl.contains("document_id=DOC1"))

        // The page asks to sign; the eSign app signs and its answer goes back to the page.
        (page.getJavascriptInterface("androidEsignListener") as EsignListener)
            .onEsignEvent("sign", null, "DOC1", "1234", "TXN1", "<Esign txn=\"TXN1\"/>")
        // The sign event makes the gateway start the eSign app for a result.
        val toEsignApp = shadowOf(gateway).nextStartedActivityForResult.intent
        assertEquals(NsdlEsignActivity::class.java.name, toEsignApp.component!!.className)
        val esignApp = Robolectric.buildActivity(NsdlEsignActivity::class.java, toEsignApp).setup().get()
        // button1 in the eSign app approves; button2, as used in EsignRulesTest, cancels.
        esignApp.requireViewById<android.view.View>(android.R.id.button1).performClick()
        // The eSign app's result is handed to the gateway, and the main looper is idled so the
        // answer is loaded into the page before the URL is read.
        shadowOf(gateway).receiveResult(toEsignApp, shadowOf(esignApp).resultCode, shadowOf(esignApp).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(page.lastLoadedUrl.startsWith("javascript:androidEsignComplete("))
        // The signed XML reaches the page with its quotes escaped inside the javascript: call.
        assertTrue(page.lastLoadedUrl.contains("txn=\\\"TXN1\\\""))

        // The page ends the flow; the host hears success.
        (page.getJavascriptInterface("androidListener") as AndroidListener).onError("Document signed", null)
        // After onError with a message ends the flow, the gateway's result is passed to the host,
        // which hears a success response with code 1001, that message and the document id.
        shadowOf(host).receiveResult(toGateway, shadowOf(gateway).resultCode, shadowOf(gateway).resultIntent)
        assertEquals(1001, host.response!!.code)
        assertEquals("Document signed", host.response!!.message)
        assertEquals("DOC1", host.response!!.documentId)
    }
}
