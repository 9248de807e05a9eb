package com.jaldarix.commonrecyclerviewadpater;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.jaldarix.commonrecyclerviewadpater.base.ItemViewDelegate;
import com.jaldarix.commonrecyclerviewadpater.base.ViewHolder;

import java.util.List;

/**
 * A list adapter whose rows are drawn by ItemViewDelegates. Each delegate's view type is the order
 * it was added in; when several delegates take an item, the one added last wins, so a general
 * delegate goes first and the special cases after it.
 */
public class MultiItemTypeAdapter<T> extends RecyclerView.Adapter<ViewHolder>
{
    protected Context mContext;
    protected List<T> mDatas;
    private final SparseArray<ItemViewDelegate<T>> delegates = new SparseArray<>();

    public MultiItemTypeAdapter(Context context, List<T> datas)
    {
        mContext = context;
        mDatas = datas;
    }

    public MultiItemTypeAdapter<T> addItemViewDelegate(ItemViewDelegate<T> delegate)
    {
        delegates.put(delegates.size(), delegate);
        return this;
    }

    @Override
    public int getItemViewType(int position)
    {
        T item = mDatas.get(position);
        for (int i = delegates.size() - 1; i >= 0; i--) {
            if (delegates.valueAt(i).isForViewType(item, position)) {
                return delegates.keyAt(i);
            }
        }
        throw new IllegalArgumentException("No ItemViewDelegate takes the item at position " + position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return ViewHolder.createViewHolder(mContext, parent, delegates.get(viewType).getItemViewLayoutId());
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        delegates.get(holder.getItemViewType()).convert(holder, mDatas.get(position), position);
    }

    @Override
    public int getItemCount()
    {
        return mDatas == null ? 0 : mDatas.size();
    }

    public List<T> getmDatas()
    {
        return mDatas;
    }

    public void setmDatas(List<T> datas)
    {
        mDatas = datas;
    }
}
