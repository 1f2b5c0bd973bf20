/*
 * Provides a draggable overlay widget for Service subclasses. setupFloatingView inflates the view
 * and prepares top-left anchored overlay window parameters, and updateScreenSize records the
 * display size. touchListener moves the window while dragging; on release it clamps y to the
 * screen, then snapToEdge slides x to the left or right edge over half a second. Drag start
 * positions, the window manager and the view's layout parameters are shared through fields.
 * detector and floatingViewContainer are lateinit, so subclasses must set them, and the view must
 * already be in the window with WindowManager.LayoutParams before touches arrive.
 */
package app.overlay

import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.graphics.PixelFormat
import android.graphics.Point
import android.os.Build
import android.os.CountDownTimer
import android.util.Log
import android.view.GestureDetector
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import androidx.core.view.GestureDetectorCompat
import com.elrirel.hmgDr.R
import app.notify.ScreenUtils

abstract class FloatingWidgetService : Service() {
    lateinit var windowManagerParams: WindowManager.LayoutParams
    var floatingView: View? = null
    lateinit var floatingViewContainer: View
    var windowManager: WindowManager? = null
    lateinit var detector: GestureDetectorCompat

    /**
     * Finger position and window position captured at ACTION_DOWN; each later MOVE and UP adds the
     * finger's travel since then to the start position.
     */
    private var touchDownX = 0
    private var touchDownY = 0
    private var startParamX = 0
    private var startParamY = 0
    /**
     * Stays 0,0 until updateScreenSize runs, so before that any release with x above 0 snaps
     * right.
     */
    val screenSize = Point()

