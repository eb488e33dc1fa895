/*
 * Keeps in-app message panel images in an in-memory LRU cache of decoded bitmaps backed by a file
 * cache of raw bytes, and downloads missing images through a priority task executor.
 * fetchPanelImage checks both caches under the instance lock, enqueues an ImageFetchTask, waits on
 * its future with the lock released, then takes the lock again to validate the bytes, save them
 * and update the panel's image status. Urgent fetches decode a full bitmap and also fill the
 * memory cache, while delayed fetches only read the image bounds and write the file. getPanelImage
 * and getPanelImageSize read back what fetches stored, and shrinkFileCache deletes files that the
 * given messages no longer reference.
 */
package io.repro.android.message.data;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.LruCache;
import android.util.Pair;

import io.repro.android.Assert;
import io.repro.android.Log;
import io.repro.android.http.request.Request;
import io.repro.android.http.request.ResponsiveURLRequest;
import io.repro.android.http.response.Response;
import io.repro.android.message.model.InAppMessage;
import io.repro.android.message.model.Panel;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 画像データを取得時からメモリ・ファイル上に保持しておくためのストア。
 */
public class ImageStore {
    private static final long FETCH_IMAGE_TIMEOUT_MS_DEFAULT = 3 * 1000L;
    private static final long FETCH_IMAGE_TIMEOUT_MS_MAX = 60 * 1000L;
    /**
     * setImageDownloadTimeout excludes both bounds, so 0 and 60000 reset to the default, just as
     * negative values and values above the maximum do.
     */
    private static final long FETCH_IMAGE_TIMEOUT_MS_MIN = 0L;

    // ネットワーク経由で画像を取得する際のタイムアウト間隔（ミリ秒単位）
    private static long sImageDownloadTimeout = FETCH_IMAGE_TIMEOUT_MS_DEFAULT;

    /**
     * Created lazily by getInstance under the class lock, and shared after that.
     */
    private static ImageStore sInstance = null;

    private static final String DEFAULT_DIRECTORY_PREFIX = "Repro.Images.";

    /**
     * Keyed by image URL and sized in bytes through sizeOf.
     */
    private final BitmapMemoryCache mBitmapMemoryCache;
    private final BitmapFileCache mBitmapFileCache;

    /**
     * Shared by urgent and delayed fetches; cancelPrecachingTasks delegates to it.
     */
    private final TaskExecutor<ImageFetchResult> mExecutor = new TaskExecutor<>();

    /**
     * Returns null for a null context; otherwise the context of the first call builds the only
     * instance, and contexts passed later are ignored.
     */
    public static synchronized ImageStore getInstance(Context context) {
        if (context == null)
            return null;

        if (sInstance == null)
            sInstance = new ImageStore(context, DEFAULT_DIRECTORY_PREFIX + "DecideChecker");

        return sInstance;
    }

    private ImageStore(Context context, String storagePrefix) {
        mBitmapFileCache = BitmapFileCache.getInstance(context, storagePrefix);
        // The limit is a byte budget because sizeOf returns getByteCount: a 1000x1000 bitmap at 4
        // bytes per pixel takes 4,000,000 bytes, so nine of them fit before the least recently
        // used one is evicted.
        mBitmapMemoryCache = new BitmapMemoryCache(context, 36 * 1000 * 1000);
    }

    /**
     * バックグラウンドの画像ダウンロードタスクを中止する。
     */
    public void cancelPrecachingTasks() {
        mExecutor.cancelPrecachingTasks();
    }

    /**
     * 画像ダウンロードのタイムアウト間隔を設定する。無効な値を渡された場合、どのような状態からも「3秒」に強制的にリセットされる。
     * @param timeout ミリ秒単位で指定する許容秒数
     */
    public static synchronized void setImageDownloadTimeout(long timeout) {
        // Example: 5000 is stored as is, while 0, -1, 60000 and 70000 all give 3000; both setter
        // and getter lock the class, so the download thread reads a consistent value.
        if(timeout > FETCH_IMAGE_TIMEOUT_MS_MIN && FETCH_IMAGE_TIMEOUT_MS_MAX > timeout) {
            sImageDownloadTimeout = timeout;
        }
        else {
            sImageDownloadTimeout = FETCH_IMAGE_TIMEOUT_MS_DEFAULT;
        }
    }

    /**
     * ダウンロードのタイムアウト間隔を取得する。
     * @return ミリ秒単位のタイムアウト間隔
     */
    static synchronized long getImageDownloadTimeout() {
        return sImageDownloadTimeout;
    }

