/*
 * Switches the device's audio between call mode with the speaker on and normal mode with it off;
 * onPause and onResume call setEnabled, so the switch follows the audio device's pause and resume.
 */
package audio

import android.content.Context
import android.media.AudioManager
import com.opentok.android.BaseAudioDevice

/** The call's audio device: while enabled, Android's audio runs in call mode on the speaker. */
class CustomAudioDevice(context: Context) : BaseAudioDevice() {
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    fun setEnabled(enabled: Boolean) {
        audioManager.mode = if (enabled) AudioManager.MODE_IN_COMMUNICATION else AudioManager.MODE_NORMAL
        audioManager.isSpeakerphoneOn = enabled
    }

    override fun onPause() = setEnabled(false)

    override fun onResume() = setEnabled(true)
}
