/*
 * Shows an incoming video call: it rings or vibrates, shows the caller's name, avatar and a
 * blurred background, and lets the user accept, refuse or end the call. Call events arrive two
 * ways: through the RTCHelper callback methods (connecting, connected, disconnected, video) and
 * through a BROADCAST_CALLING_ACTION broadcast, and both post UI work to mHandler. Accepting only
 * asks RTCHelper to answer. The video page is built later by video() or by broadcast code 3, each
 * running initAcceptPage before initVideoView because the latter needs the layouts the former
 * looks up. onCreate saves the music volume and audio mode before ringing, and stopRing restores
 * them before each accept, refuse, hangup or close.
 */
package com.galralix.ksbm.plugin.RTCPlugin.video;

import android.app.Activity;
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
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galralix.ksbm.R;
import com.galralix.ksbm.plugin.RTCPlugin.helper.RTCCallHelper;
import com.galralix.ksbm.plugin.RTCPlugin.helper.RTCHelper;
import com.galralix.ksbm.plugin.RTCPlugin.util.FastBlur;
import com.galralix.ksbm.plugin.RTCPlugin.util.RTCConstantUtil;
import com.galralix.ksbm.plugin.RTCPlugin.util.XCRoundImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.webrtc.videoengine.CameraTextureView;

import rtc.sdk.common.RtcConst;
import rtc.sdk.iface.Connection;

/**
 * Receiving side of an RTC video call.
 */
public class RTCVideoInActivity extends Activity implements RTCHelper.IVideoRecieveCallBack  {

	private TextView userTextView;
	private LinearLayout in;
	private ImageView acceptbn;
	private ImageView refusebn;
	private TextView intips;
	private LinearLayout acceptLinearLayout;
	private ImageView instop;
	private LinearLayout beforebg;
	private LinearLayout beforebgalpha;
	private FrameLayout videoFrameLayout;
	private RelativeLayout mvRemoteLayout;
	private RelativeLayout mvLocalLayout;
	private CameraTextureView mvLocal = null;
	private SurfaceView mvRemote = null;
	private String callInfo;
	private int callType;
	private String sex;
	private String avator;
	private XCRoundImageView avatorXcRoundImageView;
	private static int resID;
	private static boolean isLoaclHeaderUrl;
	Boolean flag = false;
	private Vibrator vibrator;
	private int musicVolume;
	private String time;
	private Chronometer mChronometer;
	private Chronometer chronometer_audio;
	private Chronometer chronometer_video;
	private PowerManager.WakeLock wakeLock;
	private int audiomode;
	private AudioManager mAudioManager;
	private String videoStateData;
	public static final String ACTIVITY_TAG = "InActivity";
	private String nickName;
	private String teltype;
	private LinearLayout switchbn;
	private boolean unregistFlag = false;
	private boolean isHeadset = false;
	private boolean isFrontCamera = false;
	private String LOGTAG = "CallingInActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = getWindow();
		// These flags let the call screen show over the lock screen, wake the display and keep it
		// on while the call is shown.
		window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		teltype = "caller";
		setContentView(R.layout.video_in_ty);

