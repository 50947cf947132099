/*
 * Runs one RTC client session for a Cordova plugin: login, token handling, and one-to-one and
 * group calls. init registers a token receiver and starts the SDK client, which reports success or
 * error later through the stored CallbackContext. RestartLogin waits on a single background thread
 * until the SDK is ready, fetches a capability token over HTTP and broadcasts it. The receiver
 * accepts only the token just fetched and passes it to disposeSipRegister, which creates the
 * Device account. Device, group and connection listeners keep at most one active call in mCall or
 * mGroupCall and broadcast call state, so params and init must run before login or calls.
 */
package com.galralix.ksbm.plugin.RTCPlugin.helper;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.galralix.ksbm.R;
import com.galralix.ksbm.plugin.RTCPlugin.TyRtc;

import jni.http.HttpManager;
import jni.http.HttpResult;
import jni.http.RtcHttpClient;
import jni.util.Utils;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

import rtc.sdk.clt.RtcClientImpl;
import rtc.sdk.common.RtcConst;
import rtc.sdk.common.SdkSettings;
import rtc.sdk.core.RtcRules;
import rtc.sdk.iface.ClientListener;
import rtc.sdk.iface.Connection;
import rtc.sdk.iface.ConnectionListener;
import rtc.sdk.iface.Device;
import rtc.sdk.iface.DeviceListener;
import rtc.sdk.iface.GroupCallListener;
import rtc.sdk.iface.GroupMgr;
import rtc.sdk.iface.RtcClient;

/**
 * RTC会话建立模块
 * 用于发起和接受RTC语音视频通话
 * 接听从Service回调
 */

@SuppressLint("StaticFieldLeak")
public class RTCHelper {

    private final static String TAG = "RTCHelper";
    /**
     * Static and replaced by each params call, so init results and token errors go to whichever JS
     * callback was set last.
     */
    private static CallbackContext mCallbackContext;//存储回调上下文，用于函数返回给js
    private static Context mContext;

    /**
     * APP_ID goes into both the device settings and the token request, while APP_KEY is used only
     * for the token request.
     */
    public static String APP_ID = "YOUR_APP_ID";
    public static String APP_KEY = "YOUR_APP_KEY";

    private static RTCHelper sInstance;
    /**
     * Volatile because the RestartLogin loop reads it on the work thread while the init callback
     * and disposeSipRegister set or clear it.
     */
    private volatile RtcClient mClt;
    private Device mAcc;
    /**
     * Holds the one-to-one call and mGroupCall the group call; onNewCall and onCreate reject a new
     * connection whenever either one is set, so at most one call is active.
     */
    private Connection mCall;
    public  Connection mGroupCall;

    //new instance
    public static RTCHelper getInstance() {
        // Created on first use and shared afterwards, so listeners, the broadcast receiver and the
        // work thread all reach the same fields.
        if (null == sInstance)
            sInstance = new RTCHelper();
        return sInstance;
    }


    private static String mUserId = "";

    //最近一次从服务器获取的token
    private volatile String mIssuedToken;

    /**
     * Set when an incoming call is stored and cleared again when that call is accepted.
     */
    boolean mIncoming = false;

    private AudioManager mAudioManager;
    /**
     * Volatile and set to true only by a successful onInit; RestartLogin polls it before it
     * requests a token.
     */
    private volatile boolean SdkInit;
    /**
     * Lets init unregister the receiver from the previous context before it registers again with a
     * new one.
     */
    private boolean msgReceiverRegistered;
    private GroupMgr grpmgr;

    /**
     * Must run before init, because init and the SDK init callback report their result to the
     * callback context stored here.
     */
    public void params(String userid, CallbackContext callbackContext) {
        mUserId = userid;
        mCallbackContext = callbackContext;
    }

    /*****************mSdk*******************/
    public int srtp_mode = 2;//0-不加密  1-鉴权不加密  2加密
    //handler线程
    HandlerThread mWorkThread = null;
    //handler
    Handler mWorkHandler = null;

    /*****************主线程handler,初始化*******************/
    @SuppressLint({"HandlerLeak", "WrongConstant"})
    Handler mHandler = new Handler() {};

