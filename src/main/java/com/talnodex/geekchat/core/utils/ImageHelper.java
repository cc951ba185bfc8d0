/*
 * Shows an avatar: a null or empty URL sets the placeholder drawable at once, and any other URL
 * goes to the Universal Image Loader singleton.
 */
package com.talnodex.geekchat.core.utils;

import android.text.TextUtils;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.talnodex.geekchat.core.R;

public final class ImageHelper {
    private ImageHelper() {
    }

    public static void displayAvatarImage(String url, ImageView imageView) {
        if (TextUtils.isEmpty(url)) {
            imageView.setImageResource(R.drawable.talkchain_avatar_placeholder);
        } else {
            ImageLoader.getInstance().displayImage(url, imageView);
        }
    }
}