		// 耳机广播
		registerReceiver(rtcHeadsetReceicer, new IntentFilter(
				Intent.ACTION_HEADSET_PLUG));
		// 获取声音服务
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// These are saved before the ring is posted, so stopRing can restore the volume and mode
		// that playRing raises.
		musicVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		audiomode = mAudioManager.getMode();
		// playRing runs on mHandler's thread after onCreate returns.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				playRing(R.raw.ty_phonering, false);
			}

		});
		callType = this.getIntent().getIntExtra("t", RtcConst.CallType_A_V);
		callInfo = this.getIntent().getStringExtra("callInfo");
		// callInfo is expected as "nickname;sex;avatar", with the avatar optional. Fewer than two
		// fields throws here, and a null extra throws at split. For "nick;1", avator stays null
		// and the girl default drawable is chosen below.
		String[] userInfo = callInfo.split(";");
		nickName = userInfo[0];
		sex = userInfo[1];
		if (userInfo.length >= 3)
			avator = userInfo[2];
		Log.v(ACTIVITY_TAG, "接听方监听，开始这事相应的布局。");
		isLoaclHeaderUrl = false;
		// A missing or empty avatar selects a bundled drawable by sex: "0" gives the man image and
		// any other value the girl image.
		if (avator == null || "".equals(avator)) {
			isLoaclHeaderUrl = true;
			if ("0".equals(sex)) {
				resID = R.drawable.ty_doctordefault_man;
			} else {
				resID = R.drawable.ty_doctordefault_girl;
			}
		}
		userTextView = (TextView) findViewById(R.id.user);
		userTextView.setText(nickName);
		avatorXcRoundImageView = (XCRoundImageView) findViewById(R.id.avator_XCRound);
		// Both branches decode on a worker thread and hand the result to handler with COMPLETED,
		// so the view is only touched on the main thread. A failed decode or download is only
		// logged, and the view keeps its current image.
		if (isLoaclHeaderUrl) {
			try {
				new Thread() {
					@Override
					public void run() {
						try {
							avatorBitmap = BitmapFactory.decodeResource(
									getResources(), resID);
							Message msg = new Message();
							msg.what = COMPLETED;
							handler.sendMessage(msg);
						} catch (Exception e) {
							Log.v(ACTIVITY_TAG, "XCRoundImageView:out:" + e);
						}
					}
				}.start();
			} catch (Exception e) {
				Log.v(ACTIVITY_TAG, "XCRoundImageView:out:" + e);
			}
		} else {
			// The outer catch only sees a malformed URL from the constructor; network errors are
			// caught inside the thread.
			try {
				final URL url = new URL(avator);
				new Thread() {
					@Override
					public void run() {
						try {
							try (InputStream in = url.openStream()) {
								avatorBitmap = BitmapFactory.decodeStream(in);
							}
							Message msg = new Message();
							msg.what = COMPLETED;
							handler.sendMessage(msg);
						} catch (Exception e) {
							Log.v(ACTIVITY_TAG, "XCRoundImageView:in:" + e);
						}
					}
				}.start();
			} catch (Exception e) {
				Log.v(ACTIVITY_TAG, "XCRoundImageView:in:" + e);
			}
		}
		// The layout's background is turned into a bitmap, blurred with the radius field (60) and
		// set back as the background.
		Bitmap bm = RTCCallHelper.getInstance().drawableToBitamp(
				findViewById(R.id.bg_linearLayout).getBackground());
		Bitmap newbm = FastBlur.doBlur(getBaseContext(), bm, (int) radius);

		Drawable drawable = new BitmapDrawable(newbm);
		findViewById(R.id.bg_linearLayout).setBackground(drawable);
		RTCHelper.getInstance().setRecieveCallBack(this);
		IntentFilter filter = new IntentFilter(
				RTCConstantUtil.BROADCAST_CALLING_ACTION);

		// From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so other apps cannot
		// send to it; older versions lack that overload.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(mReciever, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mReciever, filter);
		}
		acceptbn = (ImageView) findViewById(R.id.accept_imageView);
		acceptbn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				stopRing();

				// The call timer counts from the moment of accepting. The video page itself
				// appears only when video() or broadcast code 3 arrives.
				mChronometer = (Chronometer) findViewById(R.id.chronometer_in);
				mChronometer.setBase(SystemClock.elapsedRealtime());
				mChronometer.setVisibility(View.VISIBLE);
				mChronometer.start();
				RTCHelper.getInstance().onCallAccept(RtcConst.CallType_A_V);
				videoStateData = RTCConstantUtil.COMPLETE;
			}

		});
		refusebn = (ImageView) findViewById(R.id.refuse_imageView);
		refusebn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				stopRing();
				Log.v(ACTIVITY_TAG, "拒绝接听了。。");
				intips = (TextView) findViewById(R.id.intips);
				intips.setText("你已拒绝对方的视频会诊");
				RTCHelper.getInstance().onCallHangup();
				videoStateData = RTCConstantUtil.REFUSED;
				flag = true;
				finish();
			}
		});
		instop = (ImageView) findViewById(R.id.instop_imageView);
		instop.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				stopRing();
				Log.v(ACTIVITY_TAG, "结束通话");
				// mChronometer exists only after accept, so ending a call that was never accepted
				// leaves time unset.
				if (mChronometer != null) {
					mChronometer.stop();
					time = mChronometer.getText().toString();
				}
				RTCHelper.getInstance().onCallHangup();
				finish(); // 挂断
			}
		});

		switchbn = (LinearLayout) findViewById(R.id.switch_imageView);
		switchbn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button is disabled during the switch. isFrontCamera is flipped before the
				// call, so the first tap passes true and selects camera 0.
				switchbn.setEnabled(false);
				onSwitchCamera(isFrontCamera = !isFrontCamera);
				switchbn.setEnabled(true);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// When the activity returns to the front, this asks the live call, if any, to reset its
		// video views.
		Connection mCall = RTCHelper.getInstance().getMCall();
		if (mCall != null)
			mCall.resetVideoViews();
	}

	/**
	 * initAcceptPage must run first, since mvLocalLayout and mvRemoteLayout are only looked up
	 * there. Both views start invisible; setVideoSurfaceVisibility shows them after buildVideo.
	 */
	private void initVideoView() {

		if (RTCHelper.getInstance().getMCall() != null) {
			Connection call = RTCHelper.getInstance().getMCall();
			mvLocal = (CameraTextureView) call.createVideoView(true,
					RTCVideoInActivity.this, true);
			mvLocal.setVisibility(View.INVISIBLE);
			mvLocalLayout.addView(mvLocal);
			// This lets the local preview draw above the remote surface it overlaps.
			mvLocal.setZOrderMediaOverlay(true);
			mvRemote = (SurfaceView) call.createVideoView(false,
					RTCVideoInActivity.this, true);
			mvRemote.setVisibility(View.INVISIBLE);

			Resources resources = this.getResources();
			DisplayMetrics dm = resources.getDisplayMetrics();
			int width = dm.widthPixels;

			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mvRemoteLayout
					.getLayoutParams();
			// The remote area gets a 3:4 portrait height from the screen width: 1080 px wide gives
			// 1440 px tall.
			layoutParams.height = width * 4 / 3;
			mvRemoteLayout.setLayoutParams(layoutParams);
			mvRemoteLayout.addView(mvRemote);
		}
	}

	/**
	 * true selects camera 0 and false camera 1 on the live call; with no call it does nothing.
	 */
	private void onSwitchCamera(boolean isChecked) {
		if (RTCHelper.getInstance().getMCall() != null) {
			RTCHelper.getInstance().getMCall()
					.setCamera(isChecked ? 0 : 1);
		}
	}

	/**
	 * Swaps the pre-answer screen (name, avatar, blurred background) for the video frame and
	 * bottom controls, and looks up the two video containers.
	 */
	private void initAcceptPage() {
		in = (LinearLayout) findViewById(R.id.beforeAccept_linearLayout);
		in.setVisibility(View.GONE);
		videoFrameLayout = (FrameLayout) findViewById(R.id.videoin_frameLayout);
		videoFrameLayout.setVisibility(View.VISIBLE);
		acceptLinearLayout = (LinearLayout) findViewById(R.id.bottom_linearLayout);
		acceptLinearLayout.setVisibility(View.VISIBLE);
		beforebg = (LinearLayout) findViewById(R.id.bg_linearLayout);
		beforebg.setVisibility(View.GONE);

		beforebgalpha = (LinearLayout) findViewById(R.id.bg_alpha_linearLayout);
		beforebgalpha.setVisibility(View.GONE);
		mvRemoteLayout = (RelativeLayout) findViewById(R.id.remotevideo_view);

		mvLocalLayout = (RelativeLayout) findViewById(R.id.localvideo_view);
	}

	void setVideoSurfaceVisibility(int visibility) {
		// Only mvLocal is checked because initVideoView assigns mvLocal and mvRemote together.
		if (mvLocal != null) {
			mvLocal.setVisibility(visibility);
			mvRemote.setVisibility(visibility);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// unregistFlag keeps the two receivers registered in onCreate from being unregistered a
		// second time.
		if (!unregistFlag) {
			unregistFlag = true;
			unregisterReceiver(rtcHeadsetReceicer);
			unregisterReceiver(mReciever);
		}
	}

	private void enableSpeaker(boolean bSpeaker) {
		RTCHelper.getInstance().getRtcClient()
				.enableSpeaker(mAudioManager, bSpeaker);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// The stream stepped by the volume keys is chosen per device by getInCallStream.
		int mode = getInCallStream();
		Log.e(LOGTAG, "Current audio mode sssss : " + mode);
		int currentVolume = audioManager.getStreamVolume(mode);
		// Volume keys step the in-call stream by one and are consumed. Back is swallowed so the
		// call screen can't be left that way.
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			audioManager.setStreamVolume(mode, currentVolume - 1,
					AudioManager.FLAG_SHOW_UI);

			Log.e(LOGTAG, "Current audio volume up sssss");
			return true;

		case KeyEvent.KEYCODE_VOLUME_UP:
			audioManager.setStreamVolume(mode, currentVolume + 1,
					AudioManager.FLAG_SHOW_UI);
			Log.e(LOGTAG, "Current audio volume up sssss");
			return true;

		case KeyEvent.KEYCODE_BACK:
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returns stream type 3 for the listed brand and device pairs and 0 for every other device.
	 * BRAND and DEVICE are compared case-insensitively, but MODEL is matched with contains, so any
	 * model name containing "MI 3" also matches.
	 */
	int getInCallStream() {
		if ((Build.BRAND.equalsIgnoreCase("archos") && Build.DEVICE
				.equalsIgnoreCase("g7a"))
				|| (Build.BRAND.equalsIgnoreCase("Huawei") && Build.DEVICE
						.equalsIgnoreCase("hwC8813Q"))
				|| (Build.BRAND.equalsIgnoreCase("Huawei") && Build.DEVICE
						.equalsIgnoreCase("hwc8813"))
				|| (Build.BRAND.equalsIgnoreCase("Xiaomi") && Build.MODEL
						.contains("MI 3"))
				|| (Build.BRAND.equalsIgnoreCase("Xiaomi") && Build.MODEL
						.contains("MI 2"))
				|| (Build.BRAND.equalsIgnoreCase("samsung") && Build.DEVICE
						.equalsIgnoreCase("klte"))
				|| (Build.BRAND.equalsIgnoreCase("samsung") && Build.DEVICE
						.equalsIgnoreCase("klteduosctc"))
				|| (Build.BRAND.equalsIgnoreCase("samsung") && Build.DEVICE
						.equalsIgnoreCase("hllte"))
				|| (Build.BRAND.equalsIgnoreCase("samsung") && Build.DEVICE
						.equalsIgnoreCase("trltechn"))
				|| (Build.BRAND.equalsIgnoreCase("Huawei") && Build.DEVICE
						.equalsIgnoreCase("hwB199"))
				|| (Build.BRAND.equalsIgnoreCase("TCL") && Build.DEVICE
						.equalsIgnoreCase("Diablo_LTE"))
				|| (Build.BRAND.equalsIgnoreCase("Xiaomi") && Build.MODEL
						.contains("MI 4"))) {
			return 3;
		}
		return 0;
	}

	@Override
	public void connecting() {
		// Restarts the ring on mHandler's thread; playRing first stops any ring already playing.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				playRing(R.raw.ty_phonering, false);
			}
		});
	}

	@Override
	public void connected() {
		stopRing();
	}

	@Override
	public void disconnected(int code) {
		final int mcode = code;
		// Whatever the code, the posted runnable stops the ring, hangs up through RTCHelper and
		// closes the screen.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mcode == 200) {
				} else if (mcode == 408) {
				} else if (mcode == 487) {
				} else if (mcode == 480) {
				} else if (mcode == 603) {
				} else if (mcode == 486) {
				} else {
				}
				stopRing();
				RTCHelper.getInstance().onCallHangup();
				finish();

			}
		});
	}

	@Override
	public void video() {
		// Posted so the view work runs on mHandler's thread. It builds the accepted page, renders
		// the remote stream into mvRemote, then shows both views.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				initAcceptPage();
				initVideoView();
				RTCHelper.getInstance().getMCall().buildVideo(mvRemote);
				setVideoSurfaceVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * This empty handler is used only to post runnables to the thread that created the activity.
	 */
	Handler mHandler = new Handler() {

	};
	private MediaPlayer mediaPlayer;

	/**
	 * Delegates with bSpeaker true, so vibrate ringer mode vibrates instead of playing sound. Both
	 * calls in this activity pass hanguped false, which loops the tone.
	 */
	private void playRing(int resId, boolean hanguped) {
		playRing(resId, true, hanguped);
	}

	/**
	 * Counts tone completions when hanguped is set; playRing resets it on each call.
	 */
	private int count;

	private void playRing(int resId, boolean bSpeaker, boolean hanguped) {

		// Stopping first means a replay never leaves an old player or vibration running.
		stopRing();
		count = 0;

		if (mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
			return; // 静音
		}
		if (bSpeaker && mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
			vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			// Repeat index 1 skips the 0 ms delay after the first pass, so the vibration
			// alternates one second on and one second off until cancelled.
			long[] pattern = { 0, 1000, 1000 }; // OFF/ON/OFF/ON...
			vibrator.vibrate(pattern, 1);
		} else {
			mediaPlayer = MediaPlayer.create(this, resId);
			if (mediaPlayer != null) {
				if (mAudioManager != null) {
					// Music volume is raised to 70% of its maximum, truncated: a maximum of 15
					// gives 10.
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
							(int) (mAudioManager
									.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.7),
							0);
					mAudioManager.setMode(AudioManager.MODE_RINGTONE);
				}
				// With hanguped, the tone plays twice and then closeUI ends the screen. Without
				// it, the tone loops until stopRing.
				if (hanguped) {
					mediaPlayer
							.setOnCompletionListener(new OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer mp) {
									count++;
									if (count >= 2) {
										count = 0;
										closeUI();
									} else {
										mAudioManager
												.setMode(AudioManager.MODE_RINGTONE);
										mediaPlayer.start();
									}
								}
							});
				}else{
					mediaPlayer.setLooping(true);
				}
				// The player returned by create is stopped and prepared again before start. A
				// failure here is only printed, and start is still called.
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
	}

	/**
	 * Restores the music volume and audio mode saved in onCreate, then releases the player and
	 * cancels vibration. Since both objects are nulled, a repeat call only restores the same
	 * values again.
	 */
	private void stopRing() {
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
	 * This is the message code the avatar threads send to handler once avatorBitmap is set.
	 */
	private static final int COMPLETED = 0;
	Bitmap avatorBitmap;
	float radius = 60;
	/**
	 * Created on the activity's thread, so the bitmap is set on the view from the main thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == COMPLETED) {
				avatorXcRoundImageView.setImageBitmap(avatorBitmap);
			}

		}

	};
	/**
	 * Headset state 0 (unplugged) turns the speaker on and state 1 (plugged) turns it off.
	 * isHeadset is read by mReciever so it doesn't force the speaker on while a headset is in.
	 */
	private BroadcastReceiver rtcHeadsetReceicer = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.hasExtra("state")) {

				if (intent.getIntExtra("state", 0) == 0) {
					RTCHelper.getInstance().getRtcClient()
							.enableSpeaker(mAudioManager, true);
					isHeadset = false;
				} else if (intent.getIntExtra("state", 0) == 1) {
					RTCHelper.getInstance().getRtcClient()
							.enableSpeaker(mAudioManager, false);
					isHeadset = true;
				}
			}
		}
	};

	BroadcastReceiver mReciever = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Every broadcast first stops the ring and, without a headset, turns the speaker on.
			// Any code other than 2 or 3, including a missing extra (-1), does nothing more.
			stopRing();
			if (!isHeadset) {
				enableSpeaker(true);
			}
			if (intent.getAction().equals(
					RTCConstantUtil.BROADCAST_CALLING_ACTION)) {
				int code = intent.getIntExtra("mCListener", -1);
				switch (code) {

				case 2: // 呼叫结束
					RTCHelper.getInstance().onCallHangup();
					finish();
					break;
				case 3: // 开始通话

					// Unlike video(), this path checks the call for null before building video.
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							initAcceptPage();
							initVideoView();
							if (RTCHelper.getInstance().getMCall() != null) {
								RTCHelper.getInstance().getMCall()
										.buildVideo(mvRemote);
							}
							setVideoSurfaceVisibility(View.VISIBLE);
						}

					});
					break;
				default:
					break;
				}
			}
		}
	};

	/**
	 * Releases the wake lock if held, stops both chronometers and the ring, then finishes. In this
	 * activity it is reached from the second completion of a hanguped tone.
	 */
	protected void closeUI() {
		if (wakeLock != null && wakeLock.isHeld())
			wakeLock.release();

		if (chronometer_audio != null)
			chronometer_audio.stop();

		if (chronometer_video != null)
			chronometer_video.stop();
		stopRing();
		finish();
	}
}
