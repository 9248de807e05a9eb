package com.ixlefen.meeting.utils;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.ixlefen.meeting.data.UserInfo;
import com.miniram.friendlay.R;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * Image loading listener for avatars. When a load fails on an ImageView whose tag is the
 * UserInfo it shows, the gender placeholder is shown; otherwise the view keeps what it has (the
 * placeholder the adapter set before loading).
 */
public class AvatarLoadingListener implements ImageLoadingListener
{
    @Override
    public void onLoadingStarted(String imageUri, View view)
    {
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason)
    {
        if (view instanceof ImageView && view.getTag() instanceof UserInfo)
        {
            UserInfo user = (UserInfo) view.getTag();
            ((ImageView) view).setImageResource(user.gender == 0 ? R.drawable.user_male : R.drawable.user_female);
        }
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
    {
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view)
    {
    }
}
