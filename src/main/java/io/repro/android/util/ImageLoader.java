/*
 * Turns image sources into Bitmaps: load decodes a local file synchronously, and fetch downloads a
 * URL through HTTPConnection.get and decodes the response on the request executor's thread.
 * fetch's result comes back through DownloadCallback, not a return value.
 */
package io.repro.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import io.repro.android.Assert;
import io.repro.android.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class ImageLoader {
    public interface DownloadCallback {
        void onSuccess(Bitmap bitmap);
        void onError(Throwable throwable);
    }

    /**
     * imageOptions must be non-null, since its out fields are read after decoding.
     */
    public static Bitmap load(String imagePath, BitmapFactory.Options imageOptions) {
        Log.v("Get image: "+imagePath);
        File imageFile = new File(imagePath);
        if (!imageFile.exists()) {
            Assert.assertFailed("Get image: " + imageFile.getAbsolutePath() + " did not exist.");
            return null;
        }
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), imageOptions);
            // A failed decode leaves no positive width or height, so that check flags failure.
            // With inJustDecodeBounds set, the sizes are positive but decodeFile returns null, so
            // null is returned without an assertion.
            if (imageOptions.outWidth <= 0 || imageOptions.outHeight <= 0) {
                Assert.assertFailed("Get image: " + "loading of " + imageFile.getAbsolutePath() + " was failed.");
                return null;
            } else {
                return bitmap;
            }
        } catch (OutOfMemoryError e) {
            Assert.assertFailed("Get image: " + "loading of " + imageFile.getAbsolutePath() + " was failed due to out of memory error.");
            return null;
        }
    }

    public static void fetch(String url, final BitmapFactory.Options bitmapOptions, final DownloadCallback callback) {
        Log.v("Fetch image: " + url);
        // An empty header map is sent. Both callback methods run on the HTTPConnection executor
        // thread, or at once on the caller's thread if the connection cannot be built.
        HTTPConnection.get(url, new HashMap<String, String>(), new HTTPConnection.Callback() {
            @Override
            public void onSuccess(InputStream is) {
                try {
                    // decodeStream may return null for undecodable data, and that null is passed
                    // to onSuccess.
                    Bitmap bitmap = BitmapFactory.decodeStream(is, null, bitmapOptions);
                    callback.onSuccess(bitmap);
                } catch (OutOfMemoryError ooe) {
                    callback.onError(ooe);
                } catch (Throwable throwable) {
                    // The Throwable catch also covers exceptions thrown by callback.onSuccess, so
                    // onError can follow onSuccess for one fetch.
                    callback.onError(throwable);
                } finally {
                    try {
                        // Closing here is needed because HTTPConnection leaves the success stream
                        // open for its callback.
                        is.close();
                    } catch (IOException e) {
                        Assert.assertFailed("Fetch image: failed to data stream for url "+url);
                    }
                }
            }

            @Override
            public void onError(int statusCode, InputStream is, Throwable throwable) {
                // For a non-200 reply the throwable is null, and the status code and error body
                // are dropped.
                callback.onError(throwable);
            }
        });
    }
}
