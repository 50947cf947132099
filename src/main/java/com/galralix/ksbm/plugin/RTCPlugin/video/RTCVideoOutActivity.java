/*
 * Runs the caller's side of an outgoing audio-video call on Android. Static params methods store
 * the callee and caller details, then onCreate saves the audio state, places the call through
 * RTCHelper with a ConnectionListener, plays a looping ring tone and shows a blurred waiting
 * screen with the callee's avatar. Listener callbacks post UI work to mHandler: onConnected stops
 * the ring and shows the in-call page with a timer, onVideo builds the local and remote video
 * views, and onDisconnected sends a status JSON to TyRtc and then either closes at once or plays a
 * failure tone first. hasCalled and hasSendMsg are shared between those callbacks and the hang-up
 * buttons, so the buttons skip their own status message once a disconnect has sent one. stopRing
 * and closeUI restore the saved volume and mode, release the wake lock and finish the activity.
 */
package com.galralix.ksbm.plugin.RTCPlugin.video;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galralix.ksbm.R;
import com.galralix.ksbm.plugin.RTCPlugin.TyRtc;
import com.galralix.ksbm.plugin.RTCPlugin.helper.RTCCallHelper;
import com.galralix.ksbm.plugin.RTCPlugin.helper.RTCHelper;
import com.galralix.ksbm.plugin.RTCPlugin.util.FastBlur;
import com.galralix.ksbm.plugin.RTCPlugin.util.XCRoundImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Timer;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.videoengine.CameraTextureView;

import rtc.sdk.common.RtcConst;
import rtc.sdk.iface.Connection;
import rtc.sdk.iface.ConnectionListener;

/**
 * Caller and callee details live in static fields, so params must fill them before the activity is
 * launched, and they carry over to the next call unless replaced.
 */
public class RTCVideoOutActivity extends Activity implements RTCCallHelper.IRTCCallHelperListener
{
    public static final String TAG = "RTCVideoOutActivity";
    private static RTCVideoOutActivity sInstance;
    private static CallbackContext callbackContext;
    /**
     * Lazily creates an instance and caches it in sInstance; later calls return that same object.
     */
    public static RTCVideoOutActivity getInstance()
    {
        if( sInstance == null)
        {
            sInstance = new RTCVideoOutActivity();
        }
        return sInstance;
    }
    /**
     * video local and remote view
     */
    private int currentId = 1;
    private CameraTextureView mvLocal = null;
    private SurfaceView mvRemote = null;

    private boolean isMute = false;
    private boolean isSpeaker=true;

    private String callNumber;
    // flag for the call type, default is Audio
    private int calltype = RtcConst.CallType_Audio;
    /**
     * Set once initIncallMode has created noTimer, so later calls do not create a second timer.
     */
    private boolean notimerFlag=false;

    private Timer noTimer;
    public PowerManager pm;
    private String LOGTAG = "CallingOutActivity";
    private boolean isVideo; // true is Video, false is Audio
    private FrameLayout videoFrameLayout;
    private LinearLayout acceptLinearLayout;
    private LinearLayout beforebg;
    private LinearLayout beforebgalpha;
    private LinearLayout switchbn;
    private ImageView completebn;
    private ImageView canclebn;

    private Chronometer chronometer_audio;
    private Chronometer chronometer_video;


    private LinearLayout layout_called_bottom;
    private RelativeLayout layout_audio;
    private RelativeLayout layout_video;
    private RelativeLayout layout_calling_layout_audio;
    private RelativeLayout layout_caller_bottom;

    private RelativeLayout layout_mute;
    private RelativeLayout layout_speaker;
    private RelativeLayout layout_our;
    private RelativeLayout layout_other;
    private RelativeLayout layout_hangup;

    private TextView tv_mute;
    private TextView tv_speaker;
    private TextView tv_hangup;
    private TextView txt_caller;
    private TextView txt_call_status;
    private TextView calling_layout_netstatus;

    private TextView userTextView;
    private RelativeLayout mvLocalLayout;
    private RelativeLayout mvRemoteLayout;

    private AudioManager mAudioManager;
    /**
     * musicVolume and audiomode hold the music stream volume and the audio mode captured in
     * onCreate before any ringing; stopRing writes them back.
     */
    private int musicVolume;
    private int audiomode;
    /**
     * Guards onDestroy so the headset receiver is unregistered only once.
     */
    private boolean unregistFlag = false;

    private PowerManager.WakeLock wakeLock;
    private MediaPlayer mediaPlayer;
    private Vibrator vibrator;
    KeyguardManager mKeyguardManager;
    KeyguardManager.KeyguardLock mKeyguardLock;
    /**
     * enabled is true while the keyguard is in force; disableKeyguard and reenableKeyguard flip
     * it, so each acts only when the state differs.
     */
    boolean enabled, inCall;
    long enabletime;
    private IntentFilter intentFilter;
    /**
     * Number of completed plays of a hang-up tone; playRing resets it, and its completion listener
     * closes the screen when it reaches two.
     */
    private int count;

    /**
     * In-call timer started by initAcceptPage; its text is sent as the timer value when the call
     * completes.
     */
    private Chronometer mChronometer;
    private ImageView img_type;   // to show phone icon
    private String videoStateData;
    private boolean isFail;

    /**
     * Filled by params and setUserInfo: userid, nickName, avator and sex describe the callee, and
     * the host fields describe the caller.
     */
    private static String userid, nickName, avator, sex, hostNickName, hostAvactor, hostSex, hostUserId;

