/*
 * Static helpers for a Cordova IM plugin: an MD5 hex hash, a voice-length estimate from file size,
 * file-extension and image-size lookups, deletion of the local message-image store, and delivery
 * of results to JavaScript. Most result senders build an OK PluginResult with keepCallback set, so
 * one JavaScript callback can receive repeated results. callBackJS instead runs a script in the
 * shared KYMH.mWebView. md5 reuses one lazily created MessageDigest, which is why it is
 * synchronized.
 */
package com.galralix.ksbm.plugin.imManager;

import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.gson.Gson;
import com.galralix.ksbm.KYMH;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IMKitUtils {

    /**
     * MD5 digest created on the first md5 call and reused afterwards; digest() resets it after
     * each hash, so earlier input does not leak into the next one.
     */
    private static MessageDigest md = null;

    /**
     * MD5加密
     */
    public static synchronized String md5(String in) {

        // Stays empty if MD5 cannot be obtained. The hash covers in.getBytes(), which encodes with
        // the platform default charset.
        String result = "";
        if (md == null) {
            try {
                md = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        if (md != null) {
            md.update(in.getBytes());
            result = byte2hex(md.digest());
        }
        return result;
    }

    /**
     * 根据语音文件的路径 返回语音文件的时长
     */
    public static int calculateVoiceTime(String fileName) {
        File file = new File(fileName);
        int count = 0;
        if (!file.exists()) {
            return count;
        }
        long time = file.length();
        // Integer division by 650, then capped at 60. A 13000-byte file gives 20, and a 50000-byte
        // file gives 76, which is returned as 60. A missing file gives 0.
        count = (int) Math.floor(time / 650L);
        return count > 60 ? 60 : count;
    }

    public static String byte2hex(final byte[] bytes) {

        String hs = "";
        String stmp = "";

        for (int n = 0; n < bytes.length; n++) {

            // Masking with 0xff turns a negative byte into 0–255 before conversion, and single
            // digits get a leading zero, so the bytes {10, -1} give "0AFF".
            stmp = (Integer.toHexString(bytes[n] & 0xff));
            if (stmp.length() == 1) {
                hs = hs + "0" + stmp;
            } else {
                hs = hs + stmp;
            }
        }
        return hs.toUpperCase();
    }

    //回调js方法 execute
    public static void callBackJS(JSONObject jsonObject, String methodName) {
        // The JSON text is placed in the call as a JavaScript object literal, giving
        // jsInterface.<methodName>({...}), so methodName must name a function on jsInterface.
        KYMH.mWebView.loadUrl("javascript:jsInterface." + methodName + "(" + jsonObject.toString() + ")");
    }

    //发送帮助二、确认处理结果
    public static void sendResultStateToJS(CallbackContext callbackContext) {

        if(callbackContext!=null) {
            // keepCallback keeps the JavaScript callback registered after this result, so later
            // results for the same callbackContext still reach it. A null callbackContext sends
            // nothing.
            PluginResult mPlugin = new PluginResult(PluginResult.Status.OK);
            mPlugin.setKeepCallback(true);
            callbackContext.sendPluginResult(mPlugin);
        }

    }

    //发送帮助二、确认处理结果(带appError的错误码)
    public static void sendErrorCodeToJS(int error,CallbackContext callbackContext){

        if(callbackContext!=null) {

            // The error code travels as an int payload under OK status, so JavaScript tells errors
            // apart by the value, not through the failure callback.
            PluginResult mPlugin = new PluginResult(PluginResult.Status.OK, error);
            mPlugin.setKeepCallback(true);
            callbackContext.sendPluginResult(mPlugin);

        }

    }

    //返回列表数据至js
    public static void sendListDataToJS(List<?> list,CallbackContext callbackContext){
        Gson gson = new Gson();
        try {
            // Gson turns the list into JSON text, which is parsed again into a JSONArray for
            // PluginResult. If parsing fails, only a log line is written and no result is sent.
            JSONArray jsonlist= new JSONArray(gson.toJson(list));
            PluginResult mPlugin = new PluginResult(PluginResult.Status.OK, jsonlist);
            mPlugin.setKeepCallback(true);
            callbackContext.sendPluginResult(mPlugin);
        }catch (JSONException e){
            Log.i("ECKitDevice","发送查询结果至JS错误~");
            e.printStackTrace();
        }
    }

    //返回数据jsonArray至js
    public static void sendJsonArrDataToJS(JSONArray jsonArrayObj,CallbackContext callbackContext){
        PluginResult mPlugin = new PluginResult(PluginResult.Status.OK, jsonArrayObj);
        mPlugin.setKeepCallback(true);
        callbackContext.sendPluginResult(mPlugin);
    }
    //返回数据jsonObj至js
    public static void sendJsonObjDataToJS(JSONObject jsonobj,CallbackContext callbackContext){
        Log.i("TAG","开始执行mPlugin");
        PluginResult mPlugin = new PluginResult(PluginResult.Status.OK, jsonobj);
        Log.i("TAG","开始执行setKeepCallback");
        mPlugin.setKeepCallback(true);
        Log.i("TAG","开始执行sendPluginResult");
        callbackContext.sendPluginResult(mPlugin);
    }

    //根据文件名取得扩展名
    public static String getExtensionName(String filename) {
        // Returns the text after the last dot: "archive.tar.gz" gives "gz", while null, "",
        // "README" and "file." all give "".
        if ((filename != null) && (filename.length() > 0)) {
            int dot = filename.lastIndexOf('.');
            if ((dot > -1) && (dot < (filename.length() - 1))) {
                return filename.substring(dot + 1);
            }
        }
        return "";
    }


    /**
     * 获取图片属性
     */
    public static final BitmapFactory.Options getBitmapOptions(String srcPath) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;  //首先不加载图片,仅获取图片尺寸
        // 当options.inJustDecodeBounds设为true时，不会加载图片仅获取图片尺寸信息
        BitmapFactory.decodeFile(srcPath, options);
        // 此时已经得到了图片的宽和高
        return options;
    }

    public static void deleteLocalImgFile(CallbackContext callbackContext){
        File file = new File(IMFileStorePath.MESSAGE_IMAGE);
        if (file.exists()) {
            deleteFile(file);
        }
        // OK is sent whether or not the folder existed and whether or not every delete succeeded.
        IMKitUtils.sendResultStateToJS(callbackContext);
    }
    /**
     * Children are removed before their directory because File.delete fails on a non-empty
     * directory. The delete results are not checked.
     */
    private static void deleteFile(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (File item : files) {
                deleteFile(item);
            }
        }
        file.delete();
    }
}
