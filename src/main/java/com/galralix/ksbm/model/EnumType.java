/*
 * Groups the two Home key press kinds, short and long.
 */
package com.galralix.ksbm.model;

/**
 * @desc 枚举类
 */
public class EnumType {
    public static enum HOME_KEY_TYPE {
        shortPress, longPress
    }
}
