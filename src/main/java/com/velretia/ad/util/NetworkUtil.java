/*
 * Reports whether the device has an active network that is connected or connecting. When no
 * ConnectivityManager or no active network info is available, it logs a warning and answers false.
 */
package com.velretia.ad.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class NetworkUtil {
    private static final String TAG = "d";

    /**
     * Looks up the service through the application context and returns null both when the service
     * is missing and when no network is active.
     */
    protected static NetworkInfo getActiveNetwork(final Context context) {
        final ConnectivityManager cm =
                (ConnectivityManager) context.getApplicationContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm == null) {
            Log.w(TAG,
                    "ERROR: Couldn't retrieve valid ConnectivityManager, "
                            + "please ensure that you added `ACCESS_NETWORK_STATE` permission "
                            + "to your Manifest file");
            return null;
        }

        return cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkConnected(final Context context) {
        final NetworkInfo info = getActiveNetwork(context);
        // Null also occurs when simply no network is active, not only when the permission is
        // missing.
        if (info == null) {
            Log.w(TAG,
                    "ERROR: Couldn't retrieve valid NetworkInfo, please ensure that you added "
                            + "`ACCESS_NETWORK_STATE` permission to your Manifest file");
            return false;
        }
        // Also true while a connection is still being set up, so a link that is not yet usable
        // counts as connected.
        return info.isConnectedOrConnecting();
    }
}
