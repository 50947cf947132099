/*
 * Bridges a chat SDK and a Cordova plugin by turning SDK messages into JSON for JS callbacks and
 * events. Outgoing sends go through doSendMsg, which stores each message's CallbackContext in an
 * identity map; the shared ChatManagerListener later removes it and replies with a JSON object
 * built for the message type. Incoming messages pass the userData filter in sendMsgToJS. Text and
 * file messages are pushed to JS at once, while image and voice messages are pushed only after
 * their media download finishes, with failed downloads retried through syncMessage. Offline
 * batches are collected until the server count is reached and then delivered grouped by session.
 * Voice recording start and stop share the static mPreMessage, guarded by mLock.
 */
package com.galralix.ksbm.plugin.imManager;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.yuntongxun.ecsdk.ECChatManager;
import com.yuntongxun.ecsdk.ECDevice;
import com.yuntongxun.ecsdk.ECError;
import com.yuntongxun.ecsdk.ECMessage;
import com.yuntongxun.ecsdk.OnChatReceiveListener;
import com.yuntongxun.ecsdk.im.ECFileMessageBody;
import com.yuntongxun.ecsdk.im.ECImageMessageBody;
import com.yuntongxun.ecsdk.im.ECMessageNotify;
import com.yuntongxun.ecsdk.im.ECMessageReadNotify;
import com.yuntongxun.ecsdk.im.ECMessageRevokeNotify;
import com.yuntongxun.ecsdk.im.ECTextMessageBody;
import com.yuntongxun.ecsdk.im.ECVoiceMessageBody;
import com.yuntongxun.ecsdk.im.group.ECGroupNoticeMessage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 会话管理、消息发送等
 *
 */
public class IMChattingHelper implements OnChatReceiveListener, ECChatManager.OnDownloadMessageListener {

	private static final String TAG = "IMChattingHelper";
	
	/**
	 * Created lazily by getInstance and set back to null by destroy, so the next getInstance
	 * builds a new helper with a fresh manager and listener.
	 */
	private static IMChattingHelper sInstance;
	
	/**每条发送中的消息和它的回调：消息发送结果回调给JS的回调函数*/
	private static final Map<ECMessage, CallbackContext> sendCallbacks = Collections.synchronizedMap(new IdentityHashMap<ECMessage, CallbackContext>());
	
	/**
	 * The single send listener handed to the SDK for every outgoing message; its completion
	 * callback is what routes the send result back to the waiting JS callback.
	 */
	private class ChatManagerListener implements ECChatManager.OnSendMessageListener {
		
		// 消息发送的回调
		@Override
		public void onSendMessageComplete(ECError error, ECMessage message) {
			// With no message the context cannot be looked up, so any stored CallbackContext for
			// it stays in sendCallbacks.
			if(message == null) {
				return;
			}
			// 200 is the success code here and in the download, read and revoke callbacks; this
			// branch only chooses the log line, and both outcomes reach JS.
			if(error.errorCode == 200) {
				Log.i(TAG, "发送消息成功~");
			}else{
				Log.e(TAG, "发送消息失败~, errorCode=" + error.errorCode);
			}
			// The raw SDK code is passed on, so JS tells success from failure by the errorCode
			// field of the reply.
			IMChattingHelper.dealCallBackToJS(message, error.errorCode);
		}
		
		// 多媒体消息上传和下载的进度回调
		@Override
		public void onProgress(String msgId, int total, int progress) {
			// Upload and download progress is only logged; nothing is forwarded to JS.
			Log.i(TAG, "[IMChattingHelper - onProgress] msgId:" + msgId + " ,total:" + total + " ,progress:" + progress);
		}
		
	}
	
	/**是否自动拉取离线消息*/
	public static boolean isAutoGetOfflineMsg = true;
	
	// 下载消息时，有下载失败重试机制，同时只限制3次，避免无限制的下载行为
	private static HashMap<String, SyncMsgEntry> syncMessage = new HashMap<String, SyncMsgEntry>();
	/**是否处于首次同步过程*/
	private boolean isFirstSync = false;
	/**服务器离线消息的条数*/
	private int mHistoryMsgCount = 0;
	/**最后一条离线消息*/
	private ECMessage mOfflineMsg =  null;
	
	// sdk im 核心模块;KIT仅封装为回调接口
	private ECChatManager mChatManager;
	
	/**
	 * Created in the constructor and set to null by destroy; doSendMsg passes it to every
	 * sendMessage call.
	 */
	private ChatManagerListener mListener;
	/**
	 * Collects offline batches across onReceiveOfflineMessage calls until their total equals
	 * mHistoryMsgCount; dealOfflineMsg empties it after each flush.
	 */
	List<ECMessage> offlineMsgs = new ArrayList<ECMessage>();
	
	/**
	 * The manager is fetched before the listener exists, but no send can happen until construction
	 * ends, so the order has no effect on sends.
	 */
	private IMChattingHelper() {
		initManager();
		mListener = new ChatManagerListener();
	}
	
	/**
	 * 获取会话管理类实例
	 * @return IMChattingHelper实例
	 */
	public static IMChattingHelper getInstance() {
		// The first call builds the helper; later calls return the same object until destroy
		// clears it.
		if(sInstance == null) {
			sInstance = new IMChattingHelper();
		}
		return sInstance;
	}
	
	/**
	 * 初始化消息管理类
	 */
	public void initManager() {
		// Re-reads the manager from ECKitDevice each time; doSendMsg and doCancelSendVoice call
		// this before use, so a manager that was null at construction is picked up later.
		mChatManager = ECKitDevice.getECChatManager();
	}
	
	/**
	 * 发送文本消息
	 * @param msg
	 * @param callbackcontext
	 */
	public static void doSendTxtMsg(ECMessage msg, CallbackContext callbackcontext) {
		// Every send type goes through doSendMsg, which keeps each message's context until its
		// completion is reported.
		IMChattingHelper.doSendMsg(msg, callbackcontext);
	}
	
	/**
	 * 发送图片消息
	 * @param msg
	 * @param callbackcontext
	 */
	public static void doSendImgMsg(ECMessage msg, CallbackContext callbackcontext) {
		doSendMsg(msg, callbackcontext);
	}
	
	/**
	 * 处理文件发送
	 * @param msg
	 * @param callbackcontext
	 */
	public static void doSendFileMsg(ECMessage msg, CallbackContext callbackcontext) {
		IMChattingHelper.doSendMsg(msg, callbackcontext);
	}
	
