package com.ixlefen.meeting.xmpp;

import com.ixlefen.meeting.data.UserInfo;

/**
 * Incoming message content reported by XmppClient on the main thread. Every callback has an empty
 * default, so an implementer overrides only what it needs.
 */
public interface XmppMessageListener
{
    default void onTextReceived(UserInfo sender, String text)
    {
    }

    default void onImageReceived(UserInfo sender, String url)
    {
    }

    default void onEmoticonReceived(UserInfo sender, String url)
    {
    }

    /**
     * The sender cleared the conversation; the local history with sender is already deleted.
     */
    default void onChatCleared(UserInfo sender, String message)
    {
    }
}
