/*
 * Tests the call service's foreground notification, number 1: its channel, its text and its single
 * End Call action. A tap on it re-expands the window, and the action ends the call. The big text
 * tracks the timer. With notifications blocked, a toast and the settings page appear while the
 * call goes on. A changeExpandedCollapsed start reposts the notification with its priority.
 */
package com.elrirel.hmgDr.Service

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import com.elrirel.hmgDr.R
import example.CallHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CallNotificationTest {
    private val host = CallHost()
    private val notifications = shadowOf(host.app.getSystemService(NotificationManager::class.java))

    private fun posted() = notifications.getNotification(1)

    @Test
    fun aCallPostsTheForegroundNotificationWhoseTapExpandsAndWhoseActionEnds() {
        host.openCall()
        // The notification the service passed to startForeground.
        val notification = shadowOf(host.service).lastForegroundNotification

        assertEquals("Video_stream_channel", notification.channelId)
        assertEquals("Video cAll", host.app.getSystemService(NotificationManager::class.java).getNotificationChannel("Video_stream_channel").name)
        assertEquals("Tap to return to call", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("End Call", notification.actions.single().title)

        // Collapse first, so the tap on the notification has something to expand.
        host.service.toggleExpanded()
        // send() only queues the service start; android() delivers it and runs the main thread.
        notification.contentIntent.send()
        host.android()
        assertTrue(host.service.isExpanded())

        notification.actions.single().actionIntent.send()
        host.android()
        assertEquals(listOf(mapOf("callResponse" to "CallEnd")), host.replies)
    }

    @Test
    fun eachTimerTickUpdatesTheBigText() {
        host.openCall()
        // A real second passes for the wall clock and a looper second runs the tick, so the text
        // leaves 00:00.
        Thread.sleep(1100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        val timer = host.view<TextView>(R.id.tv_timer).text.toString()
        assertNotEquals("00:00", timer)
        assertEquals(timer, posted().extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
    }

    @Test
    fun withNotificationsOffAToastShowsTheSettingsOpenAndTheCallGoesOn() {
        // Blocked before the call opens, so the service meets it when posting.
        notifications.setNotificationsEnabled(false)
        host.openCall()

        assertEquals("You need to enable notifications for this app", ShadowToast.getTextOfLatestToast())
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(host.app).nextStartedActivity.action)
        Thread.sleep(1100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNotEquals("00:00", host.view<TextView>(R.id.tv_timer).text.toString())
        assertFalse(shadowOf(host.service).isStoppedBySelf)
    }

    @Test
    fun changeExpandedCollapsedRepostsWithItsPriority() {
        host.openCall()
        // Collapsed reposts at priority 1 and expanded at -1; posted() reads the current
        // notification 1 after each change.
        for ((expanded, priority) in listOf(false to 1, true to -1)) {
            host.app.startService(Intent(host.app, VideoStreamFloatingWidgetService::class.java)
                .setAction("com.elrirel.hmgDr.Service.action.changeExpandedCollapsed").putExtra("is_expanded", expanded))
            host.android()
            @Suppress("DEPRECATION")
            assertEquals(priority, posted().priority)
        }
    }
}
