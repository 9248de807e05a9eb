/*
 * Holds global flags and the web base URL. init passes is_log to Config.init, then picks the web
 * URL from CStatic by is_debug, so set both flags before calling it.
 */
package com.jaldarix.baselib.frame.center;

import android.content.Context;

import com.jaldarix.baselib.center.Config;

public class CConfig
{
	public static boolean is_log = false;
	public static boolean is_debug = false;
	public static String BASE_URL = "";
	public static String BASE_WEB_URL = "";
	public static void init(Context context){
		Config.init(is_log, "I will be back");
		// With is_debug false this copies whatever REAL_WEB_URL holds at call time, so assign that
		// field before init.
		BASE_WEB_URL = is_debug ? CStatic.DEV_WEB_URL : CStatic.REAL_WEB_URL;
		
	}

}
