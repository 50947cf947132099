/*
 * Bridges JavaScript plugin calls to the ECDevice IM SDK. Each public method reads a JSONObject of
 * parameters and builds SDK objects such as login params, messages, groups or members. It then
 * hands them, with the CallbackContext, to IMChattingHelper, IMGroupHelper or IMKitUtils, which
 * reply to JavaScript. One shared instance from getInstance holds the login params, login mode,
 * auth type and notification options; the Android context and the login flag are static. A caller
 * constructs the class with a Context so mContext is set, calls initIMSDK to initialise and log
 * in, uses the messaging and group methods, then calls logoutIM. Connection-state changes go to
 * JavaScript as the "onConnectStateListener" event, not through the call's callback.
 */
package com.galralix.ksbm.plugin.imManager;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.galralix.ksbm.KYMH;
import com.galralix.ksbm.R;
import com.yuntongxun.ecsdk.ECChatManager;
import com.yuntongxun.ecsdk.ECDevice;
import com.yuntongxun.ecsdk.ECError;
import com.yuntongxun.ecsdk.ECGroupManager;
import com.yuntongxun.ecsdk.ECInitParams;
import com.yuntongxun.ecsdk.ECMessage;
import com.yuntongxun.ecsdk.ECNotifyOptions;
import com.yuntongxun.ecsdk.PersonInfo;
import com.yuntongxun.ecsdk.im.ECAckType;
import com.yuntongxun.ecsdk.im.ECFileMessageBody;
import com.yuntongxun.ecsdk.im.ECGroup;
import com.yuntongxun.ecsdk.im.ECGroupMatch;
import com.yuntongxun.ecsdk.im.ECGroupMember;
import com.yuntongxun.ecsdk.im.ECImageMessageBody;
import com.yuntongxun.ecsdk.im.ECTextMessageBody;
import com.yuntongxun.ecsdk.im.ECVoiceMessageBody;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnLogoutListener so the shared instance that logoutIM passes to ECDevice.logout
 * receives onLogout.
 */
public class ECKitDevice implements ECDevice.OnLogoutListener {

    private static final String TAG = "ECKitDevice";

    /**
     * Static so every instance shares it; only the public constructor sets it, and initIMSDK,
     * onLogout and saveImgToGallery all read it, so that constructor must run before them.
     */
    private static Context mContext;
    /**
     * IM接口
     */
    private static ECKitDevice sInstance;
    /**
     * 初始化参数
     **/
    private ECInitParams mInitParams;
    /**
     * 登录模式
     **/
    private ECInitParams.LoginMode loginMode = ECInitParams.LoginMode.FORCE_LOGIN;
    /**
     * 认证方式
     **/
    private ECInitParams.LoginAuthType authType = ECInitParams.LoginAuthType.PASSWORD_AUTH;
    /**
     * 通知提示Options
     **/
    private ECNotifyOptions mOptions;
    /**
     * 是否登录
     **/
    private static boolean isLongin;

    /**
     * Starts as CONNECT_FAILED, and onLogout puts it back to that value through the shared
     * instance.
     */
    private ECDevice.ECConnectState mConnect = ECDevice.ECConnectState.CONNECT_FAILED;

    /**
     * Stores the context in the shared static field but skips initNotifyOptions; the object built
     * here is not the one getInstance returns.
     */
    public ECKitDevice(Context context) {
        mContext = context;
    }

    /**
     * Used only by getInstance, so the shared instance always has mOptions filled before initIMSDK
     * hands them to ECDevice.setNotifyOptions.
     */
    private ECKitDevice() {
        initNotifyOptions();
    }

    public ECInitParams getmInitParams() {
        return mInitParams;
    }

    public void setmInitParams(ECInitParams mInitParams) {
        this.mInitParams = mInitParams;
    }

    public ECInitParams.LoginMode getLoginMode() {
        return loginMode;
    }

    public void setLoginMode(ECInitParams.LoginMode loginMode) {
        this.loginMode = loginMode;
    }

    public ECInitParams.LoginAuthType getAuthType() {
        return authType;
    }

    public void setAuthType(ECInitParams.LoginAuthType authType) {
        this.authType = authType;
    }

    public ECNotifyOptions getmOptions() {
        return mOptions;
    }

    public void setmOptions(ECNotifyOptions mOptions) {
        this.mOptions = mOptions;
    }

    public static boolean isLongin() {
        return isLongin;
    }

    public static void setLongin(boolean isLongin) {
        ECKitDevice.isLongin = isLongin;
    }

    public ECDevice.ECConnectState getmConnect() {
        return mConnect;
    }

    public void setmConnect(ECDevice.ECConnectState mConnect) {
        this.mConnect = mConnect;
    }

    /**
     * 提供ECKitDevice实例
     *
     * @return ECKitDevice实例
     */
    public static ECKitDevice getInstance() {

        // The instance is created on the first call and the same one is returned afterwards.
        if (sInstance == null) {
            sInstance = new ECKitDevice();
        }

        return sInstance;
    }

