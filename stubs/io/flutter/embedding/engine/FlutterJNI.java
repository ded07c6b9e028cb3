/* Stand-in for the Flutter engine (not the engine): the native side of one v2 engine. The in-house
 * build takes a replacement kernel (dill) file through updateNative before Dart starts. */
package io.flutter.embedding.engine;

public class FlutterJNI {
    private String dillPath;
    private boolean attached = true;

    /** The kernel file the next Dart run loads. */
    public void updateNative(String dillPath) {
        this.dillPath = dillPath;
    }

    public String getDillPath() {
        return dillPath;
    }

    public boolean isAttached() {
        return attached;
    }

    public void detachFromNativeAndReleaseResources() {
        attached = false;
    }
}
