// Stand-in for the video-call SDK's subscriber (one-letter names of the SDK build).
package com.opentok.android;

import android.content.Context;
import android.view.View;

public class m_2 {
    private final h_2 renderer;
    private boolean audio = true;

    public m_2(Context context, n_2 stream, h_2 renderer) {
        this.renderer = renderer;
    }

    /** destroy: no media is held here. */
    public void a() {
    }

    /** getRenderer */
    public h_2 c() {
        return renderer;
    }

    /** getView */
    public View d() {
        return renderer.a();
    }

    /** subscribeToAudio */
    public void e(boolean subscribeToAudio) {
        audio = subscribeToAudio;
    }
}