    /**
     * 初始化SDK，注册Manager监听
     */
    public void initIMSDK(final IMKitLoginBean loginObj, final CallbackContext callbackcontext) {
        // There are two paths: a first-time SDK initialisation that registers listeners and then
        // logs in, or, when the SDK is already initialised, a direct login that reuses the
        // existing listeners.
        Log.i("ECDevice", "初始化--- 开始注册...");
        // 第一步 检查是否初始化
        if (!ECDevice.isInitialized()) {
            // 第二步 注册 通讯接口
            ECDevice.initial(mContext, new ECDevice.InitListener() {
                @Override
                public void onInitialized() {
                    Log.i(TAG, "ECSDK 准备就绪...");
                    // Notification options are applied only after the SDK reports it is ready,
                    // inside this callback.
                    ECDevice.setNotifyOptions(mOptions);
                    ECDevice.setReceiveAllOfflineMsgEnabled(true);
                    // The connect listener is registered before ECDevice.login, so the login
                    // result reaches this call's loginObj and callbackcontext.
                    setOnDeviceConnectListener(loginObj, callbackcontext);
                    // 设置IMChattingHelper为监听回调对象
                    IMChattingHelper.getInstance().initManager();
                    ECDevice.setOnChatReceiveListener(IMChattingHelper.getInstance());

                    if (mInitParams == null) {
                        mInitParams = ECInitParams.createParams();
                    }
                    // Clears values left from an earlier session before setInitParams fills the
                    // params again.
                    mInitParams.reset();
                    setInitParams(loginObj, mInitParams);
                    ECDevice.login(mInitParams);
                }

                @Override
                public void onError(Exception exception) {
                    // Initialisation failure is reported to JavaScript as error code 0, and no
                    // login is attempted.
                    IMKitUtils.sendErrorCodeToJS(0, callbackcontext);
                    Log.i(TAG, "SDK初始化失败！");
                }
            });
        } else {
            // No listener is registered here, so the connect listener from the earlier
            // initialisation, holding that call's loginObj and callback, receives the result. The
            // params are not reset either, so an empty voip_password leaves the previously set
            // password in place.
            if (mInitParams == null) {
                mInitParams = ECInitParams.createParams();
            }
            setInitParams(loginObj, mInitParams);
            ECDevice.login(mInitParams);
        }
    }


    /**
     * 设置初始化参数，参数不合法时输出日志
     *
     * @param initParams
     */
    public void setInitParams(IMKitLoginBean loginObj, ECInitParams initParams) {
        // Copies the app key, token and account from the login bean, and the login mode and auth
        // type from the instance fields.
        initParams.setAppKey(loginObj.getApp_key());
        initParams.setToken(loginObj.getApp_token());
        initParams.setUserid(loginObj.getVoip_account());
        initParams.setMode(loginMode);
        initParams.setAuthType(authType);
        // The password is set only when it is non-empty, because some auth types need no password.
        if (!TextUtils.isEmpty(loginObj.getVoip_password())) {
            initParams.setPwd(loginObj.getVoip_password());
        }
        // 验证参数是否合法
        if (!initParams.validate()) {
            // A failed validation is only logged; the caller still passes the params to
            // ECDevice.login.
            Log.i(TAG, "填充登录信息错误！");
        }
    }

    /**
     * 配置SDK提示
     */
    private void initNotifyOptions() {
        // Notifications are turned on with sound, vibration and the app icon; a silence window is
        // configured but silence mode stays disabled.
        if (mOptions == null) {
            mOptions = new ECNotifyOptions();
        }
        mOptions.setNewMsgNotify(true);
        mOptions.setSmallIcon(R.drawable.icon);
        mOptions.setSilenceEnable(false);
        mOptions.setSilenceTime(23, 0, 8, 0);
        mOptions.enableShake(true);
        mOptions.enableSound(true);
    }

    /**
     * Sets how the login outcome reaches JavaScript. A failure is sent only as a connect-state
     * event, while a success replies on the callback, sets the nickname and also sends the event.
     */
    protected void setOnDeviceConnectListener(final IMKitLoginBean loginObj, final CallbackContext callbackcontext) {
        // SDK注册结果回调（用户可根据该结果进行业务处理）
        ECDevice.setOnDeviceConnectListener(new ECDevice.OnECDeviceConnectListener() {

            @Override
            public void onConnect() {
                // 已经连接到云通讯平台
            }

            @Override
            public void onDisconnect(ECError error) {
                // 与云通讯平台断开连接
            }

            @Override
            public void onConnectState(ECDevice.ECConnectState state, ECError error) {

                // Only the failed and success states are handled; any other state does nothing.
                if (ECDevice.ECConnectState.CONNECT_FAILED == state) {
                    // 175004: 账号在其他设备登录
                    if (error.errorCode == 175004) {
                        Log.i(TAG, "账号异地登录！");
                    } else {
                        Log.i(TAG, "连接状态失败！");
                    }

                    // Sends the state's enum ordinal to JavaScript as {"state": n}.
                    sendFailedConnectState(state.ordinal());
                } else if (ECDevice.ECConnectState.CONNECT_SUCCESS == state) {
                    // The pending login callback is answered only on success; a failure never
                    // calls callbackcontext.
                    IMKitUtils.sendResultStateToJS(callbackcontext);
                    Log.i(TAG, "登录SDK成功！");

                    // The user's display name from the login bean becomes the SDK nickname once
                    // the connection succeeds.
                    PersonInfo personInfo = new PersonInfo();
                    personInfo.setNickName(loginObj.getUser_name());

                    ECDevice.setPersonInfo(personInfo, new ECChatManager.OnSetPersonInfoListener() {
                        @Override
                        public void onSetPersonInfoComplete(ECError ecError, int i) {
                            // 200 is treated as success; any other code is only logged.
                            if (200 == ecError.errorCode) {
                                Log.i(TAG, "设置用户信息成功~");
                            } else {
                                Log.i(TAG, "设置用户信息错误" + ecError.errorCode);
                            }
                        }
                    });
                    // The success state's ordinal is sent through the same event as failures, so
                    // JavaScript can tell the two apart only by the number.
                    sendFailedConnectState(state.ordinal());
                }
            }
        });
    }

