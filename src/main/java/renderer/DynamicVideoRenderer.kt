/*
 * Gives the renderer a FrameLayout whose outline is always an oval of its current size.
 * setMiniMode only switches clipping to that outline, so mini mode shows a circle, or an ellipse
 * on a non-square view.
 */
package renderer

import android.content.Context
import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import com.opentok.android.BaseVideoRenderer

/** The remote video's view; in mini mode it is clipped to a circle. */
class DynamicVideoRenderer(context: Context) : BaseVideoRenderer() {
    private val view = FrameLayout(context)

    init {
        view.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) = outline.setOval(0, 0, view.width, view.height)
        }
    }

    override fun getView(): View = view

    fun setMiniMode(miniMode: Boolean) {
        view.clipToOutline = miniMode
    }
}
