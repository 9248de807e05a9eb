package com.ixlefen.meeting.data;

/**
 * One conversation of the message list: its last message (whose user is the partner) and how many
 * messages are still unread.
 */
public class RecentMessageInfo
{
    public MessageInfo lastMessage;
    public int unreadCount = 0;
}
