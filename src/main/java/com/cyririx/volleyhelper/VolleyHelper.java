/*
 * Holds lazily created, process-wide singletons: one Volley request queue, one bitmap cache with
 * disk storage enabled, and one ImageLoader combining the two. Each getter builds its object with
 * the application context, so no Activity is kept alive by the static fields.
 */
package com.cyririx.volleyhelper;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class VolleyHelper {
    private static RequestQueue requestQueue;
    private static ImageLoader imageLoader;
    private static LruBitmapCache bitmapCache;


    public static RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    public static ImageLoader getImageLoader(Context context) {
        if (imageLoader == null) {
            // The image loader reuses the same shared queue and bitmap cache that the other
            // getters return.
            imageLoader = new ImageLoader(getRequestQueue(context), getBitmapCache(context));
        }
        return imageLoader;
    }

    public static LruBitmapCache getBitmapCache(Context context) {
        if (bitmapCache == null) {
            bitmapCache = new LruBitmapCache(context.getApplicationContext(), true);
        }
        return bitmapCache;
    }
}
