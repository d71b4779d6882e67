/*
 * Runs an eSign web page in a WebView and answers its JavaScript bridge calls with native steps:
 * signing through an external eSign activity, checks that the face authentication app is
 * installed, and finding and launching UPI apps. Bridge objects registered in onCreate call
 * onEsignEvent, openUpiApp and resolveUpiApps. Each native outcome is either pushed back into the
 * page by loading a javascript: URL on the main thread, or ends the flow through close. The event
 * payload and the pendingFaceCheck flag live in an EsignViewModel scoped to the parent fragment,
 * so they survive re-creation of this fragment. Configuration and the identifier come from the
 * activity-scoped TorvenorViewModel.
 */
package `in`.torvenor.sdk.esign.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import cancel.CancelMessage
import com.nsdl.egov.esignaar.NsdlEsignActivity
import `in`.torvenor.sdk.esign.R
import `in`.torvenor.sdk.esign.interfaces.AndroidListener
import `in`.torvenor.sdk.esign.interfaces.EsignListener
import `in`.torvenor.sdk.esign.interfaces.StateChangeListener
import `in`.torvenor.sdk.esign.model.EsignEvent
import `in`.torvenor.sdk.gateway.enums.TorvenorEnvironment
import `in`.torvenor.sdk.gateway.enums.TorvenorErrorCode
import `in`.torvenor.sdk.gateway.enums.TorvenorServiceMode
import `in`.torvenor.sdk.gateway.model.JSInterface
import `in`.torvenor.sdk.gateway.ui.WebviewFragment
import `in`.torvenor.sdk.gateway.viewmodel.TorvenorViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import upi.AppInfo
import upi.TransactionStatus
import upi.UpiApps
import upi.UpiResponseParser
import viewmodel.EsignViewModel

/**
 * Hosts the eSign web page and bridges its JavaScript calls to the native eSign activity, the face
 * authentication app and UPI apps. Outcomes are returned to the host activity as the
 * "torvenor_result" fragment result.
 */
@Suppress("DEPRECATION")
class EsignFragment : WebviewFragment(), EsignListener.Callback, AndroidListener.Callback {

    private var loadingDialog: AlertDialog? = null
    /**
     * The install prompt built by startFaceFlow; onResume reads isShowing to tell whether the user
     * is still at the prompt, and onDestroy dismisses it.
     */
    private var faceDialog: AlertDialog? = null

