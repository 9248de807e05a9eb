/*
 * Hashes the string's bytes, taken in the platform default charset, with MD5, and returns the
 * 32-character lowercase hex digest used to name disk cache entries.
 */
package com.cyririx.volleyhelper;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {

    /**
     * 32位
     */
    public static String md5Hex(String str) {
        byte[] btInput;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("md5");
            btInput = messageDigest.digest(str.getBytes());
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("没有md5这个算法！");
        }
        /**
         * 转成16进制的字符串形式,这里可以让结果变为32位。
         */
        BigInteger bigInteger = new BigInteger(1, btInput);
        String s = bigInteger.toString(16);
        // BigInteger drops leading zeros; a digest whose first byte is 0x0f prints as 31
        // characters, so one "0" is prepended.
        for (int i = s.length(); i < 32; i++) {
            s = "0" + s;
        }
        return s;
    }
}
