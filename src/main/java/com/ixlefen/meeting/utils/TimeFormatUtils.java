package com.ixlefen.meeting.utils;

import android.content.Context;

import com.blankj.utilcode.util.Utils;
import com.miniram.friendlay.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * "Time ago" texts.
 */
public class TimeFormatUtils
{
    /**
     * How long ago from was, seen at now: "just now" under a minute, then minutes, hours and days
     * ago; from 30 days on, the date "yyyy-MM-dd". A null from gives "".
     */
    public static String getElapsedTime(Date from, Date now)
    {
        if (from == null)
            return "";

        Context context = Utils.getApp();
        long seconds = (now.getTime() - from.getTime()) / 1000;
        if (seconds < 60)
            return context.getString(R.string.core_time_just_now);
        long minutes = seconds / 60;
        if (minutes < 60)
            return context.getString(R.string.core_time_minutes_ago, minutes);
        long hours = minutes / 60;
        if (hours < 24)
            return context.getString(R.string.core_time_hours_ago, hours);
        long days = hours / 24;
        if (days < 30)
            return context.getString(R.string.core_time_days_ago, days);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(from);
    }
}
