/*
 * Constants shared across the library: dev and real API and web base URLs, a key string, parameter
 * names for appid, pubid, gender and birthday, and the key names grouped under the sp section.
 * CConfig reads the web URL pair from here.
 */
package com.jaldarix.baselib.frame.center;

public class CStatic
{
	public static final String DEV_URL = "https://dev-api.offerwall.example/";
	public static final String REAL_URL = "https://api.offerwall.example/" ;
	 
	public static final String DEV_WEB_URL = "" ;
	/**
	 * Unlike its dev counterpart this is not final, so it can be assigned at run time;
	 * CConfig.init only sees the value present when it runs.
	 */
	public static String REAL_WEB_URL = "";
	
	public static final String KEY = "REPLACE_WITH_32_CHAR_SECRET_KEY_";
	
	public static final String APPID = "appid";
	public static final String PUBID = "pubid";
	public static final String GENDER = "genders";
	public static final String BIRTH = "birthday";
	
	/**
	 * sp
	 */
	public static final String SP_MEMNO = "mem";
	public static final String SP_SES = "ses";
	public static final String SP_CON = "con";
	public static final String SP_BECON = "becon";
	
	public static final String SP_REGID = "reg_token";
	public static final String SP_GID = "googleid";
	public static final String SP_GID_TRACK = "gid_track";
	public static final String SP_REFELLER = "refeller";
	

	
	/**
	 * Key names in this group and the one above are plain strings, so two constants sharing a
	 * value would read and write the same stored entry.
	 */
	public static final String SP_FIRST_DAY = "f_day";
	public static final String SP_ALLOW = "allow_policu";
	public static final String SP_ENDTIME = "end_time";
	public static final String SP_HURL = "hurl";
	 
}
