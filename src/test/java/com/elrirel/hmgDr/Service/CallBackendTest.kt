/*
 * Tests the call's status traffic with the local backend. After 55 s of looper time a status check
 * has gone out. Statuses 2 and 3 end an unanswered call as CallNotRespond, and other statuses keep
 * it running. Ending a call posts 16 with no later check, and an unreachable backend only logs.
 */
package com.elrirel.hmgDr.Service

import android.os.Looper
import backend.ClinicBackend
import com.elrirel.hmgDr.R
import example.CallHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CallBackendTest {
    private val host = CallHost()
    private val sessionKey = "${host.sessionId}-key"

    @After
    fun stopBackend() = host.backend.stop()

    /**
     * Advances only looper time, running delayed tasks due within 55 s at once; the request they
     * start still runs over real HTTP, hence the until calls after it.
     */
    private fun fiftyFiveSecondsPass() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(55))

    @Test
    fun anUnansweredCallWithStatus2Or3EndsAsCallNotRespond() {
        for (status in listOf(2, 3)) {
            // A fresh host per status, so each pass has its own backend and session; the field's
            // host is stopped in @After.
            val host = CallHost()
            host.backend.statuses["${host.sessionId}-key"] = status
            host.openCall()
            fiftyFiveSecondsPass()
            host.until { host.heard.isNotEmpty() }

            // sessionStatus carries the backend's reply as raw JSON text, e.g. {"status":2}.
            assertEquals(mapOf("callResponse" to "CallNotRespond", "sessionStatus" to "{\"status\":$status}"), host.replies.single())
            assertEquals(listOf("onCallDisconnected"), host.heard)
            host.backend.stop()
        }
    }

    @Test
    fun anotherStatusLeavesTheCallRunning() {
        host.backend.statuses[sessionKey] = 1
        host.openCall()
        fiftyFiveSecondsPass()
        host.until(500) { false }

        assertTrue(host.replies.isEmpty())
        assertTrue(host.service.isCallActive())
    }

    @Test
    fun endingACallPostsStatus16AndFlutterGetsCallEnd() {
        host.openCall()
        host.view<android.view.View>(R.id.btn_call).performClick()
        host.until { host.backend.statuses[sessionKey] == 16 }

        assertEquals(16, host.backend.statuses[sessionKey])
        assertEquals(listOf(mapOf("callResponse" to "CallEnd")), host.replies)

        fiftyFiveSecondsPass()
        host.until(500) { false }
        // No status check was sent after the call ended, even once 55 s had passed.
        assertEquals(0, host.backend.statusChecks.get())
    }

    @Test
    fun anUnreachableBackendIsLoggedAndEndsNothing() {
        // Stopped at once, its base URL points at a port with nothing listening, so every request
        // fails.
        val gone = ClinicBackend(0).apply { stop() }
        host.openCall(baseUrl = gone.baseUrl)
        fiftyFiveSecondsPass()
        host.until { ShadowLog.getLogsForTag("VideoCallPresenter").isNotEmpty() }

        assertTrue(ShadowLog.getLogsForTag("VideoCallPresenter").single().msg.startsWith("SessionStatus failed"))
        assertTrue(host.service.isCallActive())
    }
}
