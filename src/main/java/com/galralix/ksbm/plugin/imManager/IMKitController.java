/*
 * Entry point that Cordova plugin calls go through: most methods take a JSON parameter object and
 * a CallbackContext and forward both unchanged to a shared ECKitDevice. Voice stop and cancel,
 * page state, badges and playback go to IMChattingHelper, IMAppManager, IMKitUtils, ShortcutBadger
 * or MediaManager instead. getInstance must run before any instance method, because it stores the
 * context and creates the ECKitDevice in static fields. Each getInstance call replaces that device
 * yet returns the same singleton. loginIM keeps the raw login parameters for getLoginParams and
 * maps them to an IMKitLoginBean before starting the SDK.
 */
package com.galralix.ksbm.plugin.imManager;

import android.content.Context;
import android.media.MediaPlayer;

import com.google.gson.Gson;
import com.galralix.ksbm.KYMH;
import me.leolin.shortcutbadger.ShortcutBadger;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能的IM管理器入口控制方法
 */
public class IMKitController {
    /**
     * Created eagerly when the class loads; the private constructor keeps it the only instance.
     */
    private static final IMKitController imKitSingle = new IMKitController();
    /**
     * Set only by loginIM, so it is null before the first login.
     */
    private JSONObject loginParams;
    /**
     * Static and shared by the singleton; a device created by an earlier getInstance call is no
     * longer reached through this controller once a later call replaces it.
     */
    private static ECKitDevice ecKitDevice;
    private static Context mContext;

    public JSONObject getLoginParams() {
        return loginParams;
    }
    private IMKitController() { }

    /**
     * Stores the context and builds a new ECKitDevice on every call, not only the first.
     */
    public static IMKitController getInstance(Context context) {
        mContext = context;
        ecKitDevice = new ECKitDevice(mContext);
        return imKitSingle;
    }

    /**
     * 登录在线接口
     * @param loginParams 登录参数
     */
    public void loginIM(JSONObject loginParams, CallbackContext callbackcontext) {
        this.loginParams = loginParams;

        Gson gson = new Gson();
        // Gson fills IMKitLoginBean fields whose names match the JSON keys; keys without a
        // matching field are skipped, and missing keys leave fields at their defaults.
        IMKitLoginBean loginObj = gson.fromJson(loginParams.toString(), IMKitLoginBean.class);
        ecKitDevice.initIMSDK(loginObj,callbackcontext);
    }

    //退出登录
    public void logoutIM(JSONObject loginParams, CallbackContext callbackcontext){
        ecKitDevice.logoutIM(callbackcontext);
    }

    //发送文本消息
    public void sendTxtMessage(JSONObject msgParams, CallbackContext callbackcontext) {
        ecKitDevice.sendTxtMsg(msgParams, callbackcontext);
    }
    //发送图片消息
    public void sendImgMessage(JSONObject msgParams, CallbackContext callbackcontext) {
        ecKitDevice.sendImgMsg(msgParams, callbackcontext);
    }
    //发送文件消息
    public void sendFileMessage(JSONObject msgParams, CallbackContext callbackcontext) {
        ecKitDevice.sendFileMsg(msgParams, callbackcontext);
    }

    /**
     * 根据个人id获取自己对应的群组列表
     * */
    public void queryPersonalGroupList(JSONObject userInfoParams, CallbackContext callbackcontext){
        ecKitDevice.queryPersonalGroupList(userInfoParams,callbackcontext);
    }

    /**
     *创建群组
     * */
    public void createGroup(JSONObject requestParams, CallbackContext callbackcontext) throws JSONException {
        ecKitDevice.createGroup(requestParams,callbackcontext);
    }
    /**
     *搜索群组
     * */
    public void searchGroup(JSONObject requestParams, CallbackContext callbackcontext) {
        ecKitDevice.searchGroup(requestParams,callbackcontext);
    }
    /**
     * 退出群组
     * */
    public void quitGroup(JSONObject requestParams, CallbackContext callbackcontext) {
        ecKitDevice.quitGroup(requestParams,callbackcontext);
    }
    /**
     *解散群组
     * */
    public void disbandGroup(JSONObject requestParams, CallbackContext callbackcontext) {
        ecKitDevice.disbandGroup(requestParams,callbackcontext);
    }

    /**
     * 查询群组成员
     * */
    public void queryGroupMembers(JSONObject requestParams, CallbackContext callbackcontext) {
        ecKitDevice.queryGroupMembers(requestParams,callbackcontext);
    }
    /**
     * 申请加入群组
     * */
    public void applyJoinGroup(JSONObject requestParams, CallbackContext callbackcontext) {
        ecKitDevice.applyJoinGroup(requestParams,callbackcontext);
    }

    /**
     * 邀请群组
     * */
    public void inviteJoinGroup(JSONObject requestParams, CallbackContext callbackcontext) {
        ecKitDevice.inviteJoinGroup(requestParams,callbackcontext);
    }

    /**
     * 删除群组成员
     * */
    public void deleteGroupMember(JSONObject requestParams, CallbackContext callbackcontext) {
        ecKitDevice.deleteGroupMember(requestParams,callbackcontext);
    }

    /**
     * 查询群组详情
     * */
    public void getGroupDetail(JSONObject requestParams, CallbackContext callbackcontext){
        ecKitDevice.getGroupDetail(requestParams,callbackcontext);
    }

    /**
     * 禁言群组成员
     * */
    public void forbidGroupMemberSpeak(JSONObject requestParams, CallbackContext callbackcontext){
        ecKitDevice.forbidGroupMemberSpeak(requestParams,callbackcontext);
    }

