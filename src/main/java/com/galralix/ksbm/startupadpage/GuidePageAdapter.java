/*
 * Pages through a fixed list of prebuilt views in a ViewPager. Each page object is the view
 * itself, which is why isViewFromObject is an identity check.
 */
package com.galralix.ksbm.startupadpage;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * @desc 引导页的页面
 */
public class GuidePageAdapter extends PagerAdapter {
    private final List<View> views;

    public GuidePageAdapter(Context context, List<View> views) {
        this.views = views;
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The view must not already have a parent here; destroyItem removes it, so the same view
        // can be added again when the pager returns to that page.
        View view = views.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
