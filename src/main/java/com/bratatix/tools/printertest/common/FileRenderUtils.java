package com.bratatix.tools.printertest.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

/**
 * Renders files into bitmaps for on-screen previews.
 */
public class FileRenderUtils {
    private static final String TAG = "FileRenderUtils";

    /**
     * Decodes the image file at path so that its longer side is at most maxSize. The file is
     * first decoded at a power-of-two reduction that keeps the longer side at least maxSize, then
     * scaled down the rest of the way. Returns null if the file cannot be decoded.
     */
    public static Bitmap getImageFilePreviewBitmap(String path, int maxSize) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }

            int longerSide = Math.max(options.outWidth, options.outHeight);
            int sampleSize = 1;
            while (longerSide / (sampleSize * 2) >= maxSize) {
                sampleSize *= 2;
            }

            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            if (bitmap == null) {
                return null;
            }

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            if (Math.max(width, height) > maxSize) {
                double scale = (double) maxSize / Math.max(width, height);
                int scaledWidth = Math.max(1, (int) Math.round(width * scale));
                int scaledHeight = Math.max(1, (int) Math.round(height * scale));
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
                if (scaled != bitmap) {
                    bitmap.recycle();
                }
                bitmap = scaled;
            }
            return bitmap;
        } catch (Throwable t) {
            Log.e(TAG, "getImageFilePreviewBitmap: " + t);
            return null;
        }
    }
}