	/**
	 * 实际发送消息方法
	 * @param msg
	 * @param callbackcontext
	 */
	private static void doSendMsg(ECMessage msg, CallbackContext callbackcontext) {
		// The manager is refreshed right before each send instead of relying on the value cached
		// at construction.
		getInstance().initManager();
		ECChatManager manager = getInstance().mChatManager;
		if(manager != null) {
			// The context is stored before sendMessage so it is already present when completion
			// arrives. The map is an IdentityHashMap, so completion must deliver the same
			// ECMessage instance; an equal but different object would not find the context.
			sendCallbacks.put(msg, callbackcontext);
			manager.sendMessage(msg, getInstance().mListener);
		}else {
			// Without a manager the message is only marked FAILED locally; no context is stored
			// and the JS callback is not called on this path.
			Log.i(TAG, "ECChatManager为空~");
			msg.setMsgStatus(ECMessage.MessageStatus.FAILED);
		}
	}
	
	/**
	 * 根据具体的消息类型，将回调结果返回至JS端处理
	 * @param message
	 * @param errorCode
	 */
	private static void dealCallBackToJS(ECMessage message, int errorCode) {
		// Removing the context means each one is used once and the map does not keep finished
		// sends; a message of any other type loses its context here without a reply.
		CallbackContext callbackcontext = sendCallbacks.remove(message);
		if(message.getType() == ECMessage.Type.TXT) {
			IMChattingHelper.sendTxtMsgCallBackToJS(message, errorCode, callbackcontext);
		}else if(message.getType() == ECMessage.Type.IMAGE) {
			IMChattingHelper.sendImgMsgCallBackToJS(message, errorCode, callbackcontext);
		}else if(message.getType() == ECMessage.Type.FILE) {
			IMChattingHelper.sendFileMsgCallBackToJS(message, errorCode, callbackcontext);
		}else if(message.getType() == ECMessage.Type.VOICE) {
			IMChattingHelper.sendVoiceMsgCallBackToJS(message, errorCode, callbackcontext);
		}
	}
	
	/**
	 * SDK文本消息格式转JSON格式并返回JS回调函数
	 * @param message 文本消息
	 * @param errorCode 消息发送回调状态
	 * @param callbackcontext 消息发送回调函数
	 */
	public static void sendTxtMsgCallBackToJS(ECMessage message, int errorCode, CallbackContext callbackcontext) {
		// errorCode is the SDK send result and ends up in the JSON's errorCode field.
		JSONObject jsonObj = IMChattingHelper.dealTransformTxtMsg(message, errorCode);
		IMKitUtils.sendJsonObjDataToJS(jsonObj, callbackcontext);
	}
	
	/**
	 * SDK图片消息格式转JSON格式并返回JS回调函数
	 * @param message
	 * @param errorCode
	 * @param callbackcontext
	 */
	private static void sendImgMsgCallBackToJS(ECMessage message, int errorCode, CallbackContext callbackcontext) {
		// Same conversion-and-reply pattern as the text case, using the image field set.
		JSONObject jsonObj = IMChattingHelper.dealTransformImgMsg(message, errorCode);
		IMKitUtils.sendJsonObjDataToJS(jsonObj, callbackcontext);
	}
	
	/**
	 * 对文件消息格式转化为JSON格式，并返回js回调函数
	 * @param message
	 * @param errorCode
	 * @param callbackcontext
	 */
	private static void sendFileMsgCallBackToJS(ECMessage message, int errorCode, CallbackContext callbackcontext) {
		// File replies use the file field set with a fixed placeholder text.
		JSONObject jsonObj = IMChattingHelper.dealTransformFileMsg(message, errorCode);
		IMKitUtils.sendJsonObjDataToJS(jsonObj, callbackcontext);
	}
	
	/**
	 * 语音消息结果返回给js端
	 * @param message
	 * @param errorCode
	 */
	private static void sendVoiceMsgCallBackToJS(ECMessage message, int errorCode, CallbackContext callbackcontext) {
		// Voice send results use the same converter as received voice messages.
		JSONObject jsonObj = IMChattingHelper.dealTransformVoiceMsg(message, errorCode);
		IMKitUtils.sendJsonObjDataToJS(jsonObj, callbackcontext);
	}
	
	// 收到消息
	@Override
	public void OnReceivedMessage(ECMessage msg) {
		if(msg != null) {
			// showNotice is the negation of isNotify(), so messages the SDK flags as notify still
			// reach JS but raise no status-bar notification.
			postReceiveMessage(msg, !msg.isNotify());
		}
	}
	
	/**  获取服务器离线消息的条数  */
	@Override
	public void onOfflineMessageCount(int count) {
		// The server's offline total; onReceiveOfflineMessage flushes only when it is above zero
		// and the collected size matches it exactly.
		mHistoryMsgCount = count;
	}

	
	/** 是否自动拉取离线消息 */
	@Override
	public int onGetOfflineMessage() {
		// Returns -1 while isAutoGetOfflineMsg is true and 0 otherwise; the SDK reads this value
		// when it decides about fetching offline messages.
		return isAutoGetOfflineMsg ? -1 : 0;
	}

	/**  拉取离线消息     */
	@Override
	public void onReceiveOfflineMessage(List<ECMessage> msgs) {
		// Batches are appended rather than replaced, because the SDK may deliver offline messages
		// over several calls.
		offlineMsgs.addAll(msgs);
		if(mHistoryMsgCount > 0) {
			// Example: a count of 30 delivered as 20 then 10 flushes on the second call, when the
			// size first equals 30.
			if(mHistoryMsgCount == offlineMsgs.size()) {
				Log.i(TAG, "离线消息条数：" + offlineMsgs.size());
				if(msgs != null && !msgs.isEmpty()) {
					// isFirstSync is only read by onReceiveOfflineMessageCompletion for logging
					// and is reset by destroy.
					if(!isFirstSync) {
						isFirstSync = true;
					}
				}
				dealOfflineMsg(offlineMsgs);
			}
		}
	}
	
