package com.ixlefen.meeting.data;

/**
 * One row of the video-call notification list.
 */
public class RecentVCallInfo
{
    public VCallInfo callInfo;
}
