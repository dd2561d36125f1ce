package com.bratatix.tools.printertest.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.InputStream;

/**
 * Small bitmap helpers.
 */
public class ImageUtils {
    private static final String TAG = "ImageUtils";

    /**
     * Scales bitmap to the given width, with the height kept in proportion (rounded, at least 1).
     */
    public static Bitmap scaleImageToWidth(Bitmap bitmap, int width) {
        int height = (int) Math.round((double) bitmap.getHeight() * width / bitmap.getWidth());
        if (height < 1) {
            height = 1;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Decodes the named file from the app's assets; null on failure.
     */
    public static Bitmap getImageFromAssetsFile(Context context, String fileName) {
        try (InputStream in = context.getAssets().open(fileName)) {
            return BitmapFactory.decodeStream(in);
        } catch (Throwable t) {
            Log.e(TAG, "getImageFromAssetsFile: " + t);
            return null;
        }
    }
}
