/*
 * Runs a video call as a foreground service that shows the call in a floating overlay window. A
 * startCall intent supplies the OpenTok credentials, base URL and a session status model. From
 * these the service inflates and binds the overlay, creates the presenter, connects the session
 * and posts an ongoing notification. Session callbacks publish the local camera, subscribe to the
 * remote stream and start a one-second timer; if no remote stream arrives within 55 seconds, the
 * presenter is asked to check the session status. Buttons, taps and notification intents move the
 * window between expanded, collapsed and mini states, and each move recomputes the layout sizes.
 * Every end of a call goes through endCall or cleanupAndStop, which stop the timers, drop the
 * notification and remove the overlay.
 */
package com.elrirel.hmgDr.Service

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GestureDetectorCompat

import com.elrirel.hmgDr.R

import notify.CallTimeFormatter
import app.notify.NotificationHelper
import app.notify.ScreenUtils
import app.overlay.FloatingWidgetService

import com.opentok.android.AudioDeviceManager
import com.opentok.android.OpentokError
import com.opentok.android.Publisher
import com.opentok.android.Session
import com.opentok.android.Stream
import com.opentok.android.Subscriber

import model.CallParams
import model.SessionStatusModel
import model.SessionStatusUpdate

import app.model.BigTextDataModel

import listener.VideoCallListener
import presenter.VideoCallPresenter
import presenter.VideoCallPresenterImpl
import presenter.VideoCallView

import audio.CustomAudioDevice

import renderer.DynamicVideoRenderer

import java.util.Date

/**
 * Acts as the overlay service from its base class, as the listener for OpenTok session events and
 * as the view handed to VideoCallPresenterImpl. Bound clients reach it through ServiceBinder;
 * everything else arrives as action intents in onStartCommand.
 */
class VideoStreamFloatingWidgetService : FloatingWidgetService(), Session.SessionListener , VideoCallView {

    // UI Controls
    private lateinit var callButton: ImageView
    private lateinit var minimizeButton: ImageView
    private lateinit var cameraButton: ImageView
    private lateinit var switchCameraButton: ImageView
    private lateinit var speakerButton: ImageView
    private lateinit var micButton: ImageView
    private lateinit var miniButton: ImageButton

    private lateinit var publisherContainer: FrameLayout
    private lateinit var subscriberIcon: ImageView
    /**
     * Main-looper handler used only to hide the control panel after a delay; showControls removes
     * and reposts hideControlsRunnable on it.
     */
    private val controlsHandler: Handler? = Handler(Looper.getMainLooper())
    /**
     * Created in scheduleTimeout; cleanupAndStop removes the pending timeout through it so no
     * status check runs after the call ends.
     */
    private var timeoutHandler: Handler? = null
    private val hideControlsRunnable: Runnable? = Runnable { controlPanel.visibility = View.GONE }
    private var timeoutRunnable: Runnable? = null

    // Remote video
    private lateinit var subscriberContainer: FrameLayout

    // OpenTok Members
    private var session: Session? = null
    private var publisher: Publisher? = null
    private var subscriber: Subscriber? = null

    private lateinit var timerView: TextView
    private var timerHandler: Handler? = null
    private var timerRunnable: Runnable? = null
    /**
     * Set when this service instance is created, and every timer tick formats the elapsed time
     * from it, so the clock counts from creation rather than from the connect.
     */
    private var callStartDate = Date()
    /**
     * Read from the "sessionStatusModel" parcelable of the startCall intent; setupCallView,
     * startForegroundNotification and endCall dereference it with !!, so that intent must carry
     * it.
     */
    private var sessionStatus: SessionStatusModel? = null
    private lateinit var activityLayout: RelativeLayout
    private var apiKey: String? = null
    private var sessionId: String? = null
    private var token: String? = null
    private var baseUrl: String? = null
    private lateinit var recordContainer: FrameLayout
    /**
     * Defaults to true and is replaced by isRecordingEnabled() when a status model is present; it
     * decides whether the record container shows on setup and on expanding.
     */
    private var recordingEnabled = true

    private lateinit var videoCallContainer: ConstraintLayout
    private lateinit var controlPanel: ConstraintLayout
    private lateinit var layoutName: RelativeLayout
    private lateinit var layoutMini: RelativeLayout
    private lateinit var patientNameView: TextView

    private var frontCamera = false
    private var videoDisabled = false
    private var audioDisabled = false
    private var micDisabled = false
    private var startTime: Long = 0
    /**
     * Holds "00:00" until the first tick, and is used as the notification title when the
     * notification is first built.
     */
    private var timerText = "00:00"
    private lateinit var notificationData: BigTextDataModel
    /**
     * Starts expanded (full screen) and not mini; toggleExpanded leaves mini mode before it flips
     * expanded, and the two flags together pick the sizes in updateLayoutSizes.
     */
    private var expanded = true
    private var miniMode = false

