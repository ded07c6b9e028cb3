package com.ss.android.image;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.ss.android.init.tasks.BDFrescoInitTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AsyncImageViewTest {

    /** Fresco is set up by its init task; setUrl builds a controller, and the last URL is kept so a repeat is skipped. */
    @Test
    public void setUrlBuildsController() throws Exception {
        // a device gives every app a native library folder; Robolectric leaves it unset
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir =
                RuntimeEnvironment.getApplication().getApplicationInfo().dataDir + "/lib";
        if (!Fresco.hasBeenInitialized()) {
            new BDFrescoInitTask().run();
        }
        assertTrue(Fresco.hasBeenInitialized());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AsyncImageView view = new AsyncImageView(activity);
        activity.setContentView(view);
        view.setUrl("https://image.example/sample.png");
        DraweeController first = view.getController();
        assertNotNull(first);
        assertTrue(view.isRepeatRequest("https://image.example/sample.png"));
        view.setUrl("https://image.example/other.png");
        assertTrue(view.isRepeatRequest("https://image.example/other.png"));
        assertFalse(view.isRepeatRequest("https://image.example/sample.png"));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
