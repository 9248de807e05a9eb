/*
 * Hides a FloatingActionButton in a CoordinatorLayout while content scrolls down and shows it
 * again when content scrolls up. Vertical nested scrolls reach onNestedScroll. It either slides
 * the button 300 pixels down and then makes it invisible, or makes it visible and slides it 300
 * pixels back up. The isHiding flag, set by the hide animation's listener, stops a second hide
 * from starting while one is running.
 */
package com.ixlefen.meeting.view;

import android.content.Context;
import android.os.Build;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

public class ScrollAwareFABBehavior
        extends FloatingActionButton.Behavior
{
    private boolean isHiding = false;
    private static final Interpolator interpolator = new FastOutSlowInInterpolator();

    /**
     * The (Context, AttributeSet) constructor lets CoordinatorLayout create this behavior when a
     * layout names it; neither argument is used.
     */
    public ScrollAwareFABBehavior(Context context, AttributeSet attrs) {
        super();
    }

    private void hide(final FloatingActionButton view) {
        // On API 14 and up a ViewPropertyAnimator moves the button, and withLayer draws it on a
        // hardware layer while the animation runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ViewCompat.animate(view).translationYBy(300.0F).setInterpolator(ScrollAwareFABBehavior.interpolator).withLayer().setListener(new ViewPropertyAnimatorListener() {
                @Override
                public void onAnimationCancel(View view) {
                    // A cancelled hide clears the flag but leaves the button visible, so a later
                    // downward scroll can hide it again.
                    isHiding = false;
                }

                @Override
                public void onAnimationEnd(View view) {
                    isHiding = false;
                    // INVISIBLE keeps the button's place in the layout; onNestedScroll's
                    // visibility check then lets show run on the next upward scroll.
                    view.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationStart(View view) {
                    isHiding = true;
                }
            }).start();
        }
        else {
            // Older APIs use a 200 ms view animation whose listener handles isHiding and
            // visibility the same way.
            final Animation anim = AnimationUtils.loadAnimation(view.getContext(), android.R.anim.linear_interpolator);
            anim.setInterpolator(ScrollAwareFABBehavior.interpolator);
            anim.setDuration(200L);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(final Animation animation) {
                    isHiding = false;
                    view.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(final Animation animation) {
                }

                @Override
                public void onAnimationStart(final Animation animation) {
                    isHiding = true;
                }
            });
            view.startAnimation(anim);
        }
    }

    private void show(final FloatingActionButton view) {
        // The button is made visible first so it is drawn while sliding back; the -300 undoes the
        // +300 of hide.
        view.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ViewCompat.animate(view).translationYBy(-300.0F).setInterpolator(ScrollAwareFABBehavior.interpolator).withLayer().setListener(null).start();
        }
        else {
            final Animation anim = AnimationUtils.loadAnimation(view.getContext(), android.R.anim.linear_interpolator);
            anim.setDuration(200L);
            anim.setInterpolator(ScrollAwareFABBehavior.interpolator);
            view.startAnimation(anim);
        }
    }

    @Override
    public void onNestedScroll(final CoordinatorLayout coordinatorLayout, final FloatingActionButton child, final View target, final int dxConsumed, final int dyConsumed, final int dxUnconsumed, final int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        // A positive dyConsumed means content scrolled down. The button hides only if it is
        // visible and not already hiding, and shows on an upward scroll only while it is not
        // visible.
        if (dyConsumed > 0 && !this.isHiding && child.getVisibility() == View.VISIBLE) {
            this.hide(child);
        }
        else if (dyConsumed < 0 && child.getVisibility() != View.VISIBLE) {
            this.show(child);
        }
    }

    @Override
    public boolean onStartNestedScroll(final CoordinatorLayout coordinatorLayout, final FloatingActionButton child, final View directTargetChild, final View target, final int nestedScrollAxes) {
        // Accepts a purely vertical scroll, or whatever the superclass accepts; returning true is
        // what brings the later onNestedScroll calls.
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL || super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
    }
}
