/*
 * Connects VideoCallSendActiviy's annotated fields to the views under a given root and routes
 * back-button clicks to onCancel. unbind undoes both.
 */
package com.ixlefen.meeting.activity;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.miniram.friendlay.R;

public class VideoCallSendActiviy_ViewBinding implements Unbinder {
    private VideoCallSendActiviy target;

    private View backButtonView;

    public VideoCallSendActiviy_ViewBinding(VideoCallSendActiviy target, View source) {
        this.target = target;

        // Required lookups throw, naming the quoted field, when the id is missing or the view has
        // the wrong type.
        View backButton = Utils.findRequiredView(source, R.id.btBack, "field 'm_btBack' and method 'onCancel'");
        target.m_btBack = Utils.castView(backButton, R.id.btBack, "field 'm_btBack'", ImageButton.class);
        this.backButtonView = backButton;
        // DebouncingOnClickListener drops a click that arrives before the previous one is handled,
        // so a quick double tap runs onCancel once.
        backButton.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onCancel();
            }
        });
        target.m_ivProfileImage = Utils.findRequiredViewAsType(source, R.id.ivProfileImage, "field 'm_ivProfileImage'", ImageView.class);
        target.m_tvNickname = Utils.findRequiredViewAsType(source, org.appspot.apprtc.R.id.tvNickname, "field 'm_tvNickname'", TextView.class);
        target.tvTime = Utils.findRequiredViewAsType(source, R.id.tvTime, "field 'tvTime'", TextView.class);
        target.pbLoading = Utils.findRequiredViewAsType(source, R.id.pbLoading, "field 'pbLoading'", ProgressBar.class);
    }

    @Override
    public void unbind() {
        VideoCallSendActiviy target = this.target;
        // A second unbind throws, because target is cleared on the first.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.m_btBack = null;
        target.m_ivProfileImage = null;
        target.m_tvNickname = null;
        target.tvTime = null;
        target.pbLoading = null;

        // Removes the listener so the button no longer references this binding or the activity.
        backButtonView.setOnClickListener(null);
        backButtonView = null;
    }
}
