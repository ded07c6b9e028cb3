/*
 * Bitmap helpers that downscale an image file to a bounding box, crop the result to a centered
 * square, and classify image strings and URLs. compressImage reads the file's bounds first,
 * computes a target size, decodes with a sample size from calculateInSampleSize, redraws onto a
 * bitmap of the target size, then applies the EXIF rotation. getCompressedSquareBitmap crops that
 * result. Decoding goes through TTBitmapFactoryHook, and out-of-memory errors during decoding or
 * bitmap creation return null.
 */
package com.ss.android.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;

import com.bytedance.common.utility.StringUtils;

import java.io.File;
import java.io.IOException;

public class ImageUtils
{

    public ImageUtils()
    {
    }

    /**
     * Starts from the smaller of the rounded height and width ratios, which the loop may raise.
     * Example: a 1000x1000 source for 300x900 gives ratios 1 and 3, so it starts at 1; 1,000,000
     * pixels exceeds 540,000, so the size grows to 2, where 250,000 fits. A ratio that rounds to 0
     * divides to infinity on the first check, so the result still ends at 1 or more.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        int outHeight = options.outHeight;
        int outWidth = options.outWidth;
        int sampleSize;
        if (outHeight <= reqHeight && outWidth <= reqWidth)
        {
            sampleSize = 1;
        } else
        {
            int heightRatio = Math.round((float)outHeight / reqHeight);
            int widthRatio = Math.round((float)outWidth / reqWidth);
            if (heightRatio < widthRatio)
            {
                sampleSize = heightRatio;
            } else
            {
                sampleSize = widthRatio;
            }
        }
        // grow the sample size until the decoded pixel count is at most twice the requested one
        float totalPixels = outWidth * outHeight;
        float maxPixels = reqWidth * reqHeight * 2;
        for (; totalPixels / (sampleSize * sampleSize) > maxPixels; sampleSize++) { }
        return sampleSize;
    }

    public static Bitmap compressImage(String path, float maxWidth, float maxHeight, boolean fitInside)
    {
        return compressImage(path, maxWidth, maxHeight, fitInside, false);
    }

    public static Bitmap compressImage(String path, float maxWidth, float maxHeight, boolean fitInside, boolean enlargeScale)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // first pass only reads the image bounds
        options.inJustDecodeBounds = true;
        TTBitmapFactoryHook.decodeFile(path, options);
        int targetHeight = options.outHeight;
        int targetWidth = options.outWidth;
        // Bounds of zero or less mean the file could not be read or decoded.
        if (targetHeight <= 0 || targetWidth <= 0)
        {
            return null;
        }
        float sourceWidth = targetWidth;
        float sourceHeight = targetHeight;
        float sourceRatio = sourceWidth / sourceHeight;
        float maxRatio = maxWidth / maxHeight;
        // fitInside shrinks the image so both sides fit within the box while keeping its aspect
        // ratio: 4000x3000 into 1000x1000 has ratio 1.33, above 1, giving 1000x750. Images already
        // inside the box keep their own size.
        if (fitInside)
        {
            if (sourceHeight > maxHeight || sourceWidth > maxWidth)
            {
                if (sourceRatio < maxRatio)
                {
                    targetWidth = (int)(maxHeight / sourceHeight * sourceWidth);
                    targetHeight = (int)maxHeight;
                } else if (sourceRatio > maxRatio)
                {
                    targetHeight = (int)(maxWidth / sourceWidth * sourceHeight);
                    targetWidth = (int)maxWidth;
                } else
                {
                    targetHeight = (int)maxHeight;
                    targetWidth = (int)maxWidth;
                }
            }
        } else if (sourceHeight > maxHeight || sourceWidth > maxWidth)
        {
            // Otherwise the scale covers the box: the same 4000x3000 source becomes 1333x1000,
            // with one side on the limit and the other over it.
            if (sourceRatio < maxRatio)
            {
                targetHeight = (int)(maxWidth / sourceWidth * sourceHeight);
                targetWidth = (int)maxWidth;
            } else if (sourceRatio > maxRatio)
            {
                targetWidth = (int)(maxHeight / sourceHeight * sourceWidth);
                targetHeight = (int)maxHeight;
            } else
            {
                targetHeight = (int)maxHeight;
                targetWidth = (int)maxWidth;
            }
        }
        // A very thin source can truncate to zero here: 10000x1 fitted into 100x100 gives a height
        // of 0.
        if (targetHeight <= 0 || targetWidth <= 0)
        {
            return null;
        }
        options.inSampleSize = calculateInSampleSize(options, targetWidth, targetHeight);
        options.inJustDecodeBounds = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inTempStorage = new byte[16384];
        Bitmap decoded;
        try
        {
            decoded = TTBitmapFactoryHook.decodeFile(path, options);
        }
        catch (OutOfMemoryError outofmemoryerror)
        {
            return null;
        }
        if (decoded == null)
        {
            return null;
        }
        float width = targetWidth;
        // After a full decode, options.outWidth and outHeight hold the sampled bitmap's size, so
        // these scales map the decoded bitmap onto the exact target.
        float scaleX = width / options.outWidth;
        float height = targetHeight;
        float scaleY = height / options.outHeight;
        float centerX = width / 2.0F;
        float centerY = height / 2.0F;
        Matrix matrix = new Matrix();
        // enlargeScale adds half a pixel to each target side before dividing, so the drawn image
        // slightly overshoots the target instead of falling just short.
        if (enlargeScale)
        {
            scaleX = (width + 0.5F) / options.outWidth;
            scaleY = (height + 0.5F) / options.outHeight;
        }
        matrix.setScale(scaleX, scaleY, centerX, centerY);
        Bitmap result;
        try
        {
            result = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        }
        catch (OutOfMemoryError outofmemoryerror)
        {
            return null;
        }
        Canvas canvas = new Canvas(result);
        canvas.setMatrix(matrix);
        // The decoded bitmap is centered on the target's center, and the matrix scales it about
        // that point. Paint flag 2 is FILTER_BITMAP_FLAG, which smooths the scaling. Only result
        // is kept afterwards, so the decoded bitmap is recycled.
        canvas.drawBitmap(decoded, centerX - decoded.getWidth() / 2, centerY - decoded.getHeight() / 2, new Paint(2));
        decoded.recycle();
        // rotate according to the EXIF orientation
        try
        {
            // Orientation codes 6, 3 and 8 rotate by 90, 180 and 270 degrees; any other code keeps
            // an identity matrix. If the EXIF data can't be read, the IOException leaves result
            // unrotated.
            int orientation = (new ExifInterface(path)).getAttributeInt("Orientation", 0);
            Matrix rotation = new Matrix();
            if (orientation == 6)
            {
                rotation.postRotate(90F);
            } else if (orientation == 3)
            {
                rotation.postRotate(180F);
            } else if (orientation == 8)
            {
                rotation.postRotate(270F);
            }
            result = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), rotation, true);
        }
        catch (IOException ioexception)
        {
            ioexception.printStackTrace();
        }
        return result;
    }

    public static Bitmap getCompressedSquareBitmap(String path, float maxWidth, float maxHeight)
    {
        return getCompressedSquareBitmap(path, maxWidth, maxHeight, false);
    }

    /**
     * Uses compressImage's cover mode, then crops a centered square whose side is the shorter
     * edge: a 1333x1000 result gives a 1000 square starting at x 166. A null from compressImage is
     * passed through.
     */
    public static Bitmap getCompressedSquareBitmap(String path, float maxWidth, float maxHeight, boolean enlargeScale)
    {
        Bitmap bitmap = compressImage(path, maxWidth, maxHeight, false, enlargeScale);
        int size;
        if (bitmap == null)
        {
            bitmap = null;
        } else
        {
            if (bitmap.getHeight() > bitmap.getWidth())
            {
                size = bitmap.getWidth();
            } else
            {
                size = bitmap.getHeight();
            }
            try
            {
                bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
            }
            catch (OutOfMemoryError outofmemoryerror)
            {
                return null;
            }
        }
        return bitmap;
    }

