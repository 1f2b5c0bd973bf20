/*
 * Main-thread callbacks for a posted call status and a parsed status check.
 */
package presenter

import model.SessionStatusUpdate

interface VideoCallView {
    fun onCallChanged()

    fun onSessionStatus(sessionStatusModel: SessionStatusUpdate)
}
