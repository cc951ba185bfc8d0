/*
 * Sends a local file with an HTTP PUT to the API host, under images/<id> for the full image or
 * images/<id>/thumb for the thumbnail. Both public methods share upload, which runs the request on
 * a new thread or in the caller's thread. An IOException is only logged, and the response code is
 * only logged.
 */
package com.talnodex.geekchat.core.utils;

import com.talnodex.geekchat.core.AppDelegate;
import com.talnodex.geekchat.core.utils.logs.L;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uploads the full image and the thumbnail of a group or a message, keyed by its id, to the image
 * store of the chat server.
 */
public final class AWSImageManager {
    private static final String TAG = AWSImageManager.class.getSimpleName();

    private AWSImageManager() {
    }

    public static void uploadImageFullForId(String path, String id, boolean async) {
        upload(path, "images/" + id, async);
    }

    public static void uploadImageForId(String path, String id, boolean async) {
        upload(path, "images/" + id + "/thumb", async);
    }

    private static void upload(final String path, final String key, boolean async) {
        Runnable upload = new Runnable() {
            @Override
            public void run() {
                try {
                    // The key is appended straight to the host string, so the host needs a
                    // trailing slash; for host h/ and id 42, the thumbnail goes to
                    // h/images/42/thumb.
                    HttpURLConnection connection = (HttpURLConnection) new URL(AppDelegate.getInstance()
                            .getConstants().getApiHost() + key).openConnection();
                    connection.setRequestMethod("PUT");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "image/png");
                    // copy closes both the file stream and the request stream after writing, and
                    // getResponseCode then waits for the server's reply.
                    AppUtils.copy(new FileInputStream(new File(path)), connection.getOutputStream());
                    L.d(TAG, "uploaded " + key + ": " + connection.getResponseCode());
                    connection.disconnect();
                } catch (IOException e) {
                    L.w(TAG, e);
                }
            }
        };
        // With async false, the whole request runs in the calling thread and returns only after
        // the reply or the logged failure.
        if (async) {
            new Thread(upload, "image-upload").start();
        } else {
            upload.run();
        }
    }
}
