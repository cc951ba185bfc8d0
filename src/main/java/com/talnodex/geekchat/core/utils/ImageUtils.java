package com.talnodex.geekchat.core.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.talnodex.geekchat.core.utils.logs.L;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class ImageUtils {
    private ImageUtils() {
    }

    /** Writes the bitmap as a PNG named name in directory; returns its path, or null on failure. */
    public static String saveBitmap(Bitmap bitmap, String directory, String name) {
        // ".png" is appended, so name comes without an extension. An existing file of that name is
        // overwritten.
        File file = new File(directory, name + ".png");
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                // PNG is lossless, so the quality value has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            L.e(e);
            return null;
        }
    }

    /** The largest power of two that keeps both sides at or above the requested size. */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // Example: 4000x3000 with 1000x1000 requested. Size 2 gives 2000x1500 and passes; size 4
        // would give 1000x750, so the answer is 2.
        while (options.outHeight / (inSampleSize * 2) >= reqHeight
                && options.outWidth / (inSampleSize * 2) >= reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