    private var callback: VideoCallListener? = null
    private lateinit var videoCallPresenter: VideoCallPresenter
    /**
     * Set true only when the first remote stream is subscribed; the 55-second timeout checks the
     * session status only while it is still false.
     */
    private var connected = false
    private var notificationManager: NotificationManagerCompat? = null
    private lateinit var notificationBuilder: NotificationCompat.Builder
    private var extras: Bundle? = null
    /**
     * Only read and written by clients through isCallActive and setCallActive.
     */
    private var callActive = false
    lateinit var customAudioDevice: CustomAudioDevice


    /**
     * Target of the endCall action intent sent by the notification's End Call button.
     */
    fun onEndCallIntent() {
        endCallRequest()
    }

    fun isExpanded(): Boolean {
        return expanded
    }

    override fun onCallChanged() {
    }

    /** Connected: the local camera is published and the call timer starts. */
    override fun onConnected(session: Session) {
        // The publisher view goes into its container before publishing, so the local preview shows
        // as soon as the camera starts; the timer starts here, not in setupCallView, which only
        // builds the runnable.
        publisher = Publisher(this)
        publisherContainer.addView(publisher!!.view)
        session.publish(publisher!!)
        timerHandler?.post(timerRunnable!!)
    }

    /** Disconnected: endCall has already torn the call down. */
    override fun onDisconnected(session: Session) {
    }

    /** The patient's stream arrived: it is subscribed and the call is connected. */
    override fun onStreamReceived(session: Session, stream: Stream) {
        // Only the first stream is subscribed; any further stream is ignored while a subscriber
        // exists.
        if (subscriber != null) return
        subscriber = Subscriber.Builder(this, stream).renderer(DynamicVideoRenderer(this)).build()
        session.subscribe(subscriber!!)
        subscriberContainer.addView(subscriber!!.view)
        // Marking the call connected stops the pending timeout from asking for the session status.
        connected = true
        callback?.onCallConnectionChanged(true)
    }

    /** The patient's stream dropped: the subscriber is taken out. */
    override fun onStreamDropped(session: Session, stream: Stream) {
        // Any dropped stream removes the current subscriber, whichever stream it was. connected
        // stays true, and because subscriber becomes null, the next onStreamReceived subscribes
        // again.
        subscriber?.let {
            subscriberContainer.removeView(it.view)
            session.unsubscribe(it)
            it.destroy()
            subscriber = null
        }
    }

    override fun onError(session: Session, error: OpentokError) {
        // Session errors are only logged; the call is not torn down here.
        Log.d(TAG, "onError: Error (" + error.message + ") in session " + session.sessionId)
    }

    /**
     * The callback receives onVideoCallFinished and onCallConnectionChanged from this service;
     * passing null silences both.
     */
    fun setCallback(callback: VideoCallListener?) {
        this.callback = callback
    }


    /**
     * Status 2 or 3 ends the call. The callback gets RESULT_OK with "sessionStatusNotRespond"
     * first, while it is still set; endCall then ends the call, and cleanupAndStop runs a second
     * time.
     */
    override fun onSessionStatus(sessionStatusModel: SessionStatusUpdate) {
        if (sessionStatusModel.getStatus() == 2 || sessionStatusModel.getStatus() == 3) {
            val resultIntent = Intent()
            resultIntent.putExtra("sessionStatusNotRespond", sessionStatusModel)
            callback?.onVideoCallFinished(Activity.RESULT_OK, resultIntent)
            endCall()
            cleanupAndStop()
        }
    }

    /**
     * Returns the outer service instance, so a bound client can call setCallback, toggleExpanded
     * or endCallRequest on it directly.
     */
    inner class ServiceBinder : Binder() {
        val service: VideoStreamFloatingWidgetService
            get() = this@VideoStreamFloatingWidgetService
    }


    // ===================== Permission Check =====================
    private fun checkNotificationPermission() {
        // The manager is stored only when notifications are enabled. Later code checks only that
        // it is non-null before posting.
        val manager = NotificationManagerCompat.from(applicationContext)

        // With notifications off, the service shows a toast, opens the settings and returns
        // without calling startForeground; timer ticks and priority changes then post nothing
        // because the manager stays null.
        if (!manager.areNotificationsEnabled()) {
            Toast.makeText(this, "You need to enable notifications for this app", Toast.LENGTH_SHORT).show()
            NotificationHelper.openNotificationSettings(applicationContext)
            return
        }

        notificationManager = manager
        startForegroundNotification()
    }


