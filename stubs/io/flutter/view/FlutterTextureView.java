/* Stand-in for the Flutter engine (not the engine): the in-house texture-backed v1 view; same API as
 * FlutterView (nothing is drawn either way). */
package io.flutter.view;

import android.content.Context;
import android.util.AttributeSet;

public class FlutterTextureView extends FlutterView {

    /** Provider of the activity's FlutterTextureView. */
    public interface b_2 {
        FlutterTextureView getFlutterView();
    }

    public FlutterTextureView(Context context) {
        super(context);
    }

    public FlutterTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlutterTextureView(Context context, AttributeSet attrs, c_2 nativeView) {
        super(context, attrs, nativeView);
    }
}
