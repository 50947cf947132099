/*
 * Plain holder of a secure field's keyboard settings, with public mutable fields and their
 * defaults. The copy constructor gives an independent copy, so one set can seed another field
 * without later edits passing between them.
 */
package cn.zalreria.iprotect.plugin;

import android.graphics.Color;

/**
 * 安全输入框的属性
 */
public class CEditTextAttrSet {
    /** 键盘名称；保持默认名时 CEditTextView 会换成随机名 */
    public String name = "CC-iProtect plugin";
    /** 键盘类型：2 为数字（PIN），其余为字母和数字 */
    public short softkbdType = 0;
    public short softkbdStype = 0;
    public short softkbdMode = 0;
    public short softkbdView = 0;
    public short switchMode = 0;
    /** 可输入字符的正则，空为不限 */
    public String accepts = "";
    public short minLength = 0;
    /**
     * The default of 20 is the same as the keyboard engine State's starting maxLength.
     */
    public short maxLength = 20;
    public boolean kbdRandom = false;
    /** 内容类型：0 不限，1 数字，2 字母，3 字母和数字 */
    public short contentType = 0;
    public boolean kbdVibrator = false;
    public boolean outsideClose = true;
    public boolean clearWhenOpenKbd = false;
    /** 完成方式：1 为输满最大长度时自动完成 */
    public short finishMode = 0;
    public int textColor = Color.BLACK;
    /**
     * Character drawn in place of each typed character.
     */
    public char maskChar = '●';
    public boolean isZoomOut = false;
    public float zoomOutScaleX = 1f;
    public float zoomOutScaleY = 1f;

    public CEditTextAttrSet() {
    }

    /**
     * Every field is copied one by one, so a field added to the class must be added here too, or
     * copies will keep its default. Strings are shared between copies, but they are immutable, so
     * no change can pass from one copy to the other.
     */
    public CEditTextAttrSet(CEditTextAttrSet other) {
        name = other.name;
        softkbdType = other.softkbdType;
        softkbdStype = other.softkbdStype;
        softkbdMode = other.softkbdMode;
        softkbdView = other.softkbdView;
        switchMode = other.switchMode;
        accepts = other.accepts;
        minLength = other.minLength;
        maxLength = other.maxLength;
        kbdRandom = other.kbdRandom;
        contentType = other.contentType;
        kbdVibrator = other.kbdVibrator;
        outsideClose = other.outsideClose;
        clearWhenOpenKbd = other.clearWhenOpenKbd;
        finishMode = other.finishMode;
        textColor = other.textColor;
        maskChar = other.maskChar;
        isZoomOut = other.isZoomOut;
        zoomOutScaleX = other.zoomOutScaleX;
        zoomOutScaleY = other.zoomOutScaleY;
    }
}
