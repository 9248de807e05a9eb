/*
 * Binding helper that wires BookmarkActivity's views. It looks up each required id in the source
 * view, casts the view into the activity's field, and attaches click listeners that forward to
 * onVideoFriends and onMomentFriends. findRequiredView fails at once when an id is missing from
 * the layout.
 */
package com.ixlefen.meeting.activity;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.miniram.friendlay.R;

public class BookmarkActivity_ViewBinding implements Unbinder
{
    private BookmarkActivity target;

    private View videoFriendsView;
    private View momentFriendsView;

    public BookmarkActivity_ViewBinding(BookmarkActivity target, View source) {
        this.target = target;

        View view = Utils.findRequiredView(source, R.id.btVideoFriends, "field 'm_btVideoFriends' and method 'onVideoFriends'");
        target.m_btVideoFriends = Utils.castView(view, R.id.btVideoFriends, "field 'm_btVideoFriends'", Button.class);
        videoFriendsView = view;
        // DebouncingOnClickListener ignores further clicks until the current one has been handled,
        // so a quick double tap switches the tab only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v)
            {
                target.onVideoFriends();
            }
        });
        view = Utils.findRequiredView(source, R.id.btMomentFriends, "field 'm_btMomentFriends' and method 'onMomentFriends'");
        target.m_btMomentFriends = Utils.castView(view, R.id.btMomentFriends, "field 'm_btMomentFriends'", Button.class);
        momentFriendsView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v)
            {
                target.onMomentFriends();
            }
        });
        target.m_flContainer = Utils.findRequiredViewAsType(source, R.id.container, "field 'm_flContainer'", FrameLayout.class);
    }

    @Override
    public void unbind()
    {
    }
}
