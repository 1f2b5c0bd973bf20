// Stand-in for the video-call SDK's publisher: no camera here, its view is a plain one, and its
// stream carries the video and audio switches.
package com.opentok.android;

import android.content.Context;
import android.view.View;

public class Publisher {
    private final View view;
    boolean video = true;
    boolean audio = true;
    Stream stream;

    public Publisher(Context context) {
        view = new View(context);
    }

    /** releases the camera; this stand-in holds none. */
    public void destroy() {
    }

    public View getView() {
        return view;
    }

    public void setPublishAudio(boolean publishAudio) {
        audio = publishAudio;
    }

    public void setPublishVideo(boolean publishVideo) {
        video = publishVideo;
    }

    /** No camera here, so there is none to switch to. */
    public void cycleCamera() {
    }
}
