package com.bratatix.tools.printertest.common;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Helpers for content handed to the app as a Uri (picked files, shared files).
 */
public class UriUtils {
    private static final String TAG = "UriUtils";

    /**
     * The intent's data Uri, or else the Uri in its EXTRA_STREAM extra (as sent by ACTION_SEND);
     * null if it carries neither.
     */
    @SuppressWarnings("deprecation") // The typed getParcelableExtra needs API 33.
    public static Uri GetIntentDataUri(Intent intent) {
        Uri uri = intent.getData();
        if (uri == null) {
            Parcelable stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (stream instanceof Uri) {
                uri = (Uri) stream;
            }
        }
        return uri;
    }

    /**
     * The display name the content provider gives for uri, or else the last path segment of the
     * Uri; null on failure.
     */
    public static String GetUriName(Context context, Uri uri) {
        try {
            String name = null;
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (index >= 0) {
                        name = cursor.getString(index);
                    }
                }
            }
            if (name == null || name.isEmpty()) {
                name = uri.getLastPathSegment();
            }
            return name;
        } catch (Throwable t) {
            Log.e(TAG, "GetUriName: " + t);
            return null;
        }
    }

    /**
     * All bytes of the content behind uri; null on failure.
     */
    public static byte[] ReadFileBytesFromUri(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                Log.e(TAG, "ReadFileBytesFromUri: cannot open " + uri);
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } catch (Throwable t) {
            Log.e(TAG, "ReadFileBytesFromUri: " + t);
            return null;
        }
    }
}
