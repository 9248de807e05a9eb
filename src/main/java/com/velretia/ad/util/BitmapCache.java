/*
 * Process-wide in-memory bitmap cache keyed by a hash of the image URL. Its size is counted in
 * kilobytes and capped at the smaller of the VM's maximum heap and 30 MB.
 */
package com.velretia.ad.util;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.LruCache;

public class BitmapCache {
    public static final String TAG = "b";
    private static LruCache<String, Bitmap> bitmapCache;

    static {
        // For example, a 256 MB max heap gives 262144 KB, which is clamped to 30720 KB.
        int maxMemory= (int) (Runtime.getRuntime().maxMemory()/1024);
        if(maxMemory>30*1024) maxMemory=30*1024;
        bitmapCache = new LruCache<String, Bitmap>(maxMemory) {
            // entries are measured in kilobytes
            @Override
            protected int sizeOf(String k, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public static Bitmap getBitmap(String url){
        if(TextUtils.isEmpty(url)) return null;
        // A null or empty URL returns null without a lookup; a successful get also marks the entry
        // most recently used.
        final String key = String.valueOf(url.hashCode());

        return bitmapCache.get(key);
    }

    public static void putBitmap(String url, Bitmap bitmap) {
        if (TextUtils.isEmpty(url)) return;
        if(bitmap==null) return;

        final String key = String.valueOf(url.hashCode());
        // An existing entry is kept, so the first bitmap stored for a URL stays until it is
        // evicted.
        if(getBitmap(url) == null)
            bitmapCache.put(key, bitmap);
    }
}
