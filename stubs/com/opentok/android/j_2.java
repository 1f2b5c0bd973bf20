// Stand-in for the video-call SDK's error (one-letter names of the SDK build).
package com.opentok.android;

public class j_2 {
    private final String message;

    public j_2(String message) {
        this.message = message;
    }

    /** getMessage */
    public String a() {
        return message;
    }
}
