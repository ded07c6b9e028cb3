/* Stand-in for the Flutter engine (not the engine): the host's arch Lifecycle handed to v2 plugins. */
package io.flutter.embedding.engine.plugins.lifecycle;

import android.arch.lifecycle.Lifecycle;

public class HiddenLifecycleReference {
    private final Lifecycle lifecycle;

    public HiddenLifecycleReference(Lifecycle lifecycle) {
        this.lifecycle = lifecycle;
    }

    public Lifecycle getLifecycle() {
        return lifecycle;
    }
}
