/*
 * Returns the lowercase hex MD5 digest of a string. It returns an empty string for null or empty
 * input, or when MD5 is unavailable.
 */
package com.velretia.ad.util;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {
    private static final String TAG = "c";

    public static String md5(String txt) {
        if(TextUtils.isEmpty(txt)) return "";
        String str = "";
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the digest depends on it for
            // non-ASCII text.
            md5.update(txt.getBytes());
            byte[] bytes = md5.digest();

            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                String s = Integer.toHexString(0xFF & b);
                // Pads each byte to two digits, so 0x0A becomes 0a and a 16-byte digest gives 32
                // characters.
                while (s.length() < 2) {
                    s = "0" + s;
                }
                sb.append(s);
            }
            str = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return str;
    }
}
