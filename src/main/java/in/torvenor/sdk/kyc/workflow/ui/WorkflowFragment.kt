/*
 * Runs a KYC workflow web page in a WebView and answers the page's browser requests with native
 * Android features: geolocation permission and location settings, file choosers routed to native
 * camera capture or the system picker, the offline eKYC screen, and UPI app lookup and launch.
 * Each activity-result launcher is a field, so it is registered when the fragment is constructed.
 * Before a launcher or navigation starts, the page's pending callbacks (file path callback,
 * chooser params, geolocation origin and callback) are stored on the shared viewModel, and the
 * launcher or fragment-result handlers answer them later. Outcomes reach the host as the
 * "torvenor_result" fragment result built in sendResult, while UPI outcomes go back to the page as
 * a JavaScript call.
 */
package `in`.torvenor.sdk.kyc.workflow.ui

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentSender
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.widget.Toast

import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.camera.core.CameraSelector
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.setFragmentResultListener
import androidx.fragment.app.viewModels
import androidx.navigation.NavDirections
import androidx.navigation.fragment.findNavController

import `in`.torvenor.sdk.esign.R

import upi.AppInfo
import upi.TransactionStatus
import upi.UpiApps
import upi.UpiResponseParser

import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.Priority
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import camera.CameraDirections

import callbacks.WorkflowCallbacks
import state.WorkflowViewModel

import startup.SdkInitializer

import `in`.torvenor.sdk.gateway.enums.TorvenorErrorCode
import `in`.torvenor.sdk.gateway.model.JSInterface
import `in`.torvenor.sdk.gateway.ui.WebviewFragment
import `in`.torvenor.sdk.gateway.viewmodel.TorvenorViewModel
import `in`.torvenor.sdk.kyc.workflow.interfaces.AndroidKycListener

import org.json.JSONObject

/**
 * The WorkflowCallbacks overrides (close, onSuccess, launchUpiApp, onStateChanged, getUpiAppsJson)
 * are the entry points that other code calls back into; this fragment passes itself to
 * AndroidKycListener in onCreate.
 */
class WorkflowFragment : WebviewFragment(), WorkflowCallbacks {

    /**
     * Scoped to the activity, so documentId is shared with other screens of the same activity;
     * workflowViewModel below belongs to this fragment alone and is built by its own factory.
     */
    private val torvenorViewModel: TorvenorViewModel by activityViewModels()
    private val workflowViewModel: WorkflowViewModel by viewModels { WorkflowViewModel.factory() }

