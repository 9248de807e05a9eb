package com.jaldarix.baselib.inter;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that drops the clicks coming within MIN_CLICK_DELAY of the last one it passed
 * on, so a double tap does not run an action twice.
 */
public abstract class FilterdOnClickListener implements View.OnClickListener
{
    public static final long MIN_CLICK_DELAY = 500L;

    private long lastClickTime = -1L;

    @Override
    public void onClick(View v)
    {
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime < 0 || now - lastClickTime >= MIN_CLICK_DELAY) {
            lastClickTime = now;
            onFilterdClick(v);
        }
    }

    public abstract void onFilterdClick(View v);
}