    private String mCurrentCallId;

    /**
     * True when no avatar URL was given; resID then names the default drawable that is decoded
     * instead of downloading avator.
     */
    private static boolean isLoaclHeaderUrl;
    private static int resID;
    private String teltype;
    private String time;

    private long lastTime;
    private boolean isHeadset=false;
    /**
     * hasCalled becomes true once the call connects, so onDisconnected closes at once instead of
     * playing the failure tone. hasSendMsg records that a status already went to TyRtc, so the
     * buttons do not send their own.
     */
    private boolean hasCalled = false;
    private boolean hasSendMsg = false;
    /**
     * Has no handleMessage; it is only used to post Runnables from connection callbacks onto the
     * thread that constructed the activity, which is its main thread.
     */
    Handler mHandler = new Handler() {
    };

    /**
     * Blur radius passed to FastBlur.doBlur for the waiting-screen background.
     */
    private static float radius = 60f;
    private static final int COMPLETED = 0;
    private static XCRoundImageView avatorXcRoundImageView;
    Bitmap avatorBitmap;

    /**
     * Receives COMPLETED from the avatar loading threads and sets the decoded bitmap on the round
     * image view from the main thread, because views must only be changed there.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {


            if (msg.what == COMPLETED) {
                avatorXcRoundImageView.setImageBitmap(avatorBitmap);
            }
        }
    };

    //  需要接收headset信号
    private BroadcastReceiver rtcHeadsetReceicer = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The state extra of a headset plug broadcast is 0 when unplugged and 1 when plugged.
            // Unplugging routes audio to the speaker and plugging turns the speaker off. isHeadset
            // keeps the result so that onConnected does not force the speaker on over a headset.
            if (intent.hasExtra("state")) {
                if (intent.getIntExtra("state", 0) == 0) {
                    RTCHelper.getInstance().getRtcClient().enableSpeaker(mAudioManager, true);
                    isHeadset = false;
                } else if (intent.getIntExtra("state", 0) == 1) {
                    RTCHelper.getInstance().getRtcClient().enableSpeaker(mAudioManager, false);
                    isHeadset = true;
                }
            }
        }
    };
    //内部类
    public class HeadsetPluginRecieverRTC extends BroadcastReceiver {

        /**
         * Turns the speaker on for both plug states and leaves isHeadset alone; onCreate registers
         * rtcHeadsetReceicer, not this class.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("state")) {
                if (intent.getIntExtra("state", 0) == 0) { // 设有有线耳机
                    RTCHelper.getInstance().getRtcClient().enableSpeaker(mAudioManager, true);
                } else if (intent.getIntExtra("state", 0) == 1) { // 有有线耳机
                    RTCHelper.getInstance().getRtcClient().enableSpeaker(mAudioManager, true);
                }
            }
        }
    }

    /**
     * Set by initCallingMode when the call is answered.
     */
    private boolean bAccept = false;
    private boolean isFrontCamera = false;
    /**
     * Last network quality report parsed by onNetStatus; its fields keep their old values when a
     * report lacks msg or fails to parse.
     */
    private VideoInfo videoInfo = new VideoInfo();


    // 网速等级使用  根据发送接收网速，rtt值来区分等级。
    private final int SB_LEVEL_1 = 99360; //  实际码率值切换1（99.36kbp）
    private final int SB_LEVEL_2 = 40360; //  实际码率值切换2（40.36kbps）
    private final int RTT_LEVEL_1 = 500;  // rtt值1 (500ms)
    private final int RTT_LEVEL_2 = 1000; // rtt值2 (1000ms)

    /**
     * Mutable holder for one quality report. Field names match the JSON keys read in onNetStatus;
     * rb and sb are compared against the SB levels in bits per second, and rtt is in milliseconds.
     */
    class VideoInfo
    {
        public String msg;
        public int codec;
        public int w;
        public int h;
        public int rf;
        public int rb;
        public int rtt;
        public int sf;
        public int sb;
    }

    /**
     * Only sets the callee number. avator and sex keep whatever an earlier setUserInfo stored, and
     * they decide isLoaclHeaderUrl and resID: with no avatar URL, sex "0" picks
     * ty_doctordefault_man, and any other value, including null, picks ty_doctordefault_girl.
     */
    public static void params(String phoneNumber, CallbackContext callbackContext)
    {
        RTCVideoOutActivity.callbackContext = callbackContext;
        isLoaclHeaderUrl = false;
        userid = phoneNumber;
        if (avator == null || "".equals(avator)) {
            isLoaclHeaderUrl = true;
            if ("0".equals(sex)) {
                resID = R.drawable.ty_doctordefault_man;
            } else {
                resID = R.drawable.ty_doctordefault_girl;
            }
        }
    }

    /**
     * Stores the Cordova callback, copies the positional array into the static fields, then picks
     * the avatar source the same way as the one-argument form. On a JSONException the avatar check
     * is skipped, so isLoaclHeaderUrl and resID keep their previous values.
     */
    public static void params(JSONArray inputParams, CallbackContext callbackContext)
    {
        RTCVideoOutActivity.callbackContext = callbackContext;
        try
        {
            setUserInfo(inputParams);

            isLoaclHeaderUrl = false;
            if (avator == null || "".equals(avator)) {
                isLoaclHeaderUrl = true;
                if ("0".equals(sex)) {
                    resID = R.drawable.ty_doctordefault_man;
                } else {
                    resID = R.drawable.ty_doctordefault_girl;
                }
            }
        }
        catch (JSONException e)
        {
            Log.d(TAG, e.toString());
        }

    }


