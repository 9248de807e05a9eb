/*
 * Holds one video-call record: the other user, whether it has been read (unread by default), and
 * its date.
 */
package com.ixlefen.meeting.data;

import java.util.Date;

/**
 * One video-call record.
 */
public class VCallInfo
{
    public enum VCallStatus
    {
        VCallStatus_Unread,
        VCallStatus_Read
    }

    public UserInfo user;
    public VCallStatus status = VCallStatus.VCallStatus_Unread;
    public Date date;
}
