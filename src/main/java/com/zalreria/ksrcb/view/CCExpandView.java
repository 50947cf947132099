/*
 * Wraps one detail layout found by name through MResource. It fills the layout's three text
 * fields, and shows or hides it while tracking an expanded flag.
 */
package com.zalreria.ksrcb.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalreria.ksrcb.utils.MResource;

/**
 * 可展开的订单详情：商户、订单号、订单时间
 */
public class CCExpandView extends FrameLayout {
    private View contentView;
    private boolean expanded;

    public CCExpandView(Context context) {
        super(context);
    }

    public CCExpandView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must run before setText, expand or collapse, because they all use contentView; calling it
     * again replaces the old layout.
     */
    public void setContentView() {
        removeAllViews();
        contentView = LayoutInflater.from(getContext())
                .inflate(MResource.getIdByName(getContext(), "layout", "layout_expand_list"), this, false);
        addView(contentView);
    }

    public void setText(String merchant, String orderNo, String orderTime) {
        text("tv_merchant").setText(merchant);
        text("tv_orderId").setText(orderNo);
        text("tv_ordertime").setText(orderTime);
    }

    private TextView text(String id) {
        return (TextView) contentView.findViewById(MResource.getIdByName(getContext(), "id", id));
    }

    public boolean isExpand() {
        return expanded;
    }

    public void expand() {
        expanded = true;
        contentView.setVisibility(View.VISIBLE);
    }

    public void collapse() {
        expanded = false;
        // GONE also gives up the layout space, so the view takes no room while collapsed.
        contentView.setVisibility(View.GONE);
    }
}
