/*
 * Reads screen width and height from the display metrics and the status bar height from the
 * platform dimen, giving 0 when that resource isn't found.
 */
package app.notify

import android.content.Context

object ScreenUtils {
    fun getStatusBarHeight(context: Context): Int {
        val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }

    fun getScreenHeight(context: Context) = context.resources.displayMetrics.heightPixels

    fun getScreenWidth(context: Context) = context.resources.displayMetrics.widthPixels
}
