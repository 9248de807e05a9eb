/*
 * Two-level bitmap cache for Volley's ImageLoader: an in-memory LruCache measured in kilobytes,
 * backed by an optional DiskLruCache that stores PNG files in the app cache directory. Incoming
 * keys are cut down to the part from the first "http" onward, then rebuilt with fixed width 0,
 * height 0 and CENTER_INSIDE, so every size variant of one URL shares a single entry. Disk entries
 * are named by the MD5 hex of that key. getBitmap checks memory, then disk, and copies disk hits
 * into memory. putBitmap writes to memory, and also to disk when no disk entry exists yet.
 */
package com.cyririx.volleyhelper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;
import com.jakewharton.disklrucache.DiskLruCache;
import com.jaldarix.utils.UtilsLog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class LruBitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    /**
     * maxMemory is in bytes, so dividing by 1024 gives kilobytes; a 256 MB heap gives 262144 KB,
     * and an eighth of that is 32768 KB.
     */
    public static int calculateMemoryCacheSize() {
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        return maxMemory / 8;
    }

    /**
     * Uses external cache storage when media is mounted or the storage is not removable; otherwise
     * it uses internal cache storage.
     */
    public static File getDiskCacheDir(Context context, String uniqueName) {
        String cachePath;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            cachePath = context.getExternalCacheDir().getPath();
        } else {
            cachePath = context.getCacheDir().getPath();
        }
        return new File(cachePath + File.separator + uniqueName);
    }

    /**
     * Static, so all instances share one disk cache, and each construction with storage enabled
     * replaces it with a newly opened one.
     */
    private static DiskLruCache diskCache;

    /**
     * Cleared when the disk cache fails to open; it decides whether get and put touch the disk at
     * all.
     */
    private boolean useDiskCache = true;

    public LruBitmapCache(Context context, boolean enableStorageCache) {
        this(context, calculateMemoryCacheSize(), enableStorageCache);
    }

    /**
     * @param sizeInKiloBytes the capacity in kilobytes for the memory cache
     */
    public LruBitmapCache(Context context, int sizeInKiloBytes, boolean enableStorageCache) {
        super(sizeInKiloBytes);
        this.useDiskCache = enableStorageCache;
        if (enableStorageCache) {
            try {
                File diskCacheDir = getDiskCacheDir(context.getApplicationContext(), "xxxxx");
                // DiskLruCache discards its stored contents when the app version differs from the
                // one it was opened with; here it holds one value per entry and at most 10 MB.
                diskCache = DiskLruCache.open(diskCacheDir, getAppVersion(context), 1, 10 * 1024 * 1024);
            } catch (IOException e) {
                e.printStackTrace();
                // Without a disk cache this instance keeps bitmaps in memory only.
                this.useDiskCache = false;
            }
        }
    }

    /**
     * Falls back to 1 when the package cannot be found.
     */
    public int getAppVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 1;
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // Sizes are in KB to match the constructor's capacity; a 100x100 ARGB_8888 bitmap has 400
        // row bytes, so 400 × 100 / 1024 = 39 KB.
        return value.getRowBytes() * value.getHeight() / 1024;
    }

    private String makeCacheKey(String url) {
        ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_INSIDE;
        return new StringBuilder(url.length() + 12).append("#W").append(0)
                .append("#H").append(0).append("#S").append(scaleType.ordinal()).append(url)
                .toString();
    }

    @Override
    public Bitmap getBitmap(String url) {
        // The key must contain "http", since indexOf returns -1 otherwise and substring throws.
        url = url.substring(url.indexOf("http"), url.length());
        String newCacheKey = makeCacheKey(url);
        if (useDiskCache) {
            Bitmap bitmapFromLruCache = get(newCacheKey);       //从内存缓存中取
            if (bitmapFromLruCache == null) {
                String hex = MD5Utils.md5Hex(newCacheKey);
                try {
                    DiskLruCache.Snapshot snapshot = diskCache.get(hex);
                    if (snapshot != null) {
                        Bitmap bitmapFromDiskCache = BitmapFactory.decodeStream(snapshot.getInputStream(0));
                        // Closing the snapshot releases the file stream held on the entry.
                        snapshot.close();
                        put(newCacheKey, bitmapFromDiskCache);
                        UtilsLog.i("ContentValues", "从DiskLruCahce获取");
                        return bitmapFromDiskCache;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // A disk miss or an IO error returns null, which makes ImageLoader fetch the image
                // over the network.
                return null;
            } else {
                return bitmapFromLruCache;
            }
        } else {
            return get(newCacheKey);
        }
    }

    @Override
    public void putBitmap(String requestUrl, Bitmap bitmap) {
        requestUrl = requestUrl.substring(requestUrl.indexOf("http"), requestUrl.length());
        String newCacheKey = makeCacheKey(requestUrl);
        put(newCacheKey, bitmap);                            //放入内存缓存中
        if (useDiskCache) {
            String hex = MD5Utils.md5Hex(newCacheKey);
            try {
                // An existing disk entry is kept as it is; the snapshot is only closed to release
                // it.
                DiskLruCache.Snapshot existing = diskCache.get(hex);
                if (existing != null) {
                    existing.close();
                } else {                //如果hex值对应的diskCache不存在的话，就把hex对应的值设置进去
                    // edit returns null while another edit on the same key is open, and in that
                    // case nothing is written.
                    DiskLruCache.Editor editor = diskCache.edit(hex);
                    if (editor != null) {
                        OutputStream outputStream = editor.newOutputStream(0);
                        // PNG is lossless, so the quality value of 100 has no effect. The entry is
                        // committed only if compression succeeded; abort discards the partial
                        // file.
                        boolean compressed = bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                        outputStream.close();
                        if (compressed) {
                            editor.commit();
                        } else {
                            editor.abort();
                        }
                    }
                // flush writes the pending journal records to disk.
                diskCache.flush();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


}
