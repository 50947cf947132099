/*
 * Static entry point for login: startLoginView maps the mode code to a service address, keeps the
 * caller and callback in static fields, then opens LoginActivity, which reports through
 * ccCallback. destroy clears both statics.
 */
package com.zalreria.ksrcb.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class CCLoginForKSRCB {

    public static CCCallback ccCallback;                     //回调接口

    private static Activity mContextActivity;                //调用方Activity

    /**
     * 启动登录页面
     * 环境选择：   01-预演、02-测试、00-生产
     *
     * @param context                            调用方Activity
     * @param mode                               环境选择
     * @param callback                           登录结果回调接口
     */
    public static void startLoginView(Context context,String mode, CCCallback callback) {

        //统一入参
        initConfig(mode);

        // A non-Activity context fails this cast; a null context keeps the previously stored
        // activity.
        if(context!=null){
            mContextActivity=(Activity)context;
        }

        // Without a callback nothing is launched, since LoginActivity calls ccCallback.done with
        // no null check.
        if (callback != null) {
            ccCallback = callback;

            Intent intent = new Intent(mContextActivity,LoginActivity.class);
            mContextActivity.startActivity(intent);
        }
    }

    /**
     * 初始化参数配置
     * 00-生产
     * 01-预演
     * 02-测试
     *
     */
    private static void initConfig(String mode){
        // An unrecognized mode, including null, leaves SVC_URL at its previous value.
        if("01".equals(mode)){
            CCConstants.SVC_URL=CCConstants.UAT_SVC_URL_HEAD;
        }else if("02".equals(mode)){
            CCConstants.SVC_URL=CCConstants.SIT_SVC_URL_HEAD;
        }else if("00".equals(mode)){
            CCConstants.SVC_URL=CCConstants.PROD_SVC_URL_HEAD;
        }
    }

    /**
     * 清空数据
     */
    public static void destroy() {
        mContextActivity=null;
        ccCallback=null;
    }
}
