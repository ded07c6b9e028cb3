/*
 * Checks two savers that write images into the public Downloads directory under Robolectric:
 * Base64ImageManager decodes a base64 data URL, and HeifFormatManager turns an image file on disk
 * into a JPEG. Both are fed the same small PNG made here, so the saved bytes or the decoded width
 * can be compared with a known source. The assertions expect -1 when a file is written and 1 when
 * the input is empty or the source file does not exist.
 */
package com.ss.android.article.base.image.mutiformat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MultiFormatSaveTest {

    /** A base64 PNG data URL is saved as key.png and a decodable image file as key.jpg in Downloads; an empty payload and a missing file give 1 (not cached). */
    @Test
    public void savesBase64AndHeifToDownloads() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Grants write permission and reports external storage as mounted, so the savers see a
        // writable public directory.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A 6x4 bitmap gives a known width of 6, which must still hold after the conversion to
        // JPEG checked below.
        Bitmap bitmap = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        // NO_WRAP keeps the base64 text on one line, so the data URL has no line breaks in its
        // payload.
        String dataUrl = "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        assertTrue(Base64ImageManager.isBase64ImageUrl(dataUrl));
        assertEquals(-1, Base64ImageManager.getInstance().saveBase64ToSdcard(activity, "b64", dataUrl, true, true));
        // The PNG file must equal the source bytes exactly, so the payload is written as decoded
        // and not re-encoded.
        assertArrayEquals(png.toByteArray(), Files.readAllBytes(new File(downloads, "b64.png").toPath()));
        // The prefix alone has an empty payload, which gives 1 and writes no file.
        assertEquals(1, Base64ImageManager.getInstance().saveBase64ToSdcard(activity, "empty", "data:image/png;base64,", true, false));

        File source = new File(activity.getCacheDir(), "photo.img");
        try (FileOutputStream out = new FileOutputStream(source)) {
            out.write(png.toByteArray());
        }
        // The file holds PNG bytes, so it is not detected as HEIF, and the save is still expected
        // to produce a decodable JPEG.
        assertFalse(HeifFormatManager.isHeifFormat(source));
        assertEquals(-1, HeifFormatManager.getInstance().saveHeifToSdcard(activity, "heif", "https://image.example/p.heic", source, true, true));
        File jpg = new File(downloads, "heif.jpg");
        // The save returns before the JPEG is known to have bytes, so this polls the file length
        // every 20 ms for up to 3000 rounds.
        for (int i = 0; i < 3000 && jpg.length() == 0; i++) { // 60 s at least
            Thread.sleep(20);
        }
        // Width 6 is the width of the source bitmap, which shows the JPEG was decoded from the
        // same image.
        assertEquals(6, BitmapFactory.decodeFile(jpg.getPath()).getWidth());
        // The source file was never created, so nothing can be saved and the result is 1.
        assertEquals(1, HeifFormatManager.getInstance().saveHeifToSdcard(activity, "none", "https://image.example/p.heic",
                new File(activity.getCacheDir(), "missing"), false, false));
    }
}
