/*
 * Hides the soft keyboard of an activity or a dialog: each public method picks the focused view,
 * or the window's decor view when nothing has focus, and the private method asks the input method
 * service to hide input for that view's window token.
 */
package com.ixlefen.meeting.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Hides the soft keyboard of a screen or a dialog.
 */
public class KeyboardUtils
{
    public static void hideKeyboard(Activity activity)
    {
        View view = activity.getCurrentFocus();
        // With no focused view, the decor view still carries the window token needed to hide the
        // keyboard.
        if (view == null)
            view = activity.getWindow().getDecorView();
        hideKeyboard(activity, view);
    }

    public static void hideKeyboard(Dialog dialog)
    {
        View view = dialog.getCurrentFocus();
        if (view == null)
            view = dialog.getWindow().getDecorView();
        hideKeyboard(dialog.getContext(), view);
    }

    private static void hideKeyboard(Context context, View view)
    {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