    /**
     * Runs after ECDevice.logout finishes. It marks the shared instance disconnected, drops the
     * login params so the next initIMSDK creates new ones, and broadcasts a logout intent.
     */
    @Override
    public void onLogout() {
        // 云通讯平台已经登出
        getInstance().setmConnect(ECDevice.ECConnectState.CONNECT_FAILED);
        // Both checks are needed because mInitParams is null before any login and after an earlier
        // logout.
        if (mInitParams != null && mInitParams.getInitParams() != null) {
            mInitParams.getInitParams().clear();
        }
        mInitParams = null;
        // Uses the static context, which will throw if the public constructor was never called.
        mContext.sendBroadcast(new Intent("com.galralix.ksbm.ECKitDevice_logout"));
    }

    /**
     * Logs out without a notification and uninitialises the SDK straight away. JavaScript gets
     * success before onLogout reports the logout result.
     */
    public void logoutIM(CallbackContext callbackcontext) {
        ECDevice.NotifyMode isLogOut = ECDevice.NotifyMode.NOT_NOTIFY;
        ECDevice.logout(isLogOut, ECKitDevice.getInstance());
        Log.i(TAG, "登出成功，开始释放SDK资源...");
        // The SDK is uninitialised here, so the next initIMSDK takes the full initialisation path
        // again.
        release();
        IMKitUtils.sendResultStateToJS(callbackcontext);
    }

