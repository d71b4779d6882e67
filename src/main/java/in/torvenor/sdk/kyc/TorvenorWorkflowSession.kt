/*
 * Runs one hosted KYC workflow by launching TorvenorActivity for a result and passing its outcome
 * and in-flight events back to the host screen. One of the init overloads must run first: it
 * checks that the host implements WorkflowResponseListener, builds a single launch intent,
 * registers the broadcast receiver and creates the result launcher. setConfig and start then
 * change and launch that same intent. onActivityResult turns the finished result into a
 * WorkflowResponse, while broadcasts received during the flow become gateway events or toolbar
 * callbacks until unRegisterEvent detaches the receiver.
 */
package `in`.torvenor.sdk.kyc

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.Keep
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import `in`.torvenor.sdk.gateway.TorvenorActivity
import `in`.torvenor.sdk.gateway.enums.TorvenorErrorCode
import `in`.torvenor.sdk.gateway.event.model.GatewayEvent
import `in`.torvenor.sdk.gateway.model.AdditionalFunctionalInterfaces
import `in`.torvenor.sdk.gateway.model.TorvenorConfig
import `in`.torvenor.sdk.gateway.model.TorvenorException
import `in`.torvenor.sdk.kyc.workflow.TorvenorStateObject
import `in`.torvenor.sdk.kyc.workflow.WorkflowResponseListener
import `in`.torvenor.sdk.kyc.workflow.model.WorkflowResponse

import java.lang.ref.WeakReference
import java.util.HashMap

import org.json.JSONObject

@Keep
class TorvenorWorkflowSession : ActivityResultCallback<ActivityResult> {

    /**
     * Stays null until an init overload finishes, so setConfig and start use it as the check that
     * init has run.
     */
    internal var activityLauncher: ActivityResultLauncher<Intent>? = null

    /**
     * Built once in createIntent and then changed in place; each start overwrites the customer,
     * document, token and additional-data extras before launching.
     */
    private lateinit var intent: Intent

    private var additionalFunctionalInterfaces: AdditionalFunctionalInterfaces<TorvenorStateObject>? =
        null

    /**
     * Held weakly so the session does not keep the host alive; once the host is collected, get()
     * returns null and results and events are dropped without notice.
     */
    private lateinit var responseListener: WeakReference<WorkflowResponseListener>

    /**
     * One receiver instance serves both intent filters, so the single unregister call in
     * unRegisterEvent removes both registrations.
     */
    private val eventBroadcastReceiver = EventBroadcastReceiver()

    @Throws(TorvenorException::class)
    private fun createIntent(
        activity: ComponentActivity,
        config: TorvenorConfig
    ) {
        // The elvis throw rejects a config whose environment is null before any intent or receiver
        // is set up.
        config.environment ?: throw TorvenorException(
            TorvenorErrorCode.INVALID_INPUT,
            "Invalid value for Torvenor Environment"
        )
        intent = Intent(activity, TorvenorActivity::class.java)
        intent.putExtra("config", config)
        intent.putExtra("aar_version", "4.0.9")
        intent.putExtra("navigation_graph", `in`.torvenor.sdk.esign.R.xml.torvenor_graph)
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app, which is where the
        // workflow screens send their events.
        ContextCompat.registerReceiver(
            activity,
            eventBroadcastReceiver,
            IntentFilter("in.torvenor.sdk.gateway.event"),
            Context.RECEIVER_NOT_EXPORTED
        )
        // The toolbar-click filter is added only when the interfaces were stored before this call,
        // which is why the overloads that take them assign the field first.
        if (additionalFunctionalInterfaces != null) {
            ContextCompat.registerReceiver(
                activity,
                eventBroadcastReceiver,
                IntentFilter("toolbar_item_click"),
                Context.RECEIVER_NOT_EXPORTED
            )
        }
    }

