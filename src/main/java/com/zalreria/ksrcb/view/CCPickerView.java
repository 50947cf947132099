/*
 * Wraps a bottom-aligned dialog holding one NumberPicker whose range is the item indexes.
 * setPicker fills it with each item's String.valueOf text. The submit button closes the dialog and
 * reports the wheel value as options1, with 0 for the other two; cancel only closes. The type
 * parameter only limits what setPicker accepts.
 */
package com.zalreria.ksrcb.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.zalreria.ksrcb.utils.CCAnimateUtils;
import com.zalreria.ksrcb.utils.MResource;

import java.util.ArrayList;

/**
 * 底部弹出的单列选择器；确定时把选中的下标作为 options1 交给监听
 */
public class CCPickerView<T> {

    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int option2, int options3);
    }

    private final Context context;
    private final Dialog dialog;
    private final NumberPicker wheel;
    private OnOptionsSelectListener listener;

    public CCPickerView(Context context) {
        this.context = context;
        dialog = new Dialog(context, MResource.getIdByName(context, "style", "Theme_Dialog"));
        dialog.setContentView(MResource.getIdByName(context, "layout", "pickerview_options"));
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        wheel = (NumberPicker) dialog.findViewById(id("options1"));
        // Blocking descendant focus stops the picker's inner edit field from taking focus and
        // raising the keyboard, so the value changes only by scrolling.
        wheel.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        ((Button) dialog.findViewById(id("btnSubmit"))).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    // The wheel value is the item index because the minimum is 0; for example, the
                    // third item reports 2.
                    listener.onOptionsSelect(wheel.getValue(), 0, 0);
                }
            }
        });
        ((Button) dialog.findViewById(id("btnCancel"))).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    private int id(String name) {
        return MResource.getIdByName(context, "id", name);
    }

    public void setTitle(String title) {
        ((TextView) dialog.findViewById(id("tvTitle"))).setText(title);
    }

    public void setBtnText(String submit, String cancel) {
        ((Button) dialog.findViewById(id("btnSubmit"))).setText(submit);
        ((Button) dialog.findViewById(id("btnCancel"))).setText(cancel);
    }

    public void setPicker(ArrayList<T> items) {
        String[] labels = new String[items.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = String.valueOf(items.get(i));
        }
        // Clearing the labels before changing the range means the old, shorter label array is
        // never indexed with the new range.
        wheel.setDisplayedValues(null);
        wheel.setMinValue(0);
        // setPicker expects at least one item: an empty list sets the maximum to -1, below the
        // minimum of 0.
        wheel.setMaxValue(labels.length - 1);
        wheel.setDisplayedValues(labels);
    }

    public void setCyclic(boolean cyclic) {
        // Call this after setPicker, because changing the range resets wrapping; wrapping is
        // allowed only when there are more items than the wheel shows at once.
        wheel.setWrapSelectorWheel(cyclic);
    }

    public void setSelectOptions(int option) {
        // A value outside 0 to the maximum is clamped, or wrapped when the wheel wraps.
        wheel.setValue(option);
    }

    public void setOnoptionsSelectListener(OnOptionsSelectListener listener) {
        this.listener = listener;
    }

    public void show() {
        dialog.show();
        // The enter animation starts after show, so the window exists; CCAnimateUtils supplies the
        // resource for a bottom entry.
        View content = dialog.findViewById(android.R.id.content);
        content.startAnimation(AnimationUtils.loadAnimation(context,
                CCAnimateUtils.getAnimationResource(context, Gravity.BOTTOM, true)));
    }
}