    /*****************回调监听*******************/
    //设备回调
    DeviceListener mAListener = new DeviceListener() {

        @Override
        public void onDeviceStateChanged(int result) {
            Log.e("DeviceListener", "onDeviceStateChanged,result=" + result);
            // Result codes are handled as follows: 200 means login succeeded, -1001 means the
            // network was lost, -1002 means the RTC link dropped, and -1500 means logout finished.
            // Any other code is only logged.
            if (result == 200) {
                //设备登录成功
                String resultMessage = "{\"status\":\"LOGINSUCESS\"}";
                TyRtc.sendReceiveMessage(resultMessage, true);
                if (mAcc != null) {
                    // The group manager is fetched only after a successful login, so getGrpMgr
                    // returns null until the first 200 result.
                    grpmgr = mAcc.getGroup();
                    grpmgr.setGroupCallListener(mGrpVoiceListener);
                }
            } else if (result == -1001) {
                onNoNetWork();
            } else if (result == -1002) {//rtc链路断开
                if (mClt != null) {
                    ChangeNetWork();
                }
            } else if (result == -1500) {//设备注销成功
                String resultMessage = "{\"status\":\"DEVICELOGOUT\"}";
                TyRtc.sendReceiveMessage(resultMessage, true);
            }
        }

        //断网
        private void onNoNetWork(){
            // Only the one-to-one call is dropped when the network is lost; any group call stays
            // in mGroupCall.
            if (mCall != null) {
                //有语音时，断开连接
                mCall.disconnect();
                mCall = null;
            }
        }

        private void ChangeNetWork() {}

        @Override
        public void onSendIm(int i) {}
        @Override
        public void onReceiveIm(String s, String s1, String s2) {}

        //设备新呼叫回调
        @Override
        public void onNewCall(Connection conn) {
            Log.i(TAG, "onNewCall: ");
            // The busy rule: if any call already exists, the new one is rejected. Otherwise the
            // call is stored, mCListener is attached, and its details are broadcast.
            if (mCall != null || mGroupCall != null) {
                conn.reject();
            } else {
                mIncoming = true;
                mCall = conn;
                // The listener is attached before the incoming broadcast goes out, so every later
                // state change of this call passes through mCListener.
                mCall.setIncomingListener(mCListener);
                onIncomingCall(mCall);
            }
        }

        @Override
        public void onQueryStatus(int i, String s) {}
    };

