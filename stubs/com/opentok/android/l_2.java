// Stand-in for the video-call SDK's publisher (one-letter names of the SDK build): no camera here,
// its view is a plain one, and its stream carries the video and audio switches.
package com.opentok.android;

import android.content.Context;
import android.view.View;

public class l_2 {
    private final View view;
    boolean video = true;
    boolean audio = true;
    boolean frontCamera;
    n_2 stream;

    public l_2(Context context) {
        view = new View(context);
    }

    /** destroy: releases the camera; this stand-in holds none. */
    public void a() {
    }

    /** getView */
    public View c() {
        return view;
    }

    /** publishAudio */
    public void d(boolean publishAudio) {
        audio = publishAudio;
    }

    /** publishVideo */
    public void e(boolean publishVideo) {
        video = publishVideo;
    }

    /** cycleCamera */
    public void f() {
        frontCamera = !frontCamera;
    }
}
