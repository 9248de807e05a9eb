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

/**
 * Binds views by id into the activity's fields and routes back button clicks to onCancel, matching
 * the annotations.
 */
public class VideoCallSendActiviy_ViewBinding implements Unbinder {
    private VideoCallSendActiviy target;

    private View backButtonView;

    public VideoCallSendActiviy_ViewBinding(VideoCallSendActiviy target, View source) {
        this.target = target;

        View backButton = Utils.a(source, R.id.btBack, "field 'm_btBack' and method 'onCancel'");
        target.m_btBack = Utils.b(backButton, R.id.btBack, "field 'm_btBack'", ImageButton.class);
        this.backButtonView = backButton;
        // The debouncing listener suppresses rapid repeat clicks on the back button, so cancel is
        // not sent several times.
        backButton.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void a(View view) {
                target.onCancel();
            }
        });
        target.m_ivProfileImage = Utils.a(source, R.id.ivProfileImage, "field 'm_ivProfileImage'", ImageView.class);
        // This id comes from the org.appspot.apprtc R class, the same one named in the @BindView.
        target.m_tvNickname = Utils.a(source, org.appspot.apprtc.R.id.tvNickname, "field 'm_tvNickname'", TextView.class);
        target.tvTime = Utils.a(source, R.id.tvTime, "field 'tvTime'", TextView.class);
        target.pbLoading = Utils.a(source, R.id.pbLoading, "field 'pbLoading'", ProgressBar.class);
    }
}
