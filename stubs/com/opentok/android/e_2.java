// Stand-in for the video-call SDK's base audio device (one-letter names of the SDK build).
package com.opentok.android;

public abstract class e_2 {
    /** stops the call's audio */
    public abstract void c();

    /** starts the call's audio */
    public abstract void d();
}
