/*
 * Callbacks through which a moment row hands taps back to its host, which decides what each action
 * opens or sends.
 */
package com.ixlefen.meeting.listener;

import com.ixlefen.meeting.data.MomentInfo;
import com.ixlefen.meeting.data.UserInfo;

/**
 * Actions on a row of the moment list.
 */
public interface MomentListener
{
    void onUserClick(UserInfo user);

    void onMomentClick(MomentInfo moment);

    void onMomentDelete(MomentInfo moment);

    void onSendMessage(UserInfo user);

    void onMomentEdit(MomentInfo moment);

    void onVideoCall(UserInfo user);

    void onReport(UserInfo user);
}
