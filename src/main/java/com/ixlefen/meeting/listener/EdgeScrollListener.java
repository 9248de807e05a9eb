package com.ixlefen.meeting.listener;

import android.support.v7.widget.RecyclerView;

/**
 * Tells when a list is scrolled on far enough in one direction: onScrollDown once the content
 * has moved up by more than THRESHOLD pixels (the user reads on), onScrollUp once it has moved
 * back down by as much or the list is back at its top edge. Each is called once per change of
 * direction.
 */
public abstract class EdgeScrollListener extends RecyclerView.OnScrollListener
{
    private static final int THRESHOLD = 20;

    private int scrolledDistance = 0;
    private boolean scrolledDown = false;

    public abstract void onScrollUp();

    public abstract void onScrollDown();

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy)
    {
        super.onScrolled(recyclerView, dx, dy);

        if (scrolledDown && !recyclerView.canScrollVertically(-1))
        {
            scrolledDown = false;
            scrolledDistance = 0;
            onScrollUp();
            return;
        }

        if ((scrolledDown && dy < 0) || (!scrolledDown && dy > 0))
            scrolledDistance += dy;

        if (!scrolledDown && scrolledDistance > THRESHOLD)
        {
            scrolledDown = true;
            scrolledDistance = 0;
            onScrollDown();
        }
        else if (scrolledDown && scrolledDistance < -THRESHOLD)
        {
            scrolledDown = false;
            scrolledDistance = 0;
            onScrollUp();
        }
    }
}