    /**
     * Despite its name, it is also called for the success state; it pushes the state number to the
     * JavaScript event "onConnectStateListener".
     */
    public static void sendFailedConnectState(int state) {
        JSONObject message = new JSONObject();
        try {
            message.put("state", state);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        IMKitUtils.callBackJS(message, "onConnectStateListener");
    }

    /**
     * The chatting helper is destroyed before ECDevice.unInitial, while the SDK it listens to is
     * still initialised.
     */
    public static void release() {
        IMChattingHelper.getInstance().destroy();
        // 释放SDK
        ECDevice.unInitial();
        Log.i(TAG, "SDK资源释放完成");
    }


    /**
     * Builds an outgoing text message from sessionId, text, userName, userData and optional
     * atMembers; IMChattingHelper sends it and answers the callback.
     */
    public void sendTxtMsg(JSONObject msgParams, CallbackContext callbackcontext) {
        try {
            // 创建一条文本消息，也可以选择创建媒体消息、语音消息、文件消息
            ECMessage msg = ECMessage.createECMessage(ECMessage.Type.TXT);
            // 设置消息接收者
            String receiver = msgParams.optString("sessionId");
            String textContent = msgParams.optString("text");
            String userName = msgParams.optString("userName");
            String userData = msgParams.optString("userData");
            // With an empty sessionId nothing is sent and the callback is never answered; only a
            // log line is written.
            if (!TextUtils.isEmpty(receiver)) {
                // 创建一个文本消息体，并添加到消息对象中
                ECTextMessageBody msgBody = new ECTextMessageBody(textContent);
                //判断有没有群成员被@
                if (msgParams.optString("atMembers").length() > 0) {
                    // 这里设置@群成员
                    String[] members = msgParams.optString("atMembers").split(",");
                    // A comma list such as "u1,u2" becomes {"u1","u2"}; a missing atMembers gives
                    // "" and no mention is set.
                    msgBody.setAtMembers(members);
                }
                // The text is set again after the constructor; both use the same textContent.
                msgBody.setMessage(textContent);
                msg.setTo(receiver);
                // 设置消息体
                msg.setBody(msgBody);
                // 设置消息主题
                msg.setSessionId(receiver);
                // 设置昵称
                msg.setNickName(userName);
                // 设置消息方向为发送
                msg.setDirection(ECMessage.Direction.SEND);
                // 设置消息时间
                msg.setMsgTime(System.currentTimeMillis());

                //自定义消息
                msg.setUserData(userData);

                // 调用SDK接口发送消息并获取发送状态
                IMChattingHelper.doSendTxtMsg(msg, callbackcontext);
            } else {
                Log.i(TAG, "发送文本消息出错，接收者账号为空~");
            }
        } catch (Exception e) {
            // Any exception is only logged, so the callback is not answered.
            Log.e(TAG, "发送文本消息失败 , e=" + e.getMessage());
        }
    }

    /*发送图片消息*/
    public void sendImgMsg(JSONObject msgParams, CallbackContext callbackcontext) {
        // 创建一条图片消息
        ECMessage msg = ECMessage.createECMessage(ECMessage.Type.IMAGE);
        // 设置消息接收者
        String receiver = msgParams.optString("sessionId");
        String fileName = msgParams.optString("fileName");
        String fileExt = msgParams.optString("fileExt");
        String url = msgParams.optString("localUrl");
        String userName = msgParams.optString("userName");
        String userData = msgParams.optString("userData");
        // Unlike sendTxtMsg this has no try/catch, so an exception from message building reaches
        // the caller.
        if (!TextUtils.isEmpty(receiver)) {
            // 创建一个图片消息体，并添加到消息对象中
            ECImageMessageBody msgBody = new ECImageMessageBody();
            msgBody.setFileName(fileName);
            msgBody.setFileExt(fileExt);
            msgBody.setLocalUrl(url);
            msg.setTo(receiver);
            // 设置消息主题
            msg.setSessionId(receiver);
            // 设置消息体
            msg.setBody(msgBody);
            msg.setDirection(ECMessage.Direction.SEND);
            // 设置消息时间
            msg.setMsgTime(System.currentTimeMillis());
            msg.setNickName(userName);
            msg.setUserData(userData);
            // 调用SDK发送接口 发送消息到服务器 通过消息监听器返回发送结果
            IMChattingHelper.doSendImgMsg(msg, callbackcontext);
        } else {
            Log.i(TAG, "发送图片消息出错，接收者账号为空~");
        }
    }

    // 发送文件
    public void sendFileMsg(JSONObject msgParams, CallbackContext callbackcontext) {
        // 创建一条文件消息
        ECMessage msg = ECMessage.createECMessage(ECMessage.Type.FILE);
        // 设置消息接收者
        String receiver = msgParams.optString("sessionId");
        String fileName = msgParams.optString("fileName");
        String fileExt = msgParams.optString("fileExt");
        String url = msgParams.optString("localUrl");
        // optLong gives 0 when fileLength is missing or not numeric.
        long fileLength = msgParams.optLong("fileLength");
        String userData = msgParams.optString("userData");
        if (!TextUtils.isEmpty(receiver)) {
            // 创建一个文件消息体，并添加到消息对象中
            ECFileMessageBody msgBody = new ECFileMessageBody();
            msgBody.setFileName(fileName);
            msgBody.setFileExt(fileExt);
            msgBody.setLocalUrl(url);
            msgBody.setLength(fileLength);
            // 接收者
            msg.setTo(receiver);
            // Only the receiver is set for file messages; no sessionId or nickname is set on the
            // message.
            msg.setBody(msgBody);
            msg.setDirection(ECMessage.Direction.SEND);
            // 设置消息时间
            msg.setMsgTime(System.currentTimeMillis());
            msg.setUserData(userData);
            // 调用SDK发送接口 发送消息到服务器 通过消息监听器返回发送结果
            IMChattingHelper.doSendFileMsg(msg, callbackcontext);
        } else {
            Log.i(TAG, "发送文件消息出错，接收者账号为空~");
        }
    }

    // 获取聊天管理类
    public static ECChatManager getECChatManager() {
        // Logs the manager it got, which shows whether the SDK was ready.
        ECChatManager ecChatManager = ECDevice.getECChatManager();
        Log.i(TAG, "ecChatManager :" + ecChatManager);
        return ecChatManager;
    }

    public void queryPersonalGroupList(JSONObject userInfoParams, CallbackContext callbackcontext) {
        // "discuss" selects discussions and "group" selects groups; any other value or a missing
        // key lists both.
        String flag = userInfoParams.optString("groupTarget");
        ECGroupManager.Target target = ECGroupManager.Target.ALL;
        if ("discuss".equals(flag)) {
            target = ECGroupManager.Target.DISCUSSION;
        } else if ("group".equals(flag)) {
            target = ECGroupManager.Target.GROUP;
        }
        IMGroupHelper.doQueryPersonalGroupList(target, callbackcontext);
    }

    public void createGroup(JSONObject groupInfoParams, CallbackContext callbackcontext) throws JSONException {
        // The JSONException in the signature never comes from dealGroupInfo, which catches its
        // own.
        ECGroup ecGroup = dealGroupInfo(groupInfoParams);
        IMGroupHelper.doCreateGroup(ecGroup, callbackcontext);
    }

    /**
     * Maps JSON fields onto a new ECGroup. Missing strings become "", and an unknown scope or
     * permission maps to NONE.
     */
    public ECGroup dealGroupInfo(JSONObject groupObj) {
        ECGroup ecGroup = new ECGroup();

        try {
            String groupName = groupObj.optString("groupName");
            String groupDeclare = groupObj.optString("groupDeclare");
            String groupScope = groupObj.optString("groupScope");
            String groupPermission = groupObj.optString("groupPermission");
            String groupOwner = groupObj.optString("groupOwner");
            // A missing isDiscuss makes a group, not a discussion.
            boolean IsDiscuss = groupObj.has("isDiscuss") && groupObj.getBoolean("isDiscuss");

            // If isDiscuss holds a non-boolean such as "abc", getBoolean throws first and the
            // catch returns a group with none of these fields set.
            ecGroup.setName(groupName);
            ecGroup.setIsDiscuss(IsDiscuss);
            ecGroup.setDeclare(groupDeclare);
            ecGroup.setOwner(groupOwner);
            // Matching is exact and case-sensitive, so "normal" falls through to Scope.NONE.
            if ("NORMAL".equals(groupScope)) {
                ecGroup.setScope(ECGroup.Scope.NORMAL);
            } else if ("NORMAL_SENIOR".equals(groupScope)) {
                ecGroup.setScope(ECGroup.Scope.NORMAL_SENIOR);
            } else if ("TEMP".equals(groupScope)) {
                ecGroup.setScope(ECGroup.Scope.TEMP);
            } else if ("VIP".equals(groupScope)) {
                ecGroup.setScope(ECGroup.Scope.VIP);
            } else if ("VIP_SENIOR".equals(groupScope)) {
                ecGroup.setScope(ECGroup.Scope.VIP_SENIOR);
            } else {
                ecGroup.setScope(ECGroup.Scope.NONE);
            }
            // As with scope, a value such as "auto_join" or a missing key gives Permission.NONE.
            if ("AUTO_JOIN".equals(groupPermission)) {
                ecGroup.setPermission(ECGroup.Permission.AUTO_JOIN);
            } else if ("NEED_AUTH".equals(groupPermission)) {
                ecGroup.setPermission(ECGroup.Permission.NEED_AUTH);
            } else if ("PRIVATE".equals(groupPermission)) {
                ecGroup.setPermission(ECGroup.Permission.PRIVATE);
            } else {
                ecGroup.setPermission(ECGroup.Permission.NONE);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ecGroup;
    }

    public void searchGroup(JSONObject paramesObj, CallbackContext callbackcontext) {
        String keyWords = paramesObj.optString("keyWords");
        // A missing or false isSearchById searches by group name; true searches by group ID.
        boolean searchType = paramesObj.optBoolean("isSearchById");
        ECGroupMatch groupMatch = null;
        if (searchType) {
            groupMatch = new ECGroupMatch(ECGroupMatch.SearchType.GROUPID);
        } else {
            groupMatch = new ECGroupMatch(ECGroupMatch.SearchType.GROUPNAME);
        }
        groupMatch.setKeywords(keyWords);
        IMGroupHelper.doSearchGroup(groupMatch, callbackcontext);
    }

    public void quitGroup(JSONObject groupIdObj, CallbackContext callbackcontext) {
        String groupId = groupIdObj.optString("groupId");
        IMGroupHelper.doQuitGroup(groupId, callbackcontext);
    }

    public void disbandGroup(JSONObject groupIdObj, CallbackContext callbackcontext) {
        String groupId = groupIdObj.optString("groupId");
        IMGroupHelper.doDisGroup(groupId, callbackcontext);
    }

    public void queryGroupMembers(JSONObject groupIdObj, CallbackContext callbackcontext) {
        String groupId = groupIdObj.optString("groupId");
        IMGroupHelper.doQueryGroupMembers(groupId, callbackcontext);
    }

    public void applyJoinGroup(JSONObject groupObj, CallbackContext callbackcontext) {
        String groupId = groupObj.optString("groupId");
        String userName = groupObj.optString("userName");
        String voipAccount = groupObj.optString("member");
        String permission = groupObj.optString("permission");
        // The request text is built from the applicant's name; a missing userName gives ""
        // followed by the fixed text.
        String declare = userName + "申请加入群组";
        IMGroupHelper.doApplyJoinGroup(groupId, voipAccount, declare, permission, callbackcontext);
    }

    public void inviteJoinGroup(JSONObject groupObj, CallbackContext callbackcontext) {
        String groupId = groupObj.optString("groupId");
        String groupName = groupObj.optString("groupName");
        String userName = groupObj.optString("inviterName");
        String[] voipAccount = null;
        // A missing or empty members field leaves voipAccount null rather than an empty array.
        if (groupObj.optString("members").length() > 0) {
            voipAccount = groupObj.optString("members").split(",");
        }
        // For inviter "A", members "u1,u2" and group "G" the text is "A邀请u1,u2加入群组G". With no
        // members, string concatenation inserts "null".
        String declare = userName + "邀请" + (voipAccount == null ? null : TextUtils.join(",", voipAccount)) + "加入群组" + groupName;
        boolean isConfirm = groupObj.optBoolean("isConfirm");
        // isConfirm true asks invitees to confirm; false or missing adds them directly.
        IMGroupHelper.doInviteJoinGroup(groupId, declare, voipAccount, isConfirm ? ECGroupManager.InvitationMode.NEED_CONFIRM : ECGroupManager.InvitationMode.FORCE_PULL, callbackcontext);
    }

    public void deleteGroupMember(JSONObject groupObj, CallbackContext callbackcontext) {

        String groupId = groupObj.optString("groupId");
        String voipAccount = groupObj.optString("member");
        IMGroupHelper.doDeleteGroupMember(groupId, voipAccount, callbackcontext);

    }

    public void getGroupDetail(JSONObject groupIdObj, CallbackContext callbackcontext) {
        String groupId = groupIdObj.optString("groupId");
        IMGroupHelper.doGetGroupDetail(groupId, callbackcontext);
    }

    public void forbidGroupMemberSpeak(JSONObject groupObj, CallbackContext callbackcontext) {
        String groupId = groupObj.optString("groupId");
        String voipAccount = groupObj.optString("member");
        // The isBan flag is forwarded unchanged; a missing key gives false.
        boolean isSpeak = groupObj.optBoolean("isBan");
        IMGroupHelper.doForbidGroupMemberSpeak(groupId, voipAccount, isSpeak, callbackcontext);
    }

    public void dealAskJoinGroupRequest(JSONObject groupObj, CallbackContext callbackcontext) {
        String groupId = groupObj.optString("groupId");
        String voipAccount = groupObj.optString("proposer");
        // askType 0 to 3 maps to NONE, REJECT, AGREE and DONE in order; a missing key gives 0
        // (NONE), and any other number passes a null ackType on.
        int askType = groupObj.optInt("askType");
        ECAckType ackType = null;
        if (askType == 0) {
            ackType = ECAckType.NONE;
        } else if (1 == askType) {
            ackType = ECAckType.REJECT;
        } else if (2 == askType) {
            ackType = ECAckType.AGREE;
        } else if (3 == askType) {
            ackType = ECAckType.DONE;
        }
        IMGroupHelper.doDealAskJoinGroupRequest(groupId, voipAccount, ackType, callbackcontext);
    }

    public void dealInviteJoinGroupRequest(JSONObject groupObj, CallbackContext callbackcontext) {
        String groupId = groupObj.optString("groupId");
        String voipAccount = groupObj.optString("inviter");
        // Uses the same 0 to 3 mapping as dealAskJoinGroupRequest, with the inviter account in
        // place of the proposer.
        int askType = groupObj.optInt("askType");
        ECAckType ackType = null;
        if (askType == 0) {
            ackType = ECAckType.NONE;
        } else if (1 == askType) {
            ackType = ECAckType.REJECT;
        } else if (2 == askType) {
            ackType = ECAckType.AGREE;
        } else if (3 == askType) {
            ackType = ECAckType.DONE;
        }
        IMGroupHelper.doDealInviteJoinGroupRequest(groupId, voipAccount, ackType, callbackcontext);
    }

    public void imageLoader(JSONObject groupObj, final CallbackContext callbackcontext) {
        // Returns without answering the callback when external storage is not mounted.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                /*扫描图片 获取所有图片的路径 并且发送给js从而显示在界面中*/
                Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                // The MediaStore query and cursor scan run on a new background thread, and the
                // callback is answered from that thread.
                ContentResolver mContentResolver = KYMH.contextMain.getContentResolver();
                /** 扫描jpeg和png格式图片 */
                String[] projection = { MediaStore.Images.Media._ID,
                        MediaStore.Images.Media.DISPLAY_NAME,
                        MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.SIZE };
                // The selection becomes "mime_type=? or mime_type=?", whose two placeholders take
                // the JPEG and PNG types in order.
                String selection = MediaStore.Images.ImageColumns.MIME_TYPE + "=?";
                String[] selectionArgs = new String[] { "image/jpeg","image/png" };
                // Sorted newest-modified first, so dealImage's cut keeps the most recent images.
                String sortOrder = MediaStore.Images.Media.DATE_MODIFIED
                        + " desc";
                Cursor mCursor = mContentResolver.query(mImageUri, projection,selection + " or " + selection, selectionArgs, sortOrder);
                Log.e("TAG", mCursor.getCount() + "");
                List<HashMap<String,String>> imageList = new ArrayList<HashMap<String, String>>();
                //遍历数据库查询到的图片 封装到map中
                while (mCursor.moveToNext() ) {
                    // The literal column names are the values behind the projection's MediaStore
                    // constants, so each lookup matches a projected column.
                    HashMap<String,String> imageMap = new HashMap<String,String>();
                    //路径
                    imageMap.put("src",mCursor.getString(mCursor.getColumnIndex("_data")));
                    //id
                    imageMap.put("imageId",mCursor.getString(mCursor.getColumnIndex("_id")));
                    //名字
                    imageMap.put("imageName",mCursor.getString(mCursor.getColumnIndex("_display_name")));
                    //大小
                    imageMap.put("imageInfo",mCursor.getString(mCursor.getColumnIndex("_size")));
                    //添加到集合
                    imageList.add(imageMap);
                }
                // Closed before the callback so the cursor is released even when JavaScript is
                // slow to respond.
                mCursor.close();
                //发送图片的集合
                dealImage(imageList,callbackcontext);
            }
        }).start();
    }

