/*
 * Keeps downloaded image bytes as files in a private app directory, keyed by a SHA-1 hash of the
 * image URL, and tracks which keys are present in an in-memory set. One shared instance is created
 * on first request, and its constructor seeds the set from the files already in the directory.
 * Saving, reading, size probing and deleting all turn a URL into a key through getFileKey, and a
 * file counts as cached only while its key is in the set. Reads that cannot decode the file, or
 * run out of memory, delete the file and its key. The instance methods that touch the set are
 * synchronized on the instance.
 */
package io.repro.android.message.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.Base64;

import io.repro.android.Assert;
import io.repro.android.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;

class BitmapFileCache {
    private static final String FILE_PREFIX = "RPR_IMG_";
    /**
     * Limit in bytes for saveBitmap: a payload of 10,000,000 bytes or more is not written, and its
     * key is dropped.
     */
    private static final int MAX_BITMAP_SIZE = 10 * 1000 * 1000;
    private static BitmapFileCache sInstance;
    private final MessageDigest mDigest;
    private final File mDirectory;
    /**
     * Names of files believed to be on disk; getCachedFile consults only this set, so a file
     * without an entry here is never read.
     */
    private HashSet<FileKey> mCachedFileKeys = new HashSet<>();

    /**
     * The directoryName only matters on the call that creates the instance; later calls return
     * that same instance whatever name they pass.
     */
    static BitmapFileCache getInstance(final Context context, final String directoryName) {
        if (sInstance == null) {
            sInstance = new BitmapFileCache(context, directoryName);
        }
        return sInstance;
    }

    private BitmapFileCache(final Context context, final String directoryName) {
        mDirectory = context.getDir(directoryName, Context.MODE_PRIVATE);
        MessageDigest d = null;
        try {
            // If SHA1 is unavailable, mDigest stays null, so getFileKey returns null for every URL
            // and nothing can be saved or found.
            d = MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException e) {
            Assert.assertFailed("Images won't be stored because this platform doesn't supply a SHA1 hash function");
        }
        mDigest = d;

        // Each file name already in the directory becomes a key, so images saved in earlier runs
        // are found again.
        File[] files = mDirectory.listFiles();
        for (File file : files) {
            mCachedFileKeys.add(new FileKey(file.getName()));
        }
    }

    synchronized FileKey getFileKey(final String imageUrl) {
        if (mDigest == null) {
            return null;
        }

        // Example: the 20-byte digest encodes to 28 URL-safe Base64 characters on one line, ending
        // in '=', so the name is RPR_IMG_ followed by those 28 characters; the URL-safe alphabet
        // keeps '/' out of file names.
        byte[] d = mDigest.digest(imageUrl.getBytes());
        String fn = FILE_PREFIX + Base64.encodeToString(d,
                Base64.NO_WRAP | Base64.URL_SAFE);
        return new FileKey(fn);
    }

    /**
     * Returns a file for the given key if the key is cached. Otherwise returns null.
     */
    private synchronized File getCachedFile(final FileKey fileKey) {
        if (fileKey == null) {
            Assert.assertFailed("fileKey is null");
            return null;
        }
        if (!mCachedFileKeys.contains(fileKey)) {
            Log.v("fileKey is not in mCachedFileKeys: " + fileKey.mRaw);
            return null;
        }
        return new File(mDirectory, fileKey.mRaw);
    }