    /**
     * Kept as a field, so each call to requestLocationSettings adds one more LocationRequest to
     * the same builder before building it.
     */
    private val settingsRequestBuilder = LocationSettingsRequest.Builder()
    /**
     * Handles the system "turn on location" dialog. RESULT_OK grants the page's geolocation
     * request without remembering the grant (third argument false); any other result denies it and
     * reports LOCATION_SETTING_NOT_ENABLED to the host.
     */
    private val locationSettingsLauncher = registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            viewModel.geoLocationPermissionCallback?.invoke(viewModel.geoLocationOrigin, true, false)
        } else {
            viewModel.geoLocationPermissionCallback?.invoke(viewModel.geoLocationOrigin, false, false)
            val error = TorvenorErrorCode.LOCATION_SETTING_NOT_ENABLED
            sendFailure(error.errorCode, error.message, null)
        }
    }
    /**
     * The result starts as failure (1104). Only a "response" extra that parses with a SUCCESS
     * transaction status turns it into 1103. No data, no extra, a parse exception or any other
     * status keep 1104, and every case reaches the page through sendUpiResult.
     */
    private var upiLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            var statusMessage = "UPI authentication failure"
            var statusCode = 1104
            var status = false
            if (result.data != null) {
                val dataResponse: String? = result.data?.getStringExtra("response")
                if (dataResponse != null) {
                    try {
                        val upiSdkStatus = UpiResponseParser.parse(dataResponse)
                        status = when (upiSdkStatus.transactionStatus) {
                            TransactionStatus.SUCCESS -> {
                                statusMessage = "UPI authentication successfully"
                                statusCode = 1103
                                true
                            }

                            else -> {
                                false
                            }
                        }
                    } catch (e: Exception) {
                        status = false
                    }
                }
            }
            sendUpiResult(status, statusMessage, statusCode)
        }

    /**
     * Answers the page's pending file chooser. A single picked item arrives as data and goes
     * through parseResult. A multi-select arrives only as clip data, so each clip item's URI is
     * passed. Anything else answers with an empty array, so the page's request does not stay
     * pending.
     */
    private val fileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.data?.data != null) {
                val results = WebChromeClient.FileChooserParams.parseResult(
                    result.resultCode, result.data
                )
                viewModel.filePathCallback?.onReceiveValue(results)
            } else if (result.resultCode == Activity.RESULT_OK && result.data?.clipData != null) {
                // Several files come as clip data only
                val clip = result.data!!.clipData!!
                viewModel.filePathCallback?.onReceiveValue(Array(clip.itemCount) { clip.getItemAt(it).uri })
            } else {
                viewModel.filePathCallback?.onReceiveValue(arrayOf())
            }
        }

    /**
     * Shared by the location path and the camera path; the requested keys tell which one asked.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            val permissions = mutableListOf<String>()
            // The location path only ever requests ACCESS_COARSE_LOCATION, so its presence in the
            // result marks a location request.
            val isLocationPermission = result.containsKey(Manifest.permission.ACCESS_COARSE_LOCATION)
            for (key in result.keys) {
                if (!result[key]!!) {
                    permissions.add(key)
                }
            }
            // The toast text depends on which permissions were requested, not on which were
            // denied. With CAMERA and RECORD_AUDIO requested and only audio denied, the toast
            // still says "Please allow camera permission".
            if (permissions.size > 0) {
                val errorMessage: CharSequence = if (isLocationPermission) {
                    "Please allow location permission"
                } else if (result.containsKey(Manifest.permission.CAMERA)) {
                    "Please allow camera permission"
                } else if (result.containsKey(Manifest.permission.RECORD_AUDIO)) {
                    "Please allow microphone permission"
                } else {
                    ""
                }
                if (errorMessage.isNotEmpty()) {
                    Toast.makeText(requireContext(), errorMessage, Toast.LENGTH_SHORT).show()
                }
                if (isLocationPermission) {
                    // Inside this branch permissions is never empty, so the page's geolocation
                    // request is always denied here.
                    viewModel.geoLocationPermissionCallback?.invoke(
                        viewModel.geoLocationOrigin, permissions.isEmpty(), false
                    )
                }
                // The denied permission names go to the host in the "permissions" entry of the
                // result bundle.
                val error = TorvenorErrorCode.TORVENOR_PERMISSIONS_REQUIRED
                sendFailure(error.errorCode, error.message, permissions.toTypedArray())
            } else {
                if (isLocationPermission) {
                    // Location granted: the device location setting is checked next, and that
                    // check answers the page.
                    requestLocationSettings()
                } else {
                    // Camera permissions granted: the chooser runs again with the stored params,
                    // and this time ensureCameraPermissions lets it reach the capture screen.
                    onShowFileChooser(viewModel.filePathCallback, viewModel.fileChooserParams)
                }
            }
        }

    /**
     * Held so onStop can cancel a dialog that is still showing.
     */
    private var cameraDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.cancelMessage = R.string.cancelMessage
        // Any exception from initialization is caught and creation continues.
        try {
            SdkInitializer.initialize(requireContext())
        } catch (e: Exception) {
        }

        // Result from the camera screen. A retake runs the chooser again with the stored params,
        // so the capture screen opens again. Otherwise the captured file URI, or an empty array if
        // there is none, answers the page.
        setFragmentResultListener("camera_capture") { _, bundle ->
            if (bundle.getBoolean("retake")) {
                onShowFileChooser(viewModel.filePathCallback, viewModel.fileChooserParams)
            }
            else {
                // API 33 added the typed getParcelable; older versions only have the untyped form.
                val fileUrl: Uri? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    bundle.getParcelable("fileUri", Uri::class.java)
                } else {
                    bundle.getParcelable("fileUri")
                }
                if (fileUrl != null) {
                    viewModel.filePathCallback?.onReceiveValue(arrayOf(fileUrl))
                } else {
                    viewModel.filePathCallback?.onReceiveValue(arrayOf())
                }
            }
        }
        // The listener gets both view models and this fragment, so calls from the page can reach
        // workflow state, the document state and the WorkflowCallbacks methods.
        viewModel.jsInterfaces.add(
            JSInterface(
                "androidKycListener",
                AndroidKycListener(workflowViewModel, torvenorViewModel, this)
            )
        )

        // OfflineKycWebView publishes "offline_ekyc_result": return to this page, which takes it
        // under the workflow key below once it is started again.
        requireActivity().supportFragmentManager.setFragmentResultListener(
            "offline_ekyc_result", requireActivity()
        ) { _, bundle ->
            findNavController().popBackStack(R.id.workflowFragment, false)
            requireActivity().supportFragmentManager.setFragmentResult("offline_ekyc_workflow_result", bundle)
        }
        // Hands the offline eKYC result (file and share code) back to the web page
        requireActivity().supportFragmentManager.setFragmentResultListener(
            "offline_ekyc_workflow_result", this
        ) { key, bundle ->
            val fileUrl: Uri? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                bundle.getParcelable("aadhaar_xml", Uri::class.java)
            } else {
                bundle.getParcelable("aadhaar_xml")
            }
            // With no file the callback gets null here, while the other paths in this class pass
            // an empty array.
            viewModel.filePathCallback?.onReceiveValue(if (fileUrl != null) arrayOf(fileUrl) else null)
            // A quoted JavaScript string literal, quotes included. Share code 1234 becomes "1234";
            // a missing value becomes the quoted text "null".
            val shareCode: String = jsString(bundle.getString("share_code"))
            // The function runs as soon as it is evaluated. It finds the share-code input and, if
            // it exists, sets its value and fires an input event through angular.element so the
            // page's data binding sees the new value.
            getBinding()?.webView?.evaluateJavascript("window.onload = (function(){var inputElement = document.getElementById('offline-kyc-share-code');if(inputElement){inputElement.value = $shareCode;var el2 = angular.element(inputElement); el2.triggerHandler('input');}}) ();", null)
            // The page's upload function is then called with the same quoted share code.
            getBinding()?.webView?.evaluateJavascript("uploadOfflineKycFile($shareCode)", null)
            val responseCode: Int = bundle.getInt("response_code")
            val message: String? = bundle.getString("message")
            // responseCode goes in single quotes, so the page receives it as a string; message is
            // quoted by jsString so quotes or line breaks in it cannot break the script.
            getBinding()?.webView?.evaluateJavascript("offlineKycSDKCallback('$responseCode',${jsString(message)})", null)
        }
    }

    /**
     * Any new-window request whose URL contains "offline-ekyc", in any letter case, is dropped;
     * all other requests go to the base handling.
     */
    override fun onCreateWindow(uri: Uri?, resultMsg: Message?) {
        if (uri != null && uri.toString()
                .contains(other = "offline-ekyc", ignoreCase = true)
        ) {
            return
        }
        super.onCreateWindow(uri, resultMsg)
    }

    /**
     * The origin and callback are stored first because the permission launcher, the settings
     * launcher and requestLocationSettings answer the page later through them.
     */
    override fun onGeolocationPermissionsShowPrompt(
        origin: String?, callback: GeolocationPermissions.Callback?
    ) {
        viewModel.geoLocationOrigin = origin
        viewModel.geoLocationPermissionCallback = callback
        // True when the user has denied the permission before. The request is then refused at
        // once: the page is told no, a toast is shown and the host gets
        // TORVENOR_PERMISSIONS_REQUIRED, with no new system prompt.
        if (shouldShowRequestPermissionRationale(
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        ) {
            callback?.invoke(origin, false, false)
            Toast.makeText(
                requireContext(), "Please allow location permission", Toast.LENGTH_SHORT
            ).show()
            val error = TorvenorErrorCode.TORVENOR_PERMISSIONS_REQUIRED
            sendFailure(
                error.errorCode,
                error.message,
                arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION)
            )
        }
        else if (ContextCompat.checkSelfPermission(
                requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            requestLocationSettings()
        }
        else {
            // Not granted and no rationale needed: the system prompt runs, and permissionLauncher
            // takes the result.
            permissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION))
        }
    }

    /**
     * The callback and params are stored so the permission result and a camera retake can run this
     * method again with the same input.
     */
    override fun onShowFileChooser(
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?
    ) {
        viewModel.filePathCallback = filePathCallback
        viewModel.fileChooserParams = fileChooserParams
        val acceptList = fileChooserParams?.acceptTypes
        var isImage = false
        var isVideo = false
        if (acceptList != null) {
            for (item in acceptList) {
                isImage = if (isImage==false) item.contains(other = "image") else true
                isVideo = if (isVideo==false) item.contains(other = "video") else true
            }
        }
        val isCapture = fileChooserParams?.isCaptureEnabled
        if (isCapture == true) {
            // When permissions are missing or were refused, this returns without answering the
            // page. After a grant, permissionLauncher calls this method again.
            if (!ensureCameraPermissions(isImage)) {
                return
            }
            val action: NavDirections
            // For capture inputs, image types open a front-camera selfie capture with face
            // detection. Anything else, including a null accept list, opens video capture, which
            // also needs RECORD_AUDIO.
            if (isImage) {
                // The workflow must have set cameraState before a capture input is shown; a null
                // value throws here.
                val cameraState = workflowViewModel.cameraState!!
                action = CameraDirections.imageCaptureDirections(
                    cameraState.title,
                    cameraState.description,
                    cameraFacing = CameraSelector.LENS_FACING_FRONT,
                    detectionNumber = 1,
                    liveness = false,
                    isSelfie = true,
                    isBackRequired = false,
                    isRetake = false,
                    isFaceDetection = true,
                    preMessageOne = cameraState.preFaceDetectMessageOne,
                    preMessageTwo = cameraState.preFaceDetectMessageTwo,
                    userInstructionList = cameraState.userInstructionList.toTypedArray()
                )
            }
            else {
                val cameraState = workflowViewModel.cameraState!!
                action = CameraDirections.videoCaptureDirections(
                    cameraFacing = CameraSelector.LENS_FACING_FRONT,
                    mode = "Face_Detection",
                    method = cameraState.method,
                    otp = cameraState.otp,
                    otpTextMessage = cameraState.otpTextMessage,
                    otpAudioMessage = cameraState.otpAudioMessage,
                    videoLength = cameraState.video_length,
                    preMessageOne = cameraState.preFaceDetectMessageOne,
                    preMessageTwo = cameraState.preFaceDetectMessageTwo,
                    userInstructionList = cameraState.userInstructionList.toTypedArray(),
                    description = cameraState.description,
                    typeInstruction = cameraState.type_instruction,
                    typeInstructionDescription = cameraState.type_instruction_description
                )
            }
            // The capture screen sends its outcome back under "camera_capture", which onCreate
            // handles.
            findNavController().navigate(action)
        }
        else if (isImage) {
            // Image input without the capture hint: the user picks between the system picker and a
            // back-camera photo with no title, messages or instructions.
            cameraDialog = MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.add_file_message)
                .setNegativeButton(
                    R.string.choose_from_file
                ) { dialog: DialogInterface, which: Int ->
                    fileChooserLauncher.launch(
                        fileChooserParams?.createIntent()
                    )
                }
                .setPositiveButton(
                    R.string.capture_photo
                ) { _: DialogInterface?, _: Int ->
                    if (ensureCameraPermissions(isImage)) {
                        val action = CameraDirections.imageCaptureDirections(
                            "",
                            "",
                            cameraFacing = CameraSelector.LENS_FACING_BACK,
                            detectionNumber = 1,
                            liveness = false,
                            isSelfie = false,
                            isBackRequired = false,
                            isRetake = false,
                            isFaceDetection = true,
                            preMessageOne = "",
                            preMessageTwo = "",
                            userInstructionList = null
                        )
                        findNavController().navigate(action)
                    }
                }
                .show()
            // Set after show(); a button tap dismisses the dialog without cancelling it, so only a
            // back press, an outside tap or onStop sends the empty answer.
            cameraDialog!!.setOnCancelListener { dialog: DialogInterface? ->
                filePathCallback?.onReceiveValue(arrayOf())
            }
        }
        else {
            // A non-image input on the "offline_kyc" workflow screen opens the native offline KYC
            // screen instead of the picker. Its result comes back through the
            // "offline_ekyc_result" listener. A null screen name does not match, so the picker is
            // used.
            val screenName = workflowViewModel.lastState?.screen
            if (screenName.equals("offline_kyc")) {
                findNavController().navigate(R.id.offlineKycFragment)
            }
            else {
                val intent = fileChooserParams?.createIntent()
                fileChooserLauncher.launch(intent)
            }
        }
    }

    override fun onStop() {
        // Closed here so the dialog does not outlive the fragment's window. An open dialog is
        // cancelled, which answers the page's pending chooser with an empty selection.
        if (cameraDialog?.isShowing == true) cameraDialog?.cancel()
        super.onStop()
    }

    /**
     * Unlike sendFailure, the response code and error code are kept separate here, and the caller
     * supplies the URL.
     */
    override fun close(
        responseCode: Int,
        message: String,
        errorCode: Int,
        url: String?
    ) {
        sendResult(responseCode, message, errorCode, url, null)
    }

    /**
     * Offline eKYC links are ignored. Other URLs open with ACTION_VIEW; any exception, such as no
     * app that can handle the URL, is caught and nothing is opened.
     */
    override fun openExternalUrl(url: String) {
        try {
            if (url.contains("offline-ekyc", ignoreCase = true)) {
                return
            }
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setData(url.toUri())
            startActivity(intent)
        } catch (e: Exception) {
        }
    }

    override fun onSuccess() {
        // Success goes through the failure path, so response code and error code are both 1001 and
        // the current URL is added as "failing_url".
        sendFailure(1001, "Success", null)
    }

    /**
     * The intent names one package, so it opens only that UPI app. If the app cannot handle the
     * URL, the page gets code 1101 and a toast is shown.
     */
    override fun launchUpiApp(packageName: String, url: String) {
        val upiIntent = Intent(Intent.ACTION_VIEW)
        upiIntent.setData(url.toUri())
        upiIntent.setPackage(packageName)
        if (upiIntent.resolveActivity(requireContext().packageManager) != null) {
            upiLauncher.launch(upiIntent)
        }
        else {
            sendUpiResult(false, "UPI app not install in phone", 1101)
        }
    }

    override fun onStateChanged(counter: Int, lastState: String) {
        // A counter of -1 is ignored; any other value ends the flow with code 1002.
        if (counter != -1) {
            sendFailure(1002, "Failure", null)
        }
    }

    private fun requestLocationSettings() {
        val client = LocationServices.getSettingsClient(requireContext())
        // A low-power request with a 60 000 ms interval, used only to check whether the device
        // location setting allows it.
        val request = LocationRequest.Builder(Priority.PRIORITY_LOW_POWER, 60 * 1000L)
            .setWaitForAccurateLocation(false)
            .build()
        settingsRequestBuilder.addLocationRequest(request)
        val task = client.checkLocationSettings(settingsRequestBuilder.build())
        task.addOnSuccessListener {
            // The settings already allow the request, so the page's geolocation request is granted
            // without being remembered.
            viewModel.geoLocationPermissionCallback?.invoke(viewModel.geoLocationOrigin, true, false)
        }
        // Only a resolvable failure is handled: its resolution opens the system dialog, and
        // locationSettingsLauncher answers the page.
        task.addOnFailureListener { ex ->
            if (ex is ResolvableApiException) {
                try {
                    val intentSenderRequest = ex.status.resolution?.intentSender?.let {
                        IntentSenderRequest.Builder(it).build()
                    }
                    locationSettingsLauncher.launch(intentSenderRequest)
                } catch (sendEx: IntentSender.SendIntentException) {
                    viewModel.geoLocationPermissionCallback?.invoke(
                        viewModel.geoLocationOrigin, false, false
                    )
                    val error = TorvenorErrorCode.LOCATION_SETTING_NOT_ENABLED
                    sendFailure(error.errorCode, error.message, null)
                }
            }
        }
    }

    /**
     * Returns true only when every needed permission is granted and none needs a rationale. Image
     * capture needs only CAMERA; video also needs RECORD_AUDIO. Example: image capture, camera not
     * granted and never refused, so [CAMERA] is requested and the method returns false.
     */
    private fun ensureCameraPermissions(isImage: Boolean): Boolean {
        val permissionsToRequest = mutableListOf(Manifest.permission.CAMERA)
        if (!isImage) {
            permissionsToRequest.add(Manifest.permission.RECORD_AUDIO)
        }
        val requiredShowList = ArrayList<String>()
        val alreadyGrantedList = ArrayList<String>()
        for (permission in permissionsToRequest) {
            if (shouldShowRequestPermissionRationale(permission)) {
                requiredShowList.add(permission)
            }
            if (ContextCompat.checkSelfPermission(
                    requireContext(), permission
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                alreadyGrantedList.add(permission)
            }
        }
        // Only the missing permissions are requested.
        permissionsToRequest.removeAll(alreadyGrantedList)
        // A rationale case takes priority over a request. The host is told, and the method returns
        // false with no system prompt shown.
        if (requiredShowList.size > 0) {
            Toast.makeText(
                requireContext(), "Please allow camera/microphone permission", Toast.LENGTH_SHORT
            ).show()
            val error = TorvenorErrorCode.TORVENOR_PERMISSIONS_REQUIRED
            sendFailure(error.errorCode, error.message, requiredShowList.toTypedArray())
        }
        else if (permissionsToRequest.size > 0) {
            permissionLauncher.launch(permissionsToRequest.toTypedArray())
        }
        else {
            return true
        }
        return false
    }

    private fun sendResult(
        responseCode: Int,
        message: String?,
        errorCode: Int,
        currentUrl: String?,
        permissions: Array<String>?
    ) {
        // The base fragment's back-press callback is turned off once a result is sent.
        getOnBackPressedCallback()?.isEnabled = false
        val state = workflowViewModel.lastState
        val bundle = bundleOf(
            "document_id" to torvenorViewModel.documentId,
            "message" to message,
            "last_state" to state,
            "screen_name" to state?.screen,
            "step" to state?.step,
            "response_code" to responseCode,
            "permissions" to permissions,
            "error_code" to errorCode,
            "failing_url" to currentUrl
        )
        // Sent on the activity's fragment manager, so a listener registered there for
        // "torvenor_result" receives it.
        requireActivity().supportFragmentManager.setFragmentResult("torvenor_result", bundle)
    }

    /**
     * The error code is also used as the response code, and the URL comes from viewModel.getUrl.
     */
    private fun sendFailure(errorCode: Int, message: String, permissions: Array<String>?) {
        sendResult(
            errorCode,
            message,
            errorCode,
            viewModel.getUrl(torvenorViewModel, requireContext()),
            permissions
        )
    }

    /**
     * getApplicationInfo and getPackageInfo throw NameNotFoundException for a package that is not
     * installed; getUpiAppsJson catches that and returns null for the whole list.
     */
    private fun getAppInfo(packageName: String): AppInfo {
        val appInfo = AppInfo()
        appInfo.setPackageName(packageName)
        val appName: CharSequence? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val applicationInfo: ApplicationInfo? = getContext()?.packageManager?.getApplicationInfo(
                packageName, PackageManager.ApplicationInfoFlags.of(0)
            )
            if (applicationInfo == null) null else getContext()?.packageManager?.getApplicationLabel(
                applicationInfo
            )
        } else {
            val applicationInfo =
                getContext()?.packageManager?.getApplicationInfo(
                    packageName, 0
                )
            if (applicationInfo == null) null else getContext()?.packageManager?.getApplicationLabel(
                applicationInfo
            )
        }
        // A missing label becomes the text "null"; the version name at 546 behaves the same way.
        appInfo.setAppName(appName.toString())
        val packageInfo: PackageInfo? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext()?.packageManager?.getPackageInfo(
                packageName, PackageManager.PackageInfoFlags.of(0)
            )
        } else {
            getContext()?.packageManager?.getPackageInfo(packageName, 0)
        }
        appInfo.setVersionName("${packageInfo?.versionName}")
        // API 28 added longVersionCode; older versions only have the int versionCode.
        val version = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo?.longVersionCode
        } else {
            packageInfo?.versionCode?.toLong()
        }
        appInfo.setVersionCode(version)
        return appInfo
    }

    /**
     * JSONObject.quote returns a double-quoted literal with special characters escaped, so a"b
     * becomes "a\"b". A null value is first turned into the text "null".
     */
    private fun jsString(value: String?): String = JSONObject.quote(value.toString())

    /**
     * Example payload: {"status":true,"message":"UPI authentication
     * successfully","statusCode":1103}. The work is posted to the main looper so the WebView and
     * Toast calls run on the UI thread, whatever thread the caller is on.
     */
    private fun sendUpiResult(status: Boolean, message: String, statusCode: Int) {
        val jsonResult = JSONObject()
        jsonResult.put("status", status)
        jsonResult.put("message", message)
        jsonResult.put("statusCode", statusCode)
        Handler(Looper.getMainLooper()).post {
            getBinding()?.webView?.loadUrl("javascript:getUpiResponse($jsonResult)")
            // Only the "app not installed" code shows a toast to the user.
            if (statusCode == 1101) {
                Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Builds a JSON list of the apps that can open the URL. Any exception, including one from
     * getAppInfo, returns null.
     */
    override fun getUpiAppsJson(url: String): String? {
        try {
            var upiSet = mutableSetOf<AppInfo>()
            val upiIntent = Intent(Intent.ACTION_VIEW, url.toUri())
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // API 30 added this flag; the query should then ignore browsers that would only
                // open the URL as a web link.
                upiIntent.setFlags(Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER)
            }
            val resInfo: List<ResolveInfo>? =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    getContext()?.packageManager?.queryIntentActivities(
                        upiIntent, PackageManager.ResolveInfoFlags.of(0)
                    )
                } else {
                    getContext()?.packageManager?.queryIntentActivities(upiIntent, 0)
                }
            if (resInfo != null) {
                for (info in resInfo) {
                    val packageName = info.activityInfo.packageName
                    upiSet.add(getAppInfo(packageName))
                }
            }
            // For payment and mandate links, each known UPI package is also queried by name and
            // its matching apps are added to the same set.
            if (url.contains("upi://pay") || url.contains("upi://mandate")) {
                val apps = UpiApps.packageNames(AppInfo.UPI_PACKAGES)
                for (packageName in apps) {
                    // The intent is changed in place, so each loop pass queries only the package
                    // set last.
                    upiIntent.setPackage(packageName)
                    val packageResInfo: List<ResolveInfo>? =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            getContext()?.packageManager?.queryIntentActivities(
                                upiIntent, PackageManager.ResolveInfoFlags.of(0)
                            )
                        } else {
                            getContext()?.packageManager?.queryIntentActivities(upiIntent, 0)
                        }
                    if (packageResInfo != null) {
                        for (resolveInfo in packageResInfo) {
                            val matchedPackageName = resolveInfo.activityInfo.packageName
                            upiSet.add(getAppInfo(matchedPackageName))
                        }
                    }
                }
            }
            return UpiApps.toJson(upiSet).toString()
        } catch (exception: Exception) {
            return null
        }
    }
}
