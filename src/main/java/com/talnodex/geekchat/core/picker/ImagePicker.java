/*
 * Provides the shared directory for picked images, and abstracts whatever starts the picking
 * activity. AttachmentImagePicker can then launch through any host; fromFragment supplies a
 * fragment-backed launcher.
 */
package com.talnodex.geekchat.core.picker;

import android.content.Context;
import android.content.Intent;
import android.support2.v4.app.Fragment;

import java.io.File;

/**
 * Where picked and made images are kept, and what starts the picking activity for a result.
 */
public abstract class ImagePicker {
    public abstract void startActivityForResult(Intent intent, int requestCode);

    /**
     * Creates the directory under the app's private files directory if it is absent, on every
     * call, and returns its absolute path.
     */
    public static String directory(Context context) {
        File directory = new File(context.getFilesDir(), "talkchain_images");
        directory.mkdirs();
        return directory.getAbsolutePath();
    }

    /**
     * Results of intents started this way come back to the fragment's onActivityResult, which must
     * forward them.
     */
    public static ImagePicker fromFragment(final Fragment fragment) {
        return new ImagePicker() {
            @Override
            public void startActivityForResult(Intent intent, int requestCode) {
                fragment.startActivityForResult(intent, requestCode);
            }
        };
    }
}