	/**
	 * Formats each passing message, groups the results by session id, sends them as one
	 * receiveAllOfflineMsg event, and raises a single notification per flush when anything passed.
	 * mOfflineMsg ends up holding the last passing message in list order.
	 */
	public void dealOfflineMsg(List<ECMessage> msgList) {
		JSONObject arrsObj = new JSONObject();
		// Keys are the sessionId values taken from the formatted JSON, so messages keep their list
		// order within each session.
		Map<Object, List<Object>> msgMap=new HashMap<Object, List<Object>>();
		for(ECMessage msg :msgList) {
			// Offline messages get the same userData scMsgType filter as live messages.
			if(IMChattingHelper.sendMsgToJS(msg)) {
				//最后一条离线消息
				mOfflineMsg = msg;
				JSONObject msgObj = dealOfflineMsgFormat(msg);
				try {
					// org.json drops a key when it is put with a null value, so a message with no
					// session id has no sessionId key; get then throws, and the catch skips that
					// message.
					if(msgMap.containsKey(msgObj.get("sessionId"))) {
						List<Object> msgContent=msgMap.get(msgObj.get("sessionId"));
						msgContent.add(msgObj);
					} else {
						List<Object> msgContent=new ArrayList<Object>();
						msgContent.add(msgObj);
						msgMap.put(msgObj.get("sessionId"), msgContent);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		if(!msgMap.isEmpty()) {
			// The grouped map is serialized to a string with Gson and parsed back into a
			// JSONObject keyed by session id for the JS callback.
			Gson gson = new Gson();
			String jsonStr = gson.toJson(msgMap);
			try {
				JSONObject mapJson = new JSONObject(jsonStr);
				Log.i(TAG, jsonStr);
				IMKitUtils.callBackJS(mapJson, "receiveAllOfflineMsg");
			} catch (JSONException e) {
				Log.i(TAG, "转换json字符串为json对象异常");
				e.printStackTrace();
			}
			// One fixed-text notification per flush, with an empty session id and type 1,
			// regardless of how many sessions were delivered.
			String noticeMsgContent = "您有未读消息，请注意查看哦。";
			IMNotificationManager.getInstance().showNewMessageNotification(IMAppManager.getContext(), noticeMsgContent, "趣医院", "", 1);
		}
		// Cleared whether or not anything was delivered, so the next sync starts counting from
		// empty.
		offlineMsgs.clear();
	}
	
	/**
	 * 对离线消息内容格式进行处理
	 * @param msg 离线消息
	 * @return 格式化后的消息
	 */
	public JSONObject dealOfflineMsgFormat(ECMessage msg) {
		// Builds the JSON shape used for offline delivery. It uses the same names as the live
		// converters plus showTimeFlag, downLoadState, serverTime and remark, and isAt is 0 or 1
		// here instead of a boolean.
		JSONObject obj = new JSONObject();
		String msgText = "";
		int isAt = 0;
		// Branches compare the ordinal of ECMessage.Type. By the casts below, ordinal 1 is handled
		// as a text body, 4 as an image body and 2 as a voice body; any other type leaves text,
		// url and localPath empty.
		int msgType = msg.getType().ordinal();
		String url = "";
		String localPath = "";
		String userData = msg.getUserData();
		if(1 == msgType) {
			ECTextMessageBody txtBody = (ECTextMessageBody) msg.getBody();
			msgText = txtBody.getMessage();
			if(txtBody.isAt()) {
				isAt = 1;
			}else {
				isAt = 0;
			}
		} else if(4 == msgType) {
			msgText = "[图片]";
			try {
				// userData already passed sendMsgToJS, so it parses here; a JSONException would
				// leave url and localPath empty.
				JSONObject userDataObj = new JSONObject(userData);
				// The flag is written into the message itself before the download starts, so
				// onDownloadMessageComplete sees it and sends no separate receiveImageMessage
				// event for this already-delivered message.
				userDataObj.put("offlineMsg", true);
				msg.setUserData(userDataObj.toString());
				// dealReceiveImgMsg sets the local target path synchronously and starts the
				// download with showNotice false, so localPath read below is the planned file even
				// if the download has not finished.
				dealReceiveImgMsg(msg, false);
				ECImageMessageBody imgBody = (ECImageMessageBody) msg.getBody();
				url = imgBody.getRemoteUrl();
				localPath = imgBody.getLocalUrl();
				// The flag was just put, so this always runs; it strips the flag from the userData
				// sent to JS while the message object keeps it for the download callback.
				if(userDataObj.optBoolean("offlineMsg")) {
					userDataObj.remove("offlineMsg");
					userData = userDataObj.toString();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}else if (2 == msgType) {
			msgText = "[语音]";
			try {
				JSONObject userDataObj = new JSONObject(userData);
				// Same tagging as the image branch, so the voice download result is not reported
				// to JS a second time.
				userDataObj.put("offlineMsg", true);
				msg.setUserData(userDataObj.toString());
				dealReceiveVoiceMsg(msg, false);
				ECVoiceMessageBody voiceBody = (ECVoiceMessageBody)msg.getBody();
				localPath = voiceBody.getLocalUrl();
				if(userDataObj.optBoolean("offlineMsg")) {
					userDataObj.remove("offlineMsg");
					userData = userDataObj.toString();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		try {
			obj.put("sessionId", msg.getSessionId());
			obj.put("msgType", msgType);
			obj.put("text", msgText);
			obj.put("createTime", msg.getMsgTime());
			obj.put("sender", msg.getForm());
			obj.put("receiver", msg.getTo());
			obj.put("state", msg.getMsgStatus().ordinal());
			obj.put("direction", msg.getDirection().ordinal());
			obj.put("msgId", msg.getMsgId());
			obj.put("userData", userData);
			// Offline entries always report errorCode 200 and downLoadState -1 regardless of the
			// download outcome.
			obj.put("errorCode", 200);
			obj.put("isAt", isAt);
			obj.put("showTimeFlag", 0);
			obj.put("serverTime", msg.getMsgTime());
			obj.put("downLoadState", -1);
			obj.put("url", url);
			obj.put("localPath", localPath);
			obj.put("remark", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	/**
	 * 离线消息拉取完成
	 */
	@Override
	public void onReceiveOfflineMessageCompletion() {
		// Only logs and clears mOfflineMsg; the offline messages themselves were already delivered
		// by dealOfflineMsg.
		if(mOfflineMsg != null) {
			ECMessage lastECMessage = mOfflineMsg;
			if(mHistoryMsgCount > 0) {
				if(isFirstSync) {
					Log.i(TAG, "离线消息拉取完成，lastECMessage="+lastECMessage);
				}
			}
			mOfflineMsg = null;
		}
	}
	
	/**
	 * 需要时展示新消息的通知栏通知
	 * @param message
	 */
	public static void showNotification(ECMessage message) {
		// 是否需要显示通知栏
		boolean isNeedNoti = checkNeedNotification(message);
		// An existing notification is cancelled first, so only the newest message is shown.
		if(isNeedNoti) {
			IMNotificationManager.getInstance().forceCancelNotification();
			String lastMsg = "";
			// Only text messages provide a preview; other types show an empty text.
			if(ECMessage.Type.TXT == message.getType()) {
				lastMsg = ((ECTextMessageBody)message.getBody()).getMessage();
			}
			String sessionId = message.getSessionId();
			String nickName = message.getNickName();
			String userData = message.getUserData();
			try {
				// When userData is present, userName replaces the SDK nickname; optString yields
				// "" when the key is missing, so the title becomes empty in that case.
				if(!TextUtils.isEmpty(userData)) {
					JSONObject jobj = new JSONObject(message.getUserData());
					nickName = jobj.optString("userName");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The type is passed as the ECMessage.Type ordinal.
			int msgType = message.getType().ordinal();
			IMNotificationManager.getInstance().showNewMessageNotification(IMAppManager.getContext(), lastMsg, nickName, sessionId, msgType);
		}
	}
	
	/**
	 * 检查是否需要显示通知栏
	 * @param message
	 * @return
	 */
	public static boolean checkNeedNotification(ECMessage message) {
		// Rules: a null session always notifies; the open session and the fixed id "10089" never
		// do; any other session notifies, except group ids, where IMAppManager.getIsNotice
		// decides. Example: with "g100" open, a message from "g200" notifies only if
		// getIsNotice("g200") is true.
		boolean isNotice = true;
		String contactId = message.getSessionId();
		String currentContactId = IMAppManager.getCurrentSessionId();
		if(contactId == null) {
			isNotice = true;
		}else if(contactId.equals(currentContactId) || "10089".equals(contactId)) {
			// 当前窗口在聊天时
			isNotice = false;
		}else if(!contactId.equals(currentContactId)) {
			// 不处于聊天页面
			isNotice = true;
			// Lower-casing first makes ids beginning with either "g" or "G" count as groups.
			if(contactId.toLowerCase().startsWith("g")) {
				// 群组消息，需要特殊判断
				isNotice = IMAppManager.getIsNotice(contactId);
			}
		}
		return isNotice;
	}

	/**
	 * 对单聊、群组消息进行接收并处理
	 * @param msg
	 * @param showNotice
	 */
	private synchronized void postReceiveMessage(ECMessage msg, boolean showNotice) {
		// synchronized on the helper, so live receives are handled one at a time. Text and file
		// messages are pushed at once; image and voice messages start a download and reach JS from
		// onDownloadMessageComplete.
		if(IMChattingHelper.sendMsgToJS(msg)) {
			if(msg.getType() == ECMessage.Type.TXT) {
				dealReceiveTxtMsg(msg, showNotice);
			}else if(msg.getType() == ECMessage.Type.IMAGE) {
				dealReceiveImgMsg(msg, showNotice);
			}else if(msg.getType() == ECMessage.Type.FILE) {
				dealReceiveFileMsg(msg, showNotice);
			}else if(msg.getType() == ECMessage.Type.VOICE) {
				dealReceiveVoiceMsg(msg, showNotice);
			}
			// The notification is raised right after dispatch, so for image and voice it can
			// appear before the download completes.
			if(showNotice) {
				showNotification(msg);
			}
		}
	}
	
	/**
	 * 判断是否将消息转发到js端
	 * 此方法是区分同一应用内多用户和群组会话消息的重要标志
	 * @param msg
	 * @return
	 */
	public static boolean sendMsgToJS(ECMessage msg) {
		// Accepts a message only when userData is a JSON object whose scMsgType is non-zero.
		// optInt returns 0 for a missing or non-numeric value, so {"scMsgType":3} passes, while
		// {"scMsgType":"x"}, empty userData and unparseable text are rejected, the last one with a
		// log line.
		boolean isLegal = false;
		String userData = msg.getUserData();
		if(!TextUtils.isEmpty(userData)) {
			try {
				JSONObject userDataObj = new JSONObject(userData);
				int scMsgType = userDataObj.optInt("scMsgType");
				// userData字段发送的对应的值不为0才表示合法消息
				if(scMsgType != 0) {
					isLegal = true;
				}
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage());
			}
		}
		return isLegal;
	}
	
	/**
	 * 收到文本消息
	 * @param msg - 接收的消息
	 * @param showNotice - 是否显示消息通知
	 */
	private void dealReceiveTxtMsg(ECMessage msg, boolean showNotice) {
		// Received messages always report errorCode 200; showNotice is not used by this method.
		JSONObject jsonObj = IMChattingHelper.dealTransformTxtMsg(msg, 200);
		if(jsonObj != null) {
			Log.i(TAG, "接收文本消息成功~");
			IMKitUtils.callBackJS(jsonObj, "receiveTextMessage");
		}
	}
	
	/**
	 * 收到图片消息
	 * @param msg
	 * @param showNotice
	 */
	private void dealReceiveImgMsg(ECMessage msg, boolean showNotice) {
		// The local file is named from the md5 of the remote URL, so the same URL always maps to
		// the same file in the image directory, e.g. <imageDir>/<md5>.png for extension "png".
		ECImageMessageBody imgMsgBody = (ECImageMessageBody) msg.getBody();
		// The root directory is set up before the image path is requested.
		IMFileStorePath.initAppRootDir();
		String remoteUrl = imgMsgBody.getRemoteUrl();
		if(!TextUtils.isEmpty(remoteUrl)) {
			String fileExt = imgMsgBody.getFileExt();
			// The dot is added when the path is built, so the fallback is given without one.
			if(TextUtils.isEmpty(fileExt)) {
				fileExt = "jpg";
			}
			String localUrl = new File(IMFileStorePath.getImagePathName(), IMKitUtils.md5(remoteUrl) + "." + fileExt).getAbsolutePath();
			imgMsgBody.setLocalUrl(localUrl);
		} 

		if(syncMessage != null) {
			// Registered with thumbnail=true before the download so a failure can be retried; a
			// later entry with the same message id replaces the earlier one.
			syncMessage.put(msg.getMsgId(), new SyncMsgEntry(showNotice,true, msg));
		}

		if(mChatManager != null) {
			// The result comes back to onDownloadMessageComplete on this helper; with no manager
			// no download starts and the entry stays in syncMessage.
			mChatManager.downloadMediaMessage(msg, this);
		}
	}
	
	/**
	 * 收到文件消息
	 * @param msg - 接收的消息
	 * @param showNotice - 是否显示消息通知
	 */
	private void dealReceiveFileMsg(ECMessage msg, boolean showNotice) {
		JSONObject jsonObj = IMChattingHelper.dealTransformFileMsg(msg, 200);
		if(jsonObj != null) {
			Log.i(TAG, "接收文件消息成功~");
			// File messages are delivered under the same receiveTextMessage event as text; JS can
			// tell them apart by msgType and the "[文件]" text.
			IMKitUtils.callBackJS(jsonObj, "receiveTextMessage");
		}
	}
	
	/**
	 * 收到语音消息
	 * @param msg - 接收的消息
	 * @param showNotice - 是否显示消息通知
	 */
	private void dealReceiveVoiceMsg(ECMessage msg, boolean showNotice) {
		ECVoiceMessageBody voiceMsgBody = (ECVoiceMessageBody) msg.getBody();
		IMFileStorePath.initAppRootDir();
		String remoteUrl = voiceMsgBody.getRemoteUrl();
		if(!TextUtils.isEmpty(remoteUrl)) {
			// The extension is appended exactly as returned, with no dot added, while the fallback
			// ".amr" carries its own dot.
			String fileExt = IMFileStorePath.getExtensionName(remoteUrl);
			if(TextUtils.isEmpty(fileExt)) {
				fileExt = ".amr";
			}
			boolean fileIsExists;
			if(!TextUtils.isEmpty(voiceMsgBody.getRemoteUrl())) {
				fileIsExists = true;
			}else {
				fileIsExists = false;
			}
			// Same md5-of-URL naming as images, in the voice directory.
			String localUrl = new File(IMFileStorePath.getVoicePathName(), IMKitUtils.md5(remoteUrl) + fileExt).getAbsolutePath();
			voiceMsgBody.setLocalUrl(localUrl);
		}

		if(syncMessage != null) {
			// Registered for retry exactly like image downloads, using the full media download.
			syncMessage.put(msg.getMsgId(), new SyncMsgEntry(showNotice, true, msg));
		}

		if(mChatManager != null) {
			mChatManager.downloadMediaMessage(msg, this);
		}
	}
	
	/**
	 * 文本消息接收回调结果
	 * @param msg
	 * @param errorCode
	 * @return
	 */
	public static JSONObject dealTransformTxtMsg(ECMessage msg, int errorCode) {
		// state, direction and msgType are enum ordinals, so their numbers follow the SDK enum
		// order. isAt is sent as a boolean here, unlike the 0/1 value in the offline format.
		ECTextMessageBody txtMsgBody = (ECTextMessageBody) msg.getBody();
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("text", txtMsgBody.getMessage());
			jsonObj.put("sender", msg.getForm());
			jsonObj.put("receiver", msg.getTo());
			jsonObj.put("userName", msg.getNickName());
			jsonObj.put("state", msg.getMsgStatus().ordinal());
			jsonObj.put("createTime", msg.getMsgTime());
			jsonObj.put("direction", msg.getDirection().ordinal());
			jsonObj.put("msgType", msg.getType().ordinal());
			jsonObj.put("msgId", msg.getMsgId());
			jsonObj.put("sessionId", msg.getSessionId());
			jsonObj.put("userData", msg.getUserData());
			jsonObj.put("isAt", txtMsgBody.isAt());
			jsonObj.put("errorCode", errorCode);
		} catch (JSONException e) {
			// On a put failure the partly filled object is still returned, so callers never get
			// null.
			Log.e(TAG, "SDK文本消息格式转换失败, e=" + e.getMessage());
		}
		return jsonObj;
	}
	
	/**
	 * 图片消息接收回调结果
	 * @param msg
	 * @param errorCode
	 * @return
	 */
	public static JSONObject dealTransformImgMsg(ECMessage msg, int errorCode) {
		// localPath is whatever the body holds; for received images that is the download target
		// set by dealReceiveImgMsg.
		ECImageMessageBody imgMsgBody = (ECImageMessageBody) msg.getBody();
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("sender", msg.getForm());
			jsonObj.put("receiver", msg.getTo());
			jsonObj.put("userName", msg.getNickName());
			jsonObj.put("state", msg.getMsgStatus().ordinal());
			jsonObj.put("createTime", msg.getMsgTime());
			jsonObj.put("direction", msg.getDirection().ordinal());
			jsonObj.put("msgType", msg.getType().ordinal());
			jsonObj.put("msgId", msg.getMsgId());
			jsonObj.put("sessionId", msg.getSessionId());
			jsonObj.put("userData", msg.getUserData());
			jsonObj.put("height", imgMsgBody.getHeight());
			jsonObj.put("width", imgMsgBody.getWidth());
			jsonObj.put("length", imgMsgBody.getLength());
			jsonObj.put("fileExt", imgMsgBody.getFileExt());
			jsonObj.put("fileName", imgMsgBody.getFileName());
			jsonObj.put("localPath", imgMsgBody.getLocalUrl());
			jsonObj.put("text", "[图片]");
			jsonObj.put("url", imgMsgBody.getRemoteUrl());
			jsonObj.put("thumbnailFileUrl", imgMsgBody.getThumbnailFileUrl());
			jsonObj.put("errorCode", errorCode);
		} catch (JSONException e) {
			Log.e(TAG, "SDK图片消息格式转换失败, e=" + e.getMessage());
		}
		return jsonObj;
	}
	
	/**
	 * 文件消息格式转换
	 * @param message
	 * @param errorCode
	 * @return
	 */
	private static JSONObject dealTransformFileMsg(ECMessage message, int errorCode) {
		// Same field layout as the other converters, with a fixed "[文件]" text.
		ECFileMessageBody fileMsgBody = (ECFileMessageBody)message.getBody();
		JSONObject msgObj = new JSONObject();
		try {
			msgObj.put("length", fileMsgBody.getLength());
			msgObj.put("fileExt", fileMsgBody.getFileExt());
			msgObj.put("fileName", fileMsgBody.getFileName());
			msgObj.put("localPath", fileMsgBody.getLocalUrl());
			msgObj.put("url", fileMsgBody.getRemoteUrl());
			msgObj.put("sessionId", message.getSessionId());
			msgObj.put("msgId", message.getMsgId());
			msgObj.put("sender", message.getForm());
			msgObj.put("receiver", message.getTo());
			msgObj.put("createTime", message.getMsgTime());
			msgObj.put("userData", message.getUserData());
			msgObj.put("msgType", message.getType().ordinal());
			msgObj.put("text", "[文件]");
			msgObj.put("state", message.getMsgStatus().ordinal());
			msgObj.put("userName", message.getNickName());
			msgObj.put("direction", message.getDirection().ordinal());
			msgObj.put("errorCode", errorCode);
		} catch (JSONException e) {
			Log.e(TAG, "SDK文件消息格式转换失败,e=" + e.getMessage());
		}
		return msgObj;
	}
	
	/**
	 * 语音消息格式转换
	 * @param message
	 * @param errorCode
	 * @return
	 */
	private static JSONObject dealTransformVoiceMsg(ECMessage message, int errorCode) {
		// The status ordinal is written under both msgStatus and state, and the SDK body object
		// itself is put under msgBody.
		ECVoiceMessageBody voiceBody = (ECVoiceMessageBody) message.getBody();
		JSONObject obj = new JSONObject();
		try {
			obj.put("createTime", message.getMsgTime());
			obj.put("length", voiceBody.getLength());
			obj.put("fileExt", voiceBody.getFileExt());
			obj.put("fileName", voiceBody.getFileName());
			obj.put("localPath", voiceBody.getLocalUrl());
			obj.put("url", voiceBody.getRemoteUrl());
			obj.put("direction", message.getDirection().ordinal());
			obj.put("sender", message.getForm());
			obj.put("receiver", message.getTo());
			obj.put("msgId", message.getMsgId());
			obj.put("msgStatus", message.getMsgStatus().ordinal());
			obj.put("userName", message.getNickName());
			obj.put("sessionId", message.getSessionId());
			obj.put("msgType", message.getType().ordinal());
			obj.put("text", "[语音]");
			obj.put("userData", message.getUserData());
			obj.put("errorCode", errorCode);
			obj.put("state", message.getMsgStatus().ordinal());
			obj.put("msgBody", voiceBody);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	/**
	 * Set from the recorded file in doStopVoiceRecording; multiplied by 1000 and compared with
	 * MIX_TIME, so any value of at least 1 counts as long enough.
	 */
	private static int mVoiceRecodeTime = 0;
	public static final int RECORD_IDLE = 0;
	/**
	 * Written through setRecordState under mLock.
	 */
	public static int mRecordState = RECORD_IDLE;
	/**
	 * Guards doStopVoiceRecording and setRecordState.
	 */
	static Object mLock = new Object();
	private final static int MIX_TIME = 1000;
	/**
	 * Holds the message passed to doStartVoiceRecording; doStopVoiceRecording reads its body, and
	 * null there means no recording was started.
	 */
	private static ECMessage mPreMessage = null;
	
	/**
	 * Desk messages are accepted from the SDK and ignored.
	 */
	@Override
	public void onReceiveDeskMessage(ECMessage arg0) {
		
	}

	/**
	 * 可以处理已读回执、撤回通知
	 */
	@Override
	public void onReceiveMessageNotify(ECMessageNotify msg) {
		// Only revoke notices produce JS output; read receipts are inspected, but both of their
		// branches are empty.
		if(ECMessageNotify.NotifyType.READ == msg.getNotifyType()) {
			ECMessageReadNotify readNotify = (ECMessageReadNotify)msg;
			if(readNotify.getSessionId().equalsIgnoreCase(IMAppManager.getCurrentSessionId())) {
				// 当前会话
			}else if(readNotify.getSessionId().toLowerCase().startsWith("g")) {
				// 是群组会话
			}
		}else if(ECMessageNotify.NotifyType.REVOKE == msg.getNotifyType()){
			//针对撤回通知处理
			ECMessageRevokeNotify revokeNotify = (ECMessageRevokeNotify)msg;
			if(revokeNotify != null) {
				JSONObject obj = new JSONObject();
				try {
					obj.put("createTime", msg.getDateCreated());
					obj.put("sender", revokeNotify.getRevoker());
					obj.put("sessionId", revokeNotify.getSessionId());
					obj.put("msgId", revokeNotify.getMsgId());
					// msgType here is the NotifyType ordinal, not a message type; JS separates
					// these by the receiveNoticeMessage event name.
					obj.put("msgType", msg.getNotifyType().ordinal());
					IMKitUtils.callBackJS(obj, "receiveNoticeMessage");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		}
	}

	/**
	 * Version callbacks from the SDK are ignored.
	 */
	@Override
	public void onServicePersonVersion(int arg0) {
		
	}

	@Override
	public void onSoftVersion(String arg0, int arg1) {
		
	}
	
	@Override
	public void OnReceiveGroupNoticeMessage(ECGroupNoticeMessage msg) {
		if(msg != null) {
			
			// Group notices are handed to IMGroupNoticeHelper; null notices are dropped.
			IMGroupNoticeHelper.dealGroupNotice(msg);
		}
	}

	/**
	 * 释放资源
	 */
	public void destroy() {
		// Resets only this helper's download retries, listener, manager and sync flag;
		// sendCallbacks, offlineMsgs and the static recording fields are left as they are.
		if(syncMessage != null) {
			syncMessage.clear();
		}
		mListener = null;
		mChatManager = null;
		isFirstSync = false;
		sInstance = null;
	}
	
	/**
	 * 开始录音
	 * @param message
	 * @param voiceMsgBody
	 * @param callbackcontext
	 */
	@SuppressWarnings("static-access")
	public void doStartVoiceRecording(ECMessage message, ECVoiceMessageBody voiceMsgBody, final CallbackContext callbackcontext) {
		// The message is stored even when there is no manager, so a later stop still finds it.
		// Stop reads the body from message, not voiceMsgBody, so both should refer to the same
		// body for the recorded path to match.
		ECChatManager manager = getInstance().mChatManager;
		mPreMessage = message;
		if(manager != null) {
			manager.startVoiceRecording(voiceMsgBody, new ECChatManager.OnRecordTimeoutListener() {
				
				/**
				 * 音量大小监听
				 * 暂不实现SDK音量回调柱状图显示
				 */
				@Override
				public void onRecordingAmplitude(double amplitude) {
					Log.i(TAG, "显示声音振幅~");
				}
				
				/**
				 * 录音超时回调，将录音时长返回给js端
				 */
				@Override
				public void onRecordingTimeOut(long duration) {
					// Only the duration is sent back through the start call's context; this
					// callback does not stop the recording or send the message.
					Log.i(TAG, "录音时长超过60秒，调用结束录音方法~");
					JSONObject jsonObj = new JSONObject();
					try {
						jsonObj.put("duration", duration);
					} catch (JSONException e) {
						Log.i(TAG, "录音超过60秒，返回对象失败");
					}
					IMKitUtils.sendJsonObjDataToJS(jsonObj, callbackcontext);
				}
			});
		}else {
			Log.i(TAG, "ECChatManager为空~");
		}
	}
	
	/**
	 * 停止录音
	 * @param callbackcontext
	 */
	public static void doStopVoiceRecording(final CallbackContext callbackcontext) {
		ECChatManager manager = getInstance().mChatManager;
		synchronized (mLock) {
			// A stop without a prior start replies with the fixed error code string instead of
			// calling the SDK.
			if(mPreMessage == null) {
				Log.i(TAG, "录制的语音消息体为空");
				JSONObject obj = new JSONObject();
				try {
					obj.put("errorCode", "171257");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				IMKitUtils.sendJsonObjDataToJS(obj, callbackcontext);
			}else {
				// The body is captured before the asynchronous stop so the completion callback can
				// read its file path.
				final ECVoiceMessageBody voiceMsgBody = (ECVoiceMessageBody) mPreMessage.getBody();
				if(manager != null) {
					manager.stopVoiceRecording(new ECChatManager.OnStopVoiceRecordingListener() {
						
						@Override
						public void onRecordingComplete() {
							File armFilePath = new File(voiceMsgBody.getLocalUrl());
							// 查看文件是否存在
							if(armFilePath.exists()) {
								// The duration is measured from the recorded file and stored on
								// the body, so it appears in the JSON sent below.
								mVoiceRecodeTime = IMKitUtils.calculateVoiceTime(voiceMsgBody.getLocalUrl());
								voiceMsgBody.setDuration(mVoiceRecodeTime);
								
								// 录音时长小于1秒钟不发送
								if(mVoiceRecodeTime * 1000 >= MIX_TIME) {
									setRecordState(RECORD_IDLE);
									Log.i(TAG, "SDK停止录音完成，调用SDK接口发送语音消息~");
								}else {
									dealLocalVoiceFile(armFilePath, callbackcontext);
									Log.i(TAG, "录音文件小于1秒，停止发送");
								}
							}else {
								Log.i(TAG, "录音文件不存在，停止发送");
								// Clearing the duration and path makes dealTransformVoiceFile fill
								// the file fields with empty strings.
								voiceMsgBody.setDuration(0);
								voiceMsgBody.setLocalUrl("");
								dealLocalVoiceFile(armFilePath, callbackcontext);
							}
							Log.i(TAG, "开始执行dealTransformVoiceFile");
							Log.i(TAG , "开始执行dealTransformVoiceFile="+mPreMessage);
							// The reply is built from mPreMessage, which is then cleared, so a
							// second stop without a new start gets the error reply.
							JSONObject jsonObj = IMChattingHelper.dealTransformVoiceFile(mPreMessage, 200);
							Log.i(TAG, "开始执行sendJsonObjDataToJS");
							IMKitUtils.sendJsonObjDataToJS(jsonObj, callbackcontext);
							mPreMessage = null;
						}
					});
				}else {
					Log.i(TAG, "ECChatManager为空~");
				}
			}
		}
	}
	
	/**
	 * 删除本地语音文件
	 * @param armFilePath 本地语音文件
	 * @param callbackcontext
	 */
	public static void dealLocalVoiceFile(File armFilePath, final CallbackContext callbackcontext) {
		// Deletes only an existing file; the delete result and the callback context are not used.
		if(armFilePath.exists()) {
			armFilePath.delete();
		}
	}
	
	/**
	 * 发送录音消息
	 * @param message  发送的消息
	 * @param callbackcontext 回调
	 */
	public static void doSendVoiceRecording(ECMessage message, CallbackContext callbackcontext) {
		// Recorded voice messages use the same send path and context bookkeeping as the other
		// types.
		doSendMsg(message, callbackcontext);
	}
	
	/**
	 * 设置录音状态
	 * @param state
	 */
	public static void setRecordState(int state) {
		synchronized (mLock) {
			mRecordState = state;
		}
	}
	
	/**
	 * 消息体下载完成的回调
	 * 对下载的结果数据进行转化，通知js端进行对应的界面更新
	 * @param error 下载结果参数
	 * @param msg 收到的消息
	 */
	@Override
	public void onDownloadMessageComplete(ECError error, ECMessage msg) {
		// On success the result goes to JS unless the message is tagged as offline; on failure the
		// retry entry is taken out and handed to retryDownload.
		if(msg != null) {
			if(200 == error.errorCode) {
				String userData = msg.getUserData();
				try {
					// userData that is not JSON leads to a stack trace and no JS event for the
					// download.
					JSONObject userDataObj = new JSONObject(userData);
					// Offline-tagged messages were already delivered in the grouped offline event,
					// so this check prevents a duplicate image or voice event.
					if(!userDataObj.optBoolean("offlineMsg")) {
						postDowloadMessageResult(msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else {
				// Removed first; retryDownload puts the entry back only when another attempt is
				// made.
				SyncMsgEntry remove = syncMessage.remove(msg.getMsgId());
				if(remove != null) {
					// 失败重新下载，仅限三次，三次以后如果下载失败，则不在重新下载
					if(ECMessage.Type.IMAGE == msg.getType()) {
						// The logged count is the value before retryDownload increases it.
						Log.i(TAG, "下载图片失败 , 重试 第" + remove.retryCount + "次");
					}
					if(ECMessage.Type.VOICE == msg.getType()) {
						Log.i(TAG, "下载语音文件失败 , 重试 第" + remove.retryCount + "次");
					}
					retryDownload(remove);
				}
			}
		}
	}
	
	/**
	 * 消息体下载成功后，将图片、语音消息回调给js端
	 * @param msg
	 */
	private void postDowloadMessageResult(ECMessage msg) {
		// Images go out as receiveImageMessage; voice messages first get their duration measured
		// from the downloaded file and then go out as receiveVoiceMessage; other types produce
		// nothing.
		JSONObject jsonObj = null;
		if(msg != null) {
			if(ECMessage.Type.IMAGE == msg.getType()) {
				jsonObj = IMChattingHelper.dealTransformImgMsg(msg, 200);
				if(jsonObj != null) {
					Log.i(TAG, "图片消息下载成功~");
					IMKitUtils.callBackJS(jsonObj, "receiveImageMessage");
				}
			}else if(ECMessage.Type.VOICE == msg.getType()) {
				ECVoiceMessageBody voiceMsgBody = (ECVoiceMessageBody) msg.getBody();
				voiceMsgBody.setDuration(IMKitUtils.calculateVoiceTime(voiceMsgBody.getLocalUrl()));
				jsonObj = IMChattingHelper.dealTransformVoiceMsg(msg, 200);
				if(jsonObj != null) {
					Log.i(TAG, "语音消息下载成功~");
					IMKitUtils.callBackJS(jsonObj, "receiveVoiceMessage");
				}
			}
		}
	}
	
	/**
	 * 下载失败重新下载（仅限3次）
	 * @param msgEntry
	 */
	private void retryDownload(SyncMsgEntry msgEntry) {
		// Trace with the counter starting at 1: the first failure raises it to 2 and retries, the
		// second raises it to 3 and retries, and the third hits the limit and returns. That allows
		// at most three attempts, and the final entry is not put back.
		if(msgEntry == null || msgEntry.msg == null) {
			return ;
		}
		if(msgEntry.isRetryLimit()) {
			return ;
		}
		msgEntry.increase();
		if(mChatManager != null) {
			// thumbnail true requests the full media again and false requests only the thumbnail;
			// both receive paths register entries with true.
			if(msgEntry.thumbnail) {
				mChatManager.downloadMediaMessage(msgEntry.msg, this);
			}else {
				mChatManager.downloadThumbnailMessage(msgEntry.msg, this);
			}
		}
		// Put back under the message id so the next failure finds it.
		syncMessage.put(msgEntry.msg.getMsgId(), msgEntry);
	}

	/**
	 * Download progress from the SDK is ignored.
	 */
	@Override
	public void onProgress(String arg0, int arg1, int arg2) {
		
	}

	/**
	 * 
	 * 封装对消息下载回调后的处理，重试下载参数类
	 *
	 */
	public class SyncMsgEntry {
		
		boolean showNotice = false; // 是否显示通知栏
		/**
		 * Selects which download retryDownload issues.
		 */
		boolean thumbnail = false; // 是否拉取缩略图 
		ECMessage msg; // 需要下载的消息
		/**
		 * Starts at 1 to count the first download attempt; isRetryLimit is reached at 3.
		 */
		private int retryCount = 1; // 小于3 次下载
		
		public SyncMsgEntry(boolean showNotice, boolean thumbnail, ECMessage message) {
			this.showNotice = showNotice;
			this.msg = message;
			this.thumbnail = thumbnail;
		}
		
		public void increase() {
			retryCount += 1;
		}
		
		public boolean isRetryLimit() {
			return retryCount >= 3;
		}
		
	}
	
	/**
	 * 语音录制完成后，将语音文件信息格式化并回调给js
	 * @param message
	 * @param errorCode
	 * @return
	 */
	@SuppressWarnings("static-access")
	private static JSONObject dealTransformVoiceFile(ECMessage message, int errorCode) {
		// Builds the compact recording result: duration, remote url, error code, file fields and
		// the body object.
		Log.i("TAG", "开始执行获取"+ message);
		ECVoiceMessageBody voiceBody = (ECVoiceMessageBody) message.getBody();
		JSONObject obj = new JSONObject();
		try {
			obj.put("createTime", message.getMsgTime());
			obj.put("duration", voiceBody.getDuration());
			obj.put("url", voiceBody.getRemoteUrl());
			// An empty local path, as set when the recorded file is missing, makes length,
			// fileExt, fileName and localPath all "".
			if(!voiceBody.getLocalUrl().isEmpty()) {
				obj.put("length", voiceBody.getLength());
				obj.put("fileExt", voiceBody.getFileExt());
				obj.put("fileName", voiceBody.getFileName());
				obj.put("localPath", voiceBody.getLocalUrl());
			}else {
				obj.put("length", "");
				obj.put("fileExt", "");
				obj.put("fileName", "");
				obj.put("localPath", "");
			}
			obj.put("errorCode", errorCode);
			obj.put("msgBody", voiceBody);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	/**
	 * 已读回执，可以支持单聊和群组
	 * @param message
	 * @param callbackcontext
	 */
	public static void readMessage(final ECMessage message, final CallbackContext callbackcontext) {
		// Uses the manager from ECDevice directly rather than the cached one; with no manager the
		// JS callback is never called.
		ECChatManager manager = ECDevice.getECChatManager();
		if(manager != null) {
			manager.readMessage(message, new ECChatManager.OnReadMessageListener() {
				
				@Override
				public void onReadMessageResult(ECError error, ECMessage arg1) {
					if(200 == error.errorCode) {
						Log.i(TAG, "消息置为已读成功");
					}else {
						Log.i(TAG, "消息置为已读失败");
					}
					// The SDK code is forwarded as-is, whether the read succeeded or failed.
					IMKitUtils.sendErrorCodeToJS(error.errorCode, callbackcontext);
				}
			});
		}
	}
	
	/**
	 * 撤回消息
	 * @param message
	 * @param callbackcontext
	 */
	public static void revokeMessage(final ECMessage message, final CallbackContext callbackcontext) {
		// Same pattern as readMessage: with no manager there is no reply, otherwise the SDK code
		// is forwarded.
		ECChatManager manager = ECDevice.getECChatManager();
		if(manager != null) {
			manager.revokeMessage(message, new ECChatManager.OnRevokeMessageListener() {
				
				@Override
				public void onRevokeMessage(ECError error, ECMessage arg1) {
					if(200 == error.errorCode) {
						Log.i(TAG, "撤回消息成功");
					}else {
						Log.i(TAG, "撤回消息失败");
					}
					IMKitUtils.sendErrorCodeToJS(error.errorCode, callbackcontext);
				}
			});
		}
	}
	
	/**
	 * 取消语音录制
	 * @param msg
	 * @param callbackcontext
	 */
	@SuppressWarnings("static-access")
	public static void doCancelVoiceRecording(ECMessage msg, final CallbackContext callbackcontext) {
		// Cancelling a recording is handled as cancelling the send of that message.
		doCancelSendVoice(msg, callbackcontext);
	}
	
	/**
	 * 取消发送，正在发送的消息，
	 * @param msg
	 */
	private static void doCancelSendVoice(ECMessage msg, CallbackContext callbackcontext) {
		// The manager is refreshed before use, the same way doSendMsg does it.
		getInstance().initManager();
		ECChatManager manager = getInstance().mChatManager;
		if(manager != null) {
			//cancelSendMessage取消发送，成功后不能继续发送此消息，需重新发送
			manager.cancelSendMessage(msg);
		}else {
			Log.i(TAG, "ECChatManager为空~");
			// Without a manager the message is only marked FAILED; the callback context is not
			// used on either path, so JS gets no reply.
			msg.setMsgStatus(ECMessage.MessageStatus.FAILED);
		}
	}
	
	/**
	 * 实现对发送正在发送的语音消息进行删除处理，
	 * @param requestParams
	 * @param callbackcontext
	 */
	public static void cancelSendingVoice(JSONObject requestParams, final CallbackContext callbackcontext) {
		// optString yields "" when localPath is missing; the resulting File does not exist, so
		// nothing is deleted, but JS still receives the result state.
		String voiceUrl = requestParams.optString("localPath");
		File armFilePath = new File(voiceUrl);
		// A file is deleted only if it exists and resolves inside the voice directory.
		if(armFilePath.exists() && isInVoiceDir(armFilePath)) {
			dealLocalVoiceFile(armFilePath, callbackcontext);
		}
		IMKitUtils.sendResultStateToJS(callbackcontext);
	}
	
	/**
	 * 判断文件是否位于语音文件目录下
	 * @param file 本地文件
	 * @return 是否位于语音文件目录下
	 */
	private static boolean isInVoiceDir(File file) {
		// Both paths are made canonical, which resolves ".." and symbolic links. Example:
		// <voiceDir>/../img/a.jpg resolves outside the voice directory and is rejected. The
		// separator suffix keeps a sibling such as <voiceDir>2 and the directory itself from
		// matching.
		try {
			IMFileStorePath.initAppRootDir();
			File baseDir = new File(IMFileStorePath.getVoicePathName(), ".").getCanonicalFile();
			File target = file.getCanonicalFile();
			return target.getPath().startsWith(baseDir.getPath() + File.separator);
		} catch (IOException e) {
			Log.e(TAG, "获取语音文件路径失败, e=" + e.getMessage());
			// If a path cannot be resolved, the file is treated as outside the directory and is
			// not deleted.
			return false;
		}
	}
}
