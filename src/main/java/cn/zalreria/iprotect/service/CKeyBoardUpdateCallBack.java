/*
 * Callback receiving a keyboard's name, current input length and complexity grade.
 */
package cn.zalreria.iprotect.service;

/**
 * 安全键盘内容更新回调
 */
public interface CKeyBoardUpdateCallBack {
    void onUpdate(String name, int length, char complexDegree);
}