    // ===================== Call Timeout =====================
    private fun scheduleTimeout() {
        timeoutHandler = Handler(Looper.getMainLooper())
        // Built fresh on each call and posted once; if a remote stream arrived in the meantime,
        // the run does nothing.
        timeoutRunnable = Runnable {
            if (!connected) {
                videoCallPresenter.checkSessionStatus(sessionStatus)
            }
        }
        // 55000 ms, so the check runs 55 seconds after setupCallView unless cleanupAndStop removes
        // it first.
        timeoutHandler!!.postDelayed(timeoutRunnable!!, 55000)
    }

    // ===================== End Call =====================
    private fun endCall() {
        // session is null when setupCallView threw before building it, or after onDestroy cleared
        // it; the client then gets RESULT_CANCELED with no data and the service stops.
        if (session == null) {
            callback?.onVideoCallFinished(Activity.RESULT_CANCELED, null)
            cleanupAndStop()
            return
        }

        // Subscriber and publisher are removed before disconnect, each view taken out of its
        // container before the stream is released; onDisconnected adds no further teardown.
        if (subscriber != null) {
            subscriberContainer.removeView(subscriber!!.view)
            session!!.unsubscribe(subscriber!!)
            subscriber!!.destroy()
            subscriber = null
        }

        if (publisher != null) {
            publisherContainer.removeView(publisher!!.view)
            session!!.unpublish(publisher!!)
            publisher!!.destroy()
            publisher = null
        }

        session!!.disconnect()

        // The presenter is told the call ended, using the status, session key and call type from
        // the start intent and the token from the same intent.
        videoCallPresenter.startCall(
            CallParams(
                16,
                sessionStatus!!.status,
                sessionStatus!!.sessionKey,
                token,
                sessionStatus!!.callType
            )
        )
        // notifyCallEnd reports RESULT_CANCELED with the "CallEnd" extra and then runs
        // cleanupAndStop.
        notifyCallEnd()
    }

