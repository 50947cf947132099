/*
 * Groups app helpers: formatting string resources, reading a channel tag from the installed APK,
 * reading manifest meta-data and starting the Baidu push service. replaceString builds on
 * getStringFromR, and initBaiDuPush builds on getMetaValue for the "api_key" entry. The other
 * helpers stand alone and share no state.
 */
package com.galralix.ksbm.utils;

import android.app.Notification;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.baidu.android.pushservice.CustomPushNotificationBuilder;
import com.baidu.android.pushservice.PushManager;
import com.galralix.ksbm.R;

import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Util {
	public static String replaceString(Context ctx,int id,Object... args) {
		// With a null context, getStringFromR returns the literal text "null", which then becomes
		// the format pattern.
		String src = Util.getStringFromR(ctx,id);
		String str = String.format(src,args);
		return str;
	}
	public static String getStringFromR(Context ctx, int id) {
		String des="null";
		if(ctx!=null)
			des = ctx.getResources().getString(id);
		return des;
	}
	
	public static String getChannel(Context context) {             
        ApplicationInfo appinfo = context.getApplicationInfo();  
        String sourceDir = appinfo.sourceDir; 
        String ret = null;  
        ZipFile zipfile = null;  
        try {  
            // Opens the installed APK as a zip archive and scans its entries for a name containing
            // the channel marker. For example, an entry named "META-INF/qychannel_abc" yields
            // "abc".
            zipfile = new ZipFile(sourceDir);  
            Enumeration<?> entries = zipfile.entries();  
            while (entries.hasMoreElements()) {  
                ZipEntry entry = ((ZipEntry) entries.nextElement());  
                String entryName = entry.getName();  
                if (entryName.contains("META-INF/qychannel_")) {  
                    ret = entryName.replace("META-INF/qychannel_", "");  
                    ret = ret.trim();  
                    break;  
                }  
            }  
        } catch (IOException e) {  
            e.printStackTrace();  
        } finally {  
            if (zipfile != null) {  
                try {  
                    zipfile.close();  
                } catch (IOException e) {  
                    e.printStackTrace();  
                }  
            }  
        }  
        // A missing marker, an empty tag or an IOException all produce "" rather than null.
        return ret != null && ret.length()>0?ret:"";  
    } 

	/**
	 * Returns null when either argument is null, the app has no meta-data, the key is absent or
	 * the package lookup fails.
	 */
	public static String getMetaValue(Context context, String metaKey) {
		Bundle metaData = null;
		String apiKey = null;
		if (context == null || metaKey == null) {
			return null;
		}
		try {
			ApplicationInfo ai = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			if (null != ai) {
				metaData = ai.metaData;
			}
			if (null != metaData) {
				apiKey = metaData.getString(metaKey);
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("utils.Util", "error " + e.getMessage());
		}
		return apiKey;
	}

	public static void initBaiDuPush(Context mContext) {
		// The key is null if the manifest has no "api_key" meta-data entry, and it is passed to
		// startWork unchanged.
		String apiKey = Util.getMetaValue(mContext, "api_key");
		// 0: login with api key
		PushManager.startWork(mContext.getApplicationContext(),
				0, apiKey);
		String PackageName = mContext.getApplicationContext().getPackageName();

		 
        // The custom notification uses the bpush layout's icon, title and content views, is
        // cancelled when tapped and vibrates by default.
        CustomPushNotificationBuilder cBuilder = new CustomPushNotificationBuilder(  
        		R.layout.bpush_lapp_notification_layout, R.id.bpush_lapp_notification_big_icon_imageview,  
        		R.id.bpush_lapp_notification_title_textview, R.id.bpush_lapp_notification_content_textview);  
          cBuilder.setNotificationFlags(Notification.FLAG_AUTO_CANCEL);  
          cBuilder.setNotificationDefaults(Notification.DEFAULT_VIBRATE);  
          cBuilder.setStatusbarIcon(R.drawable.icon);  
          cBuilder.setLayoutDrawable(R.drawable.transparent_logo);  
          // Builds an android.resource URI from the runtime package name and the raw sound's
          // resource id.
          String sb = "android.resource://"+PackageName+"/"+R.raw.notification_sound;  
          cBuilder.setNotificationSound(Uri.parse(sb).toString());  
          // Registers the builder with the push manager under id 1.
          PushManager.setNotificationBuilder(mContext.getApplicationContext(), 1, cBuilder);
	}

}