    //群组语音监听回调
    GroupCallListener mGrpVoiceListener = new GroupCallListener() {
        @Override
        public void onResponse(int code, String s) {}
        @Override
        public void onNotify(String s) {}

        //群实时语音
        @Override
        public void onCreate(Connection conn) {
            // Uses the same busy rule as onNewCall, applied to group calls, so a one-to-one call
            // also blocks a group call.
            if (mGroupCall != null || mCall != null) {
                conn.reject();
            } else {
                mGroupCall = conn;
                mGroupCall.setIncomingListener(mConfListener);
                Utils.PrintLog(5, "GroupVoiceListener onCreate", "onCreate info" + conn.info().toString());
                try {
                    // Missing required keys (grpinviter, grptype, grpid, t) throw a JSONException,
                    // which is only printed; mGroupCall stays set either way.
                    JSONObject json = new JSONObject(conn.info());

                    boolean grpinviter = json.getBoolean("grpinviter"); // false:服务器被动建立方了，无需呼叫群组  true 服务器主动建立了，需要呼叫群成员
                    int grptype = json.getInt("grptype"); // 群组通话类型 1视频或者音频，2视频，3音频
                    String kgrpname = "";
                    String gvccreator = "";
                    // gvccreator and kgrpname are optional and stay as empty strings when absent.
                    if (json.has("gvccreator")) { //非离线通话的时候才有这个gvccreator值
                        gvccreator = json.getString("gvccreator");
                    }
                    if (json.has("kgrpname")) { //非离线通话的时候才有这个kgrpname值
                        kgrpname = json.getString("kgrpname");
                    }
                    String confrID = json.getString("grpid"); // 群组id
                    int type = json.getInt("t"); // 呼叫类型
                    // 1是语音呼叫
                    // 2是视频呼叫
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    //会话监听回调
    private ConnectionListener mConfListener = new ConnectionListener() {
        @Override
        public void onConnecting() { }
        @Override
        public void onConnected() { }
        @Override
        public void onDisconnected(int i) {
            // Clearing the group call here frees the busy slot, so later group or one-to-one calls
            // are accepted.
            mGroupCall = null;
        }
        @Override
        public void onVideo() { }
        @Override
        public void onNetStatus(int i, String s) { }
    };

    //mCall接口回调
    ConnectionListener mCListener = new ConnectionListener() {

        @Override
        public void onConnecting() {
            // State goes out on the incall action with mCListener set to 0 (connecting), 1
            // (connected), 2 (disconnected) or 3 (video).
            enableSpeaker(true);
            // Posted to mHandler, which was built with the no-argument Handler constructor and so
            // runs on the looper of the thread that created this object.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    RTCCallHelper.getInstance().playRing(R.raw.ty_phonering, false);
                }
            });
            Intent intent = new Intent("com.galralix.ksbm.incall");
            intent.putExtra("mCListener",0);
            mContext.sendBroadcast(intent);
        }

        @Override
        public void onConnected() {
            enableSpeaker(true);
            Intent intent = new Intent("com.galralix.ksbm.incall");
            intent.putExtra("mCListener",1);
            mContext.sendBroadcast(intent);
        }

        @Override
        public void onDisconnected(int i) {
            Intent intent = new Intent("com.galralix.ksbm.incall");
            intent.putExtra("mCListener",2);
            mContext.sendBroadcast(intent);
            // Freeing mCall after the disconnect broadcast lets onNewCall accept the next incoming
            // call.
            mCall = null;
        }

        @Override
        public void onVideo() {
            Intent intent = new Intent("com.galralix.ksbm.incall");
            intent.putExtra("mCListener",3);
            mContext.sendBroadcast(intent);
        }

        @Override
        public void onNetStatus(int i, String s) { }
    };

    /*****************初始化参数*******************/
    public void init(Context context){

        // The receiver is unregistered with the old mContext before mContext is replaced;
        // otherwise the old registration could no longer be removed.
        if (msgReceiverRegistered) {
            mContext.unregisterReceiver(Msgreceiver); // 上次登录注册的广播
        }
        mContext = context;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        RTCCallHelper.getInstance().params(context);
        //注册广播
        IntentFilter filter = new IntentFilter("com.galralix.ksbm.get_token");
        mContext.registerReceiver(Msgreceiver, filter);
        msgReceiverRegistered = true;

        //Sdk初始化
        if ((mClt != null) && SdkInit && mClt.isInitialized()){
            mCallbackContext.success("RTCClient Init success");
        }else{
            InitSdk();
        }

    }

    //重新登录
    public void RestartLogin(){
        // Runs on the work thread, polling every 100 ms until SdkInit is true. It returns without
        // a token if mClt is null, which happens when init failed or never started. The HTTP token
        // request then runs on this same thread.
        post2WorkRunnable(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "run: RestartLogin");
                while (true){
                    if(SdkInit) break;
                    if(mClt == null) return; // 初始化失败或未开始
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                restGetToken();
            }
        });
    }

    /**
     * 全局跑单一线程
     */
    public boolean post2WorkRunnable(Runnable r) {
        Log.d(TAG, "run: post2WorkRunnable");
        // Every Runnable goes to the one HandlerThread, so tasks run one after another in posting
        // order; the return value is Handler.post's result.
        return getWorkHandler().post(r);
    }

    public Handler getWorkHandler() {
        Log.d(TAG, "run: getWorkHandler");
        // The handler and its thread are created once on first use and reused for every later
        // task.
        if (mWorkHandler != null) {
            return mWorkHandler;
        }
        mWorkHandler = new Handler(getWorkLooper());
        return mWorkHandler;
    }

    public Looper getWorkLooper() {
        Log.d(TAG, "run: getWorkLooper");
        if (mWorkThread == null) {
            mWorkThread = new HandlerThread("Rtcclient_WorkThread");
            Log.d(TAG, "run: new thread");
            mWorkThread.start();
            Log.d(TAG, "run: new thread start");
        }
        // HandlerThread.getLooper waits until the new thread has prepared its looper, so the
        // Handler built from it is valid.
        return mWorkThread.getLooper();
    }


    /*****************主动登录，在登录界面用*******************/
    //SDK初始化
    private RtcClient InitSdk() {

        // A new client is created only when none exists; an existing client is returned as it is,
        // even before its onInit has run. On a nonzero result the client is released and cleared,
        // so the next InitSdk starts over.
        if (mClt == null) {
            //RtcClient初始化，new新对象
            mClt = new RtcClientImpl();
            //确保单例已创建
            getInstance();
            //传入回调接口
            mClt.initialize(mContext, new ClientListener() {
                @Override
                public void onInit(int result) {
                    //result,0成功，非0时，释放对象接口
                    if (result == 0) {
                        SdkInit = true;
                        //设置默认音视频类型
                        mClt.setAudioCodec(0);//音频类型
                        mClt.setVideoCodec(1);//视频类型
                        mClt.setVideoAttr(0);//后置
                        mCallbackContext.success("RTCClient Init success");
                    } else {
                        //释放接口
                        mClt.release();
                        mClt = null;
                        SdkInit = false;
                        mCallbackContext.error("RTCClient Init error");
                    }
                }
            });
        }
        return mClt;
    }

    /**
     * 外部调用RTCClient管理sip注册
     * 服务器在token验证通过时，将userToken传给我们
     * 退出时，销毁mClt对象
     */

    public void disposeSipRegister(String usertoken) {
        Log.i(TAG, "disposeSipRegister");

        //判断是否需要释放
        if (mAcc != null) {
            // Any previous device is released first, so a new registration never leaves two
            // accounts alive.
            mAcc.release();
            mAcc = null;
        }
        //token无效
        if (usertoken == null || usertoken.equals("")) {
            mClt.release();
            mClt = null;
            SdkInit = false;
            return;
        }

        //token有效
        try {
            // Starts from the SDK default device settings and adds the app id, the user id, and
            // the token as the account password.
            JSONObject jargs = SdkSettings.defaultDeviceSetting();
            jargs.put("acc.appid", APP_ID);
            jargs.put("acc.pwd", usertoken);
            jargs.put("acc.user", mUserId);
            jargs.put("acc.type", RtcConst.UEType_Current);
            jargs.put("srtp.mode", srtp_mode);

            if (mClt != null) {
                Log.i(TAG, "disposeSipRegister: mClt != null");
                //创建rtc账号,RtcClient生成的Device对象,
                mAcc = mClt.createDevice(jargs.toString(), mAListener);
            } else {
                mAcc = InitSdk().createDevice(jargs.toString(), mAListener);
            }

            //设备创建失败
            if (mAcc == null) {
                //如果需要，需要释放对象
                mClt.release();
                mClt = null;
                SdkInit = false;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //后台获取token、
    public void restGetToken() {
        Log.i(TAG, "restGetToken: start");
        // A response whose code is "0" counts as success and stores the token before broadcasting
        // 1004. Any other code reports an error to JS and broadcasts 1003 with the reason. A
        // missing response or code broadcasts 1003 with the HTTP error message.
        JSONObject jsonobj = HttpManager.getInstance().CreateTokenJson(0, mUserId, RtcHttpClient.grantedCapabiltyID, "");
        HttpResult httpresult = HttpManager.getInstance().getCapabilityToken(jsonobj, APP_ID, APP_KEY);
        JSONObject jsonrsp = (JSONObject) httpresult.getObject();
        if (jsonrsp != null && !jsonrsp.isNull("code")) {
            try {
                String code = jsonrsp.getString("code");
                // reason is read before code is checked, so a success response without a reason
                // throws here and ends up as a 1003 broadcast.
                String reason = jsonrsp.getString("reason");
                if (code != null && code.equals("0")) {
                    String capabailitytoken = jsonrsp.getString("capabilityToken");
                    Log.d(TAG, "获取token成功 userid:" + mUserId);
                    getInstance().saveSharePrefValue("rtc_token", capabailitytoken);
                    // Must be set before the 1004 broadcast, because Msgreceiver compares the
                    // broadcast token with this field.
                    mIssuedToken = capabailitytoken;
                    //获取token成功
                    returnValueBroadcast(1004, capabailitytoken);
                } else {
                    mCallbackContext.error("获取token错误");
                    Log.d(TAG, "获取token错误 原因:" + reason + "code:" + code);
                    //获取token失败
                    returnValueBroadcast(1003, reason);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                //获取token失败
                returnValueBroadcast(1003, "获取token失败:" + httpresult.getErrorMsg());
                Log.d(TAG, "restGetToken: " + "获取token错误 httpresult:" + httpresult.toString());
            }
        } else {
            Log.d(TAG, "获取token错误 httpresult:" + httpresult.toString());
            //获取token失败
            returnValueBroadcast(1003, "获取token失败:" + httpresult.getErrorMsg());
        }
    }

    private void returnValueBroadcast(int nCmdID, String sExtra){
        Log.i(TAG, "returnValueBroadcast: ");
        Intent intent = new Intent("com.galralix.ksbm.get_token");
        // setPackage keeps delivery inside this app. Msgreceiver reads the what and arg2 extras.
        intent.setPackage(mContext.getPackageName());
        intent.putExtra("what", nCmdID);
        intent.putExtra("arg2", sExtra);
        mContext.sendBroadcast(intent);
    }

    public void saveSharePrefValue(String tag, String value) {

    }

    /*****************广播监听*******************/
    @SuppressLint("HandlerLeak")
    private BroadcastReceiver Msgreceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only what=1004 is acted on; 1003 and unknown values are ignored. A token that
            // differs from mIssuedToken, or any token before the first fetch, is dropped instead
            // of being registered.
            if (intent.getAction().equals("com.galralix.ksbm.get_token")) {
                switch (intent.getIntExtra("what", -1)) {
                    case 1004:
                        Log.i(TAG, "onReceive: MSG_GETTOKEN_SUCCESS");
                        String token = intent.getStringExtra("arg2");
                        String issued = mIssuedToken;
                        if (issued == null || !issued.equals(token)) {
                            Log.w(TAG, "onReceive: token does not match the fetched token");
                            break;
                        }
                        getInstance().disposeSipRegister(token);
                        break;
                }
            }
        }
    };


    /*****************接收RTC通话*******************/
    //接听来电，接收通话
    //发给intent去广播到service，进入接听界面的service
    private void onIncomingCall(Connection call) {
        try {
            // The call info must contain uri, t and ci. If a key is missing, the exception is
            // printed and no broadcast is sent, but mCall stays set.
            JSONObject json = new JSONObject(call.info().toString());
            String uri = json.getString("uri");
            int calltype = json.getInt("t");
            String info = json.getString("ci");
            Intent intent=new Intent("com.galralix.ksbm.incall_reviever");
            intent.putExtra("callNumber", uri);
            intent.putExtra("callInfo", info);
            intent.putExtra("callType", calltype);
            mContext.sendBroadcast(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /*****************发起RTC通话*******************/
    //音视频通话

    public void makeCall(String remoteuser, String hostNickName, String hostSex, String hostAvactor, int calltype
            , ConnectionListener mOutListener) {

        //设置呼叫目标
        String remoteuri = RtcRules.UserToRemoteUri_new(remoteuser, RtcConst.UEType_Any);
        // Fields are joined with semicolons; for example "nick", "1" and "a.png" become
        // "nick;1;a.png". This string is sent as ci and arrives as callInfo on the answering side.
        String userInfo = hostNickName + ";" + hostSex + ";" + hostAvactor;


        JSONObject jinfo = new JSONObject();
        try {
            jinfo.put("uri", remoteuri);
            jinfo.put("t", calltype);
            jinfo.put("ci", userInfo);
            // Without a registered device the method returns early: mCall is unchanged and the
            // caller's listener is never called.
            if(mAcc == null){
                Log.d(TAG, "makeCall: mAcc == null");
                return;
            }
            //传入账号实现音视频呼叫,返回一个会话对象
            mCall = mAcc.connect(jinfo.toString(), mOutListener);
        } catch (JSONException e) {
            Log.i(TAG, "makeCall: 发起视频失败");
            e.printStackTrace();
        }
    }


    /*****************接收或关闭视频*******************/
    public void onCallAccept(int callType) {

        int calltype = callType;
        // Does nothing when no call is held.
        if (mCall != null) {
            mIncoming = false;
            //传入type,音频、视频、音频+视频，默认为都支持
            mCall.accept(calltype);
        }
    }

    public void onCallHangup() {

        // Disconnecting and clearing mCall frees the busy slot for new incoming calls.
        if (mCall != null) {
            mCall.disconnect();
            mCall = null;
        }
    }

    /*****************退出登录*******************/
    public void destroyRtcClient() {

        // Drops the call and device and unregisters the receiver, but keeps mClt and mGroupCall.
        // It requires a prior init, and init must run again afterwards because mContext becomes
        // null.
        if (mCall != null) {
            mCall.disconnect();
            mCall = null;
        }

        //释放接口
        if (mAcc != null) {
            mAcc.release();
            mAcc = null;
        }

        mContext.unregisterReceiver(Msgreceiver);// 取消注册已注册的广播
        msgReceiverRegistered = false;
        mContext = null;
    }


    /*****************get/set*******************/

    public GroupMgr getGrpMgr() {
        return grpmgr;
    }

    public Connection getMCall() {
        return mCall;
    }

    public Connection getMGroupCall(){
        return mGroupCall;
    }
    public RtcClient getRtcClient() {
        return mClt;
    }


    //接口回调
    public interface IVideoRecieveCallBack {
        void connecting();
        void connected();
        void video();
        void disconnected(int code);
    }
    private IVideoRecieveCallBack mCallBack;
    public void setRecieveCallBack(IVideoRecieveCallBack callBack) {
        this.mCallBack = callBack;
    }


    /*****************Others*******************/

    private void enableSpeaker(boolean bSpeaker ) {
        // Depends on mClt and the AudioManager that init sets; mCListener calls it when a call is
        // connecting and when it has connected.
        Log.i(TAG, "enableSpeaker bSpeaker:" + bSpeaker);
        mClt.enableSpeaker(mAudioManager, bSpeaker);
    }

}
