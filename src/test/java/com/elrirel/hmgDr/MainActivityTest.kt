/*
 * Tests MainActivity's handling of the channel's methods through a CallHost that JUnit builds
 * afresh for each test. openVideoCall starts and binds the call service, asks for overlay
 * permission first when it is missing, and ignores a second call while one runs. closeVideoCall
 * ends the call, and other methods answer notImplemented. Back press or pause collapses an
 * expanded window.
 */
package com.elrirel.hmgDr

import android.app.Activity
import android.provider.Settings
import android.widget.TextView
import example.CallHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val host = CallHost()

    @Test
    fun openVideoCallStartsAndBindsTheCallService() {
        host.openCall(patientName = "Sara Ahmed")

        assertTrue(host.service.isCallActive())
        assertEquals("Sara Ahmed", host.view<TextView>(R.id.patient_name).text)
    }

    @Test
    fun withoutOverlayPermissionTheSettingsPageOpensThenAToastOrTheCall() {
        ShadowSettings.setCanDrawOverlays(false)
        host.openCall()
        val request = shadowOf(host.activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.action)

        // receiveResult plays the user coming back from the settings page; with permission still
        // off, the toast shows and no call starts.
        shadowOf(host.activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        host.android()
        assertEquals("Draw over other app permission not available. App won't work without permission. Please try again.", ShadowToast.getTextOfLatestToast())
        assertFalse(host.service.isCallActive())

        ShadowSettings.setCanDrawOverlays(true)
        // Coming back with permission granted starts the call that was asked for.
        shadowOf(host.activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        host.android()
        assertTrue(host.service.isCallActive())
    }

    @Test
    fun aSecondOpenVideoCallDuringACallIsIgnored() {
        host.openCall(patientName = "First")
        host.openCall(patientName = "Second")

        // android() drained the first open's starts, so any start from the second would still be
        // queued here.
        assertNull(shadowOf(host.app).nextStartedService)
        assertEquals("First", host.view<TextView>(R.id.patient_name).text)
    }

    @Test
    fun closeVideoCallEndsTheCall() {
        host.openCall()
        host.dart("closeVideoCall")

        // replies keep arrival order: the call's CallEnd answer comes first, then closeVideoCall's
        // own null.
        assertEquals(listOf(mapOf("callResponse" to "CallEnd"), null), host.replies)
        assertEquals(listOf("onCallDisconnected"), host.heard)
    }

    @Test
    fun anyOtherMethodIsNotImplemented() {
        host.dart("startRecording")

        assertEquals(listOf("notImplemented"), host.replies)
    }

    @Test
    fun backPressAndPauseCollapseAnExpandedCallWindow() {
        host.openCall()
        host.activity.onBackPressed()
        assertFalse(host.service.isExpanded())

        // Expand again so the pause has an expanded window to collapse.
        host.service.toggleExpanded()
        host.activityController.pause()
        assertFalse(host.service.isExpanded())
    }
}
