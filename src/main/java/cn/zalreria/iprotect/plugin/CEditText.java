/*
 * Layout-usable secure input field that passes everything through to CEditTextView, except that
 * getValue turns any exception into null.
 */
package cn.zalreria.iprotect.plugin;

import android.content.Context;
import android.util.AttributeSet;

import cn.zalreria.iprotect.view.CEditTextView;

/**
 * 布局中使用的安全输入框；getValue 不抛受检异常，取不到密文时为 null
 */
public class CEditText extends CEditTextView {

    public CEditText(Context context) {
        super(context);
    }

    public CEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public String getValue(String hint) {
        try {
            return super.getValue(hint);
        } catch (Exception e) {
            // Any exception, checked or unchecked, ends here, so callers get null as the only sign
            // of failure and never the cause.
            return null;
        }
    }
}
