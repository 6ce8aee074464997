/*
 * Decodes a photo from a file path, re-encodes it as JPEG at quality 85 and writes the bytes into
 * an app-private file, returning whether the write finished. processPhoto first reads only the
 * bounds, then decodes with a sample size chosen from the width when the photo is larger than 1920
 * by 2880. It then asks degreesToRotate for the EXIF angle and turns the bitmap upright before
 * compressing it. Out-of-memory errors while decoding or rotating get one retry after a
 * garbage-collection request, and a second failure ends the call with false.
 */
package com.drasario.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import com.drasario.WapoApplication;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class PhotoProcessing {

    /**
     * Returns true only when the output file was written. It returns false if the bounds can't be
     * read, if decoding or rotating fails twice, or if the write throws.
     */
    public static Boolean processPhoto(String selectedImagePath, String outputImageFilename, int photoNumber, Context context) {

        // Stays false on every early return, so only a completed write further down makes the
        // result true.
        Boolean didProcess = false;

        int heightMax = 2880;
        int widthMax = 1920;

        BitmapFactory.Options o = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile allocates no pixels and only fills outWidth and
        // outHeight, which are -1 when the file can't be decoded.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(selectedImagePath, o);

        if (o.outWidth != -1) {

            int width = o.outWidth;
            int height = o.outHeight;

            boolean fitsWithinMax = (width <= widthMax && height <= heightMax) ? true : false;

            // The sample size comes from width alone. Example: 4000x3000 doesn't fit, 4000/1920 =
            // 2.08 rounds to 2, giving a decode of about 2000x1500. A value of 0 means no
            // subsampling, and BitmapFactory rounds other values down to a power of two, so 3 acts
            // as 2.
            int scale = fitsWithinMax ? 0 : Math.round((float)width / widthMax);

            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 takes two bytes per pixel and has no alpha, which is half the memory of
            // ARGB_8888.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inSampleSize = scale;
            Bitmap originalPhoto = null;
            try {
                originalPhoto = BitmapFactory.decodeFile(selectedImagePath, options);
            } catch (OutOfMemoryError e) {
                // Requests a collection and decodes once more with the same options; if that also
                // fails, the bitmap stays null.
                System.gc();
                try {
                    originalPhoto = BitmapFactory.decodeFile(selectedImagePath, options);
                } catch (OutOfMemoryError e2) {
                    System.gc();
                }
            }
            if (originalPhoto == null) {
                return didProcess;
            }

            int degreesToRotate = PhotoProcessing.degreesToRotate(selectedImagePath);

            byte[] fileBytes = null;

            // Rotate if necessary
            if (degreesToRotate != 0) {
                Bitmap rotatedPhoto = null;

                Matrix m = new Matrix();
                // Scaling by 1 leaves a pure rotation; for 90 and 270 degrees, the new bitmap's
                // width and height are swapped.
                m.postScale(1, 1);
                m.postRotate(degreesToRotate);

                try {
                    rotatedPhoto = Bitmap.createBitmap(originalPhoto, 0, 0, originalPhoto.getWidth(), originalPhoto.getHeight(), m, true);
                } catch (OutOfMemoryError e) {
                    System.gc();
                    try {
                        rotatedPhoto = Bitmap.createBitmap(originalPhoto, 0, 0, originalPhoto.getWidth(), originalPhoto.getHeight(), m, true);
                    } catch (OutOfMemoryError e2) {
                        Log.e(WapoApplication.getTag(), "Memory error: " + e.getLocalizedMessage());
                    }
                }
                if (rotatedPhoto == null) {
                    return didProcess;
                }
                ByteArrayOutputStream bos2 = new ByteArrayOutputStream();
                rotatedPhoto.compress(Bitmap.CompressFormat.JPEG, 85, bos2);
                fileBytes = bos2.toByteArray();
            }
            else {
                ByteArrayOutputStream bos1 = new ByteArrayOutputStream();
                originalPhoto.compress(Bitmap.CompressFormat.JPEG, 85, bos1);
                fileBytes = bos1.toByteArray();
            }

            // save to internal storage
            try {
                // MODE_PRIVATE replaces any existing file of that name. try-with-resources closes
                // the stream before success is recorded, and an error from either write or close
                // reaches the catch with the result still false.
                try (FileOutputStream outputStream = context.openFileOutput(outputImageFilename, Context.MODE_PRIVATE)) {
                    outputStream.write(fileBytes);
                }
                didProcess = true;
            } catch (Exception e) {
                Log.e(WapoApplication.getTag(), "There was a problem saving the file to internal storage");
                Log.e(WapoApplication.getTag(), e.getMessage());
            }

        }
        else {
            Log.e(WapoApplication.getTag(), "There was an error getting the image bounds: " + selectedImagePath);
        }

        return didProcess;
    }

    /**
     * Maps the EXIF orientation tag to clockwise degrees. It gives 90, 180 or 270 for the three
     * rotation values, and 0 for normal, a missing tag, a mirrored value or an unreadable file.
     */
    private static int degreesToRotate(String selectedImagePath) {

        int orientation = 0;
        int degreesToRotate = 0;

        try {
            ExifInterface exif = new ExifInterface(selectedImagePath);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation != -1) {
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        degreesToRotate = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        degreesToRotate = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        degreesToRotate = 270;
                        break;
                    case ExifInterface.ORIENTATION_NORMAL:
                        degreesToRotate = 0;
                        break;
                    default:
                        degreesToRotate = 0;
                }
            }
            else {
                Log.e(WapoApplication.getTag(), "ORIENTATION IS INVALID");
            }
        } catch (IOException e) {
            Log.e(WapoApplication.getTag(), "ORIENTATION ERROR :-( " + e);
        }
        return degreesToRotate;
    }
}
