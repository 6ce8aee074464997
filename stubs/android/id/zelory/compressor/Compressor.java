// Stand-in for Compressor 1.x: scales an image down and writes it as a JPEG in the cache dir.
package id.zelory.compressor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Compressor {

    private static final int MAX_WIDTH = 612;
    private static final int MAX_HEIGHT = 816;
    private static final int QUALITY = 80;

    private static Compressor sDefault;

    private final Context mContext;

    private Compressor(Context context) {
        mContext = context;
    }

    public static synchronized Compressor getDefault(Context context) {
        if (sDefault == null) {
            sDefault = new Compressor(context.getApplicationContext());
        }
        return sDefault;
    }

    public File compressToFile(File file) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        int sampleSize = 1;
        // Halves by powers of two until both sides fit: 4000×3000 gives sampleSize 8 and 500×375.
        // Compressor 1.x also scales to the exact bounds and honours the EXIF rotation; this stub
        // does neither.
        while (options.outWidth / sampleSize > MAX_WIDTH || options.outHeight / sampleSize > MAX_HEIGHT) {
            sampleSize *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (bitmap == null) {
            throw new IOException("cannot decode image " + file);
        }
        File out = new File(mContext.getCacheDir(), "compressed_" + file.getName());
        FileOutputStream stream = new FileOutputStream(out);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, stream);
        } finally {
            stream.close();
            bitmap.recycle();
        }
        return out;
    }
}