    /**
     * Reads the array by position: 0 callee number, 1 caller nickname, 2 caller gender, 3 caller
     * avatar URL, 4 callee nickname, 5 callee gender, 6 callee avatar URL. Every value is read
     * before any static field is written, so a failed read leaves the user fields unchanged. A
     * null array, or one with fewer than two items, returns with nothing changed.
     */
    private static void setUserInfo (JSONArray inputParams) throws JSONException {
        if(inputParams == null || inputParams.length() < 2) return;
        String toPhoneNumber, fromNickName, fromGender, fromHeaderUrl, toNickName, toGender, toHeaderUrl;
        toPhoneNumber = inputParams.getString(0);
        fromNickName = inputParams.getString(1);
        fromGender = inputParams.getString(2);
        fromHeaderUrl = inputParams.getString(3);
        toNickName = inputParams.getString(4);
        toGender = inputParams.getString(5);
        toHeaderUrl = inputParams.getString(6);

        userid =  toPhoneNumber;
        nickName = toNickName;
        avator =  toHeaderUrl;
        sex = toGender;
        Log.i(TAG, "called : userid = " + userid + "; nickName = " + nickName + "; avator = " + avator + "; sex = " + sex);

        hostNickName = fromNickName;
        hostAvactor = fromHeaderUrl;
        hostSex = fromGender;
        Log.i(TAG, "caller : hostNickName = " + hostNickName + "; hostAvactor = " + hostAvactor + "; hostSex = " + hostSex);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.video_out_ty);


