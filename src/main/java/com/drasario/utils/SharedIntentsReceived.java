package com.drasario.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.drasario.WapoApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns the Uri of an image shared into the app into a local file path.
 */
public class SharedIntentsReceived {

    /**
     * A file Uri gives its path. A content Uri gives the media store's file path when there is
     * one, else the content is copied into the cache directory and that copy's path is returned.
     * Returns null when the content cannot be read.
     */
    public static String getFilePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(0);
                if (path != null && new File(path).canRead()) {
                    return path;
                }
            }
        } catch (Exception e) {
            Log.i(WapoApplication.getTag(), "Shared Uri has no media store path: " + uri);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        try {
            File copy = File.createTempFile("shared", ".jpg", context.getCacheDir());
            InputStream in = context.getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(copy);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                in.close();
                out.close();
            }
            return copy.getAbsolutePath();
        } catch (Exception e) {
            Log.e(WapoApplication.getTag(), "Could not read shared Uri " + uri, e);
            return null;
        }
    }
}
