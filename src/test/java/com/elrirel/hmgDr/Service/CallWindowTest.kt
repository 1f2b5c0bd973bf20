/*
 * Tests the floating call window through the service's views, window params and touch events. It
 * covers publishing and subscribing, the control buttons and their icons, and the sizes of
 * expanded, collapsed and mini modes. It also covers dragging and snapping to a side, auto-hiding
 * controls, the timer and the end button. Touches go straight to the service's container view, and
 * looper time moves by idle, slide or CallHost.android as each check needs.
 */
package com.elrirel.hmgDr.Service

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.elrirel.hmgDr.R
import example.CallHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CallWindowTest {
    private val host = CallHost()

    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * The drawable resource an ImageView was given, which is how the icon checks tell states
     * apart.
     */
    private fun icon(id: Int) = shadowOf(host.view<ImageView>(id).drawable).createdFromResId

    private fun click(id: Int) = host.view<View>(id).performClick()

    private val params get() = host.service.windowManagerParams

    private fun touch(action: Int, x: Int, y: Int, later: Long = 0) {
        // later shifts the event time forward; a down 50 ms after a tap, as in the mini-mode test,
        // makes a double tap.
        val now = SystemClock.uptimeMillis() + later
        host.service.floatingViewContainer.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x.toFloat(), y.toFloat(), 0))
    }

    /** The window's x over the first steps of a snap. */
    private fun slide() = List(20) { shadowOf(Looper.getMainLooper()).runOneTask(); params.x }

    private fun tap() {
        touch(MotionEvent.ACTION_DOWN, 100, 100)
        touch(MotionEvent.ACTION_UP, 100, 100)
    }

    @Test
    fun aStartedCallPublishesTheCameraAndSubscribesThePatient() {
        host.openCall()
        // Two children during the call against one after it ends, as the end-button test finds.
        assertEquals(2, host.view<ViewGroup>(R.id.local_video_view_container).childCount)
        // Nothing is sent to Flutter until a patient's stream arrives.
        assertTrue(host.heard.isEmpty())

        host.patientJoins()

        assertEquals(listOf("onCallConnected"), host.heard)
        assertEquals(2, host.view<ViewGroup>(R.id.remote_video_view_container).childCount)
        assertTrue(host.patientSees!!.hasVideo())
    }

    @Test
    fun theControlsToggleTheirStateAndIcons() {
        host.openCall()
        host.patientJoins()

        click(R.id.btn_camera)
        click(R.id.btn_mic)
        click(R.id.btn_switch_camera)
        click(R.id.btn_specker)

        // The patient's view of the doctor's stream now has camera and mic off.
        assertFalse(host.patientSees!!.hasVideo())
        assertFalse(host.patientSees!!.hasAudio())
        assertEquals(R.drawable.video_disabled, icon(R.id.btn_camera))
        assertEquals(R.drawable.mic_disabled, icon(R.id.btn_mic))
        assertEquals(R.drawable.camera_front, icon(R.id.btn_switch_camera))
        assertEquals(R.drawable.audio_disabled, icon(R.id.btn_specker))

        click(R.id.btn_camera)
        assertTrue(host.patientSees!!.hasVideo())
        assertEquals(R.drawable.video_enabled, icon(R.id.btn_camera))
    }

    /**
     * Pins the density so the pixel sizes asserted below stay fixed.
     */
    @Test
    @Config(qualifiers = "xhdpi")
    fun collapseMiniModeDoubleTapAndMinimizeActionResizeTheWindow() {
        host.openCall()
        host.patientJoins()
        val res = host.app.resources
        val bars = res.getDimensionPixelSize(R.dimen.layout_name_height) + res.getDimensionPixelSize(R.dimen.layout_panel_height)
        // Expanded, the video fills the screen height less the name bar and the control panel,
        // both read from dimens.
        assertEquals(res.displayMetrics.heightPixels - bars, host.view<View>(R.id.activity_clingo_video_call).layoutParams.height)
        val remoteVideo = host.view<ViewGroup>(R.id.remote_video_view_container).getChildAt(1)

        click(R.id.btn_minimize)
        assertEquals(400 to 600, params.width to params.height)
        assertEquals(R.drawable.expand, icon(R.id.btn_minimize))

        // Mini mode gives a 300 by 300 window and clips the remote video to its oval.
        click(R.id.ic_mini)
        host.android()
        assertEquals(300 to 300, params.width to params.height)
        assertTrue(remoteVideo.clipToOutline)

        // A tap followed 50 ms later by another down is a double tap, which brings the mini window
        // back to collapsed.
        tap()
        touch(MotionEvent.ACTION_DOWN, 100, 100, later = 50)
        assertEquals(400 to 600, params.width to params.height)
        assertFalse(remoteVideo.clipToOutline)

        // The minimizeCall action makes the window expanded and full width.
        host.app.startService(android.content.Intent(host.app, VideoStreamFloatingWidgetService::class.java)
            .setAction("com.elrirel.hmgDr.Service.action.minimizeCall"))
        host.android()
        assertTrue(host.service.isExpanded())
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params.width)
    }

    /**
     * Pins the screen size so the right edge can be computed from it.
     */
    @Test
    @Config(qualifiers = "w720dp-h1280dp")
    fun aDraggedWindowMovesAndSnapsToTheNearerSideOnScreen() {
        host.openCall()
        click(R.id.btn_minimize)
        host.android()
        val screen = host.service.screenSize
        touch(MotionEvent.ACTION_DOWN, 100, 100)
        touch(MotionEvent.ACTION_MOVE, 130, 150)
        // The window moved by the finger's 30 right and 50 down.
        assertEquals(30 to 50, params.x to params.y)

        // The rightmost x that keeps the whole window on screen.
        val right = screen.x - host.service.floatingViewContainer.width
        // Released near the right edge and far above the screen, the window slides right and its y
        // is pulled back to 0; 600 ms of looper time lets the snap finish.
        touch(MotionEvent.ACTION_UP, screen.x - 10, -500)
        assertTrue(slide().all { it in 30..right })
        idle(600)
        assertEquals(right, params.x)
        assertEquals(0, params.y)

        touch(MotionEvent.ACTION_DOWN, 200, 100)
        // Released near the left edge, it snaps to x 0 without leaving the screen on the way.
        touch(MotionEvent.ACTION_UP, 10, 100)
        assertTrue(slide().all { it in 0..right })
        idle(600)
        assertEquals(0, params.x)
    }

    @Test
    fun aTapShowsTheControlsForFiveSeconds() {
        host.openCall()
        val panel = host.view<View>(R.id.control_panel)
        tap()
        // The panel is checked 400 ms after the tap, then again five seconds later, when it has
        // hidden.
        idle(400)
        assertEquals(View.VISIBLE, panel.visibility)
        idle(5000)
        assertEquals(View.GONE, panel.visibility)

        tap()
        idle(400)
        assertEquals(View.VISIBLE, panel.visibility)
    }

    @Test
    fun theTimerCounts() {
        host.openCall()
        Thread.sleep(1100)
        idle(1000)

        assertNotEquals("00:00", host.view<TextView>(R.id.tv_timer).text.toString())
    }

    @Test
    fun theEndButtonTearsTheStreamsDownAndStopsTheService() {
        host.openCall()
        host.patientJoins()
        // Held here because android() swaps in a new service after a self-stop, and the check is
        // on the stopped one.
        val service = host.service
        val localVideo = host.view<ViewGroup>(R.id.local_video_view_container)

        click(R.id.btn_call)
        host.android()

        assertNull(host.patientSees)
        assertEquals(1, localVideo.childCount)
        assertTrue(shadowOf(service).isStoppedBySelf)
        // The connect was heard when the patient joined, the disconnect on end.
        assertEquals(listOf("onCallConnected", "onCallDisconnected"), host.heard)
    }
}
