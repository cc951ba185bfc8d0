/*
 * Static helpers: a stream copy that closes both streams, and a support e-mail composer that fires
 * a mailto intent and logs the error when no app can take it.
 */
package com.talnodex.geekchat.core.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.talnodex.geekchat.core.R;
import com.talnodex.geekchat.core.utils.logs.L;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class AppUtils {
    private AppUtils() {
    }

    /** Copies the input into the output, and closes both. */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop; each chunk of up to
            // 8192 bytes is written as soon as it is read.
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /** Opens an e-mail to support with the app and device in the subject. */
    public static void sendSupportEmail(Activity activity, String body) {
        // ACTION_SENDTO with a mailto URI narrows the choice to e-mail apps. The address comes
        // from a string resource.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"
                + activity.getString(R.string.talkchain_support_email)));
        // For package com.example.app on a device with model X, the subject is "Support:
        // com.example.app on X".
        intent.putExtra(Intent.EXTRA_SUBJECT, "Support: " + activity.getPackageName() + " on "
                + android.os.Build.MODEL);
        if (body != null) {
            intent.putExtra(Intent.EXTRA_TEXT, body);
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // With no mail app installed, the error is logged and nothing is shown to the user.
            L.e(e);
        }
    }
}