    /**
     * 处理申请加群请求
     * */
    public void dealAskJoinGroupRequest(JSONObject requestParams, CallbackContext callbackcontext){
        ecKitDevice.dealAskJoinGroupRequest(requestParams,callbackcontext);
    }

    /**
     * 被邀请 处理 加群请求
     * */
    public void dealInviteJoinGroupRequest(JSONObject requestParams, CallbackContext callbackcontext){
        ecKitDevice.dealInviteJoinGroupRequest(requestParams,callbackcontext);
    }

    /**
     * 加载图片
     * */
    public void imageLoader(JSONObject requestParams, CallbackContext callbackcontext){
        ecKitDevice.imageLoader(requestParams,callbackcontext);
    }


    /**
     * 修改群组信息
     * */
    public void modifyGroupInfo(JSONObject requestParams, CallbackContext callbackcontext){
        ecKitDevice.modifyGroupInfo(requestParams,callbackcontext);
    }
    /**
     * 修改群组成员信息
     * */
    public void modifyGroupMember (JSONObject requestParams, CallbackContext callbackcontext){
        ecKitDevice.modifyGroupMember(requestParams,callbackcontext);
    }

    /**
     * 开始说话
     * */
    public void startVoiceRecording(JSONObject msgParams, CallbackContext callbackcontext){
        ecKitDevice.startVoiceRecording(msgParams,callbackcontext);
    }

    /**
     * 结束说话
     * */
    public void endVoiceRecording(JSONObject msgParams, CallbackContext callbackcontext){
        // Stopping goes to IMChattingHelper's static method, not to the device that started the
        // recording.
        IMChattingHelper.doStopVoiceRecording(callbackcontext);
    }

    /**
     * 发送录音
     * */
    public void sendVoiceMessage(JSONObject msgParams, CallbackContext callbackcontext){
        ecKitDevice.sendVoiceRecording(msgParams,callbackcontext);
    }


    /*************************************************页面控制******************************************/

    /**
     * 设置当前会话
     * */
    public void setCurrentSessionId(JSONObject requestParams, CallbackContext callbackcontext){
        // optString returns an empty string when the key is absent, so a call without sessionId
        // sets an empty current session id.
        String sessionId = requestParams.optString("sessionId");
        IMAppManager.setCurrentSessionId(sessionId);
        callbackcontext.success();
    }

    /**
     * 设置群通知
     * */
    public void saveOrUpdateGroupNotice(JSONObject requestParams, CallbackContext callbackcontext){
        // optJSONArray returns null when the key is absent or not an array, and that value is
        // passed on as it is.
        JSONArray noticeArray = requestParams.optJSONArray("isNoticeArr");
        IMAppManager.setGroupNotice(noticeArray);
        callbackcontext.success();
    }

    /**
     * 改变消息状态，设为已读
     * */
    public void readMessage(JSONObject msgObj, CallbackContext callbackcontext){
        JSONArray msgArray = msgObj.optJSONArray("messageArray");
        // The device's readMessage runs once per element with the same callback context; an
        // element that is not a JSON object throws JSONException, which is printed, and the loop
        // goes on with the next element.
        for(int i=0;i< msgArray.length() ; i++) {
            try {
                JSONObject message = msgArray.getJSONObject(i);
                ecKitDevice.readMessage(message,callbackcontext);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    //撤回消息
    public void revokeMessage(JSONObject msgParams, CallbackContext callbackcontext) {
        ecKitDevice.revokeMessage(msgParams, callbackcontext);
    }

    //删除所有的 本地图片 文件
    public void deleteLocalImgFile(JSONObject msgParams, CallbackContext callbackcontext) {
        IMKitUtils.deleteLocalImgFile(callbackcontext);
    }

    //设置应用图标角标数

    public void setAppleBadgeNumber(JSONObject p, CallbackContext callbackContext) throws JSONException {
        // Uses KYMH.contextMain rather than the stored context; optInt returns 0 when badgeNumber
        // is missing.
        ShortcutBadger.applyCount(KYMH.contextMain, p.optInt("badgeNumber"));
        IMKitUtils.sendResultStateToJS(callbackContext);
    }

    // 保存图片到图库
    public void saveImgToGallery(JSONObject imgParams, CallbackContext callbackcontext){
        ecKitDevice.saveImgToGallery(imgParams,callbackcontext);
    }

    // 取消发送录音
    public void cancelSendingVoice(JSONObject requestParams, CallbackContext callbackcontext){
        IMChattingHelper.cancelSendingVoice(requestParams,callbackcontext);
    }

    // 播放录音
    public void playVoice(JSONObject requestParams, CallbackContext callbackcontext){
        String localPath = requestParams.optString("localPath");
        // The callback succeeds only when playback completes, so the JS side hears nothing when
        // the sound merely starts.
        MediaManager.playSound(localPath, new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                callbackcontext.success();
            }
        });
    }

    // 暂停播放录音
    public void pauseVoice(JSONObject requestParams, CallbackContext callbackcontext){
        // Success is reported right after the pause call, without waiting for any player event.
        MediaManager.pause();
        callbackcontext.success();
    }

    // 停止播放并释放音频资源
    public void clearMediaResources(JSONObject requestParams, CallbackContext callbackcontext){
        // Playback is paused before the player is released, and success follows at once.
        MediaManager.pause();
        MediaManager.release();
        callbackcontext.success();
    }

}
