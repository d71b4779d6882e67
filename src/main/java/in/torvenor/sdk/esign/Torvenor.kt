package `in`.torvenor.sdk.esign

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Build.VERSION_CODES.TIRAMISU
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.Keep
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import `in`.torvenor.sdk.esign.model.TorvenorEsignStateObject
import `in`.torvenor.sdk.esign.model.EsignState
import `in`.torvenor.sdk.gateway.TorvenorActivity
import `in`.torvenor.sdk.gateway.enums.TorvenorErrorCode
import `in`.torvenor.sdk.gateway.event.model.GatewayEvent
import `in`.torvenor.sdk.gateway.model.AdditionalFunctionalInterfaces
import `in`.torvenor.sdk.gateway.model.TorvenorConfig
import `in`.torvenor.sdk.gateway.model.TorvenorException
import java.lang.ref.WeakReference
import org.json.JSONObject

/**
 * This is torvenor eSign SDK main class to initialize and use this SDK.
 * */
@Keep
class Torvenor : ActivityResultCallback<ActivityResult> {

    /**
     * This to store Torvenor documentId of the document passed to [start]; null until [start]
     * runs on this instance, e.g. when a result arrives after the app's process was recreated.
     * */
    internal var documentId: String? = null

    /**
     * <pre>
     * responseListener is used when the activity or fragment passed to [init]
     * does not implement [TorvenorResponseListener].
     * </pre>
     * */
    var responseListener: TorvenorResponseListener? = null

    internal var intent: Intent? = null
    internal var activityLauncher: ActivityResultLauncher<Intent>? = null
    internal var activityResponseListener: WeakReference<TorvenorResponseListener>? = null
    private var additionalFunctionalInterfaces: AdditionalFunctionalInterfaces<TorvenorEsignStateObject>? =
        null

    // broadcast receiver for gateway event and toolbar_event to identify which icon is clicked
    private val eventBroadcastReceiver = object : BroadcastReceiver() {
        // Broadcasts carrying a "data" extra are gateway events for the response listener. Any
        // other broadcast on these actions is treated as a toolbar click with an optional
        // "currentState".
        override fun onReceive(context: Context?, intent: Intent?) {
            // Gateway event data, otherwise a toolbar item click
            if (intent?.getStringExtra("data") != null) {
                (activityResponseListener?.get() ?: responseListener)?.onGatewayEvent(
                    GatewayEvent(
                        JSONObject(intent.getStringExtra("data")!!)
                    )
                )
            } else {
                // The class-typed lookup is used from API 33 onward, and the untyped cast is used
                // below that.
                val eSignState =
                    if (Build.VERSION.SDK_INT >= TIRAMISU) {
                        intent?.getSerializableExtra(
                            "currentState", TorvenorEsignStateObject::class.java
                        )
                    } else {
                        intent?.getSerializableExtra("currentState") as TorvenorEsignStateObject?
                    }
                if (intent?.getStringExtra("itemClick") == "faq") {
                    additionalFunctionalInterfaces?.onFaqClick(eSignState = eSignState)
                } else if (intent?.getStringExtra("itemClick") ?: "" == "close") {
                    additionalFunctionalInterfaces?.onCloseClick(eSignState = eSignState)
                }
            }
        }
    }

