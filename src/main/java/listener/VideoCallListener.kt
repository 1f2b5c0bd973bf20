/*
 * Two callbacks: a finished call with a code and an optional result intent, and each change of
 * connection.
 */
package listener

import android.content.Intent

/** What the call service tells the screen that started it. */
interface VideoCallListener {
    fun onVideoCallFinished(code: Int, callResponse: Intent?)

    fun onCallConnectionChanged(isCallConnected: Boolean)
}
