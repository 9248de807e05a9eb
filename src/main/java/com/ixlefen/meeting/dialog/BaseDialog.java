package com.ixlefen.meeting.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/**
 * Base of the app's dialogs: no title bar, and the context it was made with.
 */
public class BaseDialog extends Dialog
{
    protected Context context;

    public BaseDialog(Context context)
    {
        super(context);
        this.context = context;
        // Must come before the subclass calls setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
}
