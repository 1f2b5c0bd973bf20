// Stand-in for the video-call SDK's audio device manager (one-letter names of the SDK build).
package com.opentok.android;

public class a_2 {
    private static e_2 device;

    /** getAudioDevice */
    public static e_2 a() {
        return device;
    }

    /** setAudioDevice */
    public static void b(e_2 audioDevice) {
        device = audioDevice;
    }
}
