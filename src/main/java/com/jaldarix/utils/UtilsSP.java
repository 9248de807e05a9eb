/*
 * Reads and writes typed values in one private SharedPreferences file, keyed either by a string or
 * by a string resource id whose text becomes the key. Each int-key overload turns the id into a
 * string through key and calls the string-key overload of the same type. Each write opens its own
 * editor and applies it, so the value shows in memory at once and reaches disk in the background.
 */
package com.jaldarix.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences wrapper. An int key is a string resource id whose text is the key.
 */
public class UtilsSP
{
    private static final String SP_NAME = "jaldarix_sp";

    private final Context context;
    private final SharedPreferences sp;

    public UtilsSP(Context context)
    {
        this.context = context;
        // Every instance opens the same file by name, whatever Context it was built with, so they
        // all share one set of values.
        this.sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    private String key(int resId)
    {
        // An id with no string resource makes getString throw Resources.NotFoundException, so
        // every int-key overload can throw it.
        return context.getString(resId);
    }

    public float getValue(int key, float defValue)
    {
        return getValue(key(key), defValue);
    }

    public float getValue(String key, float defValue)
    {
        // The typed getters throw ClassCastException when the key holds another type, for example
        // a value stored through setValue(String, int) and read back here as a float.
        return sp.getFloat(key, defValue);
    }

    public int getValue(String key, int defValue)
    {
        return sp.getInt(key, defValue);
    }

    public long getValue(String key, long defValue)
    {
        return sp.getLong(key, defValue);
    }

    public String getValue(int key, String defValue)
    {
        return getValue(key(key), defValue);
    }

    public String getValue(String key, String defValue)
    {
        return sp.getString(key, defValue);
    }

    public boolean getValue(int key, boolean defValue)
    {
        return getValue(key(key), defValue);
    }

    public boolean getValue(String key, boolean defValue)
    {
        return sp.getBoolean(key, defValue);
    }

    public void setValue(int key, float value)
    {
        setValue(key(key), value);
    }

    public void setValue(int key, int value)
    {
        setValue(key(key), value);
    }

    public void setValue(int key, long value)
    {
        setValue(key(key), value);
    }

    public void setValue(int key, String value)
    {
        setValue(key(key), value);
    }

    public void setValue(int key, boolean value)
    {
        setValue(key(key), value);
    }

    public void setValue(String key, float value)
    {
        // apply returns before the disk write finishes, so a read right after this call already
        // sees the new value.
        sp.edit().putFloat(key, value).apply();
    }

    public void setValue(String key, int value)
    {
        sp.edit().putInt(key, value).apply();
    }

    public void setValue(String key, long value)
    {
        sp.edit().putLong(key, value).apply();
    }

    public void setValue(String key, String value)
    {
        sp.edit().putString(key, value).apply();
    }

    public void setValue(String key, boolean value)
    {
        sp.edit().putBoolean(key, value).apply();
    }

    public void clear()
    {
        // Removes every key in the file, including those written through resource-id keys.
        sp.edit().clear().apply();
    }

    public void remove(String key)
    {
        // Takes only a literal key; a value stored under a resource id is removed by passing that
        // string's text.
        sp.edit().remove(key).apply();
    }
}
