/*
 * Maps a gravity value to a slide animation resource id, which it looks up by name.
 */
package com.zalreria.ksrcb.utils;

import android.content.Context;
import android.view.Gravity;

public class CCAnimateUtils {
    private static final int INVALID = -1;

    /**
     * Only Gravity.BOTTOM is handled: animateIn picks slide_in_bottom, otherwise slide_out_bottom.
     * Any other gravity, such as Gravity.TOP, returns -1.
     */
    public static int getAnimationResource(Context context, int gravity, boolean animateIn) {
        int animResourceId = INVALID;
        switch (gravity) {
            case Gravity.BOTTOM:
                animResourceId = animateIn ? MResource.getIdByName(context.getApplicationContext(), "anim", "slide_in_bottom")
                        : MResource.getIdByName(context.getApplicationContext(), "anim", "slide_out_bottom");
                break;
        }
        return animResourceId;
    }
}
