package com.ixlefen.meeting.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.ixlefen.meeting.net.Net;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * App-wide helpers: version, device id, dates in the "yyyy-MM-dd HH:mm:ss" form the server and
 * the chat store use, and image URLs.
 */
public class AppUtils
{
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static String getVersionName(Context context)
    {
        try
        {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return "";
        }
    }

    /**
     * The device's ANDROID_ID.
     */
    public static String getDeviceId(Context context)
    {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Now, as "yyyy-MM-dd HH:mm:ss".
     */
    public static String getCurrentDateTime()
    {
        return new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US).format(new Date());
    }

    /**
     * http(s) and file URLs come back unchanged; a server path such as "uploads/a.jpg" or
     * "/uploads/a.jpg" is resolved against the app server, e.g. "http://127.0.0.1:8780/uploads/a.jpg".
     */
    public static String getImageUrl(String path)
    {
        if (StringUtils.isEmpty(path) || path.startsWith("http://") || path.startsWith("https://") || path.startsWith("file://"))
            return path;

        return Net.getBaseUrl() + (path.startsWith("/") ? path.substring(1) : path);
    }

    /**
     * A message or comment date: the time "HH:mm" for today, "MM-dd HH:mm" for this year, else
     * "yyyy-MM-dd". Text that is not a "yyyy-MM-dd HH:mm:ss" date comes back unchanged.
     */
    public static String formatDate(Context context, String regDate)
    {
        Date date = parseDateTime(regDate);
        if (date == null)
            return regDate;

        Calendar then = Calendar.getInstance();
        then.setTime(date);
        Calendar now = Calendar.getInstance();
        String pattern;
        if (then.get(Calendar.YEAR) != now.get(Calendar.YEAR))
            pattern = "yyyy-MM-dd";
        else if (then.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR))
            pattern = "MM-dd HH:mm";
        else
            pattern = "HH:mm";
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /**
     * A talk's time as a "time ago" text, the same as getTimeAgo.
     */
    public static String formatTime(Context context, String time)
    {
        return getTimeAgo(context, time);
    }

    /**
     * How long ago createdAt ("yyyy-MM-dd HH:mm:ss") was, e.g. "5 min ago"; see
     * TimeFormatUtils.getElapsedTime. Text that is not such a date gives "".
     */
    public static String getTimeAgo(Context context, String createdAt)
    {
        return TimeFormatUtils.getElapsedTime(parseDateTime(createdAt), new Date());
    }

    /**
     * GIFs go to Ion, which animates them; everything else to Universal Image Loader.
     */
    public static boolean shouldLoadWithIon(String url)
    {
        return url != null && url.toLowerCase(Locale.US).endsWith(".gif");
    }

    private static Date parseDateTime(String text)
    {
        if (text == null)
            return null;
        try
        {
            return new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US).parse(text);
        }
        catch (ParseException e)
        {
            return null;
        }
    }
}
