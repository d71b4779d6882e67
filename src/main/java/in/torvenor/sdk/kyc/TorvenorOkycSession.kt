/*
 * Connects a host activity to TorvenorActivity for the OKYC flow. init checks the config, forces
 * OKYC mode, builds the launch intent with the config, version and navigation graph, and registers
 * this session as the result callback. start adds the customer extras and launches that intent.
 * When the activity returns, onActivityResult turns the result code and extras into an
 * OKycResponse and sends it to the listener's success or failure method. init must come before
 * start, because start relies on the launcher and intent that init sets.
 */
package `in`.torvenor.sdk.kyc

import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.Keep
import `in`.torvenor.sdk.esign.R
import `in`.torvenor.sdk.gateway.TorvenorActivity
import `in`.torvenor.sdk.gateway.enums.TorvenorErrorCode
import `in`.torvenor.sdk.gateway.enums.KycMode
import `in`.torvenor.sdk.gateway.model.TorvenorConfig
import `in`.torvenor.sdk.gateway.model.TorvenorException
import `in`.torvenor.sdk.kyc.offline.OKycResponseListener
import `in`.torvenor.sdk.kyc.offline.model.OKycResponse
import java.util.HashMap

@Keep
class TorvenorOkycSession : ActivityResultCallback<ActivityResult> {

    /**
     * Held strongly, so a listener passed on its own (one that nothing else keeps) still hears
     * the result; it lives as long as this session does.
     */
    private lateinit var responseListener: OKycResponseListener
    private lateinit var intent: Intent
    internal var activityLauncher: ActivityResultLauncher<Intent>? = null

    /**
     * Initializes the session with an activity that itself implements OKycResponseListener.
     */
    @Throws(TorvenorException::class)
    fun init(activity: ComponentActivity, config: TorvenorConfig) {
        // The one-argument form requires the activity itself to be the listener; otherwise it
        // fails before building anything.
        if (activity !is OKycResponseListener) {
            throw TorvenorException(TorvenorErrorCode.UNIMPLEMENTED_RESPONSE_LISTENER)
        } else {
            this.init(activity, config, activity)
        }
    }

    @Throws(TorvenorException::class)
    fun init(activity: ComponentActivity, config: TorvenorConfig, workflowResponseListener: OKycResponseListener) {
        // Only the environment is checked here; a null environment stops init before the listener,
        // intent or launcher is set.
        if (config.environment == null) {
            throw TorvenorException(
                TorvenorErrorCode.INVALID_INPUT,
                "Invalid value for Torvenor Environment"
            )
        }
        responseListener = workflowResponseListener
        intent = Intent(activity, TorvenorActivity::class.java)
        // The caller's config object is changed in place to OKYC mode before it is stored as an
        // extra, so the launched activity always receives OKYC.
        config.kycMode = KycMode.OKYC
        intent.putExtra("config", config)
        intent.putExtra("aar_version", "4.0.9")
        intent.putExtra("navigation_graph", R.xml.nav_okyc)

        // Registers this session as the callback. Activity result registration must happen before
        // the activity is started, so init belongs in early setup such as onCreate.
        activityLauncher = activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult(), this)
    }

    /**
     * Copies the result code and any message extra into a new response, then picks a listener
     * method based on the code.
     */
    override fun onActivityResult(result: ActivityResult) {
        val data: Intent? = result.data
        val responseCode = result.resultCode
        val response = OKycResponse()
        response.code = responseCode
        if (data != null) {
            response.message = data.getStringExtra("message")
        }
        // 1001 is the result code for a successful OKYC flow
        if (responseCode == 1001) {
            if (response.message == null) response.message = "OKYC Success"
            response.shareCode = data?.getStringExtra("share_code")
            // Android 13 and later use the typed getParcelableExtra overload; older versions use
            // the deprecated untyped one.
            response.aadhaarXML = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                data?.getParcelableExtra("aadhaar_xml", Uri::class.java)
            } else {
                data?.getParcelableExtra<Uri>("aadhaar_xml")
            }
            responseListener.onOKycSuccess(response)
        } else if (responseCode == TorvenorErrorCode.TORVENOR_PERMISSIONS_REQUIRED.errorCode) {
            response.errorCode = responseCode
            responseListener.onOKycFailure(response)
        } else {
            if (response.message == null) response.message = "OKYC Failure"
            response.errorCode = responseCode
            responseListener.onOKycFailure(response)
        }
    }

    /**
     * Call this method from an activity to start the workflow.
     *
     * Note: This method must be called only after TorvenorOkycSession is initialized using `init` method.
     */
    @Throws(TorvenorException::class)
    fun start() {
        // A non-null launcher shows that init ran, and init also set the intent and the listener.
        if (activityLauncher == null) {
            throw TorvenorException(TorvenorErrorCode.INIT_NOT_CALLED)
        }
        // No customer details are supplied here, so the document id and identifier are sent as
        // empty strings and the token and additional data as null.
        start("", "", null, null)
    }

    private fun start(
        documentId: String,
        identifier: String,
        tokenId: String?,
        additionalData: HashMap<String, String>?
    ) {
        if (activityLauncher == null) {
            throw TorvenorException(TorvenorErrorCode.INIT_NOT_CALLED)
        }
        // The same intent is reused across starts. Each call overwrites all four extras, so values
        // from an earlier launch are replaced.
        intent.putExtra("customer_identifier", identifier)
        intent.putExtra("document_id", documentId)
        intent.putExtra("token_id", tokenId)
        intent.putExtra("additional_data", additionalData)
        activityLauncher!!.launch(intent)
    }
}
