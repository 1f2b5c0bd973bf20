/*
 * Bridges a Flutter screen to a native video-call service that shows a floating widget. Flutter
 * sends "openVideoCall" over a method channel; the arguments go into an Intent, overlay permission
 * is checked (possibly via the settings screen, which resumes in onActivityResult), and then the
 * service is started and bound. Once bound, the activity registers as the service's
 * VideoCallListener. Connection changes are forwarded to Flutter as channel calls, and the call's
 * end answers the stored Flutter result. The methods share callIntent, callService, isBound and
 * pendingResult, and the lifecycle hooks collapse the expanded widget or unbind it.
 */
package com.elrirel.hmgDr

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.elrirel.hmgDr.Service.VideoStreamFloatingWidgetService
import com.elrirel.hmgDr.Service.VideoStreamFloatingWidgetService.ServiceBinder
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import listener.VideoCallListener
import model.SessionStatusUpdate
import model.SessionStatusModel

class MainActivity: FlutterActivity(), MethodChannel.MethodCallHandler, VideoCallListener {

    /**
     * Assigned in configureFlutterEngine; onCallConnectionChanged throws
     * UninitializedPropertyAccessException if it runs before that.
     */
    private lateinit var methodChannel : MethodChannel
    /**
     * Result of the latest "openVideoCall", answered later in onVideoCallFinished rather than in
     * onMethodCall.
     */
    private var pendingResult : MethodChannel.Result? = null
    /**
     * Built in startVideoCall and reused by startCallService, bindCallService and stopService, so
     * all three address the same service.
     */
    private var callIntent : Intent?  = null
    private var callService : VideoStreamFloatingWidgetService? = null

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName?, service: IBinder?) {
            // The cast throws ClassCastException if the binder is not a ServiceBinder.
            val binder = service as ServiceBinder
            callService = binder.service
            isBound = true
            // Registering the callback lets the service report back here; marking the call active
            // makes later openVideoCall requests skip starting a second call.
            callService!!.setCallback(this@MainActivity)
            callService?.setCallActive(true)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            isBound = false
        }
    }

    /* Service Binder */
    private fun bindCallService() {
        if (callIntent != null) {
            // Starts the service again only when a bound service reports no active call;
            // BIND_AUTO_CREATE creates the service if it is not running.
            if (callService != null && !callService!!.isCallActive()) {
              startService(callIntent)
            }
            bindService(callIntent, serviceConnection, BIND_AUTO_CREATE)
        }
    }

    /* Overlay Permission */
    private var isBound = false
    /**
     * Request code that onActivityResult matches to recognise the return from the overlay settings
     * screen.
     */
    private val overlayRequestCode = 1222

    // Flutter method channel name
    private val channelName = "Dr.cloudSolution/videoCall"

    private fun checkOverlayPermission() {
        // Below API 23 (M), overlay permission is granted at install, so the service starts
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                // Launch the page requesting permissions for the user to grant the permissions
                startActivityForResult(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")),
                    overlayRequestCode
                )
            }
            else {
                startCallService()
            }
        } else {
            startCallService()
        }
    }

    /* Start Video Call */
    private fun startVideoCall(kApiKey: String?, kSessionId: String?, kToken: String?, appLang: String? , baseUrl: String? , sessionStatusModel: SessionStatusModel?) {
        // Keys the service reads from the Intent extras.
        val videoCallBundle = Bundle()
        videoCallBundle.putString("apiKey", kApiKey)
        videoCallBundle.putString("sessionId", kSessionId)
        videoCallBundle.putString("token", kToken)
        videoCallBundle.putString("appLang", appLang)
        videoCallBundle.putString("baseUrl" , baseUrl)
        videoCallBundle.putParcelable("sessionStatusModel" , sessionStatusModel)

        // A call is set up only when there is no service or its call is inactive; otherwise
        // nothing starts, although onMethodCall has already stored the new pending result.
        if (callService == null || !callService!!.isCallActive()) {
            callIntent = Intent(this, VideoStreamFloatingWidgetService::class.java)
            callIntent!!.putExtras(videoCallBundle)
            callIntent!!.action = "com.elrirel.hmgDr.Service.action.startCall"
            // Validate self-permission of Overlay
            checkOverlayPermission()
        }
    }

    private fun startCallService() {
        // Starting before binding keeps the service running after unbindService; a bound-only
        // service would end with its last binding.
        startService(callIntent)

        // Validate connection between Activity & Service
        bindCallService()
    }

    /* Unbind Service */
    private fun unbindCallService() {
        // The guard matters because unbinding a connection that is not bound throws
        // IllegalArgumentException. The callback is cleared first so the service stops reporting
        // to this activity.
        if (isBound) {
            callService?.setCallback(null)
            unbindService(serviceConnection)
            isBound = false
        }
    }

    /* Set Videocall Finished */
    override fun onVideoCallFinished(code: Int, callResponse: Intent?) {
        var sessionStatusModelNotRespond : SessionStatusUpdate? = null

        // RESULT_OK replies "CallNotRespond" with the session status as JSON. serializeNulls keeps
        // null fields as explicit nulls, and a missing extra serialises to "null".
        if (code == Activity.RESULT_OK) {
             sessionStatusModelNotRespond = callResponse?.getParcelableExtra("sessionStatusNotRespond")

            val map = HashMap<String, String?>()
            val gson: Gson = GsonBuilder().serializeNulls().create()
            map["callResponse"] = "CallNotRespond"
            map["sessionStatus"] = gson.toJson(sessionStatusModelNotRespond)

            try {
                // A failure from replying is logged and not rethrown, so stopService below still
                // runs.
                pendingResult?.success(map)
            } catch (e: Exception) {
                Log.e("onVideoCallFinished", "${e.message}.")
            }
        }
        else if (code == Activity.RESULT_CANCELED)
        {
            val map = HashMap<String, String?>()
            map["callResponse"] = "CallEnd"
            try {
                pendingResult?.success(map)
            } catch (e: Exception) {
                Log.e("onVideoCallFinished", "${e.message}.")
            }

        }

        // Runs for every code, including codes other than OK or CANCELED, which send no reply.
        stopService(callIntent)
    }

    /* On Call Connection Changed */
    override fun onCallConnectionChanged(isCallConnected: Boolean) {
        if (isCallConnected) {
            methodChannel.invokeMethod("onCallConnected", null)
        } else {
            // On disconnect, Flutter is told first, then the service is unbound and marked
            // inactive. Clearing callService lets the next openVideoCall pass the null check in
            // startVideoCall.
            methodChannel.invokeMethod("onCallDisconnected", null)

            // Validate connection between Activity & Service
            unbindCallService()

            callService?.setCallActive(false)
            callService = null
        }
    }

    /* On Create */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /* On BackPressed */
    override fun onBackPressed() {
        // While the widget is expanded, Back collapses it instead of leaving the activity.
        if (callService != null && callService!!.isCallActive() && callService?.isExpanded()!!)
            callService!!.toggleExpanded()
        else
            super.onBackPressed()
    }

    /* On Pause */
    override fun onPause() {
        // Collapses the expanded widget whenever the activity goes to the background.
        if (callService != null && callService!!.isCallActive() && callService?.isExpanded()!!)
            callService!!.toggleExpanded()
        super.onPause()
    }

    /* On Activity Result */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // resultCode is ignored: the settings screen does not report the grant, so the permission
        // is re-checked directly.
        if (requestCode == overlayRequestCode) {
            // Overlay permission validation
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this))
                    // With the permission still denied, the service is not started and
                    // pendingResult stays unanswered.
                    Toast.makeText(this, "Draw over other app permission not available. App won't work without permission. Please try again.", Toast.LENGTH_SHORT).show()
                else
                    startCallService()
            } else {
                startCallService()
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /* On Destroy */
    override fun onDestroy() {
        super.onDestroy()

        // Validate connection between Activity & Service
        if (isBound) {
            unbindCallService()

        }
    }

    /* On Create Flutter Methods - Registered */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)

        // The channel name must match the one used on the Dart side.
        methodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, channelName)
        methodChannel.setMethodCallHandler(this)
    }

    /* On Calling Flutter Methods  By Passing Parameters */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Only the result of the latest "openVideoCall" is kept; it gets its answer when the call
        // finishes. "closeVideoCall" is answered once the end has been asked for.
        if (call.method == "closeVideoCall") {
            // Asks the service to end the call and replies at once; with no service, nothing is
            // ended but success is still sent.
            callService?.onEndCallIntent()
            result.success(null)
        } else
        {
            if (call.method == "openVideoCall") {
                pendingResult = result
                // getting parameter from Flutter
                val kApiKey: String? = call.argument("kApiKey")
                val kSessionId: String? = call.argument("kSessionId")
                val kToken: String? = call.argument("kToken")
                val appLang: String? = call.argument("appLang")
                val baseUrl: String? = call.argument("baseUrl")
                // These values form the SessionStatusModel passed to the service as a Parcelable.
                val patientVideoCallService = call.argument<Int>("VC_ID")
                val videoCallToken = call.argument<String>("TokenID")
                val mobileNumber = call.argument<String>("generalId")
                val doctorId = call.argument<Int>("DoctorId")
                val patientName = call.argument<String>("patientName")
                val isRecording = call.argument<Boolean>("isRecording")

                // Start VideoCall with the passed values
                startVideoCall(kApiKey, kSessionId, kToken, appLang, baseUrl, sessionStatusModel = SessionStatusModel(patientVideoCallService, videoCallToken, mobileNumber,  doctorId, patientName, isRecording!!))
            } else
                result.notImplemented()
        }

    }
}
