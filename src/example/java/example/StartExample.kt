/*
 * Two runnable walkthroughs that print instead of asserting and are configured by system
 * properties. call takes patient, recording and joins, opens a call, and prints the window, the
 * notification and the channel traffic. It then closes the call and prints what the backend
 * stored. hmgDoctor takes appLanguage, saves it and prints the page HmgDoctor loads.
 */
package example

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.elrirel.hmgDr.HmgDoctor
import com.elrirel.hmgDr.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The app's start under Robolectric, run by the README's commands and kept out of the test run:
 * `call` opens a call from the Dart side and ends it, `hmgDoctor` opens the Cordova screen.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun call() {
        val host = CallHost()
        // toBoolean gives true only for "true" in any letter case, so recording=yes turns
        // recording off.
        host.openCall(System.getProperty("patient", "Sara Ahmed"), System.getProperty("recording", "true").toBoolean())
        if (System.getProperty("joins", "true").toBoolean()) host.patientJoins()
        // Both clocks must move: the sleep advances the wall clock, and idleFor runs main-thread
        // tasks due in the next two looper seconds.
        Thread.sleep(2000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        val notification = shadowOf(host.app.getSystemService(NotificationManager::class.java)).getNotification(1)
        println("Call window: patient ${host.view<TextView>(R.id.patient_name).text}, " +
            "record badge ${if (host.view<View>(R.id.record_container).visibility == View.VISIBLE) "shown" else "hidden"}, " +
            "timer ${host.view<TextView>(R.id.tv_timer).text}")
        println("Notification: ${notification.extras.getCharSequence(Notification.EXTRA_TEXT)}, " +
            "big title ${notification.extras.getCharSequence(Notification.EXTRA_TITLE_BIG)}, big text ${notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)}, " +
            "action ${notification.actions.single().title}")
        println("Flutter heard: ${host.heard}")

        host.dart("closeVideoCall")
        // Closing posts the status on a worker thread, so wait until the backend has stored one.
        host.until { host.backend.statuses.isNotEmpty() }
        println("Flutter got: ${host.replies}, then heard: ${host.heard}")
        println("Backend holds: ${host.backend.statuses}")
        host.backend.stop()
    }

    @Test
    fun hmgDoctor() {
        // Written with commit before the activity is built, so the value is there when it starts.
        System.getProperty("appLanguage")?.let {
            org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("UserInfo", Context.MODE_PRIVATE)
                .edit().putString("appLanguage", it).commit()
        }
        val activity = Robolectric.buildActivity(HmgDoctor::class.java).setup().get()
        println("HmgDoctor loads: ${shadowOf(activity.findViewById<WebView>(100)).lastLoadedUrl}")
    }
}