    /**
     * Returns a bitmap for the given image url.
     * Return null when failed to import a bitmap.
     */
    synchronized Bitmap getBitmap(final String imageUrl) {
        FileKey key = getFileKey(imageUrl);
        File f = getCachedFile(key);
        if (f == null || !f.exists()) {
            return null;
        }
        Bitmap bitmap;
        try {
            // With null options the full pixel data is decoded; a null result means the file is
            // not a readable image, so it is deleted and later calls stop retrying it.
            bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), null);
        } catch (OutOfMemoryError e) {
            deleteBitmap(imageUrl);
            Log.v("Bitmap on disk can't be opened due to out of memory error");
            return null;
        }
        if (bitmap == null) {
            deleteBitmap(imageUrl);
        }
        return bitmap;
    }

    /**
     * Returns a bitmap size for the given image url. If an exception occurred, returns 0px*0px.
     * This method opens and closes the bitmap file on every call.
     */
    synchronized Point getBitmapSize(final String imageUrl) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are read, so decodeFile fills outWidth and outHeight without allocating
        // pixels.
        options.inJustDecodeBounds = true;

        FileKey key = getFileKey(imageUrl);
        File f = getCachedFile(key);
        if (f == null || !f.exists()) {
            return new Point(0, 0);
        }

        try {
            BitmapFactory.decodeFile(f.getAbsolutePath(), options);
        } catch (OutOfMemoryError e) {
            deleteBitmap(imageUrl);
            Log.v("Bitmap on disk can't be opened due to out of memory error");
            return new Point(0, 0);
        }

        // a file that can't be decoded is dropped from the cache
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            deleteBitmap(imageUrl);
            return new Point(0, 0);
        }
        return new Point(options.outWidth, options.outHeight);
    }

    /**
     * Saves Bitmap to disk cache using imageUrl as key
     */
    synchronized void saveBitmap(final String imageUrl, final byte[] bitmapBytes) {
        FileKey fileKey = getFileKey(imageUrl);
        // The key must be in the set before getCachedFile, which returns a file only for known
        // keys; each failure path below removes it again.
        mCachedFileKeys.add(fileKey);
        File file = getCachedFile(fileKey);
        if (file != null && bitmapBytes.length < MAX_BITMAP_SIZE) {
            OutputStream ostream = null;
            try {
                ostream = new FileOutputStream(file);
                ostream.write(bitmapBytes);
            } catch (FileNotFoundException e) {
                mCachedFileKeys.remove(fileKey);
                Log.v("It appears that BitmapFileCache is misconfigured, or disk storage is unavailable- can't write to bitmap directory");
            } catch (IOException e) {
                mCachedFileKeys.remove(fileKey);
                Log.v("Can't store bitmap");
            } finally {
                if (ostream != null) {
                    try {
                        ostream.close();
                    } catch (IOException e) {
                        mCachedFileKeys.remove(fileKey);
                        Log.v("Problem closing output file", e);
                    }
                }
            }
        } else {
            // Reached for oversized data or when no file could be resolved, so no entry is left
            // behind.
            mCachedFileKeys.remove(fileKey);
        }
    }

    /**
     * Deletes bitmap cache file
     */
    synchronized boolean deleteBitmap(final String imageUrl) {
        FileKey key = getFileKey(imageUrl);
        return deleteBitmapWithFileKey(key);
    }

    synchronized boolean deleteBitmapWithFileKey(final FileKey fileKey) {
        if (fileKey == null || !mCachedFileKeys.contains(fileKey)) {
            return false;
        }
        File f = getCachedFile(fileKey);
        // The key is removed only when the delete succeeds; a failed delete returns false and
        // keeps the key.
        if (f != null && f.delete()) {
            Log.v("fileKey is removed from cache: " + fileKey.mRaw);
            mCachedFileKeys.remove(fileKey);
            return true;
        }
        return false;
    }

    synchronized Set<FileKey> getCachedFileKeys() {
        // Returns a copy, so callers can iterate it while the cache changes.
        return new HashSet<>(mCachedFileKeys);
    }

    /**
     * A type of the key for the cached images in a filesystem.
     * It wraps the raw file name.
     */
    class FileKey {
        /**
         * The file name within mDirectory; equality and hashing depend on it alone.
         */
        String mRaw;

        FileKey(String raw) {
            mRaw = raw;
        }

        @Override
        public boolean equals(Object o) {
            // Keys with the same file name are equal, so a freshly hashed key matches one loaded
            // from the directory listing.
            if (o instanceof FileKey) {
                return mRaw.equals(((FileKey) o).mRaw);
            } else {
                return super.equals(o);
            }
        }

        @Override
        public int hashCode() {
            return mRaw.hashCode();
        }
    }
}
