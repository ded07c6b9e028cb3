package com.ss.android.image;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.ss.android.init.tasks.BDFrescoInitTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AsyncImageViewTest {

    /** Fresco set up by its init task; AsyncImageView fetches a URL from the image server into the disk cache. */
    @Test
    public void setUrlLoadsImage() throws Exception {
        StubServer.start();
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
        String url = "https://image.example/sample.png";
        view.setUrl(url);
        for (int i = 0; i < 300 && FrescoUtils.getCachedImageOnDisk(android.net.Uri.parse(url)) == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(StubServer.requestsFor("image.example").toString(), FrescoUtils.getCachedImageOnDisk(android.net.Uri.parse(url)) != null);
    }
}