    /**
     * Created as a property initializer so registration happens before the fragment is created, as
     * the Activity Result API requires; results from the eSign activity are routed into
     * handleEsignResult.
     */
    private val esignLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        handleEsignResult(result)
    }

    /**
     * Receives the result of the UPI app launched by openUpiApp and hands it to handleUpiResult.
     */
    private val upiLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            handleUpiResult(result)
        }

    /**
     * Shared with the host activity, so config, identifier and the URL passed to close are the
     * activity's values rather than per-fragment copies.
     */
    val torvenorViewModel: TorvenorViewModel by activityViewModels()

    /**
     * RESULT_OK sends the signedResponse extra to the page, even when it is null or there is no
     * data intent. RESULT_CANCELED closes the flow with -1000 as both response and error code. Any
     * other result code is ignored.
     */
    private fun handleEsignResult(result: ActivityResult) {
        when (result.resultCode) {
            Activity.RESULT_OK -> {
                val intent = result.data
                val signedResponse = intent?.getStringExtra("signedResponse")
                sendEsignComplete(signedResponse)
            }

            Activity.RESULT_CANCELED -> {
                close(
                    -1000,
                    "Signing cancelled",
                    -1000,
                    viewModel.getUrl(torvenorViewModel, requireContext())
                )
            }
        }
    }

    private fun runEsignCompleteScript(json: String) {
        // The JSON text is pasted into the script as an object literal. When the view binding is
        // gone, the call does nothing.
        binding?.webView?.loadUrl("javascript:androidEsignComplete($json)")
    }

    private fun runUpiResultScript(json: JSONObject, statusCode: Int, toastMessage: String) {
        // The page receives every UPI outcome through this function, including success with 1103.
        // The toast appears only for 1101, which in this class only openUpiApp's
        // unresolved-package path produces.
        binding?.webView?.loadUrl("javascript:getUpiFailureFromMobileSDK($json)")
        if (statusCode == 1101) {
            Toast.makeText(requireContext(), toastMessage, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Every path except a parsed SUCCESS status ends as 1104. This covers no result intent,
     * no "response" extra, and a parse exception.
     */
    private fun handleUpiResult(result: ActivityResult) {
        val intent: Intent? = result.data
        var success: Boolean
        var message: String
        var statusCode: Int
        if (intent != null) {
            val responseStr = result.data?.getStringExtra("response")
            if (responseStr != null) {
                try {
                    val response = UpiResponseParser.parse(responseStr)
                    // Only the SUCCESS status marks a created mandate
                    when (response.transactionStatus) {
                        TransactionStatus.SUCCESS -> {
                            success = true
                            message = "Mandate created successfully"
                            statusCode = 1103
                        }

                        else -> {
                            success = false
                            message = "UPI authentication failure"
                            statusCode = 1104
                        }
                    }
                } catch (exception: Exception) {
                    success = false
                    message = "UPI authentication failure"
                    statusCode = 1104
                }
            } else {
                success = false
                message = "UPI authentication failure"
                statusCode = 1104
            }
        } else {
            success = false
            message = "UPI authentication failure"
            statusCode = 1104
        }
        // A UPI outcome never calls close; it is only reported to the page.
        sendUpiResult(success, message, statusCode)
    }

    /**
     * requireParentFragment makes this fragment depend on being nested in another fragment: the
     * first access throws IllegalStateException otherwise. Event data and pendingFaceCheck live as
     * long as that parent does.
     */
    private val esignViewModel: EsignViewModel by viewModels(
        ownerProducer = { requireParentFragment() },
        factoryProducer = { EsignViewModel.factory }
    )

    override fun onError(message: String?, url: String?) {
        val code = if (url != null) {
            -1000
        } else {
            1001
        }
        close(
            code,
            message!!,
            code,
            viewModel.getUrl(torvenorViewModel, requireContext())
        )
    }

    /**
     * On API 33 and up the ResolveInfoFlags overload is used, because the int-flag overload is
     * deprecated there. The result is null when the fragment has no context.
     */
    private fun queryResolveInfo(intent: Intent): List<ResolveInfo>? {
        return if (SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context?.packageManager?.queryIntentActivities(
                intent, PackageManager.ResolveInfoFlags.of(0)
            )
        } else {
            context?.packageManager?.queryIntentActivities(intent, 0)
        }
    }

    /**
     * The result is posted to the main looper because the WebView must be touched on the UI
     * thread, which lets this method be called from any thread.
     */
    private fun sendUpiResult(status: Boolean, message: String, statusCode: Int) {
        val jsonObject = JSONObject()
        jsonObject.put("status", status)
        jsonObject.put("message", message)
        jsonObject.put("statusCode", statusCode)
        Handler(Looper.getMainLooper()).post(Runnable {
            runUpiResultScript(jsonObject, statusCode, message)
        })
    }

    /**
     * Reads the event stored by onEsignEvent. A "seed" event reports sdi as documentId with
     * seeding true; any other event reports docId with seeding false. JSONObject.put with a null
     * value removes the key, so a missing event or a null signedResponse leaves documentId or msg
     * out of the JSON.
     */
    private fun sendEsignComplete(signedResponse: String?) {

        try {
            val jsonObject = JSONObject()
            val event = esignViewModel.event
            if (event?.type == "seed") {
                jsonObject.put("documentId", event.sdi)
                jsonObject.put("seeding", true)
            } else {
                jsonObject.put("documentId", event?.docId)
                jsonObject.put("seeding", false)
            }
            jsonObject.put("msg", signedResponse)
            jsonObject.put("identifier", torvenorViewModel.identifier)
            jsonObject.put("obj", esignViewModel.event?.aadhaarId)
            jsonObject.put("txnId", esignViewModel.event?.txnId)
            jsonObject.put("method", "FP")
            val json = jsonObject.toString()
            Handler(Looper.getMainLooper()).post(Runnable {
                runEsignCompleteScript(json)
            })
        } catch (_: Exception) {

        }
    }


    /**
     * The probe intent carries only a package name, so any activity in that package counts. The
     * production config checks the production package; every other environment checks the nonprod
     * one. When the package manager is unreachable the result is false.
     */
    private fun isFaceAppInstalled(): Boolean {
        val packageName =
            if (torvenorViewModel.config.environment == TorvenorEnvironment.PRODUCTION) "in.gov.uidai.facerd" else "in.gov.uidai.facerd.nonprod"
        val intent = Intent().apply {
            setPackage(packageName)
        }
        val activities = queryResolveInfo(intent)
        return activities?.iterator()?.hasNext() == true
    }

    /**
     * Asks the user to install the face authentication app. Install opens its store page and keeps
     * pendingFaceCheck set, so onResume checks again; cancel ends the flow as cancelled.
     */
    private fun startFaceFlow(context: Context) {
        // The flag is set before the dialog shows, so a return from the store through onResume
        // triggers a re-check even if the fragment was re-created.
        esignViewModel.pendingFaceCheck = true
        val packageName =
            if (torvenorViewModel.config.environment == TorvenorEnvironment.PRODUCTION) "in.gov.uidai.facerd" else "in.gov.uidai.facerd.nonprod"
        faceDialog = AlertDialog.Builder(context)
            .setTitle(R.string.face_app_title)
            .setMessage(R.string.face_app_message)
            .setCancelable(false)
            .setPositiveButton(R.string.face_app_install) { _, _ ->
                openExternalUrl("market://details?id=$packageName")
            }
            .setNegativeButton(android.R.string.cancel) { _, _ ->
                esignViewModel.pendingFaceCheck = false
                // Clearing the flag first stops onResume and its polling loop from restarting the
                // face check after the user declined.
                close(-1000, "Signing cancelled", -1000, viewModel.getUrl(torvenorViewModel, context))
            }
            .show()
    }

    /** Back from the store: signs when the app is there now, else asks again. */
    private fun checkFaceAppAfterResume(context: Context) {
        if (isFaceAppInstalled()) {
            esignViewModel.pendingFaceCheck = false
            startEsignActivity()
        } else {
            startFaceFlow(context)
        }
    }

    /**
     * getApplicationInfo and getPackageInfo throw NameNotFoundException for a package that is not
     * installed; resolveUpiApps catches this and returns null for the whole list.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    private fun getUpiAppInfo(packageName: String): AppInfo {
        val upiAppInfo = AppInfo()
        upiAppInfo.packageName = packageName
        val applicationInfo: ApplicationInfo? =
            context?.let { context ->
                if (SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.packageManager?.getApplicationInfo(
                        packageName,
                        PackageManager.ApplicationInfoFlags.of(0)
                    )
                } else {
                    context.packageManager?.getApplicationInfo(packageName, 0)
                }
            }
        val applicationName = applicationInfo?.let {
            context?.packageManager?.getApplicationLabel(
                it
            )
        }
        upiAppInfo.appName = applicationName.toString()
        val packageInfo: PackageInfo? =
            if (SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context?.packageManager?.getPackageInfo(
                    packageName,
                    PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                context?.packageManager?.getPackageInfo(packageName, 0)
            }
        upiAppInfo.versionName = packageInfo?.versionName.toString()
        // longVersionCode exists only from API 28; older devices widen the int versionCode to
        // Long.
        if (SDK_INT >= Build.VERSION_CODES.P) {
            upiAppInfo.versionCode = packageInfo?.longVersionCode
        } else {
            upiAppInfo.versionCode = packageInfo?.versionCode?.toLong()
        }
        return upiAppInfo
    }

    /**
     * The page's XML and the target environment ("PROD" for production, "PREPROD" for any other)
     * are handed to the eSign activity. Any launch failure, such as no matching activity, shows a
     * toast and closes with response 1002 and the ESP_APP_NOT_INSTALLED error code.
     */
    private fun startEsignActivity() {
        try {
            val env =
                if (torvenorViewModel.config.environment == TorvenorEnvironment.PRODUCTION) "PROD" else "PREPROD"
            val intent = Intent(requireContext(), NsdlEsignActivity::class.java).apply {
                action = "com.nsdl.egov.esign.rdservice.fp.CAPTURE"
                putExtra("msg", esignViewModel.event?.xml)
                putExtra("env", env)
                putExtra("returnUrl", "com.torvenor.in.esign2sdk")
            }
            esignLauncher.launch(intent)
        } catch (e: Exception) {
            Toast.makeText(
                requireContext(), TorvenorErrorCode.ESP_APP_NOT_INSTALLED.message, Toast.LENGTH_SHORT
            ).show()
            close(
                1002,
                TorvenorErrorCode.ESP_APP_NOT_INSTALLED.message,
                TorvenorErrorCode.ESP_APP_NOT_INSTALLED.errorCode,
                viewModel.getUrl(torvenorViewModel, requireContext())
            )
        }
    }

    /**
     * The bridge objects are added to the shared list after the base class's onCreate.
     * androidListener and androidStateChangeListener are always added; androidEsignListener is
     * added only in the FP, IRIS and FACE service modes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d("TAG", "onCreate: signFag")
        super.onCreate(savedInstanceState)
        // Resets the cancel message to its default for each new fragment instance.
        viewModel.cancelMessage = CancelMessage.DEFAULT
        viewModel.jsInterfaces.add(JSInterface("androidListener", AndroidListener(this)))
        if (torvenorViewModel.config.serviceMode == TorvenorServiceMode.FP || torvenorViewModel.config.serviceMode == TorvenorServiceMode.IRIS || torvenorViewModel.config.serviceMode == TorvenorServiceMode.FACE
        ) {
            viewModel.jsInterfaces.add(JSInterface("androidEsignListener", EsignListener(this)))
        }
        viewModel.jsInterfaces.add(
            JSInterface(
                "androidStateChangeListener", StateChangeListener(esignViewModel, torvenorViewModel)
            )
        )
    }

    /**
     * Dismissing the dialogs before destruction keeps their windows from outliving the fragment.
     */
    override fun onDestroy() {
        faceDialog?.dismiss()
        loadingDialog?.dismiss()
        super.onDestroy()
    }

    companion object {
        const val defaultState = 0
    }

    /**
     * The base close runs first, then the result bundle is built. A message that parses as a JSON
     * object is replaced by "Authentication Success", and its npci_txn_id is copied when present.
     * For example, {"npci_txn_id":"T9"} yields message "Authentication Success" and npci_txn_id
     * "T9", while "Signing cancelled" passes through unchanged.
     */
    override fun close(
        responseCode: Int, message: String, errorCode: Int, failingUrl: String?
    ) {
        super.close(responseCode, message, errorCode, failingUrl)
        val data = bundleOf(
            "message" to message,
            "response_code" to responseCode,
            "screen_name" to esignViewModel.state?.lastState?.screen,
            "esign_state" to esignViewModel.state,
            "error_code" to errorCode,
            "failing_url" to failingUrl
        )

        // A message that parses as JSON carries an authentication result
        var isJsonMessage = false
        try {
            JSONObject(message)
            isJsonMessage = true
        } catch (e: JSONException) {
        }

        if (isJsonMessage) {
            try {
                val jsonObject = JSONObject(message)

                if (jsonObject.has("npci_txn_id")) {
                    val npciTxnId = jsonObject.getString("npci_txn_id")
                    data.putString("npci_txn_id", npciTxnId)
                }
                data.putString("message", "Authentication Success")
            } catch (e: JSONException) {
            }
        } else {
            data.putString("message", message)
        }
        // The result is set on the activity's fragment manager under "torvenor_result", so the
        // listener must be registered there; requireActivity throws if the fragment is already
        // detached.
        requireActivity().supportFragmentManager.setFragmentResult("torvenor_result", data)
    }

    override fun onEsignEvent(
        type: String?, sdi: String?, docId: String?, aadhaarId: String?, txnId: String?, xml: String?
    ) {
        // The event is stored before signing starts because sendEsignComplete and
        // startEsignActivity read it from the view model later.
        esignViewModel.event = EsignEvent(type, sdi, docId, aadhaarId, txnId, xml)
        if (torvenorViewModel.config.serviceMode == TorvenorServiceMode.FACE) {
            if (!isFaceAppInstalled()) {
                // The dialog is built on the main dispatcher because JavaScript bridge calls
                // arrive on a WebView background thread, and dialogs must be created on the UI
                // thread.
                CoroutineScope(Dispatchers.Main).launch { startFaceFlow(requireContext()) }
            } else {
                startEsignActivity()
            }
        } else {
            startEsignActivity()
        }
    }

    override fun onResume() {
        super.onResume()
        if (esignViewModel.pendingFaceCheck) {
            // Re-checks unless the face prompt is still showing; a fragment re-created meanwhile
            // has no dialog and re-checks too.
            if (faceDialog?.isShowing != true) {
                faceDialog?.dismiss()
                CoroutineScope(Dispatchers.Main).launch { checkFaceAppAfterResume(requireContext()) }
            }
            // Poll every 3 seconds until the face authentication app is installed
            lifecycleScope.launch(Dispatchers.IO) {
                // The loop runs only while the service mode is FACE and ends once the app is
                // found. It is tied to lifecycleScope, so it stops when the fragment is destroyed.
                while (torvenorViewModel.config.serviceMode == TorvenorServiceMode.FACE) {
                    if (isFaceAppInstalled()) {
                        esignViewModel.pendingFaceCheck = false
                        // Signing starts from the poll only while the prompt is still up; when the
                        // prompt is not showing, the re-check launched above is the path that
                        // starts signing.
                        if (faceDialog?.isShowing == true) {
                            startEsignActivity()
                        }
                        faceDialog?.dismiss()
                        return@launch
                    }
                    delay(3000)
                }
            }
        }
    }

    override fun openUpiApp(packageName: String, url: String) {
        // The URL is opened with ACTION_VIEW restricted to one package. If nothing in that package
        // resolves it, nothing is launched and the page gets a 1101 failure instead.
        val upiIntent = Intent(Intent.ACTION_VIEW)
        upiIntent.setData(Uri.parse(url))
        upiIntent.setPackage(packageName)
        if (upiIntent.resolveActivity(requireContext().packageManager) != null) {
            upiLauncher.launch(upiIntent)
        } else {
            sendUpiResult(false, "UPI app not install in phone", 1101)
        }
    }

    override fun resolveUpiApps(intentUrl: String): String? {
        try {
            val resolveInfoSet = mutableSetOf<AppInfo>()
            // The same intent is reused below, and each pass of the mandate loop replaces its
            // target package.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(intentUrl))
            // FLAG_ACTIVITY_REQUIRE_NON_BROWSER exists only from API 30, so older devices query
            // without it.
            if (SDK_INT >= Build.VERSION_CODES.R) {
                intent.flags = Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER
            }
            queryResolveInfo(intent)?.forEach { resolveInfo ->
                val packageName = resolveInfo.activityInfo.packageName
                resolveInfoSet.add(getUpiAppInfo(packageName))
            }

            // For mandate URLs, also check each known UPI app individually
            if (intentUrl.contains("upi://mandate")) {
                // List of common UPI app package names
                val upiPackageNames = UpiApps.packageNames(AppInfo.UPI_PACKAGES)

                for (packageName in upiPackageNames) {
                    intent.setPackage(packageName)
                    queryResolveInfo(intent)?.forEach { resolveInfo ->
                        val packName = resolveInfo.activityInfo.packageName
                        resolveInfoSet.add(getUpiAppInfo(packName))
                    }
                }
            }
            // Returns the app list as JSON text for the page, or null when any lookup or
            // serialization step throws.
            return UpiApps.toJson(resolveInfoSet).toString()
        } catch (e: Exception) {
            return null
        }

    }
}
