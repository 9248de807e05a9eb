/*
 * Static facade over one shared UtilsSP store. Each getter, setter and remover obtains the store
 * through getInstance and forwards the call with the same key and value, so callers never hold a
 * UtilsSP themselves. The store is cached only weakly: once nothing else holds it strongly, the
 * next call builds a fresh one from the Context passed to that call. Every forwarding method is
 * static synchronized, so all of them share the class lock and run one at a time.
 */
package com.jaldarix.baselib;

import android.app.Activity;
import android.content.Context;

import com.jaldarix.utils.UtilsSP;

import java.lang.ref.WeakReference;

public class PreferenceUtil
{
  /**
   * A weak reference, so the cached store can be garbage-collected when unused; getInstance
   * recreates it on demand.
   */
  private static WeakReference<UtilsSP> cachedUtils;
  
  /**
   * Returns the cached store if it is still alive, otherwise builds and caches a new one. The
   * synchronized forwarding methods call it while holding the class lock, but direct callers of
   * this public method do not.
   */
  public static UtilsSP getInstance(Context context)
  {
    // Activity contexts are rejected outright, so callers must pass an application or other
    // non-Activity context.
    if ((context instanceof Activity)) {
      throw new UnsupportedOperationException("UtilsSP not allowed use activity instance of context!!!!");
    }
    // The cache may never have been set (null reference) or may have been cleared by the collector
    // (get() returns null); both cases fall through to creating a new store.
    UtilsSP utils = cachedUtils == null ? null : cachedUtils.get();
    if (utils == null) {
      utils = new UtilsSP(context);
      cachedUtils = new WeakReference<>(utils);
    }
    return utils;
  }
  
  public static synchronized float getValue(Context context, int key, float defValue) {
    return getInstance(context).getValue(key, defValue);
  }
  
  public static synchronized float getValue(Context context, String key, float defValue) {
    return getInstance(context).getValue(key, defValue);
  }
  
  public static synchronized int getValue(Context context, String key, int defValue) {
    return getInstance(context).getValue(key, defValue);
  }
  
  public static synchronized long getValue(Context context, String key, long defValue) {
    return getInstance(context).getValue(key, defValue);
  }
  
  public static synchronized String getValue(Context context, int key, String defValue) {
    return getInstance(context).getValue(key, defValue);
  }
  
  public static synchronized String getValue(Context context, String key, String defValue) {
    return getInstance(context).getValue(key, defValue);
  }
  
  public static synchronized boolean getValue(Context context, int key, boolean defValue) {
    return getInstance(context).getValue(key, defValue);
  }
  
  public static synchronized boolean getValue(Context context, String key, boolean defValue) {
    return getInstance(context).getValue(key, defValue);
  }
  
  /**
   * Without a key this clears the entire store rather than a single entry.
   */
  public static synchronized void remove(Context context) {
    getInstance(context).clear();
  }
  
  public static synchronized void remove(Context context, String key) {
    getInstance(context).remove(key);
  }
  
  public static synchronized void setValue(Context context, int key, float value) {
    getInstance(context).setValue(key, value);
  }
  
  public static synchronized void setValue(Context context, int key, int value) {
    getInstance(context).setValue(key, value);
  }
  
  public static synchronized void setValue(Context context, int key, long value) {
    getInstance(context).setValue(key, value);
  }
  
  public static synchronized void setValue(Context context, int key, String value) {
    getInstance(context).setValue(key, value);
  }
  
  public static synchronized void setValue(Context context, int key, boolean value) {
    getInstance(context).setValue(key, value);
  }
  
  public static synchronized void setValue(Context context, String key, float value) {
    getInstance(context).setValue(key, value);
  }
  
  public static synchronized void setValue(Context context, String key, int value) {
    getInstance(context).setValue(key, value);
  }
  
  public static synchronized void setValue(Context context, String key, long value) {
    getInstance(context).setValue(key, value);
  }
  
  public static synchronized void setValue(Context context, String key, String value) {
    getInstance(context).setValue(key, value);
  }
  
  public static synchronized void setValue(Context context, String key, boolean value) {
    getInstance(context).setValue(key, value);
  }
}
