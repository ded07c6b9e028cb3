/*
 * Drives a BusinessAsyncImageView through Fresco for one image that loads and one that is missing.
 * Each load builds an Image with business data, hands it to setImage with a listener, and pumps
 * the main looper until the listener fills its result slot. The Image's trace data is then
 * checked: a successful load is reported and marked shown, with the fetched type and size, and a
 * failed load is reported but not shown.
 */
package com.ss.android.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Animatable;
import android.os.Looper;

import com.draberen.start.HostFresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.imagepipeline.image.ImageInfo;
import com.ss.android.image.event.ImageTraceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;

/**
 * Native graphics mode lets Fresco decode into real bitmaps, and the two HostFresco shadows
 * replace those native classes in the test JVM.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {HostFresco.NativeMemory.class, HostFresco.NativeTranscoder.class})
public class BusinessAsyncImageViewTest {

    /** An image from the stand-in CDN is fetched and decoded by Fresco; the business trace is reported with the fetcher's size and type; a missing image reports a failed trace. */
    @Test
    public void loadsImageAndReportsTrace() throws Exception {
        stub.server.StubServer.start();
        // Fresco has to be initialized before the view is built; startFresco runs the app's init
        // task only if Fresco is not yet up.
        TestAnimations.startFresco();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BusinessAsyncImageView view = new BusinessAsyncImageView(activity);
        // Attaching the view to a set-up activity gives it a window, as it would have on screen.
        activity.setContentView(view);

        Object[] ok = load(view, "https://image.example/sample.png");
        ImageTraceManager.ImageTraceBusinessData data = (ImageTraceManager.ImageTraceBusinessData) ok[0];
        // The decoded sample image is 8 pixels wide.
        assertEquals(8, ((ImageInfo) ok[1]).getWidth());
        assertTrue(data.hasReport && data.showInScreen);
        assertEquals("PNG", data.imageType);
        // The file size is kept as text, not as a number.
        assertEquals("74", data.fileSize);

        // The same view is reused, but load builds a new Image, so this trace belongs to the
        // missing image alone.
        Object[] bad = load(view, "https://image.example/missing.png");
        data = (ImageTraceManager.ImageTraceBusinessData) bad[0];
        assertTrue(bad[1] instanceof Throwable);
        assertTrue(data.hasReport);
        assertFalse(data.showInScreen);
    }

    // Returns a pair: the Image's trace data, then either the final ImageInfo or the failure's
    // Throwable.
    private static Object[] load(BusinessAsyncImageView view, String url) throws Exception {
        Image image = new Image();
        image.url = url;
        Image.UrlItem item = new Image.UrlItem();
        item.url = url;
        // The list holds one item with the same URL as the image itself.
        image.url_list = Collections.singletonList(item);
        image.setBusinessData("feed", 1, "test", image.url_list);
        // A one-slot array lets the anonymous listener hand its result back; whichever callback
        // fires ends the wait loop.
        final Object[] result = new Object[1];
        view.setImage(image, new BaseControllerListener<ImageInfo>() {
            @Override
            public void onFinalImageSet(String id, ImageInfo info, Animatable anim) {
                result[0] = info;
            }

            @Override
            public void onFailure(String id, Throwable t) {
                result[0] = t;
            }
        });
        // The main looper is idled before each sleep so Fresco's posted callbacks can run.
        for (int i = 0; i < 2400 && result[0] == null; i++) { // 60 s at least
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // The URL is the failure message, naming which load timed out.
        assertNotNull(url, result[0]);
        return new Object[]{image.getImageTraceBusinessData(), result[0]};
    }
}
