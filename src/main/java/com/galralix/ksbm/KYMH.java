/*
 * Runs a web-view activity that serves its pages from bundled assets or from a www folder in the
 * app's files directory, and keeps that folder current from a server. onCreate loads the first
 * page, copies the bundled assets to the files directory on a worker, and then requests shell and
 * page-bundle version info. A newer bundle is downloaded as assets.zip, unzipped over the files
 * directory on a worker, and applied by reloading the web view. Background threads reach the UI
 * only through mHandler messages, while splash-screen and version-check requests arrive as
 * event-bus posts. Shared boolean flags keep one check or update running at a time and let the
 * copy, download and unzip steps finish in any order.
 */
package com.galralix.ksbm;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.pc.ioc.download.FileLoaderManager;
import com.android.pc.ioc.download.FileResultEntity;
import com.android.pc.ioc.event.EventBus;
import com.android.pc.ioc.inject.InjectHttp;
import com.android.pc.ioc.internet.FastHttpHander;
import com.android.pc.ioc.internet.InternetConfig;
import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.util.Handler_Json;
import com.android.pc.util.Handler_SharedPreferences;
import com.galralix.ksbm.application.KymhApp;
import com.galralix.ksbm.interfaces.IJsUpdate;
import com.galralix.ksbm.interfaces.IRecevier;
import com.galralix.ksbm.model.Data;
import com.galralix.ksbm.model.EnumType;
import com.galralix.ksbm.model.EventBusMessage;
import com.galralix.ksbm.model.RequestParams;
import com.galralix.ksbm.model.StartupAdInfo;
import com.galralix.ksbm.model.VersionInfo;
import com.galralix.ksbm.receiver.HomeKeyPressReceiver;
import com.galralix.ksbm.receiver.NetworkReceiver;
import com.galralix.ksbm.startupadpage.GuideAdPage;
import com.galralix.ksbm.startupadpage.StartupAdPage;
import com.galralix.ksbm.update.UpdateManager;
import com.galralix.ksbm.utils.AppInfoUtil;
import com.galralix.ksbm.utils.AssetCopyer;
import com.galralix.ksbm.utils.DecompressZip;
import com.galralix.ksbm.utils.FileUtil;
import com.galralix.ksbm.utils.ImageUtil;
import com.galralix.ksbm.utils.NetUtil;
import com.galralix.ksbm.utils.Util;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;

public class KYMH extends CordovaActivity implements IJsUpdate, IRecevier {

	private final static String MY_TAG = "KYMH";

	/**
	 * Minimum time between two version requests that ask for the gap check, 30 000 ms.
	 */
	private final long VERSION_CHECKING_GAP = 30 * 1000;
	/**
	 * How long reloadWebview waits for a splash event before it treats the reload as failed and
	 * closes the activity.
	 */
	private final long WEBVIEW_RELOAD_TIME_OUT = 20 * 1000;
	/**
	 * Value stored under the current APK version code once that version has started.
	 * isCurrentApkFirstStart compares the stored value against 1.
	 */
	private final int STARTED_FLAG = 1;

	/**
	 * when it is true, the server url is not prepended and no params are sent
	 * with the version request
	 */
	private boolean isUseTestAddress = false;

	/**
	 * These are relative paths. configVersionUpdateUrl and requestStartupAdInfo each add the
	 * ServerUrl resource in front once per instance, both called from onCreate.
	 */
	public String versionUpdateUrl = "/version/action/VersionManagerActionC.jspx?op=checkUpdateDetails";
	public String personalityVersionUpdateUrl = "/version/action/VersionPersonalityManagerActionC.jspx?op=checkUpdateDetails";
	public String getAdInfoUrl = "/openadvertisement/action/OpenAdvertisementActionC.jspx?op=queryAdValue";

	/**
	 * Picks branches in loadUrl, setParams and requestNewVersionInfo. It is also appended to the
	 * third-party parameters and sent as the user source in the version request.
	 */
	private String userSource = "58";
	public static JSONObject baiduPushParams;
	/**
	 * Static, so these outlive this instance and are overwritten by every onCreate.
	 */
	public static Context contextMain;
	/**
	 * Files-directory path under which www, assets.zip and the ad image folder all live.
	 */
	private String operateFolder = "";
	/**
	 * Last parsed version response. applyNewJsVersion2Webview reads it after the reload, so the
	 * version code it saves comes from the most recent check.
	 */
	private VersionInfo versionInfo;
	private boolean isUpdatingJsVersion = false; // when it is true, js zip
													// assets is loading or
													// unzipping
	private boolean isMainUiShow = false;
	private boolean isAppBackground = false; // when HOME key to background is
												// true
	private boolean isCheckingNewVersion = false; // js version and shell update
													// checking
	private boolean isUnzipSuccess = false; // un zip js lib assets result
	private boolean isCopyingAssetFile = false; // is copying app asset to
												// data/data/com.. folder
	private boolean isReady4Unzip = false; // true when js assets download
											// finished and the zip is
											// waiting to be unzipped
	private boolean isDealJsUpdate = false; // whether the current version check
											// handles js version update
	private boolean isDealShellUpdate = false; // is update shell version after
												// checking version
	private boolean isReloadWebviewSuccess = false;
	/**
	 * True from reloadWebview until the next splash event arrives. That event then sets
	 * isReloadWebviewSuccess, which the timeout check tests.
	 */
	private boolean isReloadingNewVersion = false;
	private long startTimeOfDownNewVersion = 0; // time stamp when begin to
												// download new version werb
												// assets
	private long lastTimeOfCheckingNewVersion = 0;
	private int[] guideAdImgIds;
	private boolean showGuideAd = false;

	private EventBus eventBus;

