package com.ixlefen.meeting.utils;

/**
 * Null-safe string checks.
 */
public class StringUtils
{
    /**
     * True for null and "".
     */
    public static boolean isEmpty(String text)
    {
        return text == null || text.length() == 0;
    }

    /**
     * True for null, "" and text of white space only, e.g. "  ".
     */
    public static boolean isBlank(String text)
    {
        return text == null || text.trim().length() == 0;
    }
}
