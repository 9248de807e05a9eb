package com.ixlefen.meeting.listener;

import com.ixlefen.meeting.data.TalkInfo;
import com.ixlefen.meeting.data.UserInfo;

/**
 * Actions on a row of the live talk list.
 */
public interface TalkActionListener
{
    void onTalkClick(TalkInfo talk);

    void onNoteClick(UserInfo user);

    /**
     * The video button on one's own post.
     */
    void onVideoClick(TalkInfo talk);

    /**
     * The video button on another user's post.
     */
    void onVideoClick(UserInfo user);
}