    /**
     * 画像のバイト配列をデコードして画像の大きさを取得する。
     * @param imageAsBytes 画像のバイト配列
     * @return 有効な画像の場合は画像のサイズ、デコードできない場合は null
     */
    private static Point decodeByteArrayToBitmapSize(byte[] imageAsBytes) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With only the bounds requested, the decoder allocates no pixel memory and fills only
        // outWidth and outHeight; the bitmap it returns is ignored.
        options.inJustDecodeBounds = true;

        try {
            BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length, options);
        }
        catch (OutOfMemoryError e) {
            Log.e("Downloaded data could not be interpreted as a bitmap due to out of memory error");
            return null;
        }

        // A non-positive width or height means the decoder could not recognise the data as an
        // image.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            Log.e("Downloaded data could not be interpreted as a bitmap");
            return null;
        }

        return new Point(options.outWidth, options.outHeight);
    }

    /**
     * 画像のバイト配列をデコードして画像を取得する。
     * @param imageAsBytes 画像のバイト配列
     * @return 有効な画像の場合は変換後の Bitmap オブジェクト、デコードできない場合は null
     */
    private static Bitmap decodeByteArrayToBitmap(byte[] imageAsBytes) {
        final Bitmap bitmap;

        try {
            // Passing null options performs a full decode, which returns null for data that is not
            // an image and can throw OutOfMemoryError for very large ones.
            bitmap = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length, null);
        }
        catch (OutOfMemoryError e) {
            Log.e("Downloaded data could not be interpreted as a bitmap due to out of memory error");
            return null;
        }

        if (bitmap == null) {
            Log.e("Downloaded data could not be interpreted as a bitmap");
            return null;
        }

        return bitmap;
    }

    /**
     * 指定した InAppMessage で参照されていない画像のキャッシュを削除する。
     * @param inAppMessages 画像のキャッシュを参照する InAppMessage のリスト
     */
    public void shrinkFileCache(List<InAppMessage> inAppMessages) {
        // Holding the file cache's monitor for the whole pass keeps other code that locks the same
        // object from running between collecting the keys and deleting the files.
        synchronized (mBitmapFileCache) {
            // Keys of images still in use are removed from this set, and every key left at the end
            // is deleted, so an empty message list deletes every cached file.
            final Set<BitmapFileCache.FileKey> cachedFileKeys = mBitmapFileCache.getCachedFileKeys();

            for (InAppMessage inAppMessage : inAppMessages) {
                final Panel panel = inAppMessage.getPanel();
                if (panel == null)
                    continue;

                final String panelImageURL = panel.getImageUrl();
                // Panels without an image and URLs that yield no key are skipped and protect
                // nothing.
                final BitmapFileCache.FileKey imageKey = mBitmapFileCache.getFileKey(panelImageURL);

                if (imageKey != null)
                    cachedFileKeys.remove(imageKey);
            }

            for (BitmapFileCache.FileKey fileKey : cachedFileKeys)
                mBitmapFileCache.deleteBitmapWithFileKey(fileKey);
        }
    }

    /**
     * 指定したパネルが保持している画像を取得する。画像はファイルから取得するため、事前に {@link #fetchPanelImageDelayed} で取得しておく必要がある。
     * @param panel 画像を取得するパネル
     * @return 画像の取得に成功した場合は画像URLと画像のペア、失敗した場合は null
     */
    public Pair<String, Bitmap> getPanelImage(Panel panel) {
        // The panel must be non-null because it is dereferenced here.
        if(!panel.hasValidImageUrl())
            return null;

        String imageURL = panel.getImageUrl();

        // 先にメモリキャッシュを見る
        Bitmap bitmap = mBitmapMemoryCache.get(imageURL);

        // A memory hit returns without touching the file cache.
        if(null != bitmap)
            return new Pair<>(imageURL, bitmap);

        // メモリキャッシュになければファイルキャッシュを見る
        bitmap = mBitmapFileCache.getBitmap(imageURL);
        // A hit from the file is also put into memory so the next call skips decoding from disk.
        if (bitmap != null) {
            // メモリキャッシュにも置いておく
            mBitmapMemoryCache.put(imageURL, bitmap);

            return new Pair<>(imageURL, bitmap);
        }
        else {
            // ファイルシステム上のデータは壊れている可能性があるため、ログのみ出力
            Log.v("Bitmap on disk can't be opened or was corrupt");
            // The same null is returned when the image was never fetched, so callers cannot tell a
            // missing file from a corrupt one.
            return null;
        }
    }

    /**
     * 指定したパネルが保持している画像データのサイズを取得する。画像はファイルから取得するため、事前に {@link #fetchPanelImageDelayed} で取得しておく必要がある。
     * @param panel 画像データのサイズを取得するパネル
     * @return 画像の取得に成功した場合は画像URLとデータサイズのペア、失敗した場合は null
     */
    public Pair<String, Point> getPanelImageSize(Panel panel) {
        if (!panel.hasValidImageUrl())
            return null;

        String imageURL = panel.getImageUrl();

        // メモリキャッシュにある場合はその Bitmap のサイズを返す
        final Bitmap bitmap = mBitmapMemoryCache.get(imageURL);
        // A bitmap already in memory gives its size directly, with no file access.
        if(null != bitmap)
            return new Pair<>(imageURL, new Point(bitmap.getWidth(), bitmap.getHeight()));

        // メモリキャッシュになければファイルキャッシュを見る（ただし、ダミーの Bitmap を生成しない）
        Point size = mBitmapFileCache.getBitmapSize(imageURL);
        // The file cache reports a zero dimension when it has no readable image; the returned
        // Point is used without a null check.
        if (size.x != 0 && size.y != 0) {
            return new Pair<>(imageURL, size);
        } else {
            // ファイルシステム上のデータは壊れている可能性があるため、ログのみ出力
            Log.v("Bitmap on disk can't be opened or was corrupt");
            return null;
        }
    }

    /**
     * {@link #fetchPanelImage(Panel, TaskExecutor.Priority)} を優先度 {@link TaskExecutor.Priority#HIGHEST} で実行する。
     * タイムアウトは {@link #getImageDownloadTimeout()} と同じ値を使用する。
     * @param panel 画像を取得するパネル
     */
    public void fetchPanelImageUrgent(Panel panel) {
        // Blocks the caller for at most the download timeout and marks the panel LOADED_FAILED if
        // no valid image arrives.
        fetchPanelImage(panel, TaskExecutor.Priority.HIGHEST);
    }

    /**
     * {@link #fetchPanelImage(Panel, TaskExecutor.Priority)} を優先度 {@link TaskExecutor.Priority#LOWEST} で実行する。
     * @param panel 画像を取得するパネル
     */
    public void fetchPanelImageDelayed(Panel panel) {
        // Blocks until the download ends or is cancelled through cancelPrecachingTasks, and never
        // marks the panel as failed.
        fetchPanelImage(panel, TaskExecutor.Priority.LOWEST);
    }

    /**
     * 指定したパネルの画像を取得し、パネルの画像の状態を更新する。
     * @param panel 画像を取得するパネル
     * @param priority 画像取得のタスクに設定する優先度
     * @return 画像取得の結果
     */
    private PanelFetchResult fetchPanelImage(Panel panel, TaskExecutor.Priority priority) {
        // A panel already marked LOADED_FAILED is rejected here, so once an image has failed this
        // method never downloads it again.
        synchronized (this) {
            if (panel.getImageUrl() == null || panel.getImageUrl().length() == 0) {
                Log.v("fetchPanelImage: no valid image url");
                return PanelFetchResult.FailedBeforeDownload;
            }

            if (panel.getImageStatus() == Panel.ImageStatus.LOADED_FAILED) {
                Log.v("fetchPanelImage: panel image status is already LOADED_FAILED");
                return PanelFetchResult.FailedBeforeDownload;
            }

            // キャッシュのチェック
            final Pair<String, Bitmap> existingInfo = getPanelImage(panel);
            if (existingInfo != null) {
                if (priority == TaskExecutor.Priority.HIGHEST) {
                    // kick from file to memory
                    mBitmapMemoryCache.put(existingInfo.first, existingInfo.second);
                }

                panel.setImageStatus(Panel.ImageStatus.LOADED_OK);

                return PanelFetchResult.Cached;
            }

            // The status says loaded but neither cache holds the image, for example after its file
            // was removed by shrinkFileCache and the bitmap evicted from memory, so it is reset
            // and the download below proceeds.
            if (panel.getImageStatus() == Panel.ImageStatus.LOADED_OK) {
                Assert.assertFailed("fetchPanelImage: panel image status is OK but panel images do not exist. reset status to NOT_LOADED");
                panel.setImageStatus(Panel.ImageStatus.NOT_LOADED);
            }
        }

        // The lock is released before enqueueing and waiting, so other fetches and cache reads are
        // not blocked during network I/O.
        final ImageFetchTask task = new ImageFetchTask(panel.getImageUrl());
        final Future<ImageFetchResult> future = mExecutor.enqueueTask(task, priority);

        ImageFetchResult result = null;

        try {
            // With the default of 3000 ms an urgent caller returns after about three seconds even
            // if the task is still running; the task uses the same value for its own connect and
            // read timeouts.
            if (priority == TaskExecutor.Priority.HIGHEST) // 即座に結果が必要な場合はタイムアウト付きで待つ
                result = future.get(getImageDownloadTimeout(), TimeUnit.MILLISECONDS);
            else // バックグランドのチェック用は待ち続ける（他のスレッドから cancelPrecachingTasks() で中断されるか、完了すれば値がセットされる）
                result = future.get();
        }
        catch (TimeoutException e) {
            // The result stays null here, which leads to the failure path below.
            Log.v("fetchPanelImage: timeout: ", e);
        }
        catch (Exception e) {
            // ExecutionException / InterruptedException など
            Log.v("fetchPanelImage: exception: ", e);
        }

        // パネルの状態やキャッシュを更新するので、ロックを取り直す
        synchronized (this) {
            // 途中でパネルの状態が変更されている可能性があるので、再確認
            Panel.ImageStatus status = panel.getImageStatus();

            if (status == Panel.ImageStatus.LOADED_OK)
                return PanelFetchResult.DownloadSuccess;

            if (status == Panel.ImageStatus.LOADED_FAILED)
                return PanelFetchResult.DownloadFailure;

            if (result != null) {
                if (priority == TaskExecutor.Priority.HIGHEST) {
                    // 即座に表示できるようメモリキャッシュにBitmapを入れる
                    final Bitmap b = decodeByteArrayToBitmap(result.mBytes);

                    // The bytes are written to the file cache only when they decode to a non-empty
                    // bitmap; otherwise the panel is marked LOADED_FAILED, which stops later
                    // fetches of it.
                    if (b != null && b.getWidth() != 0 && b.getHeight() != 0) {
                        Log.v("fetchPanelImage: saveBitmap " + task);

                        mBitmapFileCache.saveBitmap(result.mUrl, result.mBytes);
                        mBitmapMemoryCache.put(result.mUrl, b);

                        panel.setImageStatus(Panel.ImageStatus.LOADED_OK);

                        return PanelFetchResult.DownloadSuccess;
                    }
                    else {
                        Log.v("fetchPanelImage: failed " + task);
                        panel.setImageStatus(Panel.ImageStatus.LOADED_FAILED);

                        return PanelFetchResult.DownloadFailure;
                    }
                }
                else {
                    // Only the bounds are decoded so a background prefetch allocates no pixel
                    // memory, and bad data leaves the status unchanged so a later fetch can retry.
                    final Point imageSize = decodeByteArrayToBitmapSize(result.mBytes);

                    if (imageSize != null && imageSize.x != 0 && imageSize.y != 0) {
                        Log.v("fetchPanelImage: saveBitmap " + task);

                        mBitmapFileCache.saveBitmap(result.mUrl, result.mBytes);

                        panel.setImageStatus(Panel.ImageStatus.LOADED_OK);
                        return PanelFetchResult.DownloadSuccess;
                    }
                    else {
                        Log.v("fetchPanelImage: failed " + task);
                        return PanelFetchResult.DownloadFailure;
                    }
                }
            }

            Log.v("fetchPanelImage: failed " + task);

            // Only an urgent fetch records failure; a background one that timed out or failed
            // leaves the panel free to be fetched again.
            if(priority == TaskExecutor.Priority.HIGHEST) {
                // 即時処理ではタイムアウトした可能性もあるが、失敗としてステータスを更新する
                panel.setImageStatus(Panel.ImageStatus.LOADED_FAILED);
            }

            return PanelFetchResult.DownloadFailure;
        }
    }

    /**
     * Evicts least recently used entries once the summed sizeOf values exceed maxByteSize.
     */
    private static class BitmapMemoryCache extends LruCache<String, Bitmap> {
        BitmapMemoryCache(Context context, int maxByteSize) {
            super(maxByteSize);

            Object am = context.getSystemService(Context.ACTIVITY_SERVICE);
            if(am != null) {
                // getMemoryClass is in megabytes and is converted to bytes for this log line only;
                // it does not change the cache limit.
                Log.v("BitmapCache: max cache size = " + maxByteSize + ", max heap size = " + 1024 * 1024 * ((ActivityManager)am).getMemoryClass());
            }
        }

        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    }

    private class ImageFetchResult {
        String mUrl;
        byte[] mBytes;

        ImageFetchResult(String url, byte[] bytes) {
            mUrl = url;
            mBytes = bytes;
        }
    }

    /**
     * One task is created per fetch call; mRequestLock guards mRequest between execute on a worker
     * thread and cancel from another thread.
     */
    private class ImageFetchTask implements TaskExecutor.Task<ImageFetchResult> {
        private final Object mRequestLock = new Object();

        private final String mUrl;
        private ResponsiveURLRequest mRequest;

        ImageFetchTask(String url) {
            mUrl = url;
            mRequest = new ResponsiveURLRequest();
        }

        @Override
        public ImageFetchResult execute() {
            synchronized (mRequestLock) {
                // A cancel that arrives before execution starts is caught here; every exit except
                // success swaps in a new, uncancelled request object.
                if (mRequest.isCancelled()) {
                    Log.v("ImageFetchTask#execute: cancelled before loop");
                    mRequest = new ResponsiveURLRequest();
                    return null;
                }
            }

            Response response;

            try {
                Log.v("ImageFetchTask#execute: mRequest = " + mRequest);
                final long timeout = ImageStore.getImageDownloadTimeout();
                // The request runs outside the lock, so cancel can take the lock and reach
                // mRequest while the download is in progress.
                response = mRequest.performRequestWithTimeout(buildGetRequest(mUrl, timeout), timeout, false);
            } catch (ResponsiveURLRequest.TimeoutException e) {
                Log.v("ImageFetchTask#execute: exception, url = " + mUrl, e);
                response = null;
            } catch (IOException | IllegalStateException e) {
                Log.v("ImageFetchTask#execute: exception, url = " + mUrl, e);
                response = null;
            }

            synchronized (mRequestLock) {
                // Checked again after the request returns, so a cancel during the download
                // discards even a complete response.
                if (mRequest.isCancelled()) {
                    Log.v("ImageFetchTask#execute: cancelled, url = " + mUrl);
                    mRequest = new ResponsiveURLRequest();
                    return null;
                }

                if (response == null) {
                    Log.v("ImageFetchTask#execute: cannot get response, url = " + mUrl);
                    mRequest = new ResponsiveURLRequest();
                    return null;
                }

                final int status = response.getStatus();
                // Only 2xx is accepted: 304 or 404, for example, gives null.
                if (status < 200 || 300 <= status) {
                    mRequest = new ResponsiveURLRequest();
                    Log.v("ImageFetchTask#execute: get error status, url = " + mUrl + ", status = " + status);
                    return null;
                }

                final byte[] bytes = response.getResponseBody();
                // Only a null body is rejected here; an empty body is passed on, and decoding in
                // fetchPanelImage finds no valid size for it.
                if (bytes == null) {
                    Log.v("ImageFetchTask#execute: zero bytes, url = " + mUrl);
                    mRequest = new ResponsiveURLRequest();
                    return null;
                }
            }

            Log.v("ImageFetchTask#execute: success, url = " + mUrl + " bytes = " + response.getResponseBody().length);
            return new ImageFetchResult(mUrl, response.getResponseBody());
        }

        @Override
        public void cancel() {
            synchronized (mRequestLock) {
                if (mRequest != null) {
                    mRequest.cancel();
                }
            }
        }

        @Override
        public boolean equals(TaskExecutor.Task task) {
            if (task instanceof ImageFetchTask) {
                ImageFetchTask imageFetchTask = (ImageFetchTask) task;
                return mUrl.equals(imageFetchTask.mUrl);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return mUrl.hashCode();
        }

        @Override
        public String toString() {
            // Returning the URL makes the fetch log lines in fetchPanelImage print the image
            // address.
            return mUrl;
        }

        /**
         * The timeout is below 60000 by setImageDownloadTimeout, so the int cast cannot overflow.
         */
        private Request buildGetRequest(String url, long timeout) {
            return new Request.Builder(Request.HttpMethod.GET, url)
                    .setConnectionTimeout((int) timeout)
                    .setReadTimeout((int) timeout)
                    .build();
        }
    }

    /**
     * DownloadSuccess and DownloadFailure are also returned when another thread had already set
     * the panel status while this one waited.
     */
    enum PanelFetchResult {
        FailedBeforeDownload,
        Cached,
        DownloadSuccess,
        DownloadFailure,
    }
}
