/* Stand-in for the Flutter engine (not the engine): ActivityControlSurface (short name
 * plugins.a.b_2): a(Activity, Lifecycle) attach, d() detach, a(Bundle) save, b(Bundle) restore. */
package io.flutter.embedding.engine.plugins.a;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.content.Intent;
import android.os.Bundle;

public interface b_2 {
    /** attachToActivity */
    void a(Activity activity, Lifecycle lifecycle);

    /** detachFromActivityForConfigChanges */
    void c();

    /** detachFromActivity */
    void d();

    /** onSaveInstanceState */
    void a(Bundle bundle);

    /** onRestoreInstanceState */
    void b(Bundle bundle);

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onNewIntent(Intent intent);

    void onUserLeaveHint();
}