    // ===================== Notification =====================
    private fun startForegroundNotification() {

        // This data object is kept in a field, and the timer later writes its timerText and
        // rebuilds the big-text style from it.
        notificationData = BigTextDataModel(
            sessionStatus!!.patientName,
            "Tap to return to call",
            "Video_stream_channel",
            "Video cAll",
            "Video call stream background",
            timerText=timerText
        )

        // The channel is created through the helper before the builder uses its id.
        val channelId = NotificationHelper.createChannel(this, notificationData)
        val style = NotificationHelper.buildBigTextStyle(notificationData)

        // Tapping the notification body sends minimizeCall, which onStartCommand turns into an
        // expand only when the window is collapsed.
        val minimizeIntent = Intent(this, VideoStreamFloatingWidgetService::class.java).apply {
            action = "com.elrirel.hmgDr.Service.action.minimizeCall"
        }
        // Both pending intents use request code 0 and stay separate only because their actions
        // differ, which Intent matching takes into account.
        val minimizePending = PendingIntent.getService(
            this, 0, minimizeIntent, 0
        )

        val endIntent = Intent(this, VideoStreamFloatingWidgetService::class.java).apply {
            action = "com.elrirel.hmgDr.Service.action.endCall"
        }
        val endPending = PendingIntent.getService(
            this, 0, endIntent, 0
        )
        // The End Call action routes through onStartCommand to onEndCallIntent and endCall.
        val action = NotificationCompat.Action.Builder(
            R.drawable.ic_end_call,
            "End Call",
            endPending
        ).build()


        // The builder is kept in a field so timer ticks and the changeExpandedCollapsed action can
        // rebuild and repost the same notification.
        notificationBuilder = NotificationCompat.Builder(applicationContext, channelId)
            .setStyle(style)
            .setContentTitle(notificationData.timerText)
            .setContentText(notificationData.message)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setLargeIcon(
                BitmapFactory.decodeResource(
                    resources,
                    R.mipmap.ic_launcher
                )
            )
            .setContentIntent(minimizePending).setColor(ContextCompat.getColor(applicationContext, R.color.colorPrimary)).setCategory(Notification.CATEGORY_SERVICE)
            .setPriority(notificationData.priority)
            .setAutoCancel(notificationData.shouldAutoCancel)
            .addAction(action).setOngoing(true).
            setWhen(startTime).setOnlyAlertOnce(true).setSound(null).setLocalOnly(true).setCategory(Notification.CATEGORY_SERVICE).setColorized(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

    val notification = notificationBuilder.build()
    // Notification id 1 is shared by this post, startForeground, the timer ticks and the priority
    // updates, so each update replaces this one notification.
    notificationManager!!.notify(1, notification)
    startForeground(
    1, notification)
    }


    // ===================== Touch Listener =====================
    @SuppressLint("ClickableViewAccessibility")
    private fun setupTouchListeners() {
        // Screen size is refreshed before the listeners attach; both containers share the base
        // class touchListener.
        updateScreenSize()
        videoCallContainer.setOnTouchListener(touchListener)
        subscriberContainer.setOnTouchListener(touchListener)
    }

    // ===================== Layout Size =====================
    private fun updateLayoutSizes() {
        // Sets the heights of the name bar, mini bar and control panel for the current state, then
        // gives the call area what is left. Collapsed, for example, is 400 by 600, the name bar is
        // 0, and the call height is 600 minus the mini bar height minus the small panel height.
        val nameParams = layoutName.layoutParams as ConstraintLayout.LayoutParams
        val miniParams = layoutMini.layoutParams as ConstraintLayout.LayoutParams
        val panelParams = controlPanel.layoutParams as ConstraintLayout.LayoutParams


        val minimizedHeight = resources.getDimension(R.dimen.layout_name_height).toInt()
        val miniMinimizeHeight = resources.getDimension(R.dimen.layout_mini_height).toInt()

        val controlPanelHeight = resources.getDimension(R.dimen.layout_panel_height).toInt()
        val controlSmallPanelHeight = resources.getDimension(R.dimen.layout_panel_height_small).toInt()
        val paddingBig = resources.getDimension(R.dimen.padding_space_big).toInt()
        val paddingSmall = resources.getDimension(R.dimen.padding_space_medium).toInt()
        val screenHeight = ScreenUtils.getScreenHeight(applicationContext)


        // The width and height chosen here match the window sizes set in toggleMiniMode and
        // toggleExpanded: the full screen when expanded, 400 by 600 when collapsed, and 300 by 300
        // in mini mode.
        val (widthDp, heightDp) = if (expanded) {
            ScreenUtils.getScreenWidth(this).toFloat() to screenHeight.toFloat()
        } else {
            if (miniMode) {
                nameParams.height = 0
                miniParams.height = 0
                panelParams.height = 0
                300f to 300f
            } else {
                nameParams.height = 0
                miniParams.height = miniMinimizeHeight
                panelParams.height = controlSmallPanelHeight
                400f to 600f
            }
        }

        if(expanded){
            // When expanded, the name bar and the control panel keep their own heights, and the
            // call fills the rest of the screen.
            nameParams.height = minimizedHeight
            miniParams.height = 0

            panelParams.height = controlPanelHeight

            controlPanel.setPadding(
                paddingBig,
                paddingBig,
                paddingBig,
                paddingBig
            )
        }else{
            // Collapsed and mini states both use the medium padding, even though the panel height
            // is 0 in mini mode.
            controlPanel.setPadding(
                paddingSmall,
                paddingSmall,
                paddingSmall,
                paddingSmall
            )
        }


        // The changed params are assigned back so the views lay out with the new heights.
        layoutName.layoutParams = nameParams
        layoutMini.layoutParams = miniParams
        controlPanel.layoutParams = panelParams

        // In mini mode all three bars are 0, so the call area is 300 - 0 - 0 - 0 = 300; when
        // expanded it is the screen height minus the panel and name bar heights.
        val callContainerHeightDp =
            heightDp -
                    panelParams.height -
                    nameParams.height -
                    miniParams.height

        // Height and width are written into the params object that activityLayout already holds;
        // this object is not assigned back.
        val callContainerParams = activityLayout.layoutParams as ConstraintLayout.LayoutParams
        callContainerParams.height = callContainerHeightDp.toInt()
        callContainerParams.width = widthDp.toInt()
    }

    // ===================== UI Binding =====================
    @SuppressLint("ClickableViewAccessibility", "RestrictedApi")
    private fun setupCallView(view: View) {
        // ---------- Bind Views ----------
        bindViews(view)

        // ---------- Patient Name ----------
        patientNameView!!.text = sessionStatus!!.patientName

        // The record indicator follows recordingEnabled from the start intent.
        if (recordingEnabled) {
            recordContainer.visibility = View.VISIBLE
        } else {
            recordContainer.visibility = View.GONE
        }

        // ---------- Video Call Presenter ----------
        videoCallPresenter = VideoCallPresenterImpl(this, baseUrl)
        // The timeout is scheduled only after the presenter exists, because its runnable calls the
        // presenter; setupTimer only builds the runnable, and onConnected posts it.
        scheduleTimeout()
        setupTimer()

        // ---------- Layout Sizes ----------
        updateLayoutSizes()

        // ---------- Detector ----------
        detector =
            GestureDetectorCompat(
                this,
                FloatingWidgetService.TapGestureListener(
                    { showControls() },
                    {
                        // The second gesture handler leaves mini mode; the first only shows the
                        // controls, and showControls ignores mini mode.
                        restoreFromMini()
                    }
                )
            )




        try {
            // ---------- Audio Device ----------
            customAudioDevice = CustomAudioDevice(this)
            // The custom audio device is created in the disabled state.
            customAudioDevice.setEnabled(false)

            // AudioDeviceManager holds a single device for the whole process, so this one is
            // registered only if none is set yet; otherwise the device already registered, which
            // cleanupAndStop paused, is resumed.
            if (AudioDeviceManager.getAudioDevice() == null) {
                AudioDeviceManager.setAudioDevice(customAudioDevice)
            } else {
                AudioDeviceManager.getAudioDevice().onResume()
            }
            // ---------- OpenTok Session ----------
            session = Session.Builder(this, apiKey, sessionId)
                .build()
            session!!.setSessionListener(this)
            // connect is asynchronous; publishing waits for onConnected.
            session!!.connect(token)

            // ---------- Session Events ----------
            session!!.setConnectionListener(object : Session.ConnectionListener {})

        }
        catch (e: Exception) {
            // Failures are only printed, and the overlay stays up. If session was never built,
            // endCall takes the RESULT_CANCELED path.
            e.printStackTrace()
        }
    }


    /**
     * Every lateinit view field is set here, so it must run before any layout, timer or touch code
     * touches those views.
     */
    private fun bindViews(view: View) {
        videoCallContainer = view.findViewById(R.id.video_call_ll) as ConstraintLayout
        // The call container becomes the base class's floatingViewContainer.
        floatingViewContainer = videoCallContainer
        layoutName = view.findViewById(R.id.layout_name) as RelativeLayout
        layoutMini = view.findViewById(R.id.layout_mini) as RelativeLayout
        miniButton = view.findViewById(R.id.ic_mini) as ImageButton

        recordContainer = view.findViewById(R.id.record_container) as FrameLayout
        activityLayout = view.findViewById(R.id.activity_clingo_video_call)
        val thumbnailContainer = view.findViewById(R.id.thumbnail_container) as FrameLayout


        publisherContainer = view.findViewById(R.id.local_video_view_container) as FrameLayout
        val localVideoViewIcon = view.findViewById(R.id.local_video_view_icon)  as View

        subscriberIcon = view.findViewById(R.id.remote_video_view_icon) as ImageView
        subscriberContainer = view.findViewById(R.id.remote_video_view_container) as FrameLayout

        patientNameView = view.findViewById(R.id.patient_name)
        timerView = view.findViewById(R.id.tv_timer)

        controlPanel = view.findViewById(R.id.control_panel)
        callButton = view.findViewById(R.id.btn_call)
        minimizeButton = view.findViewById(R.id.btn_minimize)
        cameraButton = view.findViewById(R.id.btn_camera)
        switchCameraButton = view.findViewById(R.id.btn_switch_camera)
        speakerButton = view.findViewById(R.id.btn_specker) as ImageView
        micButton = view.findViewById(R.id.btn_mic)

        // End call goes through endCallRequest, minimize through toggleExpanded, and the other
        // buttons call the toggles below, which do nothing until a publisher or subscriber exists.
        callButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                endCallRequest()
            }
        })
        minimizeButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                toggleExpanded()
            }
        })
        cameraButton.setOnClickListener(View.OnClickListener { view: View ->
            toggleVideo(view)
        })
        switchCameraButton.setOnClickListener { view: View ->
            switchCamera(
                view
            )
        }
        speakerButton.setOnClickListener { view -> toggleRemoteAudio(view) }
        micButton.setOnClickListener(View.OnClickListener { view: View ->
            toggleMic(view)
        })
        miniButton.setOnClickListener { toggleMiniMode() }
    }

    /**
     * Does nothing unless the window is in mini mode.
     */
    private fun restoreFromMini(){
        if(miniMode){
            toggleMiniMode()
        }
    }

    /**
     * Sends the "CallEnd" extra with the session status and RESULT_CANCELED, then stops the
     * service.
     */
    private fun notifyCallEnd() {
        val resultIntent: Intent = Intent()
        resultIntent.putExtra("CallEnd", sessionStatus)
        callback?.onVideoCallFinished(Activity.RESULT_CANCELED, resultIntent)
        cleanupAndStop()
    }

    // ===================== Video Toggle =====================
    private fun toggleVideo(view: View) {
        // Without a publisher the flag and icon stay as they are, so icon and stream state stay in
        // step.
        publisher?.let {
            videoDisabled = !videoDisabled
            it.setPublishVideo(!videoDisabled)
            cameraButton.setImageResource(
                if (videoDisabled) R.drawable.video_disabled else R.drawable.video_enabled
            )
        }
    }

    // ===================== Mic Toggle =====================
    private fun toggleMic(view: View) {
        publisher?.let {
            micDisabled = !micDisabled
            it.setPublishAudio(!micDisabled)
            micButton.setImageResource(
                if (micDisabled) R.drawable.mic_disabled else R.drawable.mic_enabled
            )
        }
    }

    /**
     * Reads miniMode before flipping it: leaving mini restores the 400 by 600 window, entering
     * mini shrinks it to 300 by 300.
     */
    private fun toggleMiniMode(){


        if(miniMode){
            //not mini
            windowManagerParams.width = 400
            windowManagerParams.height = 600

        }else{
            //mini

            windowManagerParams.width = 300
            windowManagerParams.height = 300
        }
        try {
            // Window update failures are swallowed, so the flag still flips and the layout still
            // updates.
            windowManager?.updateViewLayout(floatingView, windowManagerParams)
        }catch (e : Exception){

        }


        miniMode = !miniMode

        // With a subscriber, the mini look is left to the renderer; the cast holds because
        // onStreamReceived always builds the subscriber with a DynamicVideoRenderer.
        if(subscriber != null){
            (subscriber!!.renderer as DynamicVideoRenderer).setMiniMode(miniMode)
        }else{
            // With no subscriber yet, both containers switch to the circle drawable in mini mode
            // and back to plain colors outside it.
            if(miniMode){
                videoCallContainer.setBackground(ContextCompat.getDrawable(this, R.drawable.circle_shape))
                subscriberContainer.setBackground(ContextCompat.getDrawable(this, R.drawable.circle_shape))
            }else{
                videoCallContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.text_color))
                subscriberContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.remoteBackground))


            }
        }

        // In mini mode the control panel and mini bar are hidden, and the gesture detector's
        // second handler is the way back.
        if(miniMode){
            controlPanel.visibility = View.GONE
            layoutMini.visibility = View.GONE
        }else{
            controlPanel.visibility = View.VISIBLE
            layoutMini.visibility = View.VISIBLE
        }



        // Heights are recomputed after the flag flips, so updateLayoutSizes picks the new state.
        updateLayoutSizes()
    }

    private fun toggleRemoteAudio(view: View) {
        // Mutes or unmutes only the incoming audio, and does nothing until a subscriber exists.
        subscriber?.let {
            audioDisabled = !audioDisabled
            it.setSubscribeToAudio(!audioDisabled)
            speakerButton.setImageResource(
                if (audioDisabled) R.drawable.audio_disabled else R.drawable.audio_enabled
            )
        }
    }


    // ===================== Camera Switch =====================
    private fun switchCamera(view: View) {
        // frontCamera starts false and flips with each cycleCamera call, and the icon follows that
        // flag.
        publisher?.let {
            frontCamera = !frontCamera
            it.cycleCamera()
            switchCameraButton.setImageResource(
                if (frontCamera) R.drawable.camera_front else R.drawable.camera_back
            )
        }
    }

    // ===================== Timer =====================
    private fun setupTimer() {
        timerHandler = Handler(Looper.getMainLooper())
        timerRunnable = object : Runnable {
            override fun run() {
                // The elapsed time since callStartDate feeds both the overlay label and the
                // notification text.
                timerText = CallTimeFormatter.formatElapsed(callStartDate)
                timerView.text = timerText

                // The manager is null when notifications were disabled at start and after
                // cleanupAndStop, so the notification is reposted only while the call runs in the
                // foreground.
                if(notificationManager != null){
                    notificationData.timerText = timerText
                    val style = NotificationHelper.buildBigTextStyle(notificationData)
                    notificationBuilder.setStyle(style)
                    notificationManager?.notify(
                        1, notificationBuilder.build()
                    )
                }

                // The runnable reposts itself every 1000 ms until cleanupAndStop removes it.
                timerHandler!!.postDelayed(timerRunnable!!, 1000)
            }
        }
    }


    // ===================== Layout State =====================
    private fun updateLayoutForState() {
        // Switches buttons, local preview and remote icon between their full and small forms, then
        // calls updateLayoutSizes.
        val minimizeParams = minimizeButton.layoutParams as ConstraintLayout.LayoutParams
        val endCallParams = callButton.layoutParams as ConstraintLayout.LayoutParams
        val buttonSize = resources.getDimension(R.dimen.video_icon_size).toInt()
        val buttonSizeSmall = resources.getDimension(R.dimen.video_icon_size_small).toInt()
        val localPreviewMarginTop = resources.getDimension(R.dimen.local_preview_margin_top).toInt()
        val localPreviewWidth = resources.getDimension(R.dimen.local_preview_width).toInt()
        val localPreviewHeight = resources.getDimension(R.dimen.local_preview_height).toInt()

        val publisherParams = publisherContainer.layoutParams as RelativeLayout.LayoutParams
        val remoteIconMarginTop = resources.getDimension(R.dimen.remote_back_icon_size).toInt()
        val remoteIconSizeSmall = resources.getDimension(R.dimen.remote_back_icon_size_small).toInt()



        val remoteIconParams = subscriberIcon.layoutParams as FrameLayout.LayoutParams

        if (expanded) {
            layoutName.visibility = View.VISIBLE
            layoutMini.visibility = View.GONE

            cameraButton.visibility = View.VISIBLE
            switchCameraButton.visibility = View.VISIBLE
            micButton.visibility = View.VISIBLE


            minimizeParams.width = buttonSize
            minimizeParams.height = buttonSize
            endCallParams.width = buttonSize
            endCallParams.height = buttonSize

            publisherParams.width = localPreviewWidth
            publisherParams.height = localPreviewHeight
            publisherParams.setMargins(
                0,
                localPreviewMarginTop,
                localPreviewMarginTop,
                0
            )
            // The publisher view is added back only when it has no parent, because the collapsed
            // branch removed it and adding a view that already has a parent throws.
            publisher?.let {
                if(it.view.parent == null){
                    publisherContainer.addView(it.view)
                }

            }
            publisherContainer.visibility = View.VISIBLE
            remoteIconParams.width = remoteIconMarginTop
            remoteIconParams.height = remoteIconMarginTop
        } else {

            layoutName.visibility = View.GONE
            layoutMini.visibility = View.VISIBLE

            cameraButton.visibility = View.GONE
            switchCameraButton.visibility = View.GONE
            micButton.visibility = View.GONE


            minimizeParams.width = buttonSizeSmall
            minimizeParams.height = buttonSizeSmall
            endCallParams.width = buttonSizeSmall
            endCallParams.height = buttonSizeSmall

            // When collapsed, the preview is sized 0 and its view detached; the publisher is not
            // unpublished here, so the camera keeps sending.
            publisherParams.width = 0
            publisherParams.height = 0
            publisherParams.setMargins(
                0,
                localPreviewMarginTop / 2,
                localPreviewMarginTop / 2,
                0
            )
            publisher?.let {
                publisherContainer.removeView(publisher!!.view)
            }
            publisherContainer.visibility = View.GONE
            remoteIconParams.width = remoteIconSizeSmall
            remoteIconParams.height = remoteIconSizeSmall

            // The panel is hidden in mini mode, so expanding from mini relies on toggleExpanded
            // having left mini mode first.
            if(miniMode){
                controlPanel.visibility = View.GONE
                layoutMini.visibility = View.GONE
            }else{
                controlPanel.visibility = View.VISIBLE
                layoutMini.visibility = View.VISIBLE
            }

        }

        // All changed params are assigned back before the heights are recomputed.
        publisherContainer.layoutParams = publisherParams
        subscriberIcon.setLayoutParams(remoteIconParams)
        minimizeButton.layoutParams = minimizeParams
        callButton.layoutParams = endCallParams

        updateLayoutSizes()
    }

    /**
     * Each tap outside mini mode shows the panel and restarts the 5000 ms hide delay, so repeated
     * taps keep the panel open.
     */
    private fun showControls() {
        if(!miniMode){
            controlPanel.visibility = View.VISIBLE
            controlsHandler!!.removeCallbacks(hideControlsRunnable!!)
            controlsHandler.postDelayed(hideControlsRunnable!!, 5000)
        }
    }

    /**
     * Reached from endCall, notifyCallEnd and onSessionStatus, so it can run twice for one call; a
     * second window removal then throws and is only logged.
     */
    private fun cleanupAndStop() {
        // The timer and timeout callbacks are removed and the manager is nulled before
        // stopForeground(true). This way no pending tick posts the notification again once it has
        // been removed, and no status check runs for an ended call.
        AudioDeviceManager.getAudioDevice().onPause()

        timeoutRunnable?.let { timeoutHandler?.removeCallbacks(it) }
        timerRunnable?.let {
            timerHandler?.removeCallbacks(it)
            timerHandler = null
            timerRunnable = null
        }
        notificationManager = null


        stopForeground(true)
        stopSelf()
        // The client hears the disconnect only after the service has asked to stop.
        callback?.onCallConnectionChanged(false)
        try {
            // Removing the overlay is wrapped because the view may already be gone.
            if (windowManager != null) windowManager!!.removeView(floatingView)
        } catch (ex: Exception) {
            Log.e("stopService", ex.localizedMessage + ".")
        }
    }

    /**
     * The base class prepares floatingView first; the view is then bound and the call set up
     * before it is added to the window.
     */
    override fun setupFloatingView() {
        super.setupFloatingView()

        val floatingView = floatingView!!
        setupCallView(floatingView)

        if(windowManager != null){
            windowManager!!.addView(floatingView, windowManagerParams)
        }

    }

    /**
     * One binder per service instance, returned to every client that binds.
     */
    private val binder: IBinder = ServiceBinder()
    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    /**
     * Leaves mini mode first, so mini sizes and hidden panels are not carried into the other
     * state. Expanded shrinks to 400 by 600 and hides the record indicator; collapsed fills the
     * screen and shows it only when recording is enabled.
     */
    fun toggleExpanded() {
        if (miniMode) {
            toggleMiniMode()
        }

        var recordContainerVisibility = View.GONE
        if (expanded) {
            windowManagerParams.width = 400
            windowManagerParams.height = 600

            try {
                windowManager?.updateViewLayout(floatingView, windowManagerParams)
            }catch (e : Exception){
            }

        } else {
            windowManagerParams.width = WindowManager.LayoutParams.MATCH_PARENT
            windowManagerParams.height = WindowManager.LayoutParams.MATCH_PARENT
            try {
                windowManager?.updateViewLayout(floatingView, windowManagerParams)
            }catch (e : Exception){
            }
             if(recordingEnabled){
                 recordContainerVisibility = View.VISIBLE
             }
        }
        recordContainer.visibility = recordContainerVisibility
        // expanded flips after the window update, so the icon and updateLayoutForState see the new
        // state.
        expanded = !expanded

        minimizeButton.setImageResource(
            if (expanded) R.drawable.reducing else R.drawable.expand
        )
        updateLayoutForState()
    }


    /**
     * Drops the overlay and the references to the window manager and session; a failed removal is
     * logged and super.onDestroy still runs.
     */
    override fun onDestroy() {

        try {
            if (windowManager != null) windowManager!!.removeView(floatingView)
            floatingView = null
            session = null
            windowManager = null
        } catch (ex: Exception) {
            Log.e("onDestroyService", ex.localizedMessage + ".")
        }
        super.onDestroy()
    }

    /**
     * Dispatches on the intent action; a null intent or one without an action does nothing.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals("com.elrirel.hmgDr.Service.action.startCall")) {
                if (intent.getExtras() != null) {
                    extras = intent.getExtras()
                    if (extras != null) {
                        apiKey = extras!!.getString("apiKey")
                        sessionId = extras!!.getString("sessionId")
                        token = extras!!.getString("token")
                        val appLang = extras!!.getString("appLang")
                        baseUrl = extras!!.getString("baseUrl")
                        // recordingEnabled keeps its default of true when the status model is
                        // missing.
                        sessionStatus = extras!!.getParcelable("sessionStatusModel")
                        if(sessionStatus != null){
                            recordingEnabled = sessionStatus!!.isRecordingEnabled()
                        }

                    }
                    // setupFloatingView has to run first, because the touch listeners and the
                    // later layout code use the views it binds; the notification step then decides
                    // whether the service goes foreground.
                    setupFloatingView();
                    setupTouchListeners()
                    checkNotificationPermission()



                }
            } else if (intent.getAction().equals("com.elrirel.hmgDr.Service.action.endCall")) {
                onEndCallIntent()
            }else if (intent.getAction().equals("com.elrirel.hmgDr.Service.action.minimizeCall")) {
                // A notification tap only ever expands; it never collapses the window.
                if(!expanded){
                    toggleExpanded()
                }
            }else if (intent.getAction().equals("com.elrirel.hmgDr.Service.action.changeExpandedCollapsed")) {
                // This action requires extras; "is_expanded" defaults to false, which gives high
                // priority.
                val extras : Bundle = intent.extras!!
                val isExpanded = extras.getBoolean("is_expanded")

                // Both SDK branches set the same value: high priority when collapsed, low when
                // expanded.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // High priority is passed when collapsed and low when expanded.
                    val priority = if(!isExpanded){
                        NotificationCompat.PRIORITY_HIGH
                    }else{
                        NotificationCompat.PRIORITY_LOW
                    }
                    notificationBuilder.setPriority(
                        priority
                    )
                } else {
                    val priority = if(!isExpanded){
                        NotificationCompat.PRIORITY_HIGH
                    }else{
                        NotificationCompat.PRIORITY_LOW
                    }
                    notificationBuilder.setPriority(
                        priority
                    )
                }
                // The updated priority is posted only while a notification manager is stored.
                if(notificationManager != null){

                    notificationManager?.notify(
                        1, notificationBuilder.build()
                    )
                }
            }
        }
        // START_STICKY lets the system restart the service, and a restart with a null intent falls
        // through without setting up a call.
        return START_STICKY
    }
    /**
     * Public entry to endCall, used by bound clients, the end call button and the notification
     * action.
     */
    fun endCallRequest() {
        endCall()
    }


    fun isCallActive(): Boolean {
        return callActive
    }


    fun setCallActive(callActive: Boolean) {
        this.callActive = callActive
    }

    /**
     * TAG is the class's simple name and is used by onError's log line.
     */
    companion object {
        private val TAG = VideoStreamFloatingWidgetService::class.java.simpleName
    }



}
