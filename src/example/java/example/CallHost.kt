/*
 * Drives the real MainActivity under Robolectric by sending Dart method calls through the engine's
 * messenger, then pumping Android by hand in android(). Queued service starts go to a
 * Robolectric-built service, the main looper runs, and a service that stopped itself is destroyed
 * and a fresh one readied. Each instance has its own backend server, session id and service. Tests
 * build one, call openCall or dart, then read replies, heard and the service's views.
 */
package example

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import backend.ClinicBackend
import com.elrirel.hmgDr.MainActivity
import com.elrirel.hmgDr.Service.VideoStreamFloatingWidgetService
import com.opentok.android.Session
import com.opentok.android.OpentokError
import com.opentok.android.Publisher
import com.opentok.android.Stream
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSettings
import java.util.UUID

/**
 * Plays the hosts around the real MainActivity under Robolectric, and no more: the Dart side over
 * the Flutter stand-in's channel, Android's start, bind and stop of the call service, the backend
 * stand-in on 127.0.0.1, and a second stand-in session as the patient.
 */
class CallHost {
    /**
     * Port 0 lets the system pick a free port, and baseUrl reads the bound one back, so each host
     * gets its own.
     */
    val backend = ClinicBackend(0)
    val app = RuntimeEnvironment.getApplication()
    val activityController = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = activityController.get()
    private val messenger = activity.flutterEngine.dartExecutor.binaryMessenger
    /** Flutter's answers, in order. */
    val replies = mutableListOf<Any?>()
    /** What Flutter heard from the native side. */
    val heard get() = messenger.heard.map { it.method }
    /**
     * openCall sends "$sessionId-key" as TokenID, and the backend keys statuses by it, e.g.
     * session-<uuid>-key; tests build the same string to preset or read a call's status.
     */
    val sessionId = "session-" + UUID.randomUUID()
    private var serviceController: ServiceController<VideoStreamFloatingWidgetService>? = null
    /**
     * Non-null from init on. After a self-stop, android() swaps in a new instance, so a reference
     * taken earlier still points at the stopped one, which is what the end-button test checks.
     */
    val service get() = serviceController!!.get()
    /** The doctor's stream as the patient sees it. */
    var patientSees: Stream? = null

    init {
        // Overlay permission is granted by default so openCall reaches the service at once; one
        // MainActivityTest turns it off.
        ShadowSettings.setCanDrawOverlays(true)
        readyService()
    }

    fun dart(method: String, arguments: Map<String, Any?>? = null) {
        messenger.send("Dr.cloudSolution/videoCall", MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) {
                replies += result
            }

            override fun notImplemented() {
                replies += "notImplemented"
            }
        })
        // Runs whatever the call queued, so callers can check the service right after dart
        // returns.
        android()
    }

    fun openCall(patientName: String = "Sara Ahmed", recording: Boolean = true, baseUrl: String = backend.baseUrl) =
        dart("openVideoCall", mapOf(
            "kApiKey" to "api-key", "kSessionId" to sessionId, "kToken" to "doctor-token", "appLang" to "en",
            "baseUrl" to baseUrl, "VC_ID" to 7, "TokenID" to "$sessionId-key", "generalId" to "0500000000",
            "DoctorId" to 1, "patientName" to patientName, "isRecording" to recording
        ))

    /** A second session on the same session id publishes the patient's camera. */
    fun patientJoins(): Session {
        val session = Session.Builder(app, "api-key", sessionId).build()
        session.setSessionListener(object : Session.SessionListener {
            override fun onConnected(session: Session) = session.publish(Publisher(app))
            override fun onDisconnected(session: Session) {}
            override fun onError(session: Session, error: OpentokError) {}
            override fun onStreamReceived(session: Session, stream: Stream) { patientSees = stream }
            override fun onStreamDropped(session: Session, stream: Stream) { patientSees = null }
        })
        session.connect("patient-token")
        android()
        return session
    }

    /** Android's part: the service gets what was started for it, the main thread runs, a stopped service ends. */
    fun android() {
        var last: Intent? = null
        // nextStartedService pops one recorded start per call and gives null when none is left;
        // starts queued while a command runs are taken in the same pass.
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            // Robolectric records bindService(callIntent) as a start too; Android runs no command for it.
            if (intent !== last) serviceController!!.withIntent(intent).startCommand(0, 0)
            last = intent
        }
        shadowOf(Looper.getMainLooper()).idle()
        // Robolectric only records stopSelf and keeps the service alive, so it is destroyed here
        // and a new one readied, letting the next openCall bind a live instance.
        if (shadowOf(service).isStoppedBySelf) {
            serviceController!!.destroy()
            readyService()
        }
    }

    fun <T : View> view(id: Int): T = service.floatingView!!.findViewById(id)

    /** Runs the main thread until the condition holds, for answers that come from another thread. */
    fun until(millis: Long = 5000, condition: () -> Boolean) {
        // Uses the wall clock, not the looper's, because backend answers come over real HTTP on
        // the presenter's thread. On timeout it returns quietly and the caller's assertion reports
        // it; until(500) { false } just pumps for half a second.
        val end = System.currentTimeMillis() + millis
        while (!condition() && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            android()
        }
    }

    private fun readyService() {
        serviceController = Robolectric.buildService(VideoStreamFloatingWidgetService::class.java).create()
        // Registers the binder from onBind for the service's component, so the activity's
        // bindService connects to this very instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, VideoStreamFloatingWidgetService::class.java), service.onBind(Intent())
        )
    }
}
