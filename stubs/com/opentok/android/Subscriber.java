// Stand-in for the video-call SDK's subscriber.
package com.opentok.android;

import android.content.Context;
import android.view.View;

public class Subscriber {
    private final BaseVideoRenderer renderer;

    private Subscriber(BaseVideoRenderer renderer) {
        this.renderer = renderer;
    }

    public static class Builder {
        private BaseVideoRenderer renderer;

        public Builder(Context context, Stream stream) {
        }

        public Builder renderer(BaseVideoRenderer renderer) {
            this.renderer = renderer;
            return this;
        }

        public Subscriber build() {
            return new Subscriber(renderer);
        }
    }

    /** no media is held here. */
    public void destroy() {
    }

    public BaseVideoRenderer getRenderer() {
        return renderer;
    }

    /**
     * With no renderer set, this throws NullPointerException in this stub, while the SDK falls
     * back to its default renderer.
     */
    public View getView() {
        return renderer.getView();
    }

    /** No media flows here, so there is no audio to switch. */
    public void setSubscribeToAudio(boolean subscribeToAudio) {
    }
}
