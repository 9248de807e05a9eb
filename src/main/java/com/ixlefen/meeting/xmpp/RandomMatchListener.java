package com.ixlefen.meeting.xmpp;

import com.ixlefen.meeting.data.UserInfo;

/**
 * Random-match handshake messages, reported by XmppClient on the main thread. room is the random
 * room id as a decimal string.
 */
public interface RandomMatchListener
{
    void onRandomMatchRequested(UserInfo sender, String room);

    void onRandomMatchAccepted(UserInfo sender, String room);

    void onRandomMatchRejected(UserInfo caller, String room);
}
