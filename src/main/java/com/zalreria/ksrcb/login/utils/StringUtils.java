/*
 * Offers one null-safe emptiness test, in which a string made only of spaces still counts as
 * non-empty.
 */
package com.zalreria.ksrcb.login.utils;

public class StringUtils {
    //字符串是否为null或空
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
