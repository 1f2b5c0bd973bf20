// Stand-in for the video-call SDK's base video renderer (one-letter names of the SDK build).
package com.opentok.android;

import android.view.View;

public abstract class h_2 {
    /** getView */
    public abstract View a();
}
