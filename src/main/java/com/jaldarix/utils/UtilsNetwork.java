package com.jaldarix.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class UtilsNetwork
{
    public enum TYPE
    {
        WIFI, MOBILE, NOT_CONNECTED
    }

    /**
     * Reads the active network. No connectivity service or no connected network gives
     * NOT_CONNECTED; any connected network other than Wi-Fi counts as MOBILE.
     */
    public static TYPE getConnectivityStatus(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return TYPE.NOT_CONNECTED;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnectedOrConnecting()) {
            return TYPE.NOT_CONNECTED;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return TYPE.WIFI;
        }
        return TYPE.MOBILE;
    }
}