    /**
     * Sends at most 20 images: a list of 35 is cut to its first 20, and a list of 5 stays at 5; an
     * empty list sends an empty list.
     */
    public void dealImage(List<HashMap<String,String>> imageList,CallbackContext callbackcontext){
        /*最多发送前20张图片*/
        int minnum = Math.min(imageList.size(), 20);
        // subList returns a view of the original list, not a copy.
        imageList = imageList.subList(0, minnum);
        IMKitUtils.sendListDataToJS(imageList, callbackcontext);
    }

    public void modifyGroupInfo(JSONObject groupObj, CallbackContext callbackcontext){
        // Follows the dealGroupInfo rules: a missing isDiscuss leaves every other field unset.
        ECGroup ecGroup = dealGroupInfo(groupObj);
        // The group ID is set after dealGroupInfo, so it is kept even when dealGroupInfo returns a
        // blank group.
        ecGroup.setGroupId(groupObj.optString("groupId"));
        IMGroupHelper.modifyGroupInfo(ecGroup,callbackcontext);
    }

    public void modifyGroupMember(JSONObject groupObj, CallbackContext callbackcontext){
        String groupId = groupObj.optString("groupId");
        String voipAccount = groupObj.optString("member");
        String nickName = groupObj.optString("displayName");
        // optInt gives 0 when sex is missing or not numeric.
        int sex = groupObj.optInt("sex");
        String remark = groupObj.optString("remark");
        String telPhone = groupObj.optString("tel");

        ECGroupMember ecGroupMember = new ECGroupMember();
        ecGroupMember.setBelong(groupId);
        ecGroupMember.setDisplayName(nickName);
        ecGroupMember.setRemark(remark);
        ecGroupMember.setSex(sex);
        ecGroupMember.setTel(telPhone);
        ecGroupMember.setVoipAccount(voipAccount);
        IMGroupHelper.dealModifyGroupMember(ecGroupMember,callbackcontext);
    }

