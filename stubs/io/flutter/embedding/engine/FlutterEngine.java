// Stand-in for Flutter's engine (not served here): it holds only the Dart executor's messenger.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    /**
     * Flutter's engine is built from a Context, while this stub's needs none.
     */
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
