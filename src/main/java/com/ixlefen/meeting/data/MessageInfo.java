package com.ixlefen.meeting.data;

/**
 * One chat message row, or a date separator row (type 11) that only carries regDate.
 */
public class MessageInfo
{
    public static final int TYPE_TEXT = 0;
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_EMOTICON = 2;
    public static final int TYPE_CLEARED = 10;     // the partner cleared the history
    public static final int TYPE_DATE = 11;        // date separator

    public enum MessageStatus
    {
        MessageStatus_Unread,
        MessageStatus_Read
    }

    public long id = 0;                 // store id, 0 until saved
    public UserInfo user;               // the chat partner
    public int type = TYPE_TEXT;
    public boolean isMine = false;
    public String content = "";         // text, or the image/emoticon URL
    public String regDate = "";         // "yyyy-MM-dd HH:mm:ss"
    public MessageStatus status = MessageStatus.MessageStatus_Unread;
    public boolean translated = false;

    public MessageInfo(UserInfo user, int type, boolean isMine, String content, String regDate, MessageStatus status)
    {
        this.user = user;
        this.type = type;
        this.isMine = isMine;
        this.content = content;
        this.regDate = regDate;
        this.status = status;
    }

    /**
     * A date separator for the day of the given "yyyy-MM-dd HH:mm:ss" date; it shows "yyyy-MM-dd".
     */
    public MessageInfo(String date)
    {
        this.type = TYPE_DATE;
        this.regDate = (date != null && date.length() > 10) ? date.substring(0, 10) : date;
    }
}
