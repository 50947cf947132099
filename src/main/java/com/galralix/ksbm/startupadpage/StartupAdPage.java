/*
 * Builds a full-screen splash ad, an image stretched over the screen with a skip label pinned top
 * right, plus a countdown that writes the remaining seconds into that label. Only the
 * four-argument constructor builds the views; after the one-argument constructor the getters
 * return null and only recordOperationMonitor, which needs just the context, can be used.
 * startDownCount is a separate step the caller triggers, and each call starts a new timer writing
 * to the same label. recordOperationMonitor packs one page or element event into a JSON array and
 * sends it as a URL-encoded query parameter to the server path built from the ServerUrl string
 * resource.
 */
package com.galralix.ksbm.startupadpage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galralix.ksbm.R;
import com.galralix.ksbm.utils.NetworkTool;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class StartupAdPage {
	private TextView skipAd;
	private FrameLayout adPageLayout;	
	private ImageView adImage;
	private Bitmap imgBitmap;
	private Context context;
	private String detailUrl;			//广告详情页的地址
	private boolean startupAdShowing=false;
	private int adShowTime;

	public StartupAdPage(Context currentContext) {
		context=currentContext;
	}
	
	public StartupAdPage(Context currentContext,Bitmap bm,int startupAdPageShowTime,String url) {
		context=currentContext;
		adShowTime=startupAdPageShowTime;
		imgBitmap=bm;
		detailUrl=url;
		initWidget();
	}

	public ImageView getAdImage() {
		return adImage;
	}

	public TextView getSkipAd() {
		return skipAd;
	}

	public FrameLayout getAdPageLayout() {
		return adPageLayout;
	}
	
	public void startDownCount(){
		// The extra 200 ms makes the first tick read just under a whole number of seconds; with
		// adShowTime 3 the total is 3200 ms and the first tick shows 3 rather than 2.
		AdCountDownTimer mc=new AdCountDownTimer(adShowTime*1000+200, 1000);
		mc.start();
	}

	@SuppressLint("ResourceAsColor")
	private void initWidget() {
		adPageLayout = new FrameLayout(context);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		adPageLayout.setLayoutParams(params);
		
		adImage=new ImageView(context);
		adImage.setLayoutParams(params);
		adImage.setScaleType(ImageView.ScaleType.FIT_XY);
		// A null bitmap leaves the image view empty while the skip label is still shown.
		if(imgBitmap!=null){
			adImage.setImageBitmap(imgBitmap);
		}
	
		skipAd=new TextView(context);
		FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		// RIGHT with no vertical gravity places the label in the top-right corner, offset by the
		// two margins.
		textParams.gravity=Gravity.RIGHT;
		textParams.topMargin=20;
		textParams.rightMargin=50;
		skipAd.setLayoutParams(textParams);
		skipAd.setPadding(20, 10, 20, 10);
		skipAd.setBackground(context.getResources().getDrawable(R.drawable.close_ad_bg));
		skipAd.setText("跳过\t\t");
		skipAd.setTextColor(Color.parseColor("#FFFFFF"));
		
		adPageLayout.addView(adImage);	
		adPageLayout.addView(skipAd);		
	}
	
	private class AdCountDownTimer extends CountDownTimer{
		
	    public AdCountDownTimer(long millisInFuture, long countDownInterval) {
	        super(millisInFuture, countDownInterval);
	    }

	    @Override
	    public void onFinish() {	
	        // Restores the label's starting text, with no number, once time runs out.
	        skipAd.setText("跳过\t\t");
	    }

	    @Override
	    public void onTick(long millisUntilFinished) {
	    	// Integer division truncates, so 2999 ms left shows as 2.
	    	skipAd.setText("跳过\t"+millisUntilFinished/1000);
	    }
	}
	
	/**
	 * 将用户操作记录上报到服务器
	 */
	public void recordOperationMonitor(String pageCode, String elementCode) {
		String url = "/CloudManagement/operation/action/OperationRecordsActionC.jspx?op=monitorRecords";
		url = context.getString(R.string.ServerUrl) + url;
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.CHINA);
		// The timestamp has one-second resolution and uses the device's current time zone.
		String now = df.format(new Date(System.currentTimeMillis()));
		try {
			// 创建传入参数
			JSONArray jsonArr = new JSONArray();
			JSONObject json = new JSONObject();
			json.put("PAGE_CODE", pageCode);
			// String.valueOf turns a null elementCode into the text "null", whereas a null
			// pageCode goes straight to JSONObject.put, which removes the key rather than storing
			// it.
			json.put("ELEMENT_CODE", String.valueOf(elementCode));
			json.put("OPERATE_TIME", now);
			jsonArr.put(0, json);
			// 传入参数编码
			String record = URLEncoder.encode(jsonArr.toString(), "UTF-8");

			// URL
			url += "&monitorRecords=" + record;

			// 发送访问，获取返回信息
			String result = NetworkTool.getContent(url);
			// A null or empty response counts as failure; failures and any exception are only
			// printed, and nothing is reported back to the caller.
			if (result == null || result.length() == 0) {
				System.out.println("save operation record fail" + url);
				return;
			}
			System.out
					.println("save operation record success, message: " + result);

		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("save operation record fail" + url);
		}
	}
}
