// Stand-in for the video-call SDK's stream.
package com.opentok.android;

/**
 * Reports video and audio straight from its publisher's switches.
 */
public class Stream {
    private final Publisher publisher;

    Stream(Publisher publisher) {
        this.publisher = publisher;
    }

    public boolean hasVideo() {
        return publisher.video;
    }

    public boolean hasAudio() {
        return publisher.audio;
    }
}
