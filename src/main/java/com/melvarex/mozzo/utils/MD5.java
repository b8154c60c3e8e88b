package com.melvarex.mozzo.utils;

import com.melvarex.utils.Utils;

public class MD5 {

    /**
     * @return the MD5 digest of s as 32 lowercase hex digits
     */
    public static String md5(String s) {
        return Utils.md5(s);
    }
}
