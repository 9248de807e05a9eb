/*
 * Row holder for the list adapters. createViewHolder either inflates a layout id or wraps a view
 * that already exists, getView fills the views cache lazily as children are asked for, and each
 * setter goes through getView and returns the holder so calls can be chained, as in
 * holder.setText(a, s).setTextColor(a, c).
 */
package com.jaldarix.commonrecyclerviewadpater.base;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row holder that finds each child view once and keeps it by id.
 */
public class ViewHolder extends RecyclerView.ViewHolder
{
    private final SparseArray<View> views = new SparseArray<>();

    public ViewHolder(View itemView)
    {
        super(itemView);
    }

    public static ViewHolder createViewHolder(Context context, ViewGroup parent, int layoutId)
    {
        // attachToRoot is false because RecyclerView adds the row itself; parent only supplies the
        // layout params.
        View itemView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        return new ViewHolder(itemView);
    }

    public static ViewHolder createViewHolder(Context context, View itemView)
    {
        return new ViewHolder(itemView);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int viewId)
    {
        View view = views.get(viewId);
        // An id with no child gives null, which is stored but still reads back as null, so that id
        // is searched again on every call.
        if (view == null) {
            view = itemView.findViewById(viewId);
            views.put(viewId, view);
        }
        // The cast is unchecked: asking for a TextView at an id that holds another kind of view
        // throws ClassCastException in the caller, for example in setText.
        return (T) view;
    }

    public ViewHolder setText(int viewId, String text)
    {
        TextView tv = getView(viewId);
        tv.setText(text);
        return this;
    }

    public ViewHolder setTextColor(int viewId, int textColor)
    {
        TextView view = getView(viewId);
        view.setTextColor(textColor);
        return this;
    }

    public ViewHolder setBackgroundRes(int viewId, int backgroundRes)
    {
        View view = getView(viewId);
        view.setBackgroundResource(backgroundRes);
        return this;
    }

    public ViewHolder setOnClickListener(int viewId, View.OnClickListener listener)
    {
        View view = getView(viewId);
        view.setOnClickListener(listener);
        return this;
    }
}