    /*录制语音消息*/
    public void startVoiceRecording(JSONObject msgParams, CallbackContext callbackcontext) {
        String sessionId = msgParams.optString("sessionId");
        String userData = msgParams.optString("userData");
        String userName = msgParams.optString("userName");
        // The file name is the MD5 of the current time in milliseconds plus ".amr", so two calls
        // in the same millisecond get the same name.
        String filename = IMKitUtils.md5(String.valueOf(System.currentTimeMillis())) + ".amr";
        // Returns without answering the callback when the voice folder is unavailable.
        if (IMFileStorePath.getVoicePathName() == null) {
            Log.i(TAG, "路径文件无法创建");
            return;
        } else {
            File file = new File(IMFileStorePath.getVoicePathName(), filename);
            // The file is created only when it does not exist; a creation failure is logged, and
            // the message is still built.
            try {
                if (!file.exists()) {
                    file.createNewFile();
                }
            } catch (Exception e) {
                Log.i("TAG", "创建失败语音文件:" + e.getMessage());
            }
            // Duration is left at 0 when recording starts.
            int duration = 0;
            // 语音消息 暂不设置音频时长
            ECVoiceMessageBody voiceMsgBody = new ECVoiceMessageBody(file, duration);
            // 语音对象文件名
            voiceMsgBody.setFileName(file.getName());
            voiceMsgBody.setFileExt(".amr");
            // 本地路径
            voiceMsgBody.setLocalUrl(file.getPath());
            // 创建一条语音消息
            ECMessage message = ECMessage.createECMessage(ECMessage.Type.VOICE);
            // 设置消息接收者
            message.setTo(sessionId);
            // 设置消息主题
            message.setSessionId(sessionId);

            //自定义消息
            message.setUserData(userData);
            // 设置消息时间
            message.setMsgTime(System.currentTimeMillis());
            // 设置消息方向为发送
            message.setDirection(ECMessage.Direction.SEND);
            message.setBody(voiceMsgBody);
            message.setNickName(userName);

            // Starting the recording is left to IMChattingHelper, which receives both the message
            // and its voice body.
            IMChattingHelper.getInstance().doStartVoiceRecording(message, voiceMsgBody, callbackcontext);
        }
    }

