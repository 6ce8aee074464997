/*
 * Decodes a drawable resource into a bitmap and retries at coarser sampling when memory runs out;
 * null means every attempt failed.
 */
package com.drasario.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class Bitmaps {

    public static Bitmap loadBitmapSafety(int resDrId, Context context) {
        return loadBitmapSafety(resDrId, 1, context);
    }

    private static Bitmap loadBitmapSafety(int resDrId, int sampleSize, Context context) {
        Bitmap bitmap = null;
        BitmapFactory.Options ops = new BitmapFactory.Options();
        ops.inSampleSize = sampleSize;
        try {
            // Attempts run at sample sizes 1, 2, 3 and 4, so there are at most four decodes; any
            // other exception returns null at once.
            bitmap = BitmapFactory.decodeResource(context.getResources(), resDrId, ops);
        } catch (OutOfMemoryError e) {
            // retry with a larger sample size, up to 4
            if (sampleSize != 4) bitmap = loadBitmapSafety(resDrId, sampleSize + 1, context);
        } catch (Exception e) {
        }
        return bitmap;
    }

}
