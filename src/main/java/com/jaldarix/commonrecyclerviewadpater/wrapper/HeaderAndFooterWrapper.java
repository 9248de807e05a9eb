/*
 * Wraps another RecyclerView adapter and adds the registered footer views after its rows.
 * Positions below the inner adapter's item count pass to the inner adapter unchanged. Each later
 * position maps to one footer, whose view type is its key in mFootViews, and onCreateViewHolder
 * turns that key back into a holder around the stored view. Footer rows get no binding.
 */
package com.jaldarix.commonrecyclerviewadpater.wrapper;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.jaldarix.commonrecyclerviewadpater.base.ViewHolder;

/**
 * Puts footer views after the rows of the wrapped adapter.
 */
public class HeaderAndFooterWrapper<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private static final int BASE_ITEM_TYPE_FOOTER = 200000;

    private final SparseArray<View> mFootViews = new SparseArray<>();
    private final RecyclerView.Adapter mInnerAdapter;

    public HeaderAndFooterWrapper(RecyclerView.Adapter adapter)
    {
        mInnerAdapter = adapter;
    }

    public void addFootView(View view)
    {
        // The key is the footer count so far plus the base, so keys rise in the order footers are
        // added and keyAt(i) returns the i-th footer added; for example, the third footer gets
        // type 200002.
        mFootViews.put(mFootViews.size() + BASE_ITEM_TYPE_FOOTER, view);
    }

    private int getRealItemCount()
    {
        return mInnerAdapter.getItemCount();
    }

    private boolean isFooterViewPos(int position)
    {
        return position >= getRealItemCount();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // A view type found among the footer keys gets a holder around that stored view; any other
        // type is created by the inner adapter.
        if (mFootViews.get(viewType) != null) {
            return ViewHolder.createViewHolder(parent.getContext(), mFootViews.get(viewType));
        }
        return mInnerAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public int getItemViewType(int position)
    {
        if (isFooterViewPos(position)) {
            // With 5 inner rows, position 6 is footer index 6 - 5 = 1, so its type is keyAt(1) =
            // 200001.
            return mFootViews.keyAt(position - getRealItemCount());
        }
        return mInnerAdapter.getItemViewType(position);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        if (isFooterViewPos(position)) {
            // The footer view is already built, so there is nothing to bind.
            return;
        }
        mInnerAdapter.onBindViewHolder(holder, position);
    }

    @Override
    public int getItemCount()
    {
        return getRealItemCount() + mFootViews.size();
    }
}
