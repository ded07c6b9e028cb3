/*
 * Tests AsyncImageView on top of Fresco, started by TestAnimations.startFresco. The first test
 * checks that setUrl builds a DraweeController and that isRepeatRequest matches only the most
 * recent URL. The second test serves a three-frame GIF built by TestAnimations through StubServer
 * and waits for Fresco to decode it, with native graphics and the HostFresco and HostAnimated
 * shadows listed in Config.
 */
package com.ss.android.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.os.Looper;

import com.draberen.start.HostAnimated;
import com.draberen.start.HostFresco;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.fresco.animation.drawable.AnimatedDrawable2;
import com.facebook.imagepipeline.image.ImageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AsyncImageViewTest {

    /** Fresco is set up by its init task; setUrl builds a controller, and the last URL is kept so a repeat is skipped. */
    @Test
    public void setUrlBuildsController() throws Exception {
        TestAnimations.startFresco();
        assertTrue(Fresco.hasBeenInitialized());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AsyncImageView view = new AsyncImageView(activity);
        // The view is attached to the activity before a URL is set, as it would be in a layout.
        activity.setContentView(view);
        view.setUrl("https://image.example/sample.png");
        DraweeController first = view.getController();
        assertNotNull(first);
        // The URL just set counts as a repeat.
        assertTrue(view.isRepeatRequest("https://image.example/sample.png"));
        view.setUrl("https://image.example/other.png");
        assertTrue(view.isRepeatRequest("https://image.example/other.png"));
        // Only the most recent URL is remembered, so the earlier one is no longer a repeat.
        assertFalse(view.isRepeatRequest("https://image.example/sample.png"));
        // Runs any work the controller posted to the main thread before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An animated GIF from the stand-in CDN is decoded by Fresco: the listener gets the final image with all its frames. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = {HostFresco.NativeMemory.class, HostFresco.NativeTranscoder.class, HostAnimated.Gif.class, HostAnimated.GifFrames.class})
    public void showsAnimatedGif() throws Exception {
        stub.server.StubServer.start();
        TestAnimations.startFresco();
        // The GIF is written where StubServer serves data, at the path of the URL requested below.
        File served = stub.server.StubServer.data("image/view-test.gif");
        // Three frames (red, green and blue), so the decoded drawable should report a frame count
        // of 3.
        Files.write(served.toPath(), TestAnimations.gif(Color.RED, Color.GREEN, Color.BLUE));
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            AsyncImageView view = new AsyncImageView(activity);
            activity.setContentView(view);
            Image image = new Image();
            image.url = "https://image.example/view-test.gif";
            // One slot holds either the final Animatable or the failure's Throwable, whichever
            // callback fires first.
            final Object[] result = new Object[1];
            view.setImage(image, new BaseControllerListener<ImageInfo>() {
                @Override
                public void onFinalImageSet(String id, ImageInfo info, Animatable anim) {
                    result[0] = anim;
                }

                @Override
                public void onFailure(String id, Throwable t) {
                    result[0] = t;
                }
            });
            // Idling the main looper each round lets callbacks posted to the main thread run; the
            // loop stops at the first result or after 2400 rounds of 25 ms.
            for (int i = 0; i < 2400 && result[0] == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
            }
            // The message is the result's string form, so a failure shows the Throwable that
            // arrived instead.
            assertTrue(String.valueOf(result[0]), result[0] instanceof AnimatedDrawable2);
            assertEquals(3, ((AnimatedDrawable2) result[0]).getFrameCount());
        } finally {
            // The served file is deleted in finally, so it does not stay behind whether the test
            // passes or fails.
            served.delete();
        }
    }
}