    /**
     * Builds a path in a folder under external storage, creating the folder on demand and naming
     * the file by the current millisecond time with a .jpg suffix. No file is written.
     */
    public static String getFilename()
    {
        File file = new File(Environment.getExternalStorageDirectory().getPath(), "MyFolder/Images");
        if (!file.exists())
        {
            file.mkdirs();
        }
        return (new StringBuilder()).append(file.getAbsolutePath()).append("/").append(System.currentTimeMillis()).append(".jpg").toString();
    }

    /**
     * Takes the text between the 11-character data URI prefix and ";base64", accepting only jpg,
     * jpeg, png, bmp and gif. For "data:image/png;base64,AAA" the marker sits at 14, giving png; a
     * missing marker, or one at or before position 11, gives unknown. content must not be null.
     */
    public static String getBase64ImgType(String content) {
        int index = content.indexOf(";base64");
        if (index <= "data:image/".length())
            return "unknown";
        String type = content.substring("data:image/".length(), index);
        switch (type) {
            case "jpg":
            case "jpeg":
            case "png":
            case "bmp":
            case "gif":
                return type;
            default:
                return "unknown";
        }
    }


    public static boolean isUrl(String url)
    {
        String lowerUrl = null;
        if (url != null)
        {
            lowerUrl = url.toLowerCase();
        }
        return lowerUrl != null && (lowerUrl.startsWith("http://") || lowerUrl.startsWith("https://"));
    }

    /**
     * True only for an http or https URI whose authority ends with one of the three listed domain
     * suffixes; the match is on the end of the authority string alone.
     */
    public static boolean isEquivalentHostTTImgUri(Uri uri) {
        if (uri != null) {
            String scheme = uri.getScheme();
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                String host = uri.getAuthority();
                if (host != null && 
                (host.endsWith("byteimg.com") || host.endsWith("pstatp.com") || host.endsWith("bytecdn.cn")))
                {
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    /**
     * Empty input and parse exceptions both give false; otherwise the result is the same as for
     * the parsed Uri.
     */
    public static boolean isEquivalentHostTTImgUrl(String url) {
        if (!StringUtils.isEmpty(url))
        {
            Uri uri;
            try {
                uri = Uri.parse(url);
            } catch (Exception e) {
                return false;
            }
            return isEquivalentHostTTImgUri(uri);
        } else {
            return false;
        }
    }
}
