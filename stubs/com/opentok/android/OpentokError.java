// Stand-in for the video-call SDK's error.
package com.opentok.android;

/**
 * Only a message here, while the SDK's error also carries an error code and domain.
 */
public class OpentokError {
    private final String message;

    OpentokError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