    /**
     * Rebuilds a minimal message holding only type, status and ID, then passes it to
     * IMChattingHelper to mark it read.
     */
    public void readMessage(JSONObject msgObj, CallbackContext callbackcontext){
        int msgType = msgObj.optInt("msgType");
        ECMessage.Type type = getMsgType(msgType);
        ECMessage message = ECMessage.createECMessage(type);
        int state = msgObj.optInt("state");
        ECMessage.MessageStatus messageStatus = getMsgStatus(state);
        message.setMsgStatus(messageStatus);
        String msgId = msgObj.optString("msgId");
        message.setMsgId(msgId);
        IMChattingHelper.readMessage(message,callbackcontext);
    }

    /**
     * Maps an ordinal back to a type; only the IMAGE and VOICE ordinals are recognised, and any
     * other number, such as -1, gives TXT.
     */
    public ECMessage.Type getMsgType(int msgType){
        ECMessage.Type type = ECMessage.Type.TXT;
        if (ECMessage.Type.IMAGE.ordinal() == msgType) {
            type = ECMessage.Type.IMAGE;
        } else if (ECMessage.Type.VOICE.ordinal() == msgType) {
            type = ECMessage.Type.VOICE;
        }
        return type;
    }

    /**
     * SENDING, RECEIVE and FAILED ordinals map to their statuses; any other number, such as -1,
     * gives SUCCESS.
     */
    public ECMessage.MessageStatus getMsgStatus(int state){
        ECMessage.MessageStatus messageStatus = ECMessage.MessageStatus.SUCCESS;
        if (ECMessage.MessageStatus.SENDING.ordinal() == state) {
            messageStatus = ECMessage.MessageStatus.SENDING;
        } else if (ECMessage.MessageStatus.RECEIVE.ordinal() == state) {
            messageStatus = ECMessage.MessageStatus.RECEIVE;
        } else if (ECMessage.MessageStatus.FAILED.ordinal() == state) {
            messageStatus = ECMessage.MessageStatus.FAILED;
        }
        return messageStatus;
    }

