package com.ixlefen.meeting.utils;

import android.view.View;
import android.widget.ImageView;

import com.ixlefen.meeting.data.UserInfo;
import com.miniram.friendlay.R;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Image loading listener for avatars. When a load fails on an ImageView whose tag is the
 * UserInfo it shows, the gender placeholder is shown; otherwise the view keeps what it has (the
 * placeholder the adapter set before loading).
 */
public class AvatarLoadingListener extends SimpleImageLoadingListener
{
    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason)
    {
        if (view instanceof ImageView && view.getTag() instanceof UserInfo)
        {
            UserInfo user = (UserInfo) view.getTag();
            ((ImageView) view).setImageResource(user.gender == 0 ? R.drawable.user_male : R.drawable.user_female);
        }
    }
}
