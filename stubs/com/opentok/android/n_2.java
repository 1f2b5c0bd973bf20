// Stand-in for the video-call SDK's stream (one-letter names of the SDK build).
package com.opentok.android;

public class n_2 {
    private final l_2 publisher;

    n_2(l_2 publisher) {
        this.publisher = publisher;
    }

    /** hasVideo */
    public boolean a() {
        return publisher.video;
    }

    /** hasAudio */
    public boolean b() {
        return publisher.audio;
    }
}
