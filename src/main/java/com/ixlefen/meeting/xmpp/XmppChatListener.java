package com.ixlefen.meeting.xmpp;

import com.ixlefen.meeting.data.UserInfo;

/**
 * Message-box state changes reported by XmppClient on the main thread. Every callback has an
 * empty default, so an implementer overrides only what it needs.
 */
public interface XmppChatListener
{
    /**
     * A chat message from sender was received and stored.
     */
    default void onChatMessageReceived(UserInfo sender, String message)
    {
    }

    /**
     * A chat message to receiver was handed to the server.
     */
    default void onChatMessageSent(UserInfo receiver, String message)
    {
    }

    /**
     * The receiver's client confirmed the message with the given stanza id (XEP-0184).
     */
    default void onChatMessageDelivered(UserInfo receiver, String receiptId)
    {
    }

    /**
     * The conversation with chatPartner changed (its messages were marked read).
     */
    default void onChatMessageUpdated(UserInfo chatPartner, String partnerId)
    {
    }
}
