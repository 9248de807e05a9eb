package com.ixlefen.meeting.xmpp;

import com.ixlefen.meeting.data.UserInfo;

/**
 * Answers to a 1:1 video call request, reported by XmppClient on the main thread.
 */
public interface VideoCallListener
{
    void onRoomAccepted(UserInfo user, String roomNo);

    void onRoomRejected(UserInfo user, String roomNo);
}
