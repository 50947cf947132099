/*
 * Decides from a VersionInfo result whether the app shell needs an update, shows a normal or
 * forced dialog, downloads the APK on a background thread behind a progress dialog and then starts
 * the package installer. checkUpdateInfo must run first, because it fills updateMsg and
 * shellDownUrl for the dialogs and the download and sets focedstatus. In forced mode the download
 * cannot be cancelled and dismissing a dialog finishes the activity. interceptFlag is written on
 * the UI thread and read by the download loop to stop it. When a normal update is declined or
 * cancelled, control passes to the IJsUpdate callback for a JS version check.
 */
package com.galralix.ksbm.update;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.galralix.ksbm.R;
import com.galralix.ksbm.dialog.CustomDialog;
import com.galralix.ksbm.dialog.CustomProgressDialog;
import com.galralix.ksbm.interfaces.IJsUpdate;
import com.galralix.ksbm.model.Data;
import com.galralix.ksbm.model.VersionInfo;
import com.galralix.ksbm.utils.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/***
 * @description 壳子版本更新操作
 */
public class UpdateManager {

	private Dialog noticeDialog;

	private Dialog forcedDialog;

	private CustomProgressDialog downloadDialog;

	/**
	 * Set only in checkUpdateInfo for a forced update and never cleared; it decides whether the
	 * download can be cancelled and whether dismissals finish the activity.
	 */
	private boolean focedstatus = false;

	/**
	 * Volatile because the UI thread sets it and the download thread polls it once per loop pass.
	 */
	private volatile boolean interceptFlag = false;

	/**
	 * Lets the forced dialog's dismiss listener tell "update now" apart from any other way the
	 * dialog was closed.
	 */
	private boolean nowUpdateFlag = false;
	private Activity activity;

	private Thread downLoadThread;

	private String savePath = FileUtil.DOWN_FILE_PATH;

	private String saveFileName = "quyiyuan.apk";

	private String updateMsg = "";

	private String shellDownUrl = "";

	/**
	 * Percentage from 0 to 100, written by the download thread and then pushed into the progress
	 * dialog.
	 */
	private int progress = 0;

	private IJsUpdate jsUpdateCallback;

	// 无壳子更新，校验Js
	public static final int JS_UPDATE_ERROR_CHECING = 16;
	// 检查到JS版本更新
	public static final int JS_NEED_UPDATE = 1;
	// 未检查到JS 版本更新
	public static final int JS_NO_UPDATE = 0;
	// Js加载错误，重新安装APP
	public static final int JS_UPDATE_ERROR = 10;

	public static final int SHELL_CAN_UPDATE = 1;

	public static final int SHELL_FORCE_UPDATE = 2;

	public static final int SHELL_NO_UPDATE = 0;

	public static final int APK_NEW_FLAG = 5;

	public static final int APK_EXSIT_FORCED_FLAG = 6;

	public static final int APK_EXSIT_NORMAL_FLAG = 7;

	public static final int APK_NOTFOUND_MSG_FLAG = 8;
	// 上报APP使用时长
	public static final int JS_UPDATE_USED_TIME = 11;
	// 通知Js刷新页面也的loading
	public static final int JS_REFRESH_LOADING = 12;
	// 通知Js显示loading 在未监听到页面回调情况下
	public static final int JS_SHOW_LOADING_DIALOG = 13;
	//通知Js消失loading
	public static final int JS_DISMISS_LOADING_DIALOG = 14;
	//通知Js 检查版本更新信息
	public static final int JS_CHECK_NEW_VERSION = 15;
	// js更新 重新更新webview
	public static final int JS_UPDATE_RELOAD_WEBVIEW = 9;

	// 不在允许范围内错误
	public static final int APK_VERSION_EXCEPTION = 17;

	//上传APP广告使用情况
	public static final int UPLOAD_STARTUP_AD = 18;
	
	public static final int ERROR_DOWN_FAILED = 10;

	public static final int ERROR_UNZIP_FAILED = 11;

	public static final int ERROR_COPY_ASSETS_FAILED = 12;
	
	public static final int ERROR_TIME_OUT = 13;

	public UpdateManager(Activity act,
			IJsUpdate callback) {
		this.activity = act;
		this.jsUpdateCallback = callback;
	}