    private fun createIntent(context: Context, config: TorvenorConfig) {
        intent = Intent(context, TorvenorActivity::class.java).apply {
            putExtra("config", config)
        }
        // These extras are fixed per intent and persist across every start call.
        intent?.putExtra("aar_version", "4.0.8")
        intent?.putExtra("navigation_graph", R.xml.nav_esign)
        // Every call to init registers this receiver again. Not exporting it means only broadcasts
        // sent from inside this app reach it.
        ContextCompat.registerReceiver(
            context,
            eventBroadcastReceiver,
            IntentFilter("in.torvenor.sdk.gateway.event"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // The toolbar action is only listened for when additional functional interfaces are set,
        // so toolbar clicks are ignored otherwise. Both filters share one receiver, so one
        // unregisterReceiver call removes both.
        if (additionalFunctionalInterfaces != null) {
            ContextCompat.registerReceiver(
                context,
                eventBroadcastReceiver,
                IntentFilter("toolbar_item_click"),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        }
    }

    /**
     * Initializes the SDK with a [ComponentActivity] without changing the
     * additional functional interfaces.
     *
     * @param activity is the required instance of [ComponentActivity] on which the method is
     * called
     * @param config is instance of [TorvenorConfig] for required
     * customization over the standard one
     * */
    fun init(activity: ComponentActivity, config: TorvenorConfig) {
        // This overload leaves additionalFunctionalInterfaces untouched, so a value from an
        // earlier init call stays in effect. A listener from an earlier init is also kept if this
        // activity does not implement the interface.
        if (activity is TorvenorResponseListener) {
            this.activityResponseListener = WeakReference(activity)
        }
        createIntent(activity, config)
        // registerForActivityResult must run before the activity reaches STARTED, otherwise it
        // throws, which is why init belongs in onCreate.
        this@Torvenor.activityLauncher =
            activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult(), this)
    }

    /**
     * This function requires [ComponentActivity] which can implement the [TorvenorResponseListener],
     * [config] which must be valid.
     * <pre>
     * Make sure the [TorvenorConfig] object is properly filed with the details you have besides
     * the one already initialized on its creation
     * <u>eg:
     * config = TorvenorConfig().apply {
     *          logo = "URL to your custom company logo"
     *      }
     * </u>
     * Strongly we recommend to initialize this method only ONCE
     * preferably in the [ComponentActivity.onCreate] method of your Activity
     * and use the [Torvenor] object wherever you want to trigger the eSign process
     * </pre>
     *
     * @param activity is the required instance of [ComponentActivity] on which the method is
     * called
     * @param config is instance of [TorvenorConfig] for required
     * customization over the standard one
     * */
    fun init(
        activity: ComponentActivity,
        config: TorvenorConfig,
        additionalFunctionalInterfaces: AdditionalFunctionalInterfaces<TorvenorEsignStateObject>? = null
    ) {
        this@Torvenor.additionalFunctionalInterfaces = additionalFunctionalInterfaces
        if (activity is TorvenorResponseListener) {
            this.activityResponseListener = WeakReference(activity)
        }
        createIntent(activity, config)
        this@Torvenor.activityLauncher =
            activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult(), this)
    }

    /**
     * Initializes the SDK with a [Fragment] without changing the
     * additional functional interfaces.
     *
     * @param fragment is the required instance of [Fragment] on which the method is
     * called
     * @param config is instance of [TorvenorConfig] for required customization over the standard one
     * */
    fun init(fragment: Fragment, config: TorvenorConfig) {
        if (fragment is TorvenorResponseListener) {
            this.activityResponseListener = WeakReference(fragment)
        }
        // requireActivity throws if the fragment is not yet attached.
        createIntent(fragment.requireActivity(), config)
        // Results are delivered through the fragment's registry, while broadcasts are registered
        // on its host activity.
        this@Torvenor.activityLauncher =
            fragment.registerForActivityResult(ActivityResultContracts.StartActivityForResult(), this)
    }

    /**
     * This function requires [Fragment] which can implement the [TorvenorResponseListener],
     * [config] which must be valid.
     * <pre>
     * Make sure the [TorvenorConfig] object is properly filed with the details you have besides
     * the one already initialized on its creation
     * <u>eg:
     * config = TorvenorConfig().apply {
     *          logo = "URL to your custom company logo"
     *      }
     * </u>
     * Strongly we recommend to initialize this method only ONCE
     * preferably in the [Fragment.onCreate] method of your Activity or [Fragment]
     * and use the [Torvenor] object wherever you want to trigger the eSign process
     * </pre>
     *
     * @param fragment is the required instance of [Fragment] on which the method is
     * called
     * @param config is instance of [TorvenorConfig] for required customization over the standard one
     * */
    fun init(
        fragment: Fragment,
        config: TorvenorConfig,
        additionalFunctionalInterfaces: AdditionalFunctionalInterfaces<TorvenorEsignStateObject>?
    ) {
        this@Torvenor.additionalFunctionalInterfaces = additionalFunctionalInterfaces
        if (fragment is TorvenorResponseListener) {
            this.activityResponseListener = WeakReference(fragment)
        }
        createIntent(fragment.requireActivity(), config)
        this@Torvenor.activityLauncher =
            fragment.registerForActivityResult(ActivityResultContracts.StartActivityForResult(), this)
    }

    /**
     * Implementation of [ActivityResultCallback] interface to receive the activity callback from
     * [TorvenorActivity] activity
     *
     * @param result is the Torvenor eSign result
     * */
    override fun onActivityResult(result: ActivityResult) {
        val data = result.data
        val code = result.resultCode
        val torvenorResponse = TorvenorResponse().apply {
            this.code = code
            if (data != null) {
                this.message = data.getStringExtra("message")
                this.screen = data.getStringExtra("screen_name") ?: "starting_torvenor"
                this.documentId = data.getStringExtra("document_id")
                this.txnId = data.getStringExtra("txn_id")
                this.npciTxnId = data.getStringExtra("npci_txn_id")
                this.failingUrl = data.getStringExtra("failing_url")
                // When the gateway sends no "error_code", the result code is used as the error
                // code.
                this.errorCode = data.getIntExtra("error_code", code)
                this.stackTrace = data.getStringExtra("stack_trace")
                this.esignState =
                    if (Build.VERSION.SDK_INT >= TIRAMISU) data.getSerializableExtra(
                        "esign_state",
                        EsignState::class.java
                    ) else data.getSerializableExtra("esign_state") as EsignState?
            } else {
                // No result data: report a default error
                this.documentId = this@Torvenor.documentId
                this.code = 1002
                this.errorCode = 1002
                this.message = "unknown error"
            }
        }
        // A listener implemented by the activity or fragment takes priority over responseListener.
        // If neither is present, the result is dropped.
        val listener = activityResponseListener?.get() ?: responseListener
        // This branches on the launcher's result code, not on the 1002 set when there is no result
        // data. For example, a 1001 result without data reaches onTorvenorSuccess with code 1002 and
        // "unknown error".
        when (code) {
            // 1001 is the gateway's success code
            1001 -> {
                torvenorResponse.apply {
                    if (this.message == null) {
                        this.message = "Success"
                    }
                }
                listener?.onTorvenorSuccess(torvenorResponse)
            }
            // For a permissions-required result, errorCode is forced to the result code, ignoring
            // any "error_code" extra.
            TorvenorErrorCode.TORVENOR_PERMISSIONS_REQUIRED.errorCode -> {
                torvenorResponse.apply {
                    this.errorCode = code
                }
                listener?.onTorvenorFailure(torvenorResponse)
            }
            else -> {
                torvenorResponse.apply {
                    if (this.message == null) {
                        this.message = "Failure"
                    }
                    // This guarantees a screen name on failure, including the no-data path, which
                    // never sets one.
                    this.screen = this.screen ?: "starting_torvenor"
                }
                listener?.onTorvenorFailure(torvenorResponse)
            }
        }
    }

    /**
     * This methods is used by SDK user when they want to change the configurations
     * of [TorvenorConfig].
     *
     * @param config is the instance of [TorvenorConfig] with updated configurations
     *
     * @throws TorvenorException with [TorvenorErrorCode.INIT_NOT_CALLED]
     * */
    @Throws(TorvenorException::class)
    fun setConfig(config: TorvenorConfig) {
        // This only replaces the "config" extra on the stored intent, so it takes effect on the
        // next start.
        if (activityLauncher != null && intent != null) {
            intent?.putExtra("config", config)
            return
        }
        throw TorvenorException(TorvenorErrorCode.INIT_NOT_CALLED)
    }

    /**
     * This methods is used to start the eSign process
     *
     * @param documentId id of the document received while creating document from server. It is
     * mandatory to pass here.
     * @param identifier is an identifier for the user who is doing the eSign
     *
     * @throws TorvenorException with [TorvenorErrorCode.INIT_NOT_CALLED] or with
     * [TorvenorErrorCode.UNIMPLEMENTED_RESPONSE_LISTENER]
     * */
    @Throws(TorvenorException::class)
    fun start(documentId: String, identifier: String) {
        // tokenId and additionalData are passed as null, which clears them on the shared intent.
        start(documentId, identifier, null)
    }

    /**
     * This methods is used to start the eSign process
     *
     * @param documentId id of the document received while creating document from server. It is
     * mandatory to pass here.
     * @param identifier is an identifier for the user who is doing the eSign
     * @param tokenId is the token id passed on to the gateway.
     *
     * @throws TorvenorException with [TorvenorErrorCode.INIT_NOT_CALLED] or with
     * [TorvenorErrorCode.UNIMPLEMENTED_RESPONSE_LISTENER]
     * */
    @Throws(TorvenorException::class)
    fun start(documentId: String, identifier: String, tokenId: String?) {
        start(documentId, identifier, tokenId, null)
    }

    /**
     * This methods is used to start the eSign process
     *
     * @param documentId id of the document received while creating document from server. It is
     * mandatory to pass here.
     * @param identifier is an identifier for the user who is doing the eSign
     * @param tokenId is the token id passed on to the gateway.
     * @param additionalData is a HashMap which contains additional details you want to give.
     *
     * @throws TorvenorException with [TorvenorErrorCode.INIT_NOT_CALLED] or with
     * [TorvenorErrorCode.UNIMPLEMENTED_RESPONSE_LISTENER]
     * */
    @Throws(TorvenorException::class)
    fun start(
        documentId: String,
        identifier: String,
        tokenId: String?,
        additionalData: HashMap<String, String>?
    ) {
        // This is stored before the checks so onActivityResult can fall back to it when the result
        // carries no data.
        this.documentId = documentId
        if (activityLauncher == null || intent == null) {
            throw TorvenorException(TorvenorErrorCode.INIT_NOT_CALLED)
        } else if (activityResponseListener?.get() == null && responseListener == null) {
            throw TorvenorException(TorvenorErrorCode.UNIMPLEMENTED_RESPONSE_LISTENER)
        }
        // The same intent is reused across start calls, so every extra is overwritten. A null
        // tokenId or additionalData is stored as null, so values from the previous start never
        // leak into this one.
        intent?.putExtra("customer_identifier", identifier)
        intent?.putExtra("document_id", documentId)
        intent?.putExtra("token_id", tokenId)
        intent?.putExtra("additional_data", additionalData)
        // Both values are non-null here because of the init check above.
        activityLauncher!!.launch(intent!!)
    }

    /**
     * This methods is used to unregister broadcast receiver.
     *
     * @param context
     * */
    fun unRegisterEvent(context: Context) {
        // A non-null intent means createIntent ran and registered the receiver. Any exception from
        // unregistering, such as a second unregister, is swallowed.
        if (intent != null) {
            try {
                context.unregisterReceiver(eventBroadcastReceiver)
            } catch (e: Exception) {
            }
        }
    }
}
