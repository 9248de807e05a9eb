package com.jaldarix.baselib.frame.util;

import android.content.Context;
import android.widget.Toast;

public class ToastManager
{
    private static Toast toast;

    /**
     * A new message replaces the one still on screen instead of queueing behind it.
     */
    public static void showShort(Context context, String msg)
    {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT);
        toast.show();
    }
}
