/*
 * Extends ViewPager so that pages wrap around. It wraps the given adapter in a LoopPagerAdapter
 * and converts between the wrapper's inner positions and the real adapter's positions in
 * getCurrentItem, setCurrentItem and page events. An internal page listener, registered with the
 * superclass in init, moves the pager back onto a real page when it settles on the first or last
 * inner position, and passes real positions to the listener set through setOnPageChangeListener.
 * Auto-scroll runs on a Handler that advances one page and reposts itself.
 */
package com.ixlefen.meeting.utils.looppager;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class LoopViewPager extends ViewPager {
    private LoopPagerAdapter loopAdapter;
    /**
     * Kept here so it also applies to adapters set later, because setAdapter copies it into each
     * new wrapper.
     */
    private boolean boundaryCaching = false;

    ViewPager.OnPageChangeListener pageChangeListener;

    private Handler autoScrollHandler;

    /**
     * Clearing queued messages first keeps at most one tick pending, so repeated starts or resumes
     * don't speed scrolling up.
     */
    private void scheduleAutoScroll(long delayInMills)
    {
        autoScrollHandler.removeMessages(0);
        autoScrollHandler.sendEmptyMessageDelayed(0, delayInMills);
    }

    public LoopViewPager(Context context) {
        super(context);
        init();
    }

    public LoopViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }


    private void init() {
        autoScrollHandler = new AutoScrollHandler();

        // The superclass gets only the internal listener; the public setter stores the outer one
        // instead.
        super.setOnPageChangeListener(internalPageListener);
    }

    /**
     * Works in real positions. With count 3 and current item 2, curr + 1 equals count, so it wraps
     * to 0 and setCurrentItem converts that to an inner position. A count of 0 or 1 leaves the
     * pager still.
     */
    public void scrollToNext() {
        PagerAdapter adapter = getAdapter();
        int curr = getCurrentItem();

        if (adapter != null) {
            int count = adapter.getCount();

            if (count <= 1)
                return;

            if (curr + 1 < 0) {
                curr = count - 1;
            } else if (curr + 1 == count) {
                curr = 0;
            }
            else
                curr = curr + 1;

            setCurrentItem(curr, true);
        }

    }

    /**
     * The given delay applies only to the first step; each later step waits autoScrollInterval.
     */
    public void startAutoScroll(int delayInMills) {
        autoScrolling = true;
        scheduleAutoScroll(delayInMills);
    }

    /**
     * Milliseconds between automatic steps after the first.
     */
    private long autoScrollInterval = 5000;
    private boolean autoScrolling = false;
    private boolean userTouching = false;

    private class AutoScrollHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 0:
                    // Each tick advances and then reposts itself, so scrolling goes on until
                    // stopAutoScroll removes the message.
                    scrollToNext();
                    scheduleAutoScroll(autoScrollInterval);
                    break;
            }
        }
    }

    public void resumeAutoScroll() {
        autoScrolling = true;
        scheduleAutoScroll(autoScrollInterval);
    }

    public void stopAutoScroll() {
        autoScrolling = false;
        autoScrollHandler.removeMessages(0);
    }


    @Override
    public PagerAdapter getAdapter() {
        // Callers see the unwrapped adapter, or null before any adapter is set.
        if (loopAdapter != null) {
            return loopAdapter.getRealAdapter();
        } else {
            return loopAdapter;
        }
    }

    @Override
    public int getCurrentItem() {
        // Converts the wrapper's inner position to a real one; returns 0 when no adapter is set.
        if (loopAdapter != null) {
            return loopAdapter.toRealPosition(super.getCurrentItem());
        } else {
            return 0;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A touch pauses auto-scroll and the release, or a cancelled gesture, restarts it with the
        // full interval.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && autoScrolling) {
            userTouching = true;
            stopAutoScroll();
        } else if ((ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) && userTouching) {
            userTouching = false;
            resumeAutoScroll();
        }

        // Stops ancestor views, such as a vertical scroll container, from intercepting the gesture
        // while it is on the pager.
        this.getParent().requestDisallowInterceptTouchEvent(true);

        return super.onTouchEvent(ev);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        // Each call wraps the adapter anew and resets to real page 0 without animation.
        loopAdapter = new LoopPagerAdapter(adapter);
        loopAdapter.setBoundaryCaching(boundaryCaching);
        super.setAdapter(loopAdapter);
        setCurrentItem(0, false);
    }

    public void setBoundaryCaching(boolean flag) {
        boundaryCaching = flag;
        if (loopAdapter != null) {
            loopAdapter.setBoundaryCaching(boundaryCaching);
        }
    }

    @Override
    public void setCurrentItem(int item) {
        // Does nothing when already on that real page; otherwise scrolls smoothly.
        if (getCurrentItem() != item) {
            setCurrentItem(item, true);
        }
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        // Needs setAdapter to have run, because loopAdapter maps the real item to its inner
        // position.
        super.setCurrentItem(loopAdapter.toInnerPosition(item), smoothScroll);
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    // Jumps from the boundary copies back to the real pages and reports real positions to the outer listener
    private ViewPager.OnPageChangeListener internalPageListener = new ViewPager.OnPageChangeListener() {
        private float lastOffset = -1;
        private float lastMappedPosition = -1;

        @Override
        public void onPageScrollStateChanged(int state) {
            if (loopAdapter != null) {
                int position = LoopViewPager.super.getCurrentItem();
                int remapedPosition = loopAdapter.toRealPosition(position);
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    // Once scrolling comes to rest on the first or last inner position, jumps
                    // without animation to the page with the same real position.
                    if (position == 0 || position == loopAdapter.getCount() - 1) {
                        setCurrentItem(remapedPosition, false);
                    }
                }
            }

            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (loopAdapter != null) {
                int remapedPosition = loopAdapter.toRealPosition(position);
                // Two zero offsets in a row on a boundary position mean the pager has settled
                // there, so it is moved just as when idle.
                if (positionOffset == 0 && this.lastOffset == 0 && (position == 0 || position == loopAdapter.getCount() - 1)) {
                    setCurrentItem(remapedPosition, false);
                }
                position = remapedPosition;
            }
            this.lastOffset = positionOffset;
            if (pageChangeListener != null) {
                // On the last real page the offset is not passed on. With 4 real pages, page 3 at
                // offset 0.7 is past halfway and is reported as page 0 with no offset; below
                // halfway it is reported as page 3 with no offset.
                if (position != loopAdapter.getRealCount() - 1) {
                    pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                } else {
                    if (positionOffset > .5) {
                        pageChangeListener.onPageScrolled(0, 0, 0);
                    } else {
                        pageChangeListener.onPageScrolled(position, 0, 0);
                    }
                }
            }
        }

        @Override
        public void onPageSelected(int position) {
            int remappedPosition = loopAdapter.toRealPosition(position);
            // Skips a repeated real position, so the jump from a boundary to the page with the
            // same real position doesn't report a second selection.
            if (lastMappedPosition != remappedPosition) {
                lastMappedPosition = remappedPosition;
                if (pageChangeListener != null) {
                    pageChangeListener.onPageSelected(remappedPosition);
                }
            }
        }
    };
}
