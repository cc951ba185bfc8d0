/*
 * Starts a system picker for any image through the given launcher. Once the host forwards the
 * activity result, it copies the chosen content into a uniquely named file in the picker
 * directory. It then reports that file's path, or an error, to the handler. The required order is
 * pick() first, then onActivityResult with whatever the host receives.
 */
package com.talnodex.geekchat.core.picker;

import android.app.Activity;
import android.content.Intent;

import com.talnodex.geekchat.core.picker.core.OnPickImageHandler;
import com.talnodex.geekchat.core.utils.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Lets the user pick an image and copies it into the picker directory for attaching.
 */
public class AttachmentImagePicker {
    /**
     * The request code that onActivityResult matches; results with any other code are ignored.
     */
    static final int REQUEST_PICK_IMAGE = 7301;

    private final Activity activity;
    private final OnPickImageHandler handler;
    /**
     * Starts the intent from a fragment or other host, so the result reaches that host, which must
     * pass it on.
     */
    private final ImagePicker launcher;

    public AttachmentImagePicker(Activity activity, OnPickImageHandler handler, ImagePicker launcher) {
        this.activity = activity;
        this.handler = handler;
        this.launcher = launcher;
    }

    public void pick() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE);
        launcher.startActivityForResult(intent, REQUEST_PICK_IMAGE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks, other request codes and results without a content URI return here
        // without calling the handler.
        if (requestCode != REQUEST_PICK_IMAGE || resultCode != Activity.RESULT_OK || data == null
                || data.getData() == null) {
            return;
        }
        // A random UUID name keeps repeated picks from overwriting each other.
        File file = new File(ImagePicker.directory(activity), "attachment_" + UUID.randomUUID());
        try {
            // Any failure while opening or copying, including runtime ones, goes to onPickError
            // instead of escaping.
            AppUtils.copy(activity.getContentResolver().openInputStream(data.getData()), new FileOutputStream(file));
            handler.onPickImageFile(file.getAbsolutePath());
        } catch (IOException | RuntimeException e) {
            // String.valueOf turns a null exception message into the text "null".
            handler.onPickError(String.valueOf(e.getMessage()));
        }
    }
}
