package com.jaldarix.baselib.frame.view.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * A SwipeRefreshLayout that can start a refresh from code, as if the user had pulled.
 */
public class AutoSwipeRefreshLayout extends SwipeRefreshLayout
{
    private OnRefreshListener refreshListener;

    public AutoSwipeRefreshLayout(Context context)
    {
        super(context);
    }

    public AutoSwipeRefreshLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void setOnRefreshListener(OnRefreshListener listener)
    {
        super.setOnRefreshListener(listener);
        refreshListener = listener;
    }

    /**
     * Shows the spinner and runs the refresh listener.
     */
    public void preformRefresh()
    {
        setRefreshing(true);
        if (refreshListener != null) {
            refreshListener.onRefresh();
        }
    }
}
