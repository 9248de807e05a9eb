package com.jaldarix.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class Utils_Alert
{
    /**
     * Shows a message with up to two buttons. A resource id of 0 leaves out the title or that
     * button; a null click listener only closes the dialog.
     */
    public static AlertDialog showAlertDialog(Context context, int titleRes, String message, boolean cancelable,
                                              int positiveRes, DialogInterface.OnClickListener positive,
                                              int negativeRes, DialogInterface.OnClickListener negative,
                                              DialogInterface.OnCancelListener cancel)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (titleRes != 0) {
            builder.setTitle(titleRes);
        }
        builder.setMessage(message);
        builder.setCancelable(cancelable);
        if (positiveRes != 0) {
            builder.setPositiveButton(positiveRes, positive);
        }
        if (negativeRes != 0) {
            builder.setNegativeButton(negativeRes, negative);
        }
        if (cancel != null) {
            builder.setOnCancelListener(cancel);
        }
        return builder.show();
    }
}