    /**
     * Forwards confirmed single taps and double taps to the two callbacks; a single tap reports
     * the event handled, a double tap returns the base class result.
     */
    class TapGestureListener(
        private val onTap: () -> Unit,
        private val miniCircleDoubleTap: () -> Unit
    ) :
        GestureDetector.SimpleOnGestureListener() {


        override fun onDoubleTap(event: MotionEvent): Boolean {
            miniCircleDoubleTap()
            return super.onDoubleTap(event)
        }

        override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
            onTap()
            return true
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    val touchListener = object : View.OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            // The detector sees every event before the drag logic, so taps are still recognised;
            // returning true below keeps the rest of the gesture coming here.
            detector.onTouchEvent(event)

            val layoutParams =
                floatingView!!.layoutParams as WindowManager.LayoutParams

            // Raw coordinates are screen-relative, so they stay stable while the window moves
            // under the finger.
            val x: Int = event.rawX.toInt()
            val y: Int = event.rawY.toInt()

            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    touchDownX = x
                    touchDownY = y
                    startParamY = layoutParams.y
                    startParamX = layoutParams.x
                }
                MotionEvent.ACTION_UP -> {

                    // layoutParams is the same object snapToEdge reads, so the clamped y below
                    // takes effect with its first layout update.
                    val movedY = y - touchDownY
                    var targetParamY = startParamY + movedY
                    val statusBarHeight: Int =
                        ScreenUtils.getStatusBarHeight(applicationContext)
                    // keep the widget vertically inside the screen
                    if (targetParamY < 0) {
                        targetParamY = 0
                    } else if (targetParamY + statusBarHeight + floatingViewContainer.height > screenSize.y) {
                        targetParamY = screenSize.y - (statusBarHeight + floatingViewContainer.height)
                    }
                    layoutParams.y = targetParamY
                    //snap to edge.
                    snapToEdge(x)
                }
                MotionEvent.ACTION_MOVE -> {
                    // The window follows the finger without clamping; clamping happens only on
                    // release.
                    val movedX = x - touchDownX
                    val movedY = y - touchDownY
                    //compute our target params
                    val targetParamX = startParamX + movedX
                    val targetParamY = startParamY + movedY
                    layoutParams.x = targetParamX
                    layoutParams.y = targetParamY
                    windowManager?.updateViewLayout(floatingView, layoutParams)
                }
            }
            return true
        }
    }

    open fun setupFloatingView() {
        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager

        floatingView = (getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
            R.layout.activity_video_call,
            null
        )

        // TYPE_APPLICATION_OVERLAY is used from Android O on and TYPE_PHONE before it;
        // FLAG_NOT_FOCUSABLE leaves key input to the windows behind the widget.
        windowManagerParams = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            @Suppress("DEPRECATION")
            WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
            )
        } else {
            WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
            )
        }

        // Top-start gravity makes x and y offsets from the screen's top-left corner, which the
        // drag and snap arithmetic assume.
        windowManagerParams.gravity = Gravity.TOP or Gravity.START
    }

    fun updateScreenSize() {
        // windowManager is dereferenced with !!, so setupFloatingView must run first.
        val width: Int = windowManager!!.defaultDisplay.width
        val height: Int = windowManager!!.defaultDisplay.height
        screenSize.set(width, height)
    }

    private fun snapToLeft() {
        val params = floatingView!!.layoutParams as WindowManager.LayoutParams
        // The slide starts where the drag left the window.
        val startX = params.x
        try {
            // Pushes the y set on release before the slide starts; failures such as a view not
            // attached to the window are logged instead of thrown.
            windowManager?.updateViewLayout(floatingView, params)
        } catch (e: Exception) {
            Log.e("windowManagerUpdate", e.localizedMessage + ".")
        }
        // t is the time left, so step runs from about 0 to 100 and x moves linearly from startX to
        // 0: at t=250, step is 50, and startX 400 gives x 200. onFinish sets exactly 0 because the
        // ticks may not land on the end.
        val animator = object : CountDownTimer(500, 5) {
            override fun onTick(t: Long) {
                val step = (500 - t) / 5
                params.x = (startX - startX * step / 100).toInt()
                try {
                    windowManager?.updateViewLayout(floatingView, params)
                } catch (e: Exception) {
                    Log.e("windowManagerUpdate", e.localizedMessage + ".")
                }
            }

            override fun onFinish() {
                params.x = 0
                try {
                    windowManager?.updateViewLayout(floatingView, params)
                } catch (e: Exception) {
                    Log.e("windowManagerUpdate", e.localizedMessage + ".")
                }
            }
        }
        animator.start()
    }

    fun snapToEdge(x: Int) {
        // The choice uses the finger's raw x, not the window's x: on a 1080-pixel screen, a
        // release at 600 is past 540 and goes right.
        if (x > screenSize.x / 2) {
            snapToRight()
        } else {
            snapToLeft()
        }
    }

    private fun snapToRight() {
        // The timer object reads layoutParams and startX once, when it is created, before the
        // first tick.
        object : CountDownTimer(500, 5) {
            val layoutParams =
                floatingView!!.layoutParams as WindowManager.LayoutParams
            val startX = layoutParams.x

            override fun onTick(t: Long) {
                val step = (500 - t) / 5
                // The target is the screen width minus the container width. With width 1080,
                // container 120 and startX 300, the target is 960, and at step 50 x is 300 +
                // 660*50/100 = 630.
                layoutParams.x = (startX + (screenSize.x - floatingViewContainer.width - startX) * step / 100).toInt()
                try {
                    windowManager?.updateViewLayout(floatingView, layoutParams)
                } catch (e: Exception) {
                    Log.e("windowManagerUpdate", e.localizedMessage + ".")
                }
            }

            override fun onFinish() {
                // Lands exactly on the right edge whichever ticks fired.
                layoutParams.x = screenSize.x - floatingViewContainer.width
                try {
                    windowManager?.updateViewLayout(floatingView, layoutParams)
                } catch (e: Exception) {
                    Log.e("windowManagerUpdate", e.localizedMessage + ".")
                }
            }
        }.start()
    }
}
