package com.ss.android.image;

import static org.robolectric.Shadows.shadowOf;
import android.net.Uri;
import android.os.Looper;
import com.draberen.start.HostNativeMemory;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.request.ImageRequest;
import com.ss.android.init.tasks.BDFrescoInitTask;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostNativeMemory.class)
public class DbgFrescoTest {
    @Test
    public void dbg() throws Exception {
        stub.server.StubServer.start();
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir =
                RuntimeEnvironment.getApplication().getApplicationInfo().dataDir + "/lib";
        new BDFrescoInitTask().run();
        DataSource<?> ds = Fresco.getImagePipeline().fetchDecodedImage(ImageRequest.fromUri(Uri.parse("https://image.example/sample.png")), new TTNewCallerContext());
        for (int i = 0; i < 100 && !ds.isFinished(); i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
        System.out.println("DBG finished=" + ds.isFinished() + " result=" + ds.getResult() + " fail=" + ds.getFailureCause());
        if (ds.getFailureCause() != null) ds.getFailureCause().printStackTrace(System.out);
        for (Thread t : Thread.getAllStackTraces().keySet()) { StackTraceElement[] st = t.getStackTrace(); if (t.getName().contains("Fresco") || t.getName().contains("Frsc")) { System.out.println("T " + t.getName()); for (int k=0;k<Math.min(12, st.length);k++) System.out.println("   " + st[k]); } }
    }
}