    /**
     * Builds the same minimal type, status and ID message as readMessage, but passes it to
     * IMChattingHelper.revokeMessage.
     */
    public void revokeMessage(JSONObject msgParams, final CallbackContext callbackcontext){
        // 消息类型（按ECMessage.Type的序号）
        int msgType = msgParams.optInt("msgType");
        ECMessage.Type type = getMsgType(msgType);
/*创建消息*/
        ECMessage msg = ECMessage.createECMessage(type);
/*还原原消息的状态和id*/
        // 消息状态（按ECMessage.MessageStatus的序号）
        int state = msgParams.optInt("state");
        ECMessage.MessageStatus messageStatus = getMsgStatus(state);
        msg.setMsgStatus(messageStatus);
        //Msgid
        String msgId = msgParams.optString("msgId");
        msg.setMsgId(msgId);
        IMChattingHelper.revokeMessage(msg,callbackcontext);
    }

    public void sendVoiceRecording(JSONObject msgParams, CallbackContext callbackcontext) {
        try {
            String filePath = msgParams.optString("localPath");
            String receiver = msgParams.optString("sessionId");
            String userName = msgParams.optString("userName");
            String userData = msgParams.optString("userData");
            if (!TextUtils.isEmpty(receiver)) {
                ECMessage message = ECMessage.createECMessage(ECMessage.Type.VOICE);
                // Duration 0 here too; the file at localPath is wrapped as given, and an empty
                // path gives new File("").
                ECVoiceMessageBody voiceMsgBody = new ECVoiceMessageBody(new File(filePath), 0);
                message.setTo(receiver);
                // 设置消息主题
                message.setSessionId(receiver);
                // 自定义消息属性
                message.setUserData(userData);
                message.setMsgTime(System.currentTimeMillis());
                // 设置消息方向为发送
                message.setDirection(ECMessage.Direction.SEND);
                message.setBody(voiceMsgBody);
                message.setNickName(userName);
                IMChattingHelper.doSendVoiceRecording(message, callbackcontext);
            } else {
                Log.i(TAG, "发送语音消息出错，接收者账号为空~");
            }
        } catch (Exception e) {
            Log.e(TAG, "发送语音消息失败 , e=" + e.getMessage());
        }
    }

    /*保存图片到图库*/
    public void saveImgToGallery(JSONObject imgParams, CallbackContext callbackcontext) {
        // A missing imgUrl gives "", which becomes a scan request for an empty path.
        String imgUrl = imgParams.optString("imgUrl");
        if (-1 < imgUrl.indexOf("file://")) {
            imgUrl = imgUrl.substring(7);
        }
        File file = new File(imgUrl);
        // Asks the media scanner to index the file so it shows in the gallery; success is sent to
        // JavaScript without waiting for the scan.
        Intent updateIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(file);
        updateIntent.setData(uri);
        mContext.sendBroadcast(updateIntent);
        IMKitUtils.sendResultStateToJS(callbackcontext);
    }

    /**
     * Builds the same voice message as sendVoiceRecording but hands it to IMChattingHelper's
     * cancel path instead of the send path.
     */
    public void cancelRecordingToRL(JSONObject msgParams, CallbackContext callbackcontext) {
        try {
            String filePath = msgParams.optString("localPath");
            String receiver = msgParams.optString("sessionId");
            String userName = msgParams.optString("userName");
            String userData = msgParams.optString("userData");
            if (!TextUtils.isEmpty(receiver)) {
                ECMessage message = ECMessage.createECMessage(ECMessage.Type.VOICE);
                ECVoiceMessageBody voiceMsgBody = new ECVoiceMessageBody(new File(filePath), 0);
                message.setTo(receiver);
                // 设置消息主题
                message.setSessionId(receiver);
                // 自定义消息属性
                message.setUserData(userData);
                // 设置消息时间
                message.setMsgTime(System.currentTimeMillis());
                message.setDirection(ECMessage.Direction.SEND);

                message.setBody(voiceMsgBody);
                message.setNickName(userName);
                // An empty sessionId skips the cancel and leaves the callback unanswered; only a
                // log line is written.
                IMChattingHelper.doCancelVoiceRecording(message, callbackcontext);
            } else {
                Log.i(TAG, "取消发送语音消息出错，接收者账号为空~");
            }
        } catch (Exception e) {
            Log.e(TAG, "取消发送语音消息失败 , e=" + e.getMessage());
        }
    }
}
