/*
 * Single-method callback; the dismissed item arrives as a plain Object.
 */
package com.zalreria.ksrcb.listener;

/**
 * 关闭的时候调用的函数
 **/
public interface OnDismissListener {

    void onDismiss(Object object);
}
