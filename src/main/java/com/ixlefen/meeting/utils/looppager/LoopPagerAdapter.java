package com.ixlefen.meeting.utils.looppager;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wraps the caller's adapter for LoopViewPager. Inner position 0 is a copy of the last real page
 * and inner position count-1 a copy of the first, so with 3 real pages the inner order is
 * 2, 0, 1, 2, 0. With boundary caching the real first and last pages are kept instead of being
 * destroyed, so jumping between a copy and its real page does not rebuild them.
 */
public class LoopPagerAdapter extends PagerAdapter
{
    private final PagerAdapter adapter;
    private SparseArray<Object> cachedItems = new SparseArray<>();
    private boolean boundaryCaching = false;

    public LoopPagerAdapter(PagerAdapter adapter)
    {
        this.adapter = adapter;
    }

    public void setBoundaryCaching(boolean flag)
    {
        boundaryCaching = flag;
    }

    public PagerAdapter getRealAdapter()
    {
        return adapter;
    }

    public int getRealCount()
    {
        return adapter.getCount();
    }

    /**
     * The real count plus the two boundary copies.
     */
    @Override
    public int getCount()
    {
        return getRealCount() + 2;
    }

    /**
     * With 3 real pages: inner 0 gives 2, inner 1..3 give 0..2, inner 4 gives 0.
     */
    public int toRealPosition(int position)
    {
        int realCount = getRealCount();
        if (realCount == 0)
            return 0;
        int realPosition = (position - 1) % realCount;
        if (realPosition < 0)
            realPosition += realCount;
        return realPosition;
    }

    public int toInnerPosition(int realPosition)
    {
        return realPosition + 1;
    }

    @Override
    public void notifyDataSetChanged()
    {
        cachedItems = new SparseArray<>();
        super.notifyDataSetChanged();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        if (boundaryCaching)
        {
            Object cached = cachedItems.get(position);
            if (cached != null)
            {
                cachedItems.remove(position);
                return cached;
            }
        }
        return adapter.instantiateItem(container, toRealPosition(position));
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        if (boundaryCaching && (position == 1 || position == getRealCount()))
        {
            cachedItems.put(position, object);
        }
        else
        {
            adapter.destroyItem(container, toRealPosition(position), object);
        }
    }

    @Override
    public void startUpdate(ViewGroup container)
    {
        adapter.startUpdate(container);
    }

    @Override
    public void finishUpdate(ViewGroup container)
    {
        adapter.finishUpdate(container);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object)
    {
        adapter.setPrimaryItem(container, toRealPosition(position), object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return adapter.isViewFromObject(view, object);
    }

    @Override
    public Parcelable saveState()
    {
        return adapter.saveState();
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader)
    {
        adapter.restoreState(state, loader);
    }
}