    @Throws(TorvenorException::class)
    fun init(
        activity: ComponentActivity,
        config: TorvenorConfig
    ) {
        if (activity !is WorkflowResponseListener) {
            throw TorvenorException(TorvenorErrorCode.UNIMPLEMENTED_RESPONSE_LISTENER)
        }
        responseListener = WeakReference(activity)
        createIntent(activity, config)
        // registerForActivityResult is an AndroidX call that must happen before the host reaches
        // the STARTED state, so init belongs in the host's creation path.
        activityLauncher =
            activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult(), this)
    }

    @Throws(TorvenorException::class)
    fun init(
        activity: ComponentActivity,
        config: TorvenorConfig,
        additionalFunctionalInterfaces: AdditionalFunctionalInterfaces<TorvenorStateObject>? = null
    ) {
        // Assigned before createIntent so that the toolbar receiver check in createIntent sees it.
        this.additionalFunctionalInterfaces = additionalFunctionalInterfaces
        if (activity !is WorkflowResponseListener) {
            throw TorvenorException(TorvenorErrorCode.UNIMPLEMENTED_RESPONSE_LISTENER)
        }
        responseListener = WeakReference(activity)
        createIntent(activity, config)
        activityLauncher =
            activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult(), this)
    }

    @Throws(TorvenorException::class)
    fun init(
        fragment: Fragment,
        config: TorvenorConfig
    ) {
        if (fragment !is WorkflowResponseListener) {
            throw TorvenorException(TorvenorErrorCode.UNIMPLEMENTED_RESPONSE_LISTENER)
        }
        responseListener = WeakReference(fragment)
        // The receiver is registered on the host activity, and requireActivity throws if the
        // fragment is not yet attached.
        createIntent(fragment.requireActivity(), config)
        activityLauncher =
            fragment.registerForActivityResult(ActivityResultContracts.StartActivityForResult(), this)
    }

    @Throws(TorvenorException::class)
    fun init(
        fragment: Fragment,
        config: TorvenorConfig,
        additionalFunctionalInterfaces: AdditionalFunctionalInterfaces<TorvenorStateObject>? = null
    ) {
        this.additionalFunctionalInterfaces = additionalFunctionalInterfaces
        if (fragment !is WorkflowResponseListener) {
            throw TorvenorException(TorvenorErrorCode.UNIMPLEMENTED_RESPONSE_LISTENER)
        }
        responseListener = WeakReference(fragment)
        createIntent(fragment.requireActivity(), config)
        activityLauncher =
            fragment.registerForActivityResult(ActivityResultContracts.StartActivityForResult(), this)
    }

    override fun onActivityResult(result: ActivityResult) {
        with(result) {
            val data = this.data
            val resultCode = this.resultCode
            val response = WorkflowResponse()
            response.code = resultCode
            // With no result intent, message and the other fields keep their WorkflowResponse
            // defaults. When the intent has no error_code extra, errorCode falls back to the raw
            // result code.
            data?.let {
                response.message = it.getStringExtra("message")
                response.screen = it.getStringExtra("screen_name")
                    ?: "starting_torvenor"
                response.step = it.getStringExtra("step")
                response.documentId = it.getStringExtra("document_id")
                response.permissions = it.getStringArrayExtra("permissions")
                response.failingUrl = it.getStringExtra("failing_url")
                response.errorCode = it.getIntExtra("error_code", resultCode)
                response.stackTrace = it.getStringExtra("stack_trace")
            }

            // Result code 1001 goes to onWorkflowSuccess, the permissions-required code and every
            // other code go to onWorkflowFailure. For example, a result of 1001 with no message
            // extra reaches the listener as "KYC Success".
            when (resultCode) {
                1001 -> {
                    if (response.message == null) {
                        response.message = "KYC Success"
                    }
                    responseListener.get()?.onWorkflowSuccess(response)
                }

                TorvenorErrorCode.TORVENOR_PERMISSIONS_REQUIRED.errorCode -> {
                    // Forces errorCode back to the result code even if an error_code extra was
                    // sent, and leaves the message as delivered, possibly null.
                    response.errorCode = resultCode
                    responseListener.get()?.onWorkflowFailure(response)
                }

                else -> {
                    if (response.message == null) {
                        response.message = "KYC Failure"
                    }
                    // This repeats the screen default for failures, so a failing response always
                    // names a screen, "starting_torvenor" if none was sent.
                    response.screen =
                        response.screen ?: "starting_torvenor"
                    response.errorCode = response.errorCode ?: resultCode
                    responseListener.get()?.onWorkflowFailure(response)
                }
            }
        }
    }

    @Throws(TorvenorException::class)
    fun setConfig(config: TorvenorConfig) {
        // Both setConfig and start depend on the intent built during init, so calling either
        // before init throws INIT_NOT_CALLED.
        if (activityLauncher == null) {
            throw TorvenorException(TorvenorErrorCode.INIT_NOT_CALLED)
        }
        intent.putExtra("config", config)
    }

    @Throws(TorvenorException::class)
    fun start(
        documentId: String,
        identifier: String
    ) {
        start(documentId, identifier, null)
    }

    @Throws(TorvenorException::class)
    fun start(
        documentId: String,
        identifier: String,
        tokenId: String?
    ) {
        start(documentId, identifier, tokenId, null)
    }

    @Throws(TorvenorException::class)
    fun start(
        documentId: String,
        identifier: String,
        tokenId: String?,
        map: HashMap<String, String>?
    ) {
        if (activityLauncher == null) {
            throw TorvenorException(TorvenorErrorCode.INIT_NOT_CALLED)
        }
        intent.putExtra("customer_identifier", identifier)
        intent.putExtra("document_id", documentId)
        // A null tokenId or map is still written, which replaces any value left in the shared
        // intent by an earlier start.
        intent.putExtra("token_id", tokenId)
        intent.putExtra("additional_data", map)
        activityLauncher!!.launch(intent)
    }

    fun unRegisterEvent(activity: ComponentActivity) {
        // Unregistering a receiver that is not registered throws, and the exception is ignored
        // here.
        try {
            activity.unregisterReceiver(eventBroadcastReceiver)
        } catch (e: Exception) {
        }
    }

    private inner class EventBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(
            context: Context?,
            intent: Intent?
        ) {
            // Broadcasts with a data extra carry a JSON string that is parsed and forwarded as a
            // GatewayEvent. All other broadcasts are treated as toolbar clicks.
            if (intent?.hasExtra("data") == true) {
                responseListener.get()
                    ?.onGatewayEvent(GatewayEvent(JSONObject(intent.getStringExtra("data")!!)))
            } else {
                // From API 33 the type-checked getSerializableExtra overload is used. Older
                // versions fall back to the untyped call with a nullable cast.
                val passingState =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) intent?.getSerializableExtra(
                        "currentState",
                        TorvenorStateObject::class.java
                    ) else intent?.getSerializableExtra("currentState") as TorvenorStateObject?
                if (intent?.getStringExtra("itemClick") == "faq")
                    // Only the itemClick values "faq" and "close" reach the interfaces; any other
                    // value is ignored, and nothing is called when no interfaces were given.
                    additionalFunctionalInterfaces?.onFaqClick(passingState)
                else if (intent?.getStringExtra("itemClick") == "close")
                    additionalFunctionalInterfaces?.onCloseClick(passingState)
            }
        }
    }


}
