/*
 * Callbacks of AttachmentImagePicker: either a copied image's path or an error message.
 */
package com.talnodex.geekchat.core.picker.core;

public interface OnPickImageHandler {
    void onPickImageFile(String path);

    void onPickError(String message);
}
