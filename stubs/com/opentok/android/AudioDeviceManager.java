// Stand-in for the video-call SDK's audio device manager.
package com.opentok.android;

public class AudioDeviceManager {
    private static BaseAudioDevice device;

    public static BaseAudioDevice getAudioDevice() {
        return device;
    }

    public static void setAudioDevice(BaseAudioDevice audioDevice) {
        device = audioDevice;
    }
}
