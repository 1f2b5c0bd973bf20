// Stand-in for Flutter's messenger (not served here): it joins the native channels to a Dart side
// that a caller plays in the same process.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    /** What the native side sent to Dart with invokeMethod, in order. */
    public final List<MethodCall> heard = new ArrayList<>();

    /** Dart side: sends a call to the channel's handler; like Flutter, a second reply throws. */
    public void send(String channel, MethodCall call, MethodChannel.Result reply) {
        // A channel with no handler throws NullPointerException in this stub, while in Flutter the
        // Dart side gets an empty reply instead.
        handlers.get(channel).onMethodCall(call, new MethodChannel.Result() {
            private boolean replied;

            private void once() {
                if (replied) throw new IllegalStateException("Reply already submitted");
                replied = true;
            }

            @Override
            public void success(Object result) {
                once();
                reply.success(result);
            }

            @Override
            public void notImplemented() {
                once();
                reply.notImplemented();
            }
        });
    }
}