	/**
	 * Without a callback, checkJsVersionUpdate does nothing, so declining an update triggers no JS
	 * check.
	 */
	public UpdateManager(Activity act) {
		this.activity = act;
	}

	public void showNoticeDialog() {
		// 构造对话框
		CustomDialog.Builder builder = new CustomDialog.Builder(activity);
		builder.setTitle(activity.getString(R.string.shell_update_title));
		builder.setMessage(updateMsg);
		// 更新
		builder.setPositiveButton(
				activity.getString(R.string.shell_update_down_btn),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						showDownloadDialog();
					}
				});
		// 稍后更新
		builder.setNegativeButton(
				activity.getString(R.string.shell_update_later),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Declining here skips the shell update but still lets the JS check run.
						dialog.dismiss();
						// callback
						checkJsVersionUpdate();
					}
				});
		noticeDialog = builder.create();
		noticeDialog.setCanceledOnTouchOutside(false);
		noticeDialog.show();
	}

	/**
	 * 验证jsVersion
	 */
	private void checkJsVersionUpdate() {
		if (jsUpdateCallback != null) {
			jsUpdateCallback.checkJsUpdate();
		}
	}

	public void showforcedToUpgradeDialog() {
		CustomDialog.Builder builder = new CustomDialog.Builder(activity);
		builder.setTitle(activity.getString(R.string.shell_update_title));
		builder.setMessage(updateMsg);
		// 更新
		builder.setPositiveButton(
				activity.getString(R.string.shell_update_now),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Must be set before dismiss, because dismiss runs the listener below,
						// which would otherwise finish the activity.
						nowUpdateFlag = true;
						dialog.dismiss();
						showDownloadDialog();
					}
				});
		// 下次再说
		builder.setNegativeButton(
				activity.getString(R.string.shell_not_update),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						activity.finish();
					}
				});
		forcedDialog = builder.create();
		forcedDialog.show();
		// In forced mode every dismissal except "update now", for example the back key, closes the
		// activity.
		forcedDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (focedstatus) {
					if (!nowUpdateFlag) {
						activity.finish();
					}
				}
			}
		});
		forcedDialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * The download starts only after the dialog exists and is shown, because upProgress and
	 * dismissDialog use downloadDialog.
	 */
	private void showDownloadDialog() {
		// 构造软件下载对话框
		CustomProgressDialog.Builder builder = new CustomProgressDialog.Builder(
				activity);
		builder.setTitle(activity.getString(R.string.shell_update_title));
		builder.setMessage(activity.getString(R.string.shell_update_toast));

		// 非强制更新时可取消下载
		if (!focedstatus) {
			// 押后更新
			builder.setNegativeButton(R.string.shell_updating_cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							// The loop sees this flag after its current read, so at most one more
							// 1 KB block is written before it stops.
							interceptFlag = true;
							// 稍后验证Js版本
							checkJsVersionUpdate();
						}
					});
		}

		downloadDialog = builder.create();
		downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		downloadDialog.setProgress(0);
		downloadDialog.setMax(100);
		downloadDialog.setIndeterminate(false);
		downloadDialog.setCancelable(true);
		downloadDialog.setCanceledOnTouchOutside(false);
		downloadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Any dismissal, including the normal one in downOver, stops the download loop; in
				// forced mode it also closes the activity.
				interceptFlag = true;
				if (focedstatus) {
					activity.finish();
				}

			}
		});
		downloadDialog.show();

		downloadApk();
	}

	/**
	 * The flag stays APK_NOTFOUND_MSG_FLAG when info is null, the request failed or the data is
	 * null. Shell state 0 gives APK_NEW_FLAG, 1 the normal flag and 2 the forced flag, and any
	 * other value gives APK_VERSION_EXCEPTION; for example, state 2 sets focedstatus, builds the
	 * message and leads to the forced dialog.
	 */
	public void checkUpdateInfo(VersionInfo info) {
		int updateFlag = APK_NOTFOUND_MSG_FLAG;

		if (info != null) {
			boolean isRequestSuccess = info.isSuccess();
			if (isRequestSuccess) {
				Data updateInfo = info.getData();
				if (updateInfo != null) {
					// 壳子更新状态
					int shellUpdateState = updateInfo.getShellState();
					if (shellUpdateState == SHELL_NO_UPDATE) {
						updateFlag = APK_NEW_FLAG;
					} else if (shellUpdateState == SHELL_NO_UPDATE
							|| shellUpdateState == SHELL_CAN_UPDATE
							|| shellUpdateState == SHELL_FORCE_UPDATE) {
						shellDownUrl = updateInfo.getShellDownUrl();
						StringBuilder strBuf = new StringBuilder();
						strBuf.append(
								activity.getString(R.string.shell_latest_version))
								.append(updateInfo.getShellNewVersionName())
								.append("\r\n")
								.append(activity
										.getString(R.string.shell_new_feature))
								.append(updateInfo.getShellUpdateInfo());
						updateMsg = strBuf.toString();
						if (shellUpdateState == SHELL_CAN_UPDATE) {
							// 检测到有版本更新
							updateFlag = APK_EXSIT_NORMAL_FLAG;
						} else if (shellUpdateState == SHELL_FORCE_UPDATE) {
							focedstatus = true;
							// 强制更新
							updateFlag = APK_EXSIT_FORCED_FLAG;
						}
					} else {
						updateFlag = APK_VERSION_EXCEPTION;
					}
				}
			}
		}
		showUpdateInfo(updateFlag);
	}

	/**
	 * APK_NEW_FLAG has no case, so when the shell is up to date nothing is shown.
	 */
	private void showUpdateInfo(int flag) {
		switch (flag) {
		// 检测到强制更新
		case APK_EXSIT_FORCED_FLAG:
			showforcedToUpgradeDialog();
			break;
		// 检测到普通更新
		case APK_EXSIT_NORMAL_FLAG:
			showNoticeDialog();
			break;
		// apk不在支持范围内
		case APK_VERSION_EXCEPTION:
			showToast2Screen(R.string.shell_version_except);
			break;
		// 未发现更新
		case APK_NOTFOUND_MSG_FLAG:
			showToast2Screen(R.string.shell_not_find_new_version);
			break;
		}
	}

	private void showToast2Screen(int StringId) {
		String info = activity.getString(StringId);
		showToast2Screen(info);
	}

	private void showToast2Screen(String msg) {
		Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();;
	}

	/**
	 * Each call starts a new thread on the same runnable and state.
	 */
	public void downloadApk() {
		downLoadThread = new Thread(mdownApkRunnable);
		downLoadThread.start();
	}

	public Runnable mdownApkRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				URL url = new URL(shellDownUrl);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.connect();
				// 获取文件大小
				int length = conn.getContentLength();
				InputStream is = conn.getInputStream();
				// mkdir creates only the last folder, so the download fails unless the parent path
				// already exists.
				File file = new File(savePath);
				if (!file.exists()) {
					file.mkdir();
				}
				File ApkFile = new File(savePath, saveFileName);
				// Any existing file of the same name is overwritten from its start.
				FileOutputStream fos = new FileOutputStream(ApkFile);
				int count = 0;
				byte buf[] = new byte[1024];
				do {
					int numread = is.read(buf);
					count += numread;
					// Progress is bytes so far over the reported length; for example, 1024000 of
					// 2048000 bytes gives 50.
					progress = (int) (((float) count / length) * 100);
					upProgress();

					// A read of zero or fewer bytes is taken as the end of the stream, which hands
					// off to install.
					if (numread <= 0) {
						downOver();
						break;
					}
					fos.write(buf, 0, numread);
				} while (!interceptFlag);// 点击取消就停止下载.

				fos.close();
				is.close();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				// Dialog and toast calls are posted to the UI thread because this handler runs on
				// the download thread.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						dismissDialog();
						showToast2Screen(R.string.js_down_failed);
					}
				});
			}

		}
	};

	/**
	 * dismissDialog triggers the dismiss listener first, then the installer is launched and the
	 * activity closes.
	 */
	public void downOver() {
		dismissDialog();
		installApk();
		activity.finish();
	}

	public void upProgress() {
		downloadDialog.setProgress(progress);
	}

	public void dismissDialog() {
		downloadDialog.dismiss();
	}

	public void installApk() {
		File apkfile = new File(savePath, saveFileName);
		// Returns quietly if the file was never written, so no installer opens.
		if (!apkfile.exists()) {
			return;
		}
		// A file URI with the package-archive MIME type asks the system to open the APK in its
		// installer.
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
				"application/vnd.android.package-archive");
		activity.startActivity(i);
	}
}
