/*
 * The two backend requests: a session status check and a call status change.
 */
package presenter

import model.CallParams
import model.SessionStatusModel

interface VideoCallPresenter {
    fun checkSessionStatus(sessionStatusModel: SessionStatusModel?)

    fun startCall(callParams: CallParams)
}