        // 注册耳机插拔广播
        registerReceiver(rtcHeadsetReceicer, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

        // The music volume and audio mode read below are captured before playRing changes them,
        // because stopRing restores exactly these values.
        Intent callIntent = getIntent();
        String sip = callIntent.getStringExtra("");
        // 电源管理器，控制电源状态
        pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // 获取音频服务
        mAudioManager = (AudioManager) getSystemService(Activity.AUDIO_SERVICE);
        // 获取系统当前音量
        musicVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // 获取系统当前的模式
        audiomode = mAudioManager.getMode();
        // 设置振铃器为正常模式
        mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

        // Cleared before the call is placed, so the buttons send their own status until this
        // call's disconnect reports one.
        hasSendMsg = false;

        // 开始呼叫
        ConnectionListener mCListener = new ConnectionListener() {

            @Override
            public void onConnecting() {

            }

            // Sends success to TyRtc and turns the speaker on unless a wired headset was seen. It
            // then marks hasCalled and posts the ring stop and the in-call page to the main
            // thread. The status resource is inserted without quotes, so it must itself be a valid
            // JSON value for the message to parse.
            @Override
            public void onConnected()
            {
                String result = "{\"status\":" + getResources().getString(R.string.status_sucess) + "}";
                TyRtc.sendReceiveMessage(result,true);


                if(!isHeadset) {
                    enableSpeaker(true);
                }

                hasCalled = true;
                mHandler.post(new Runnable() {
                    public void run() {
                        // 停止铃声
                        stopRing();
                        // 接通
                        initAcceptPage();
                    }
                });
            }

            // Maps the disconnect code to a status message and a status-line text, and always sets
            // hasSendMsg. It then decides how to close: after a connected call it calls closeUI at
            // once. Otherwise it posts the failure tone with hanguped set, which closes the screen
            // after two plays, or at once in silent or vibrate mode. hasCalled is cleared last, so
            // a repeated disconnect takes the failure path.
            @Override
            public void onDisconnected(int code)
            {
                Log.i(TAG, "onDisconnected: code" + code);
                if (code == 200) { //完成
                    // This branch reads mChronometer for the elapsed time, which initAcceptPage
                    // sets after a connect.
                    String result = "{\"status\":" + getResources().getString(R.string.status_complete) + ",\"timer\":\"" + mChronometer.getText().toString() + "\"}";
                    TyRtc.sendReceiveMessage(result,true);
                    hasSendMsg = true;

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            txt_call_status.setText("呼叫断开...");
                        }

                    });

                } else if (code == 408) {  //超时
                    // Codes 408, 487, 480 and 486 and any unlisted code all send status_timeout;
                    // only the text shown on screen differs.
                    String result = "{\"status\":" + getResources().getString(R.string.status_timeout) + "}";
                    TyRtc.sendReceiveMessage(result,true);

                    hasSendMsg = true;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            txt_call_status.setText("连接超时...");
                        }
                    });
                } else if (code == 487) { // 取消
                    String result = "{\"status\":" + getResources().getString(R.string.status_timeout) + "}";
                    TyRtc.sendReceiveMessage(result,true);

                    hasSendMsg = true;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            txt_call_status.setText("取消呼叫...");
                        }
                    });
                } else if (code == 480) { // 不在线
                    String result = "{\"status\":" + getResources().getString(R.string.status_timeout) + "}";
                    TyRtc.sendReceiveMessage(result,true);

                    hasSendMsg = true;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            txt_call_status.setText("对方不在线...");
                        }
                    });
                } else if (code == 603) { // 拒接
                    // Apart from 200, this is the only code with its own status resource,
                    // status_refuse.
                    String result = "{\"status\":" + getResources().getString(R.string.status_refuse) + "}";
                    TyRtc.sendReceiveMessage(result,true);

                    hasSendMsg = true;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            txt_call_status.setText("对方拒绝...");
                        }
                    });
                } else if (code == 486) { // 线路忙
                    String result = "{\"status\":" + getResources().getString(R.string.status_timeout) + "}";
                    TyRtc.sendReceiveMessage(result,true);
                    hasSendMsg = true;

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            txt_call_status.setText("对方正忙...");
                        }
                    });
                } else { // 其他原因，无法接通
                    String result = "{\"status\":" + getResources().getString(R.string.status_timeout) + "}";
                    TyRtc.sendReceiveMessage(result,true);


                    hasSendMsg = true;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            txt_call_status.setText("无法接通...");
                        }
                    });
                }

                if (hasCalled) {
                    closeUI();
                } else {
                    mHandler.post(new Runnable() {
                        public void run() {
                            playRing(R.raw.ty_ringfailed, true);
                        }
                    });
                }
                hasCalled = false;
            }

            // Order matters inside the posted Runnable: the views must exist before buildVideo
            // renders into mvRemote, and they stay invisible until setVideoSurfaceVisibility shows
            // both.
            @Override
            public void onVideo()
            {
                Log.i(TAG, "onVideo: show surface");

                mHandler.post(new Runnable() {
                    public void run() {
                        initVideoView();
                        // 播放全屏视频
                        RTCHelper.getInstance()
                                .getMCall().buildVideo(mvRemote);
                        // 设置视频区域可见
                        setVideoSurfaceVisibility(View.VISIBLE);
                    }
                });
            }

            @Override
            public void onNetStatus(int msg, String info)
            {

            }
        };
        // Places the audio-video call to userid with the caller's nickname, gender and avatar from
        // params; every outcome arrives on mCListener.
        RTCHelper.getInstance().makeCall(userid,hostNickName, hostSex, hostAvactor, RtcConst.CallType_A_V, mCListener);
        // hanguped is false, so the tone loops until stopRing and finishing playback never closes
        // the screen.
        mHandler.post(new Runnable(){
            public void run(){
                // 播放铃声
                playRing(R.raw.ty_phonering, false);
            }
        });

        // Keeps the CPU awake for the call, and closeUI releases the lock if it is still held.
        // With reference counting off, a single release frees it.
        wakeLock = pm.newWakeLock(PowerManager.ON_AFTER_RELEASE
                | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.PARTIAL_WAKE_LOCK, "My Tag");
        // 获取唤醒锁
        wakeLock.acquire();
        // 不使用引用计数
        wakeLock.setReferenceCounted(false);
        teltype = "call";

        // avatorXcRoundImageView is static; handler reads it when a loading thread finishes.
        avatorXcRoundImageView = (XCRoundImageView) findViewById(R.id.avator_XCRound);
        // 如果使用的是本地头像
        if (isLoaclHeaderUrl) {
            // Decoding runs on a new thread, and the result reaches the view through handler with
            // COMPLETED; thrown failures are only logged and leave the view unchanged.
            try {
                new Thread() {
                    public void run() {
                        try {
                            avatorBitmap = BitmapFactory.decodeResource(
                                    getResources(), resID);
                            Message msg = new Message();
                            msg.what = COMPLETED;
                            handler.sendMessage(msg);
                        } catch (Exception X) {
                            Log.v(TAG, "XCRoundImageView:out:" + X);
                        }

                    }
                }.start();
            } catch (Exception X) {
                Log.v(TAG, "XCRoundImageView:out:" + X);
            }
        } else {
            try {
                // If avator is not a valid URL, the constructor throws here and the outer catch
                // logs it, so no download thread starts.
                final URL url = new URL(avator);
                new Thread() {
                    public void run() {
                        try {
                            // try-with-resources closes the stream after decoding, even when
                            // decoding throws.
                            try (InputStream in = url.openStream()) {
                                avatorBitmap = BitmapFactory.decodeStream(in);
                            }
                            Message msg = new Message();
                            msg.what = COMPLETED;
                            handler.sendMessage(msg);
                        } catch (Exception X) {
                            Log.v(TAG, "XCRoundImageView:out:" + X);
                        }

                    }
                }.start();
            } catch (Exception X) {
                Log.v(TAG, "XCRoundImageView:out:" + X);
            }
        }  //背景虚化
        // The layout's own background drawable is converted to a bitmap, blurred with radius 60
        // and set back, so the waiting screen shows a blurred copy of its background.
        Bitmap bm = RTCCallHelper.getInstance().drawableToBitamp(findViewById(R.id.bg_linearLayout)
                .getBackground());
        Bitmap newbm = FastBlur.doBlur(getBaseContext(), bm, (int) radius);
        Drawable newbitmapdrawable = new BitmapDrawable(newbm);

        findViewById(R.id.bg_linearLayout).setBackground(newbitmapdrawable);
        // Matches the audio-video type used by makeCall above.
        calltype = RtcConst.CallType_A_V;
        initOutPage();

        // OnClickListener
        canclebn = (ImageView) findViewById(R.id.cancle_ImageView);
        // Sends a cancel status only if no disconnect status was sent. It then hangs up, saves the
        // timer text in time if a timer exists, stops the ringing and restores audio, and
        // finishes.
        canclebn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!hasSendMsg) {
                    String result = "{\"status\":" + getResources().getString(R.string.status_cancel) + "}";
                    TyRtc.sendReceiveMessage(result,true);
                }

                Log.v(TAG, "取消呼叫，结束视频通话");
                RTCHelper.getInstance().onCallHangup();
                if (mChronometer != null) {
                    mChronometer.stop();
                    time = mChronometer.getText().toString();
                }
                // 消除铃声
                videoStateData = "CANCELED";
                stopRing();
                finish();
            }
        });

        completebn = (ImageView) findViewById(R.id.complete_ImageView);
        // Sends the completion status with the timer text unless onDisconnected already reported
        // one, then hangs up and finishes; the message reads mChronometer, which exists only after
        // the call was answered.
        completebn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!hasSendMsg) {
                    String result = "{\"status\":" + getResources().getString(R.string.status_complete) + ",\"timer\":\"" + mChronometer.getText().toString() + "\"}";
                    TyRtc.sendReceiveMessage(result,true);

                }
                Log.v(TAG, "挂断呼叫，结束视频通话");
                RTCHelper.getInstance().onCallHangup();
                if (mChronometer != null) {
                    mChronometer.stop();
                    time = mChronometer.getText().toString();
                }
                videoStateData = "COMPLETED";
                RTCHelper.getInstance().onCallHangup();
                finish();
            }
        });

        switchbn = (LinearLayout) findViewById(R.id.switch_imageView);
        switchbn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The button is disabled around the switch so repeated taps are ignored while
                // setCamera runs. Each tap selects the other camera, the front one first.
                switchbn.setEnabled(false);
                onSwitchCamera(isFrontCamera = !isFrontCamera);
                switchbn.setEnabled(true);
            }
        });

    }

    /**
     * Sets up the waiting screen: the video frame stays hidden until initAcceptPage shows it, the
     * callee's nickname is displayed, and it looks up the two layouts that initVideoView later
     * fills with video views.
     */
    private void initOutPage()
    {
        this.videoFrameLayout = (FrameLayout) findViewById(R.id.video_frameLayout);
        this.videoFrameLayout.setVisibility(View.GONE);

        txt_call_status = (TextView) findViewById(R.id.status);
        userTextView = (TextView) findViewById(R.id.user);
        userTextView.setText(nickName);// 设置呼出的对象
        // 视频存放layout
        mvLocalLayout = (RelativeLayout) findViewById(R.id.localvideo_view);
        mvRemoteLayout = (RelativeLayout) findViewById(R.id.remotevideo_view);

    }


    /**
     * Creates the keyguard manager and lock on first use with enabled true, then disables the lock
     * only if it is currently enabled, and records when.
     */
    void disableKeyguard() {
        if (mKeyguardManager == null) {
            mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            mKeyguardLock = mKeyguardManager.newKeyguardLock("Sipdroid");
            enabled = true;
        }
        if (enabled) {
            mKeyguardLock.disableKeyguard();
            enabled = false;
            enabletime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Re-enables only a lock that disableKeyguard turned off; below API level 5 it waits one
     * second first.
     */
    void reenableKeyguard() {
        if (!enabled) {
            try {
                if (Build.VERSION.SDK_INT < 5) Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
            mKeyguardLock.reenableKeyguard();
            enabled = true;
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // onStart and onStop use the same API-level test, so the keyguard is only disabled on
        // levels where onStop re-enables it.
        if (Build.VERSION.SDK_INT < 5 || Build.VERSION.SDK_INT > 7)
            disableKeyguard();


    }

    /**
     * 当该activity不再可见时调用
     */
    @Override
    public void onStop() {
        super.onStop();
        if (Build.VERSION.SDK_INT < 5 || Build.VERSION.SDK_INT > 7)
            reenableKeyguard();
    }

    /**
     * onResume
     */
    @Override
    protected void onResume() {
        super.onResume();

        // On return to the foreground, the current call, if any, resets its video views.
        Connection call = RTCHelper.getInstance().getMCall();
        if (call != null) {
            call.resetVideoViews();
        }
    }


    @Override
    protected void onDestroy()
    {
        // isSpeaker is never changed in this class, so leaving the screen always turns the speaker
        // on before the receiver is removed.
        enableSpeaker(isSpeaker);

        super.onDestroy();
        if (!unregistFlag) {
            unregistFlag = true;
            unregisterReceiver(rtcHeadsetReceicer);
        }
    }


    /**
     * 初始化视频显示区域
     */
    private void initVideoView()
    {
        // Both views come from the current call and start invisible. With no call nothing is
        // created, and setVideoSurfaceVisibility then does nothing because mvLocal stays null.
        if (RTCHelper.getInstance().getMCall() != null)
        {
            Connection call = RTCHelper.getInstance().getMCall();
            // true requests the local camera view and false the remote one below. The local view
            // is added to its layout and marked as a media overlay so it can sit above the remote
            // surface.
            mvLocal = (CameraTextureView) call.createVideoView(true, this, true);
            mvLocal.setVisibility(View.INVISIBLE);
            mvLocalLayout.addView(mvLocal);
            mvLocal.setZOrderMediaOverlay(true);

            mvRemote = (SurfaceView) call.createVideoView(false, this, true);
            mvRemote.setVisibility(View.INVISIBLE);

            // 获取分辨率宽高
            Resources resources = this.getResources();
            DisplayMetrics dm = resources.getDisplayMetrics();
            int width = dm.widthPixels;
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mvRemoteLayout
                    .getLayoutParams();
            // Sizes the remote area to a 3:4 portrait frame from the screen width: 1080 px wide
            // gives 1080 * 4 / 3 = 1440 px high. The cast requires the layout's params to be
            // FrameLayout params.
            layoutParams.height = width * 4 / 3;
            mvRemoteLayout.setLayoutParams(layoutParams);
            mvRemoteLayout.addView(mvRemote);

        }

    }

    /**
     * This form always passes isLooping true, so vibrate mode repeats its pattern; hanguped
     * decides whether the end of playback closes the screen.
     */
    private void playRing(int rid, boolean hanguped) {
        playRing(rid, true, hanguped);
    }

    /**
     * 播放铃声
     *
     * @param rid
     *            铃声资源id
     * @return void
     */

    private void playRing(int rid, boolean isLooping, final boolean hanguped) {
        // 取消播放已有的铃声
        stopRing();
        // Any tone or vibration already running is stopped first, which also restores the saved
        // volume and mode before new ones are set.
        count = 0;

        // 静音模式下无需播放铃声和震动
        if (mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
            // In silent mode nothing plays, and a hang-up tone request closes the screen at once
            // instead.
            if (hanguped) {
                closeUI();
            }
            return;
        }

        // 振动模式
        if (isLooping && mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // The pattern alternates off and on times: no delay, vibrate 1000 ms, pause 1000 ms.
            // Repeat index 1 loops back to the vibrate step until stopRing cancels it.
            vibrator.vibrate(new long[] {
                    0, // delay
                    1000, // duration
                    1000,// no vibrate
            }, 1);
            if (hanguped) {
                closeUI();
            }
            return;
        }

        // 铃声播放
        mediaPlayer = MediaPlayer.create(this, rid);
        // create returns null when it fails, and then nothing further happens here.
        if (null != mediaPlayer) {
            // 铃声音量设置为最大音量的70%
            if ((mAudioManager != null)) {
                // Sets the music stream to 70% of its maximum, truncated: a maximum of 15 gives
                // (int) 10.5 = 10. stopRing puts back the value saved in onCreate.
                mAudioManager
                        .setStreamVolume(
                                AudioManager.STREAM_MUSIC,
                                (int) (mAudioManager
                                        .getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.7),
                                0);
                mAudioManager.setMode(AudioManager.MODE_RINGTONE);
            }
            if (hanguped) {
                // For a hang-up tone, the first completion restarts playback and the second resets
                // count and calls closeUI, so the tone is heard twice before the screen closes.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer arg0) {
                        count = count + 1;
                        if (count >= 2) {
                            count = 0;
                            closeUI();
                        } else {
                            mAudioManager.setMode(AudioManager.MODE_RINGTONE);
                            mediaPlayer.start();
                        }
                    }
                });

            } else {
                mediaPlayer.setLooping(true);
            }

            // The player from create is stopped and prepared again before start; a failed prepare
            // is only printed, and start still runs.
            try {
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                }
                mediaPlayer.prepare();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mAudioManager.setMode(AudioManager.MODE_RINGTONE);
            mediaPlayer.start();
        }
    }

    /**
     * Ends the call screen in one place: it releases the wake lock only if held, stops whichever
     * timers exist, stops ringing and restores audio, hangs up through RTCHelper and finishes.
     */
    protected void closeUI() {
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
        if (chronometer_audio != null) {
            chronometer_audio.stop();
        }
        if (chronometer_video != null) {
            chronometer_video.stop();
        }
        stopRing();

        RTCHelper.getInstance().onCallHangup();
        finish();
    }

    /**
     * 停止播放铃声或震动
     *
     */
    private void stopRing() {
        // Restores the music volume and audio mode saved in onCreate, then releases the player and
        // cancels vibration; nulling both makes later calls skip those steps.
        if (mAudioManager != null) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                    musicVolume, 0);
            mAudioManager.setMode(audiomode);
        }

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
    }

    /**
     * 监听电话 当前是否处于 播放铃声 还是 震动状态
     */
    private void initIncallMode() {
        // 静音模式
        if (mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
            // Silent mode plays nothing and also skips creating the timer below.
            return;
        }

        // 振动模式
        if (mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
            // Vibrate mode runs the same repeating 1000 ms on, 1000 ms off pattern until stopRing.
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(new long[] {
                    0, // delay
                    1000, // duration
                    1000, // no vibrate
            }, 1);
        } else {
            // 播放通话等待铃声(ringduration)
            // 取消播放已有的铃声
            stopRing();
            // Otherwise the device's default ringtone plays on the ring stream. Each completion
            // waits 1.5 s on the callback's thread before starting again, so it repeats until
            // stopRing releases the player.
            mediaPlayer = new MediaPlayer();
            mediaPlayer.reset();
            mAudioManager.setMode(AudioManager.MODE_RINGTONE);
            try {
                mediaPlayer.setDataSource(this, Uri
                        .parse(Settings.System.DEFAULT_RINGTONE_URI.toString()));
                mediaPlayer
                        .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                            @Override
                            public void onCompletion(MediaPlayer arg0) {
                                try {
                                    Thread.sleep(1500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                mAudioManager.setMode(AudioManager.MODE_RINGTONE);
                                mediaPlayer.start();
                            }
                        });
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                mediaPlayer.prepare();
                mAudioManager.setMode(AudioManager.MODE_RINGTONE);
                mediaPlayer.start();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // notimerFlag limits this to one Timer, a daemon timer because true is passed;
        // initCallingMode cancels it.
        if (!notimerFlag) {
            notimerFlag = true;
            noTimer = new Timer(true);
        }
    }


    /**
     * Turns the speaker on or off through the RTC client, using this screen's AudioManager.
     */
    private void enableSpeaker(boolean enabled) {
        RTCHelper.getInstance().getRtcClient().enableSpeaker(mAudioManager, enabled);
    }


    /**
     * 接通时初始化UI界面
     */
    private void initCallingMode()
    {
        // Marks the call accepted, cancels the timer from initIncallMode and stops ringing. It
        // then shows the audio or video layout chosen by isVideo and starts that layout's timer
        // from zero by setting its base to now.
        bAccept = true;
        // 停止超时响应
        if (noTimer != null) {
            noTimer.cancel();
            noTimer = null;
        }
        stopRing();
        layout_calling_layout_audio.setVisibility(View.VISIBLE);
        if (!isVideo) {
            layout_video.setVisibility(View.GONE);
            layout_audio.setVisibility(View.VISIBLE);
            layout_called_bottom.setVisibility(View.GONE);
            layout_caller_bottom.setVisibility(View.GONE);
            chronometer_audio.setVisibility(View.VISIBLE);
            chronometer_audio.setBase(SystemClock.elapsedRealtime());
            chronometer_audio.setFormat("%s");
            chronometer_audio
                    .setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {

                        @Override
                        public void onChronometerTick(Chronometer arg0) {
                        }
                    });
            chronometer_audio.start();
        } else {
            layout_audio.setVisibility(View.GONE);
            layout_called_bottom.setVisibility(View.GONE);
            layout_caller_bottom.setVisibility(View.GONE);
            layout_video.setVisibility(View.VISIBLE);
            chronometer_video.setBase(SystemClock.elapsedRealtime());
            chronometer_video.setFormat("%s");
            chronometer_video
                    .setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {

                        @Override
                        public void onChronometerTick(Chronometer arg0) {
                        }
                    });
            chronometer_video.start();

        }

    }

    /**
     * Closes the screen through closeUI, which also releases the wake lock and hangs up.
     */
    public void onComplete() {
        closeUI();
    };

    // 部分机型通话时使用的音频流
    int getInCallStream() {
        // Returns STREAM_MUSIC for the brand, device and model combinations listed and
        // STREAM_VOICE_CALL for all others; onKeyDown adjusts whichever stream this returns.
        if ((Build.BRAND.equalsIgnoreCase("archos") && Build.DEVICE.equalsIgnoreCase("g7a")) ||
                (Build.BRAND.equalsIgnoreCase("Huawei") && Build.DEVICE.equalsIgnoreCase("hwC8813Q")) ||
                (Build.BRAND.equalsIgnoreCase("Huawei") && Build.DEVICE.equalsIgnoreCase("hwc8813")) ||
                (Build.BRAND.equalsIgnoreCase("Xiaomi") && Build.DEVICE.equalsIgnoreCase("latte")) ||
                (Build.BRAND.equalsIgnoreCase("Xiaomi") && (Build.MODEL.contains("MI 3"))) ||
                (Build.BRAND.equalsIgnoreCase("Xiaomi") && (Build.MODEL.contains("MI 2"))) ||
                (Build.BRAND.equalsIgnoreCase("samsung") && Build.DEVICE.equalsIgnoreCase("klte")) ||
                (Build.BRAND.equalsIgnoreCase("samsung") && Build.DEVICE.equalsIgnoreCase("klteduosctc")) ||
                (Build.BRAND.equalsIgnoreCase("samsung") && Build.DEVICE.equalsIgnoreCase("hllte")) ||
                (Build.BRAND.equalsIgnoreCase("samsung") && Build.DEVICE.equalsIgnoreCase("trltechn")) ||
                (Build.BRAND.equalsIgnoreCase("Huawei") && Build.DEVICE.equalsIgnoreCase("hwB199")) ||
                (Build.BRAND.equalsIgnoreCase("TCL") && Build.DEVICE.equalsIgnoreCase("Diablo_LTE")) ||
                (Build.BRAND.equalsIgnoreCase("Xiaomi") && (Build.MODEL.contains("MI 4"))))
            return android.media.AudioManager.STREAM_MUSIC;
        return android.media.AudioManager.STREAM_VOICE_CALL;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;

        final AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int audioMode = getInCallStream();
        Log.e(LOGTAG, "Current audio mode sssss : " + audioMode);
        int index = am.getStreamVolume(audioMode);   // this make the call sound volume change

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // handled is still true here, so the back key is consumed and cannot close the
                // call screen.
                return handled;
            case KeyEvent.KEYCODE_VOLUME_UP:
                // Volume keys move the in-call stream by one step, show the system volume UI and
                // are consumed.
                am.setStreamVolume(audioMode, index + 1, AudioManager.FLAG_SHOW_UI);

                Log.e(LOGTAG, "Current audio volume up sssss");
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // Same as volume up, but one step lower.
                am.setStreamVolume(audioMode, index - 1, AudioManager.FLAG_SHOW_UI);

                Log.e(LOGTAG, "Current audio volume up sssss");
                return true;
            default:
                break;
        }

        // All other keys get the default Activity handling.
        handled = super.onKeyDown(keyCode, event);
        return handled;
    }

    /**
     * 切换前置摄像头和后置摄像头xc
     *
     * @param isChecked
     */
    // true 为前置摄像头,false 为后置摄像头
    private void onSwitchCamera(boolean isChecked) {
        // true becomes camera index 0 and false index 1; without a current call the request is
        // dropped.
        if (RTCHelper.getInstance().getMCall() != null) {
            RTCHelper.getInstance().getMCall().setCamera(isChecked ? 0 : 1);
        }
    }
    public void onMute(View view)
    {
        // Flips isMute first, then applies it to the current call if there is one.
        isMute = !isMute;
        if (RTCHelper.getInstance().getMCall() != null) {
            RTCHelper.getInstance().getMCall().setMuted(isMute);
        }
    }

    /**
     *网络质量信息解析
     */
    private void onNetStatus(String info)
    {
        // TextUtils.isEmpty already covers null; an empty report changes nothing.
        if (info == null || TextUtils.isEmpty(info)) {
            return;
        }

        JSONObject outObj = null;
        try {
            outObj = new JSONObject(info);
            // Fields are overwritten only when the report has msg. A missing key after that
            // throws, leaving the fields before it updated and the rest stale.
            if (outObj != null && outObj.has("msg")) {
                videoInfo.msg = outObj.getString("msg");
                videoInfo.codec = outObj.getInt("codec");
                videoInfo.w = outObj.getInt("w");
                videoInfo.h = outObj.getInt("h");
                videoInfo.rf = outObj.getInt("rf");
                videoInfo.rb = outObj.getInt("rb");
                videoInfo.rtt = outObj.getInt("rtt");
                videoInfo.sf = outObj.getInt("sf");
                videoInfo.sb = outObj.getInt("sb");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Any zero rate or rtt, including the initial state before any report, skips the display.
        if (videoInfo.sb == 0 || videoInfo.rb == 0 || videoInfo.rtt == 0) {
            return;
        }

        // The good level needs both rates above 99360 and rtt under 500, shown in green: sb
        // 120000, rb 150000, rtt 300 prints 120 kbps and 150 kbps. The fair level needs both rates
        // above 40360 and rtt under 1000, shown in yellow.
        if (videoInfo.sb > SB_LEVEL_1 && videoInfo.rtt < RTT_LEVEL_1 && videoInfo.rb > SB_LEVEL_1) {
            calling_layout_netstatus.setVisibility(View.VISIBLE);
            calling_layout_netstatus.setText("发送速率:" + videoInfo.sb / 1000 + "kbps, 接收速率:" + videoInfo.rb / 1000 + "kbps\n rtt:" + videoInfo.rtt + "ms");
            calling_layout_netstatus.setTextColor(0xff00ff00);

        } else if (videoInfo.sb > SB_LEVEL_2 && videoInfo.rtt < RTT_LEVEL_2 && videoInfo.rb > SB_LEVEL_2) {
            calling_layout_netstatus.setVisibility(View.VISIBLE);
            calling_layout_netstatus.setText("网络不稳定" + "\n 发送速率:" + videoInfo.sb / 1000 + "kbps, 接收速率:" + videoInfo.rb / 1000 + "kbps\n rtt:" + videoInfo.rtt + "ms");
            calling_layout_netstatus.setTextColor(0xffffff00);

        } else {
            calling_layout_netstatus.setVisibility(View.VISIBLE);
            // In the poor branch, a low receive rate with a good send rate blames the other side.
            // For example, sb 50000, rb 30000, rtt 800 fails both levels and lands here. The
            // colours are opaque ARGB green, yellow and red.
            if (videoInfo.rb < SB_LEVEL_2 && videoInfo.sb > SB_LEVEL_2) {
                calling_layout_netstatus.setText("对方网络很差，无法保证正常视频" + "\n 发送速率:" + videoInfo.sb / 1000 + "kbps, 接收速率:" + videoInfo.rb / 1000 + "kbps\n rtt:" + videoInfo.rtt + "ms");
            } else {
                calling_layout_netstatus.setText("网络很差，无法保证正常视频" + "\n 发送速率:" + videoInfo.sb / 1000 + "kbps, 接收速率:" + videoInfo.rb / 1000 + "kbps\n rtt:" + videoInfo.rtt + "ms");
            }
            calling_layout_netstatus.setTextColor(0xffff0000);
        }

    }
    /**
     * Checks only mvLocal because initVideoView creates both views together.
     */
    void setVideoSurfaceVisibility(int visibility) {
        if (mvLocal != null) {
            mvLocal.setVisibility(visibility);
            mvRemote.setVisibility(visibility);
        }
    }

    /**
     * Switches from the waiting screen to the in-call screen. It shows the video frame and the
     * bottom controls, hides the blurred background and its overlay, and starts mChronometer from
     * zero; that text later goes into the completion message.
     */
    private void initAcceptPage(){
        videoFrameLayout = (FrameLayout) findViewById(R.id.video_frameLayout);
        videoFrameLayout.setVisibility(View.VISIBLE);

        acceptLinearLayout = (LinearLayout) findViewById(R.id.bottom_linearLayout);
        acceptLinearLayout.setVisibility(View.VISIBLE);

        beforebg =(LinearLayout) findViewById(R.id.bg_linearLayout);
        beforebg.setVisibility(View.GONE);
        beforebgalpha =(LinearLayout) findViewById(R.id.bg_alpha_linearLayout);
        beforebgalpha.setVisibility(View.GONE);

        mChronometer = (Chronometer) findViewById(R.id.chronometer_out);
        mChronometer.setBase(SystemClock.elapsedRealtime());
        mChronometer.setVisibility(View.VISIBLE);
        mChronometer.start();

    }
}
