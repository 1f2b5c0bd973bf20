// Stand-in for the video-call SDK's base audio device.
package com.opentok.android;

public abstract class BaseAudioDevice {
    /** stops the call's audio */
    public abstract void onPause();

    /** starts the call's audio */
    public abstract void onResume();
}
