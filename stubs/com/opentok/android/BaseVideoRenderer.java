// Stand-in for the video-call SDK's base video renderer.
package com.opentok.android;

import android.view.View;

public abstract class BaseVideoRenderer {
    public abstract View getView();
}
