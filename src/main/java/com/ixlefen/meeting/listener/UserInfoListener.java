package com.ixlefen.meeting.listener;

import com.ixlefen.meeting.data.UserInfo;

/**
 * A user of a list was tapped.
 */
public interface UserInfoListener
{
    void onUserClick(UserInfo user);
}