	private NetworkReceiver netStateReceiver;
	private HomeKeyPressReceiver homeReceiver;
	private ProgressDialog loadingDialog;
	private static Dialog adDialog;
	public static CordovaWebView mWebView;
	public static String loginUserId = "";
	public static String IMEI_ID = "";
	/**
	 * Progress from 0 to 100 shown in the loading dialog. The download thread and the download
	 * events write it, and the main thread reads it when it refreshes the dialog.
	 */
	private int percent = 0;
	/**
	 * Built by setParams. Its last element is userSource when one was appended.
	 */
	public static String[] thirdPartyParams;
	private StartupAdInfo startupAdInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// appView is read only after super.init(), which sets up the Cordova web view.
		super.onCreate(savedInstanceState);
		super.init();
		contextMain = getApplicationContext();
		mWebView = appView;
		operateFolder = getFilesDir().getPath();
		// On the first start of this APK version code, any www copy left in the files directory is
		// deleted so the bundled pages are used again. check2CopyAssetFiles, called from
		// initialize, then copies them back.
		if (isCurrentApkFirstStart()) {
			Log.d(MY_TAG, "apk version first start remove www on data");
			removeWwwOnData();
			updateCurrentApkStartedFlag();
			if (showGuideAd) {
				initAdDialog(2);
			}
		} else {
			showGuideAd = false;
		}
		// Order matters here. loadUrl runs before the asset copy starts, so a fresh version shows
		// its first page from assets. initialize writes the default page version before
		// checkVersionUpdate reads it for the request.
		getImeiId();
		loadUrl();
		initialize();
		registerReceiver();
		requestStartupAdInfo();
		checkVersionUpdate();

	}

	/**
	 * 获取渠道信息
	 */
	private void getImeiId() {
		PackageManager packageManager = this.getPackageManager();
		try {
			String channel = "";
			// 必须使用PackageManager.GET_META_DATA 因为提取源数据
			ApplicationInfo applicationInfo = packageManager
					.getApplicationInfo(getPackageName(),
							PackageManager.GET_META_DATA);
			// The channel comes from Util.getChannel first. The manifest meta-data entry is used
			// only when that returns an empty string.
			if (applicationInfo != null && applicationInfo.metaData != null) {
				channel = Util.getChannel(this);
				if ("".equals(channel)) {
					channel = (String) applicationInfo.metaData
							.get("UMENG_CHANNEL");
				}
			}
			System.out.println("读取到channnel=" + channel);
			AnalyticsConfig.setChannel(channel);
			TelephonyManager tm = (TelephonyManager) this
					.getSystemService(Context.TELEPHONY_SERVICE);
			// The device id goes into the static IMEI_ID. Any exception, such as a denied
			// phone-state permission, is logged and leaves IMEI_ID unchanged.
			IMEI_ID = tm.getDeviceId();

		} catch (Exception e) {
			Log.w(TAG, "Could not access FLAG_NEEDS_MENU_KEY in addLegacyOverflowButton()", e);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// The first-launch flag is written only here. onCreate runs before onResume, so
		// writeDefaultJSVersionCode still sees a first launch.
		if (isFirstLaunch()) {
			updateFirstLaunchState();
		}
		// Re-checks both updates after a home-key short press sent the app to the background. It
		// skips when a check is already running or the update dialog is showing, and the 30 s gap
		// applies.
		if (isAppBackground && !isCheckingNewVersion && !setLoadingProgress().isShowing()) {
			isAppBackground = false;
			boolean checkShellUp = true;
			boolean checkJsUp = true;
			boolean checkGap = true;
			checkVersionUpdate(checkShellUp, checkJsUp, checkGap);
		}

		// The home receiver lives only while the activity is resumed. The null checks in the
		// register and unregister helpers stop it being registered twice.
		registeHomeReceiver();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		unregisteHomeReceiver();
	}

	@Override
	public void onStop() {
		super.onStop();
		// A startup ad still showing when the activity stops is dismissed. The guide pages are
		// kept.
		if (adDialog != null && adDialog.isShowing() && !showGuideAd) {
			removeAdDialog();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The statics are cleared, and the event-bus registration made in initialize is undone.
		loginUserId = "";
		IMEI_ID = "";
		eventBus.unregister(this);
		unregisteReceiver();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * 
	 * check is current apk config installed first start
	 *
	 * @return
	 */
	private boolean isCurrentApkFirstStart() {
		// The flag key is the APK version code as a string, so version 12 reads key "12". An
		// upgrade to 13 finds no value under "13" and counts as a first start.
		boolean isFirstStart = true;
		int value = (Integer) Handler_SharedPreferences.getValueByName(MY_TAG,
				String.valueOf(AppInfoUtil.getVersionCode(this)), STARTED_FLAG);
		if (value == 1) {
			isFirstStart = false;
		}
		return isFirstStart;
	}

	/**
	 * 
	 * after apk installed first time start, need to write the started flag,
	 * otherwise it will be always to delete www folder on data/data when started
	 *
	 */
	private void updateCurrentApkStartedFlag() {
		Handler_SharedPreferences.WriteSharedPreferences(MY_TAG,
				String.valueOf(AppInfoUtil.getVersionCode(this)), STARTED_FLAG);
	}

	/**
	 * 
	 * load webview url from assets，or from androiddata
	 *
	 */
	private void loadUrl() {
		// Pages come from the files-directory www once that folder exists; before that they come
		// from the bundled assets. A userSource of "0" starts at main.html instead of index.html.
		if (!isAppDataFolderExist()) {
			appView.clearCache();
			if ("0".equals(userSource)) {
				loadWebUrl("file:///android_asset/www/main.html");
			} else {
				loadWebUrl("file:///android_asset/www/index.html");
			}

		} else {
			loadWebUrl("file://" + getFilesDir() + "/www/index.html");
		}
	}

	private void initialize() {
		isAppBackground = false;
		isCheckingNewVersion = false;
		eventBus = EventBus.getDefault();
		eventBus.register(this);
		operateFolder = getFilesDir().getPath();
		// The asset copy starts here on a worker. It must run before any unzip, because the unzip
		// task defers to it while www is missing.
		configVersionUpdateUrl();
		check2CopyAssetFiles();
		initLoadingView();

		writeDefaultJSVersionCode();

		setParams();
	}

	/**
	 * Example: with userSource "58" and an extra of ["a","b"], the result is ["a","b","58"]. With
	 * no extra nothing is appended, and the null fallback gives {"no data"}.
	 */
	private void setParams() {
		Intent intent = getIntent();
		boolean appendSource = true;
		if ("0".equals(userSource)) {
			appendSource = false;
		} else if ("1".equals(userSource)) {
			thirdPartyParams = intent.getStringArrayExtra("paramsArray114");
		} else if ("56".equals(userSource)) {
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		} else {
			if (intent.getStringArrayExtra("thirdPartyParamsArray") != null) {
				thirdPartyParams = intent
						.getStringArrayExtra("thirdPartyParamsArray");
			} else {
				appendSource = false;
			}
		}
		if (appendSource) {
			// The array is copied one element longer so userSource can fill the new last slot.
			String[] t = Arrays.copyOf(thirdPartyParams,
					thirdPartyParams.length + 1);
			t[t.length - 1] = userSource;
			thirdPartyParams = t;
			System.out.println("参数最后" + Arrays.toString(thirdPartyParams));
		}
		if (thirdPartyParams == null) {
			thirdPartyParams = new String[] { "no data" };
		}

	}

	private void registerReceiver() {
		IntentFilter filter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		// Registered once per instance, in onCreate, and unregistered in onDestroy.
		if (netStateReceiver == null) {
			netStateReceiver = new NetworkReceiver(this);
			registerReceiver(netStateReceiver, filter);
		}
	}

	private void registeHomeReceiver() {
		IntentFilter homeFilter = new IntentFilter(
				Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		if (homeReceiver == null) {
			homeReceiver = new HomeKeyPressReceiver(this);
			registerReceiver(homeReceiver, homeFilter);
		}
	}

	private void unregisteReceiver() {
		if (netStateReceiver != null) {
			unregisterReceiver(netStateReceiver);
			netStateReceiver = null;
		}
	}

	private void unregisteHomeReceiver() {
		if (homeReceiver != null) {
			unregisterReceiver(homeReceiver);
			homeReceiver = null;
		}
	}

	private void configVersionUpdateUrl() {
		// The test address is used as written. Otherwise both version paths get the server prefix.
		if (!isUseTestAddress) {
			versionUpdateUrl = getString(R.string.ServerUrl)
					+ versionUpdateUrl;
			personalityVersionUpdateUrl = getString(R.string.ServerUrl)
					+ personalityVersionUpdateUrl;
		}
	}

	private void updateFirstLaunchState() {
		Handler_SharedPreferences.WriteSharedPreferences(MY_TAG,
				"keyFirstLaunchApp", true);
	}

	private boolean isFirstLaunch() {
		// The stored flag is true once a launch has finished onResume, so this returns true only
		// before that.
		boolean isFirstLaunch = (Boolean) Handler_SharedPreferences
				.getValueByName(MY_TAG, "keyFirstLaunchApp", 2);
		return !isFirstLaunch;
	}

	private void loadWebUrl(String url) {
		long beginTime = System.currentTimeMillis();
		super.loadUrl(url);
		long endTime = System.currentTimeMillis();
		Log.d(MY_TAG, "load url:" + url + " used time:" + (endTime - beginTime));
	}

	/**
	 * 
	 * check the folder www is exist on data/data folder
	 *
	 * @return
	 */
	private boolean isAppDataFolderExist() {
		boolean result = false;
		File appDataFolder = new File(operateFolder + File.separator + "www");
		if (appDataFolder.exists()) {
			result = true;
		}
		Log.d(MY_TAG, "is app data folder exist:" + result);
		return result;
	}

	/**
	 * 
	 * on first launch, write the default js version code from apk config to
	 * local for compare with latest version in server
	 *
	 */
	private void writeDefaultJSVersionCode() {
		int defaultJsVersionCode = getResources().getInteger(
				R.integer.default_js_version);
		// The default bundle version from resources is written only on first launch. Later
		// launches keep the version saved by the last applied update.
		if (isFirstLaunch()) {
			updateLocalJSVersionCode(defaultJsVersionCode);
		}
	}

	private void checkVersionUpdate() {
		boolean checkShellUp = true;
		boolean checkJsUp = true;
		boolean isNeedGapCheck = false;
		checkVersionUpdate(checkShellUp, checkJsUp, isNeedGapCheck);
	}

	/**
	 * Example of the gap check: last request at 100 000 ms and now at 120 000 gives a gap of 20
	 * 000, under 30 000, so it returns. The flags record which updates the response should handle,
	 * and isCheckingNewVersion stays true until one of the terminal paths clears it.
	 */
	private void checkVersionUpdate(boolean isCheckShellUp,
			boolean isCheckJsUp, boolean isNeedGapCheck) {
		if (isNetAvaliable()) {
			long nowTime = System.currentTimeMillis();
			long gap = nowTime - lastTimeOfCheckingNewVersion;
			Log.d(MY_TAG, "checking new version gap: " + gap);
			if (isNeedGapCheck) {
				if (gap < VERSION_CHECKING_GAP) {
					return;
				}
			}
			isDealShellUpdate = isCheckShellUp;
			isDealJsUpdate = isCheckJsUp;

			lastTimeOfCheckingNewVersion = System.currentTimeMillis();
			isCheckingNewVersion = true;
			requestNewVersionInfo();
		}
	}

	private boolean isNetAvaliable() {
		return NetUtil.isNetworkAvailable(this);
	}

	/**
	 * Key 1 sends the response to rspOfVersionRequest. The request carries the APK version, the
	 * stored page version and the user id.
	 */
	private void requestNewVersionInfo() {
		InternetConfig config = new InternetConfig();
		config.setKey(1);
		RequestParams params = new RequestParams();
		params.setApkVersion(AppInfoUtil.getVersionCode(this));
		params.setJsVersion(getLocalJSVersionCode());
		params.setUserId(loginUserId);
		Log.d(MY_TAG, "params send to server:" + params.toString());
		// In test mode no parameters are sent. A userSource of "0" uses the general endpoint; any
		// other value uses the personalised endpoint with source and platform added.
		if (isUseTestAddress) {
			FastHttpHander.ajaxGet(versionUpdateUrl, config, this);
		} else {
			if ("0".equals(userSource)) {
				FastHttpHander.ajaxGet(versionUpdateUrl, params.getParams(),
						config, this);
			} else {
				params.setUserSource(userSource);
				params.setPhoneSystem("ANDROID");
				System.out.println("MY_PARAMS" + params.getParams());
				FastHttpHander.ajaxGet(personalityVersionUpdateUrl,
						params.getParams(), config, this);
			}
		}
	}

	@InjectHttp(1)
	private void rspOfVersionRequest(ResponseEntity rsp) {
		switch (rsp.getStatus()) {
		case 0:
			// A failed request or an unparseable body clears isCheckingNewVersion, so the next
			// network or resume trigger can try again.
			versionInfo = parseVersionJson(rsp);
			if (versionInfo != null) {
				dealVersionUpdate();
			} else {
				isCheckingNewVersion = false;
				Log.d(MY_TAG, "request versionInfo is null");
			}
			break;
		case 1:
			isCheckingNewVersion = false;
			Log.d(MY_TAG, "request version failed");
			break;
		}
	}

	private VersionInfo parseVersionJson(ResponseEntity rsp) {
		String response = rsp.getContentAsString();
		Log.d(MY_TAG, "verion info: " + response);
		VersionInfo info = (VersionInfo) Handler_Json
				.JsonToBean(VersionInfo.class, response);
		return info;
	}

	/**
	 * A response not marked as a success ends the check here.
	 */
	private void dealVersionUpdate() {
		Data updateInfo = getNewVersionInfo();
		if (updateInfo == null) {
			isCheckingNewVersion = false;
			return;
		}
		int shellVersionState = updateInfo.getShellState();
		// Neither update handled means the request came from the page asking for a flag. It gets a
		// Boolean on the event bus that is true when the shell state is non-zero.
		if (!isDealJsUpdate && !isDealShellUpdate) { // 用于处理js传标志位给原生端
			boolean z = shellVersionState != 0;
			eventBus.post(z);
		}

		dealShellVersionUpdate();

		// A pending shell update that is being handled blocks the page update. Otherwise the page
		// update goes ahead, including the case where both flags are false, which ends early in
		// checkJsVersionUpdate.
		if (shellVersionState == 0 || !isDealShellUpdate) {
			checkJsVersionUpdate();
		}
	}

	private void checkJsVersionUpdate() {
		// Only the shell was being checked, so the check ends here and the stored page version
		// stays.
		if (!isDealJsUpdate) {
			isCheckingNewVersion = false;
			int currentJSVersion = getLocalJSVersionCode();
			Log.d(MY_TAG, "only check shell update,local js version:"
					+ currentJSVersion);
			return;
		}
		if (!isNetAvaliable()) {
			isCheckingNewVersion = false;
			return;
		}
		if (versionInfo != null) {
			Data updateInfo = versionInfo.getData();
			if (updateInfo != null) {
				int jsState = updateInfo.getJsState();
				if (jsState == 0) {
					isCheckingNewVersion = false;
					return;
				}
				Log.d(MY_TAG, "防止并发访问标识 " + isUpdatingJsVersion);
				// isUpdatingJsVersion keeps a second trigger from starting another download while
				// one is downloading, unzipping or waiting to reload.
				if (!isUpdatingJsVersion) {
					isUpdatingJsVersion = true;
					// The stored unzip result is reset before the download, so a splash-hide event
					// cannot apply an earlier result.
					setUnzipJsResult(false);
					percent = 0;
					// 启动主界面后,更新弹出更新进度框
					if (isMainUiShow) {
						mHandler.sendEmptyMessage(MSG_SHOW_LOADING_VIEW);
					}
					startTimeOfDownNewVersion = System.currentTimeMillis();
					Log.d(MY_TAG, "begin download new version, time: "
							+ startTimeOfDownNewVersion);
					// The thread count only reaches FileLoaderManager, on the pre-23 path.
					int downThreadNum = getAvaiableDownThreadNum();
					String downFileName = getJsNewVersionDownName();
					//添加sdk23版本的新下载接口
					if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.M) {
						downloadWww(updateInfo.getJsDownUrl());
					}else {
						FileLoaderManager.download(updateInfo.getJsDownUrl(),
								downFileName, downThreadNum);
					}
				}
			}
		}
	}

	/**
	 * Status 3 is the branch that logs a completed download and hands the zip to the unzip step.
	 * Status 2 ends the update with an error message, and status 0 carries progress.
	 */
	public void onEventMainThread(FileResultEntity entity) {
		if (entity.getStatus() == 3) {
			long endTime = System.currentTimeMillis();
			long usedTime = endTime - startTimeOfDownNewVersion;
			Log.d(MY_TAG, "download file success,used time: " + usedTime);
			percent = 99;
			isReady4Unzip = true;
			updateJsVersion();
		} else if (entity.getStatus() == 2) {
			Log.d(MY_TAG, "download new JS version failed");
			isUpdatingJsVersion = false;
			isCheckingNewVersion = false;
			String info = getString(R.string.js_down_failed);
			showUpdateErrorMsgOnScreen(info, 10);
		} else if (entity.getStatus() == 0) {
			percent = entity.getProgress();
			// Progress is capped at 99, so the dialog reaches 100 only after the reload has
			// started.
			if (percent == 100) {
				percent = 99;
			}
		}
		// The dialog is refreshed after every status, including failures.
		mHandler.sendEmptyMessage(MSG_WEBVIEW_LOADING_STATE);
	}
	
	private String jsUpdateDownUrl;
	private void downloadWww(String downPath){
		jsUpdateDownUrl = downPath;
		Thread downLoadThread = new Thread(mdownJsRunnable);
		downLoadThread.start();
	}
	
	/**
	 * Streams the URL into files/assets.zip in 1 KB reads. It reports progress on each pass and
	 * starts the unzip step once the stream ends.
	 */
	private Runnable mdownJsRunnable = new Runnable() {
		public void run() {
			InputStream is = null;
			int length;
			FileOutputStream fos = null;
			try {
				String saveFilePath = operateFolder+File.separator;
				String saveFileName = "assets.zip";
				URL url = new URL(jsUpdateDownUrl);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.connect();
				length = conn.getContentLength();// 获取资源大小
				is = conn.getInputStream();// 获取输入流，即读取远程资源
				File file = new File(saveFilePath);
				if (!file.exists()) {
					file.mkdir();// mkdir()创建目录名由file对象指定的目录。
				}
				File saveFile = new File(saveFilePath, saveFileName);// 写到本地
				fos = new FileOutputStream(saveFile);//打开文件输出流
				int count = 0;
				byte[] buf = new byte[1024];//一次读取1KB
				while (true) {
					int numread = is.read(buf);
					if (numread > 0) {
						count += numread;
					}
					if (length > 0) {
						// Example: 512 000 of 2 048 000 bytes gives 25. With an unknown length of
						// -1 or 0, percent keeps its last value.
						percent = (int) (((float) count / length) * 100);
					}
					mHandler.sendEmptyMessage(MSG_WEBVIEW_LOADING_STATE);//将下载进度告诉主线程
					// A read returning -1 marks the end of the stream. The zip is flagged ready
					// and the unzip task is queued before the loop exits.
					if (numread <= 0) {// 读取结束
						isReady4Unzip = true;
						updateJsVersion();
						break;
					}
					fos.write(buf, 0, numread);// 将数据写入到本地文件
				}
			} catch (Exception e) {
				// A failure clears both flags so a later trigger can retry, and queues an error
				// toast for the main thread.
				isUpdatingJsVersion = false;
				isCheckingNewVersion = false;
				showUpdateErrorMsgOnScreen(11);
			} finally {
				try {
					if (fos != null) {
						fos.close();// 关闭输出流
					}
					if (is != null) {
						is.close();// 关闭输入流
					}
				} catch (Exception e) {
					showUpdateErrorMsgOnScreen(11);
				}
			}
		}
	};

	private Data getNewVersionInfo() {
		Data updateInfo = null;
		if (versionInfo != null) {
			boolean isSuccess = versionInfo.isSuccess();
			if (isSuccess) {
				updateInfo = versionInfo.getData();
			}
		}
		return updateInfo;
	}

	private void dealShellVersionUpdate() {
		if (isDealShellUpdate) {
			UpdateManager upManager = new UpdateManager(this, this);
			upManager.checkUpdateInfo(versionInfo);
		}
	}

	private int getAvaiableDownThreadNum() {
		// Twice the core count, clamped to 4..8. Examples: 1 core gives 2, raised to 4; 3 cores
		// give 6; 6 cores give 12, lowered to 8.
		int cpuNums = Runtime.getRuntime().availableProcessors();
		int num = cpuNums * 2;
		if (num < 4) {
			num = 4;
		} else if (num > 8) {
			num = 8;
		}
		return num;
	}

	private String getJsNewVersionDownName() {
		String downFileName = operateFolder + File.separator
				+ "assets.zip";
		return downFileName;
	}

	/**
	 * 
	 * remove www folder on data/data folder, it is for clear data when apk
	 * upgrade
	 *
	 */
	private void removeWwwOnData() {
		FileUtil.removeFile(new File(operateFolder, "www"));
	}

	private void check2CopyAssetFiles() {
		// Runs only while www is missing from the files directory. Any partial folder is removed
		// before copying, and removed again if the copy fails.
		if (!isAppDataFolderExist()) {
			removeWwwOnData();
			Runnable task = new Runnable() {
				@Override
				public void run() {
					boolean copyResult = copyAssets2DataFolder();
					if (!copyResult) {
						removeWwwOnData();
						// A zip that finished downloading during the copy is unzipped now, or
						// reported as an error if the copy failed.
						if (isReady4Unzip) {
							showUpdateErrorMsgOnScreen(12);
						}
					} else {
						if (isReady4Unzip) {
							updateJsVersion();
						}
					}
				}

			};
			KymhApp.app.getService().submit(task);
		}
	}

	/**
	 * 
	 * copy assets files to app data folder
	 *
	 */
	private boolean copyAssets2DataFolder() {
		boolean result = false;
		Log.d(MY_TAG, "copy assets folder to data/data folder");
		AssetCopyer copyer = new AssetCopyer(this);
		// The unzip task checks this flag and does nothing while a copy is running. The copy's own
		// completion re-queues that task.
		isCopyingAssetFile = true;
		try {
			long timeBegin = System.currentTimeMillis();
			copyer.copy2DestFolder(new File(operateFolder));
			long timeEnd = System.currentTimeMillis();
			long usedTime = timeEnd - timeBegin;
			Log.d(MY_TAG, "copy assets used time:" + usedTime);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(MY_TAG, "copy catch exception:" + e.getMessage());
		}
		isCopyingAssetFile = false;
		return result;
	}

	private int getLocalJSVersionCode() {
		int currentVersion = (Integer) Handler_SharedPreferences
				.getValueByName(MY_TAG, "keyJSVersion", 1);
		return currentVersion;
	}

	private void updateLocalJSVersionCode(int newVersion) {
		Handler_SharedPreferences.WriteSharedPreferences(MY_TAG,
				"keyJSVersion", newVersion);
	}

	/**
	 * Queued on the application's executor so the unzip stays off the main thread. It can be
	 * called from the download thread, the main thread or the copy task.
	 */
	private void updateJsVersion() {
		Runnable unzipTask = new Runnable() {
			@Override
			public void run() {
				if (!isCopyingAssetFile) {
					// When www is missing the copy is started instead. That copy sees
					// isReady4Unzip and calls back here once it finishes.
					if (!isAppDataFolderExist()) {
						check2CopyAssetFiles();
						return;
					}
					try {
						boolean result = unzipJsNewVersion();
						updateUIByResult(result);
					} catch (Exception e) {
						isUpdatingJsVersion = false;
						showUpdateErrorMsgOnScreen(11);
					}
				}
			}
		};

		KymhApp.app.getService().submit(unzipTask);
	}

	private void updateUIByResult(boolean result) {
		// The result is stored before anything else, so a later splash-hide event can read it
		// through getUnZipJsResult.
		setUnzipJsResult(result);
		// 启动主界面后,更新完成后自动重载应用
		if (!result) {
			isUpdatingJsVersion = false;
			isCheckingNewVersion = false;
			Log.e(MY_TAG, "unzip file failed, error occoured");
			showUpdateErrorMsgOnScreen(11);
		} else {
			Log.d(MY_TAG, "is main ui show: " + isMainUiShow);
			// The reload happens at once only after the splash has hidden. Otherwise the hide
			// event sends MSG_LOAD_NEW_VERSION itself.
			if (isMainUiShow) {
				Log.d(MY_TAG, "send reload msg");
				mHandler.sendEmptyMessage(MSG_LOAD_NEW_VERSION);
			}
		}
	}

	private boolean unzipJsNewVersion() {
		// Cleared first, so a copy finishing later does not unzip the same zip twice.
		isReady4Unzip = false;
		boolean result = false;
		File assetsFolder = new File(getJsNewVersionDownName());
		if (!assetsFolder.exists()) {
			Log.d(MY_TAG, "assets.zip not exists");
		} else {
			long beginTime = System.currentTimeMillis();
			result = unzipFile(new File(getJsNewVersionDownName()), new File(
							operateFolder));
			Log.d(MY_TAG, "unzip result:" + result);
			long endTime = System.currentTimeMillis();
			long usedTime = endTime - beginTime;
			Log.d(MY_TAG, "unzip total used time:" + usedTime);

			endTime = System.currentTimeMillis();
			// The zip is deleted whatever the unzip result.
			new File(getJsNewVersionDownName()).delete();
			long endTime1 = System.currentTimeMillis();
			Log.d(MY_TAG, "delete zip used time:" + (endTime1 - endTime));
		}
		return result;
	}

	protected boolean unzipFile(File zipFile, File destination) {
		DecompressZip decomp = new DecompressZip(zipFile.getPath(),
				destination.getPath() + File.separator);
		return decomp.unzip();
	}

	private boolean getUnZipJsResult() {
		boolean storedResult = (Boolean) Handler_SharedPreferences
				.getValueByName(MY_TAG, "keyJSUpdateState", 2);
		// The value returned comes from memory, as set by setUnzipJsResult on this instance.
		boolean result = isUnzipSuccess;
		return result;
	}

	private void setUnzipJsResult(boolean state) {
		Handler_SharedPreferences.WriteSharedPreferences(MY_TAG,
				"keyJSUpdateState", state);
		isUnzipSuccess = state;
	}

	private void checkReloadWebviewError() {
		// Still false 20 s after reloadWebview means no splash event followed the reload. The user
		// sees the failure text and the activity finishes.
		if (!isReloadWebviewSuccess) {
			String msg = getString(R.string.js_update_failed);
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	/**
	 * What codes for mHandler. Every dialog, toast and reload triggered from worker threads goes
	 * through these messages.
	 */
	private final static int MSG_SHOW_LOADING_VIEW = 13;
	private final static int MSG_WEBVIEW_LOADING_STATE = 12;
	private final static int MSG_CHECKING_RELOAD_ERROR = 16;
	private final static int MSG_LOAD_NEW_VERSION = 9;
	private final static int MSG_JS_UPDATE_ERROR = 10;
	private final static int MSG_DISMISS_LOADING_VIEW = 14;
	private final static int MSG_LOAD_NEW_IMAGE = 18;
	private final static int MSG_CHECK_JS_VERSION_UPDATE = 15;

	/**
	 * Created on the main thread with the activity, so handleMessage runs there and may touch
	 * dialogs and the web view.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_WEBVIEW_LOADING_STATE:
				refreshLoadingView();
				break;
			case MSG_SHOW_LOADING_VIEW:
				showLoadingView();
				break;
			case MSG_CHECKING_RELOAD_ERROR:
				checkReloadWebviewError();
				break;
			case MSG_LOAD_NEW_VERSION:
				applyNewJsVersion2Webview();
				break;
			case MSG_JS_UPDATE_ERROR:
				error2UpdateNewJsVersion(msg.obj.toString());
				break;
			case MSG_DISMISS_LOADING_VIEW:
				dismissLoadingDialog();
				break;
			case MSG_CHECK_JS_VERSION_UPDATE:
				checkJsVersionUpdate();
				break;
			case MSG_LOAD_NEW_IMAGE:
				handleImgBitmap();
				break;
			}
		}
	};

	private void showLoadingView() {
		// The dialog is shown only while an update is still in progress. A show message queued
		// before the update finished does nothing.
		if (isUpdatingJsVersion) {
			setLoadingProgress().show();
		}
	}

	private void refreshLoadingView() {
		setLoadingProgress().setProgress(percent);
	}

	private void applyNewJsVersion2Webview() {
		// The new page version is saved only after a successful unzip, so the next version request
		// reports the bundle actually installed.
		Data updateInfo = getNewVersionInfo();
		if (updateInfo != null) {
			int newJsVersion = updateInfo.getJsVersion();
			updateLocalJSVersionCode(newJsVersion);
			reloadWebview();
		}
	}

	private void error2UpdateNewJsVersion(String msg) {
		dismissLoadingDialog();
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	private void reloadWebview() {
		showJsLoadingDialog();
		Log.d(MY_TAG, "reload webview now, time:" + System.currentTimeMillis());
		// Clearing both flags here ends the update, even though success is confirmed only by the
		// later splash event.
		isUpdatingJsVersion = false;
		isCheckingNewVersion = false;
		if (!isAppDataFolderExist()) {
			Log.d(MY_TAG, "reload from assets folder");
			appView.loadUrl("file:///android_asset/www/index.html");
		} else {
			mWebView.clearCache();
			Log.d(MY_TAG, "reload from data folder");
			String url = "file://" + getFilesDir() + "/www/index.html";
			// The files-directory copy is loaded after the cache is cleared, so the new bundle
			// replaces cached pages.
			appView.loadUrlIntoView(url, false);
		}
		isReloadingNewVersion = true;
		isReloadWebviewSuccess = false;
		// Arms the 20 s check, which finishes the activity unless a splash event arrives first.
		mHandler.sendEmptyMessageDelayed(MSG_CHECKING_RELOAD_ERROR,
				WEBVIEW_RELOAD_TIME_OUT);
		percent = 99;
		refreshLoadingView();
	}

	private void showJsLoadingDialog() {
		if (isMainUiShow) {
			mHandler.sendEmptyMessage(MSG_SHOW_LOADING_VIEW);
		}
	}

	private void dismissLoadingDialog() {
		Log.d(MY_TAG, "dismiss dialog now");
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	private void showUpdateErrorMsgOnScreen(int errorCode) {
		String info = getString(R.string.js_update_failed);
		showUpdateErrorMsgOnScreen(info, errorCode);
	}

	private void showUpdateErrorMsgOnScreen(String info, int errorCode) {
		// Errors from any thread go through a message, so the toast and the dialog dismissal run
		// on the main thread.
		Message msg = new Message();
		String errorMsg = info;
		msg.what = MSG_JS_UPDATE_ERROR;
		msg.obj = errorMsg;
		mHandler.sendMessage(msg);
	}

	@SuppressLint("InlinedApi") private void initLoadingView() {
		if (loadingDialog == null) {
			// Theme by API level: the default below 11, holo light from 11 to 22, material light
			// from 23. It is not cancellable, so it stays up until code dismisses it.
			if (Build.VERSION.SDK_INT < 11) {
				loadingDialog = new ProgressDialog(this);
			} else if (Build.VERSION.SDK_INT < 23) {
				loadingDialog = new ProgressDialog(this,
						AlertDialog.THEME_HOLO_LIGHT);
			} else {
				loadingDialog = new ProgressDialog(this,
						android.R.style.Theme_Material_Light_Dialog_Alert);
			}
			String msg = getString(R.string.js_update_loading_msg);
			loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			loadingDialog.setMessage(msg);
			loadingDialog.setProgress(0);
			loadingDialog.setMax(100);
			loadingDialog.setIndeterminate(false);
			loadingDialog.setCancelable(false);
		}
	}

	private ProgressDialog setLoadingProgress() {
		// Creates the dialog if needed and pushes the current percent before returning it.
		// onResume and onNetStateChanged also use it to test whether the dialog is showing.
		if (loadingDialog == null) {
			initLoadingView();
		}
		loadingDialog.setProgress(percent);
		return loadingDialog;
	}

	private void versionCheck4JsCall() {
		boolean checkShellUp = true;
		boolean checkJsUp = true;
		boolean isNeedGapCheck = false;
		checkVersionUpdate(checkShellUp, checkJsUp, isNeedGapCheck);
	}

	private void newVersionFlag4Js() {
		// Checks nothing, so dealVersionUpdate only posts the shell-update flag back to the page.
		boolean checkShellUp = false;
		boolean checkJsUp = false;
		boolean isNeedGapCheck = false;
		checkVersionUpdate(checkShellUp, checkJsUp, isNeedGapCheck);
	}

	public void onEventMainThread(EventBusMessage.SPLASH_SCREEN splashState) {
		// A beforeHide with a built ad dialog shows the ad. Every other state falls through, and
		// any such state marks a pending reload as successful.
		if (splashState == EventBusMessage.SPLASH_SCREEN.beforeHide
				&& adDialog != null) {
			showAdDialog();
		} else {
			Log.d(MY_TAG, "receive msg from splash hide");
			if (splashState == EventBusMessage.SPLASH_SCREEN.hide) {
				if (startupAdPage != null && adDialog != null && !showGuideAd) {
					startupAdPage.startDownCount();
					// The ad is removed 100 ms after its countdown. For example, a show time of 3
					// gives 3 100 ms.
					final int startupAdPageShowTime = startupAdInfo.getShowTime();
					new Handler().postDelayed(new Runnable() {
						public void run() {
							removeAdDialog();
						}
					}, startupAdPageShowTime * 1000 + 100);
				}
				isMainUiShow = true;
				Log.d(MY_TAG, "is updating js version:" + isUpdatingJsVersion);
				if (isUpdatingJsVersion) {
					mHandler.sendEmptyMessage(MSG_SHOW_LOADING_VIEW);
					// An update still in progress shows the dialog, and one already unzipped is
					// applied now. Otherwise the dialog is dismissed after 1 s.
					if (getUnZipJsResult()) {
						mHandler.sendEmptyMessage(MSG_LOAD_NEW_VERSION);
					}
				} else {
					mHandler.sendEmptyMessageDelayed(MSG_DISMISS_LOADING_VIEW,
							1000);
				}
			}
			if (isReloadingNewVersion) {
				isReloadingNewVersion = false;
				isReloadWebviewSuccess = true;
			}
		}
	}

	public void onEventMainThread(EventBusMessage.VERSION_CHECK checkByJSCall) {
		if (checkByJSCall == EventBusMessage.VERSION_CHECK.check) {
			versionCheck4JsCall();
		} else if (checkByJSCall == EventBusMessage.VERSION_CHECK.newVersionFlag) {
			newVersionFlag4Js();
		}
	}

	@Override
	public void checkJsUpdate() {
		checkJsVersionUpdate();
	}

	@Override
	public void onMsgReceive(String msg) {
	}

	@Override
	public void onNetStateChanged(boolean isNetConnected) {
		// A reconnect re-checks only the page bundle, with the 30 s gap. It skips when a check is
		// running or the dialog is showing.
		if (isNetConnected && !isCheckingNewVersion
				&& !setLoadingProgress().isShowing()) {
			Log.d(MY_TAG, "receive network connection");
			boolean checkShellUp = false;
			boolean checkJsUp = true;
			boolean isNeedGapCheck = true;
			checkVersionUpdate(checkShellUp, checkJsUp, isNeedGapCheck);
		}
	}

	@Override
	public void onHomeKeyPressed(EnumType.HOME_KEY_TYPE type) {
		if (type == EnumType.HOME_KEY_TYPE.shortPress) {
			// Only a short press counts as going to the background. The next onResume then
			// re-checks versions.
			isAppBackground = true;
		}
	}

	/**
	 * 
	 * consumes MENU key releases, other keys are handled by the super class
	 *
	 * @param keyCode
	 * @param event
	 * @return
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	private StartupAdPage startupAdPage;
	private GuideAdPage guideImages;

	private void initAdDialog(final int adType) {
		// adDialog is static and nulled by removeAdDialog. A new dialog is built only when none
		// exists or the current one is hidden.
		if (adDialog == null || !adDialog.isShowing()) {
			final KYMH kymh = this;
			runOnUiThread(new Runnable() {
				public void run() {
					Display display = getWindowManager().getDefaultDisplay();
					LinearLayout root = new LinearLayout(kymh);
					root.setMinimumHeight(display.getHeight());
					root.setMinimumWidth(display.getWidth());
					root.setOrientation(LinearLayout.VERTICAL);
					root.setBackgroundColor(kymh.preferences.getInteger("backgroundColor",
									Color.BLACK));
					root.setLayoutParams(new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.FILL_PARENT, 0));

					// Type 1 is the server ad built from startupAdImgBm and startupAdInfo, so both
					// must be set before the call. Type 2 is the local guide pages.
					if (adType == 1) {
						startupAdPage =new StartupAdPage(kymh, startupAdImgBm, startupAdInfo.getShowTime(),"");
						FrameLayout adPageLayout = startupAdPage.getAdPageLayout();
						root.addView(adPageLayout);
						TextView skipBtn = startupAdPage.getSkipAd();
						skipBtn.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								removeAdDialog();
								new Thread() {
									public void run() {
										startupAdPage
												.recordOperationMonitor(
														"startupPage",
														"clickCloseBtn");
									};
								}.start();
							}
						});

						String url = startupAdInfo.getDetailUrl();
						// With no detail URL, the page does not react to taps. With one, a tap
						// records the click and opens the URL with a VIEW intent.
						if (url == null || url.isEmpty()) {
						} else {
							root.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									new Thread() {
										public void run() {
											startupAdPage
													.recordOperationMonitor(
															"startupPage",
															"clickStartupAd");
										};
									}.start();
									Intent intent = new Intent(
											"android.intent.action.VIEW");
									intent.setData(Uri
											.parse(startupAdInfo
													.getDetailUrl()));
									kymh.startActivity(intent);
								}
							});
						}

					} else if (adType == 2) {
						// The guide pages still create a StartupAdPage, so showAdDialog can record
						// on it.
						startupAdPage = new StartupAdPage(kymh);
						guideImages = new GuideAdPage(kymh, guideAdImgIds);
						TextView closeBtn = guideImages.getSkipAd();
						closeBtn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								removeAdDialog();
							}
						});

						FrameLayout v = guideImages.getAdPageLayout();
						root.addView(v);
					}

					adDialog = new Dialog(kymh,
							android.R.style.Theme_Translucent_NoTitleBar);
					// The dialog copies the activity's fullscreen flag, so showing the ad does not
					// bring back the status bar.
					if ((getWindow().getAttributes().flags &
							WindowManager.LayoutParams.FLAG_FULLSCREEN) ==
							WindowManager.LayoutParams.FLAG_FULLSCREEN) {
						adDialog.getWindow().setFlags(
								WindowManager.LayoutParams.FLAG_FULLSCREEN,
								WindowManager.LayoutParams.FLAG_FULLSCREEN);
					}
					adDialog.setContentView(root);
					adDialog.setCancelable(false);
				}
			});
		}
	}

	public void showAdDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Showing happens only once. The show is recorded on a separate thread, so the
				// network call stays off the UI thread.
				if (adDialog != null && !adDialog.isShowing()) {
					adDialog.show();
				} else {
					return;
				}

				new Thread() {
					public void run() {
						startupAdPage.recordOperationMonitor(
								"startupPage",
								"showStartupAd");
					};
				}.start();
			}
		});
	}

	public void removeAdDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (adDialog != null && adDialog.isShowing()) {
					adDialog.dismiss();
					// Nulling the reference lets the splash handler and onStop see that no ad is
					// left. It also allows initAdDialog to build a new one.
					adDialog = null;
				}

			}
		});
	}

	private void requestStartupAdInfo() {
		InternetConfig config = new InternetConfig();
		config.setKey(2);
		// Key 2 sends the response to rspOfStartAdRequest.
		getAdInfoUrl = getString(R.string.ServerUrl) + getAdInfoUrl;
		FastHttpHander.ajaxGet(getAdInfoUrl, config, this);
	}

	@InjectHttp(2)
	private void rspOfStartAdRequest(ResponseEntity rsp) {
		switch (rsp.getStatus()) {
		case 0:
			String response = rsp.getContentAsString();
			startupAdInfo = (StartupAdInfo) Handler_Json.JsonToBean(
					StartupAdInfo.class, response);
			System.out.println("get startupAdInfo response success");
			if (startupAdInfo != null) {
				// Only a value of 1 shows the ad. The image is looked up under files/ad by its
				// file name, and a missing copy is fetched by networkTask before the dialog is
				// built.
				if (startupAdInfo.isShowStartupAd() == 1) {
					String imgUrl = startupAdInfo.getImgUrl();
					if (imgUrl != null && !imgUrl.isEmpty()) {
						String adImgName = FileUtil.getImgName(imgUrl);
						String newImagePath =getFilesDir().getPath() + File.separator + "ad"
								+ File.separator + adImgName;
						startupAdImgBm = ImageUtil.getImageBitmap(newImagePath);
						if (startupAdImgBm == null) {
							Thread thread = new Thread(networkTask);
							thread.start();
						} else if (!showGuideAd) {
							initAdDialog(1);
						}
					}
				}
			} else {
				Log.d(MY_TAG, "response startupAdInfo is null");
			}
			break;
		case 1:
			Log.d(MY_TAG, "request startupAdInfo failed");
			break;
		}
	}

	private Bitmap startupAdImgBm;
	Runnable networkTask = new Runnable() {
		@Override
		public void run() {
			// The message is sent even when the download fails. handleImgBitmap then finds a null
			// bitmap and does nothing.
			Message msg = new Message();
			msg.what = MSG_LOAD_NEW_IMAGE;
			try {
				String url = startupAdInfo.getImgUrl();
				URL Url = new URL(url);
				InputStream is = Url.openStream();
				startupAdImgBm = BitmapFactory.decodeStream(is);
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mHandler.sendMessage(msg);// 更新界面
		}
	};

	public void handleImgBitmap() {
		if (startupAdImgBm != null) {
			// The dialog is built from the newly downloaded bitmap. The ad folder is then emptied
			// before saving, so only the current ad image stays cached.
			if (!showGuideAd) {
				initAdDialog(1);
			}
			System.out.println("show new startupAd img");
			String adPath = getFilesDir().getPath() + File.separator
					+ "ad" + File.separator;
			FileUtil.deleteFile(adPath);
			String adImgName = FileUtil.getImgName(startupAdInfo.getImgUrl());
			ImageUtil.savaImageToLocal(startupAdImgBm, adPath, adImgName);
		}
	}

}
