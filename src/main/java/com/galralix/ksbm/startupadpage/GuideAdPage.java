/*
 * Builds a full-screen guide pager: a FrameLayout that stacks a swipeable ViewPager of stretched
 * images, a bottom row of dot indicators and a button that appears only on the last page. The
 * constructor's call order matters, because initWidget creates the container that the other three
 * init methods add their children to, and pageCount must be set before any of them run. Children
 * are added as pager, dots, then button, so later ones draw on top of the pager. The inner page
 * listener keeps the dots and the button in step with the selected page, and callers take the
 * layout and button through the getters to attach them and wire clicks.
 */
package com.galralix.ksbm.startupadpage;

import android.content.Context;
import androidx.viewpager.widget.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galralix.ksbm.R;

import java.util.ArrayList;
import java.util.List;

public class GuideAdPage {

	private ViewPager viewPager;
	private List<View> viewList;
	private TextView skipAd;
	// 总的页数
	private int pageCount;
	private FrameLayout adPageLayout;
	// 图片小圆点的数组
	private ImageView[] indicatorList;
	// 装载小圆点的线性布局
	private LinearLayout dotLayout,buttonLayout;

	/**
	 * With an empty imgIds array there are no pages and no dots, and the button stays hidden
	 * because pageCount is not 1.
	 */
	public GuideAdPage(Context context,int[] imgIds) {
		pageCount = imgIds.length;
		initWidget(context);
		initViewPager(context,imgIds);
		initIndicator(context);
		initSkipAd(context);
	}

	public ViewPager getViewPager() {
		return viewPager;
	}

	public LinearLayout getIndicator() {
		return dotLayout;
	}

	public TextView getSkipAd() {
		return skipAd;
	}

	public FrameLayout getAdPageLayout() {
		return adPageLayout;
	}

	/**
	 * Makes one full-size ImageView per resource id, in array order, so page i shows imgIds[i];
	 * FIT_XY stretches each image to fill the page regardless of its aspect ratio.
	 */
	private void initViewPager(Context context,int[] imgIds) {
		viewPager = new ViewPager(context);
		viewList = new ArrayList<View>();
		for (int i = 0; i < pageCount; i++) {
			ImageView imageView = new ImageView(context);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					android.view.ViewGroup.LayoutParams.MATCH_PARENT,
					android.view.ViewGroup.LayoutParams.MATCH_PARENT);
			imageView.setLayoutParams(params);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setImageResource(imgIds[i]);
			viewList.add(imageView);
		}
		viewPager.setAdapter(new GuidePageAdapter(context, viewList));
		// This listener is the only place that moves the focused dot and reveals the button once
		// the user swipes.
		viewPager.setOnPageChangeListener(new GuidePageChangeListener());
		adPageLayout.addView(viewPager);
	}

	private void initWidget(Context context) {
		adPageLayout = new FrameLayout(context);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		adPageLayout.setLayoutParams(params);
	}

	private void initIndicator(Context context) {
		dotLayout = new LinearLayout(context);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.gravity=Gravity.BOTTOM;
		lp.bottomMargin=15;
		dotLayout.setLayoutParams(lp);
		dotLayout.setOrientation(LinearLayout.HORIZONTAL);
		dotLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		// Dots are indexed like the pages; dot 0 starts focused because the pager opens on page 0
		// and onPageSelected is not called for that initial page.
		indicatorList = new ImageView[pageCount];
		for (int i = 0; i < pageCount; i++) {
			ImageView imgView = new ImageView(context);
			// LayoutParams sizes and margins are raw pixels, so each dot is 20 by 20 px whatever
			// the screen density.
			LinearLayout.LayoutParams params_linear = new LinearLayout.LayoutParams(20, 20);
			params_linear.setMargins(7, 10, 7, 20);
			params_linear.gravity = Gravity.CENTER_HORIZONTAL;
			imgView.setLayoutParams(params_linear);
			indicatorList[i] = imgView;
			if (i == 0) {
				indicatorList[i].setBackgroundResource(R.drawable.dot_focused);
			} else {
				indicatorList[i].setBackgroundResource(R.drawable.dot_normal);
			}

			dotLayout.addView(indicatorList[i]);
		}
		adPageLayout.addView(dotLayout);
	}

	private void initSkipAd(Context context) {
		buttonLayout=new LinearLayout(context);
		skipAd=new Button(context);
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		flp.gravity=Gravity.BOTTOM;
		// The dot row is 10 + 20 + 20 px tall above a 15 px margin, about 65 px in total, so a 100
		// px margin lifts the button clear of the dots.
		flp.bottomMargin=100;
		buttonLayout.setLayoutParams(flp);
		buttonLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		llp.gravity = Gravity.CENTER;
		llp.leftMargin = 20;
		llp.rightMargin = 20;
		skipAd.setLayoutParams(llp);
		skipAd.setGravity(Gravity.CENTER);
		skipAd.setPadding(50, 0, 50, 10);
		// mutate gives this button its own copy of the background drawable, so setting alpha to
		// 100 of 255 does not fade other views that share that drawable.
		skipAd.getBackground().mutate().setAlpha(100);		
		skipAd.setText("立即体验");
		buttonLayout.addView(skipAd);
		adPageLayout.addView(buttonLayout);
		// The button is shown at once only for a single page, since no swipe can ever select a
		// last page there; with three pages it stays hidden until position 2 is selected.
		buttonLayout.setVisibility(pageCount == 1 ? View.VISIBLE : View.INVISIBLE);
	}

	private class GuidePageChangeListener implements ViewPager.OnPageChangeListener {

		private boolean misScrolled;

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int currentPosition, float arg1, int arg2) {
		}

		/**
		 * Resets every dot and then focuses one; for example, with 3 pages and position 2, dot 2
		 * is focused and the button becomes visible, and swiping back to 1 hides it again.
		 */
		@Override
		public void onPageSelected(int position) {
			for (int i = 0; i < indicatorList.length; i++) {
				indicatorList[i].setBackgroundResource(R.drawable.dot_normal);
			}
			indicatorList[position].setBackgroundResource(R.drawable.dot_focused);
			if(position==indicatorList.length-1){
				buttonLayout.setVisibility(View.VISIBLE);
			}
			else{
				buttonLayout.setVisibility(View.INVISIBLE);
			}
		}

	}
}
