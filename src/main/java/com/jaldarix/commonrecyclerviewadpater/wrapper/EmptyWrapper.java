/*
 * Wraps another adapter and, while isEmpty holds, reports a single row of type ITEM_TYPE_EMPTY
 * backed by mEmptyView. Otherwise count, view types, holder creation and binding are passed to the
 * inner adapter unchanged. isEmpty is checked afresh on each call, so the answer follows the inner
 * adapter's current count.
 */
package com.jaldarix.commonrecyclerviewadpater.wrapper;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.jaldarix.commonrecyclerviewadpater.base.ViewHolder;

/**
 * Shows the empty view as the only row while the wrapped adapter has no rows.
 */
public class EmptyWrapper<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * Lies far above the view types MultiItemTypeAdapter hands out (0, 1, 2 in the order delegates
     * were added), so the two do not clash.
     */
    public static final int ITEM_TYPE_EMPTY = Integer.MAX_VALUE - 1;

    private final RecyclerView.Adapter mInnerAdapter;
    private View mEmptyView;

    public EmptyWrapper(RecyclerView.Adapter adapter)
    {
        mInnerAdapter = adapter;
    }

    private boolean isEmpty()
    {
        // With no empty view set, an empty inner adapter simply shows no rows.
        return mEmptyView != null && mInnerAdapter.getItemCount() == 0;
    }

    public void setEmptyView(View emptyView)
    {
        mEmptyView = emptyView;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        if (viewType == ITEM_TYPE_EMPTY) {
            return ViewHolder.createViewHolder(parent.getContext(), mEmptyView);
        }
        return mInnerAdapter.onCreateViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        if (isEmpty()) {
            // The empty row has nothing to bind, and position 0 must not reach an inner adapter
            // that has no item there.
            return;
        }
        mInnerAdapter.onBindViewHolder(holder, position);
    }

    @Override
    public int getItemViewType(int position)
    {
        if (isEmpty()) {
            return ITEM_TYPE_EMPTY;
        }
        return mInnerAdapter.getItemViewType(position);
    }

    @Override
    public int getItemCount()
    {
        if (isEmpty()) {
            // For example, inner count 0 with an empty view set gives 1 row; inner count 3 gives
            // 3.
            return 1;
        }
        return mInnerAdapter.getItemCount();
    }
}
