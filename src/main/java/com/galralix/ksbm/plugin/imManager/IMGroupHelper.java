/*
 * Forwards group and discussion-group operations from a Cordova JavaScript caller to the ECDevice
 * group manager, and reports each result back through the caller's CallbackContext. Each request
 * method (the do-methods, modifyGroupInfo and dealModifyGroupMember) gets the manager, starts one
 * asynchronous SDK request and returns at once. The reply comes later in an anonymous listener.
 * The listener treats errorCode 200 as success (the join request also accepts 590017) and
 * otherwise passes the numeric code to IMKitUtils.sendErrorCodeToJS. A successful reply is sent
 * either as a bare success state or as SDK objects turned into JSONObject or JSONArray by the
 * shared converters. The request methods need no call order among themselves, because each one
 * carries its own CallbackContext into its listener.
 */
package com.galralix.ksbm.plugin.imManager;

import android.content.Context;
import android.util.Log;

import com.yuntongxun.ecsdk.ECDevice;
import com.yuntongxun.ecsdk.ECError;
import com.yuntongxun.ecsdk.ECGroupManager;
import com.yuntongxun.ecsdk.im.ECAckType;
import com.yuntongxun.ecsdk.im.ECGroup;
import com.yuntongxun.ecsdk.im.ECGroupMatch;
import com.yuntongxun.ecsdk.im.ECGroupMember;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IM平台相关
 * 群组讨论组辅助类
 */
public class IMGroupHelper {
    /**
     * Process-wide Context slot shared by every caller of the class. It is null until setContext
     * runs, and each later setContext call replaces the stored value.
     */
    private static Context context;
    /**
     * Single instance handed out by getInstance. Every operation below is static, so this object
     * holds no state of its own.
     */
    private static IMGroupHelper instance;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        IMGroupHelper.context = context;
    }

    /**
     * Private so that instances come only from getInstance.
     */
    private IMGroupHelper() {

    }

    public static IMGroupHelper getInstance() {
        // The instance is created on the first call, and every later call returns that same
        // object.
        if (instance == null) {
            instance = new IMGroupHelper();
        }
        return instance;
    }

    /**
     * 查询个人群组列表
     *
     * @param targetType   群组目标类型
     * @param callbackcontext 回调函数
     */
    public static void doQueryPersonalGroupList(ECGroupManager.Target targetType, final CallbackContext callbackcontext) {
        ECGroupManager groupManager = ECDevice.getECGroupManager();
        // queryOwnGroups returns immediately. The outcome arrives only in
        // onQueryOwnGroupsComplete, so this method itself sends nothing to JavaScript.
        groupManager.queryOwnGroups(targetType, new ECGroupManager.OnQueryOwnGroupsListener() {
            @Override
            public void onQueryOwnGroupsComplete(ECError ecError, List<ECGroup> list) {
                // Success needs both code 200 and a non-null list. A 200 reply with a null list
                // takes the else branch, so sendErrorCodeToJS receives 200 itself. An empty list
                // passes the check and becomes an empty JSON array.
                if (200 == ecError.errorCode && null != list) {
                    // This method logs under the "ECKitDevice" tag, while the rest of the class
                    // uses "IMGroupHelper", so a log filter needs both tags to see every group
                    // operation.
                    Log.i("ECKitDevice", "查询群组/讨论组列表成功，群组个数为："
                            + list.size() + "个");
                    // 处理SDK返回数据 转换为JSON对象或数组
                    dealSDKGroupData(list, callbackcontext);

                } else {
                    Log.e("ECKitDevice", "查询群组/讨论组列表失败, errorCode="
                            + ecError.errorCode);
                    IMKitUtils.sendErrorCodeToJS(ecError.errorCode,
                            callbackcontext);
                }
            }
        });
    }

    /**
     * 创建群组或讨论组
     *
     * @param ecGroup 群组和讨论组信息体
     */
    public static void doCreateGroup(ECGroup ecGroup,
                                     final CallbackContext callbackcontext) {
        ECGroupManager manager = ECDevice.getECGroupManager();
        // The listener converts the group object returned by the SDK, not the ecGroup argument.
        // The JSON therefore reflects whatever the SDK reply filled in.
        manager.createGroup(ecGroup, new ECGroupManager.OnCreateGroupListener() {
            @Override
            public void onCreateGroupComplete(ECError error, ECGroup group) {
                if (error.errorCode == 200) {
                    // The reply is sent before the success log line. If the converter hits a
                    // JSONException, it only logs, and JavaScript gets no reply.
                    dealGroupTransfromInfo(group, callbackcontext);
                    Log.i("IMGroupHelper", "创建群组/讨论组成功~");
                } else {
                    Log.e("IMGroupHelper", "创建群组/讨论组失败 , errorCode="
                            + error.errorCode);
                    IMKitUtils.sendErrorCodeToJS(error.errorCode,
                            callbackcontext);
                }
            }
        });
    }

    /**
     * 根据关键字检索公开群组
     *
     * @param groupMatch 群组信息
     */
    public static void doSearchGroup(ECGroupMatch groupMatch,
                                     final CallbackContext callbackcontext) {
        ECGroupManager manager = ECDevice.getECGroupManager();
        // The ECGroupMatch passed in carries the search criteria. The result list goes through the
        // same converter as the own-groups query, so both deliver identical keys.
        manager.searchPublicGroups(groupMatch,
                new ECGroupManager.OnSearchPublicGroupsListener() {

                    @Override
                    public void onSearchPublicGroupsComplete(ECError error,
                                                             List<ECGroup> group) {
                        // As with the own-groups query, a 200 reply with a null list is reported
                        // to JavaScript as error code 200.
                        if (error.errorCode == 200
                                && group != null) {
                            dealSDKGroupData(group, callbackcontext);
                            Log.i("IMGroupHelper", "检索群组/讨论组成功~");
                        } else {
                            Log.e("IMGroupHelper", "检索群组/讨论组失败, errorCode="
                                    + error.errorCode);
                            IMKitUtils.sendErrorCodeToJS(error.errorCode,
                                    callbackcontext);
                        }
                    }
                });
    }

    /**
     * 处理SDK返回数据 转换为JSON对象或数组
     *
     * @param list            群组列表
     * @param callbackcontext 回调函数
     */
    private static void dealSDKGroupData(List<ECGroup> list,
                                         final CallbackContext callbackcontext) {
        // Builds one JSON object per group, in list order. All the objects go back in a single
        // array call at the end.
        JSONArray array = new JSONArray();
        for (ECGroup group : list) {
            JSONObject obj = new JSONObject();
            try {
                // 群组/讨论组名称
                obj.put("groupName", group.getName());
                // 群组/讨论组申明
                obj.put("groupDeclare", group.getDeclare());
                // 群组/讨论组范围
                obj.put("groupScope", group.getScope().ordinal());
                // 群组/讨论组加入权限
                obj.put("groupPermission", group.getPermission().ordinal());
                // 群主
                obj.put("groupOwner", group.getOwner());
                // 是否讨论组
                obj.put("groupIsDiscuss", group.isDiscuss());
                // 是否需要通知
                obj.put("groupIsNotice", group.isNotice());
                // 群组/讨论组规模
                obj.put("groupCount", group.getCount());
                // 群组/讨论组ID
                obj.put("groupId", group.getGroupId());
                // 群组/讨论组类型
                obj.put("groupType", group.getGroupType());
                // 所在城市
                obj.put("groupCity", group.getCity());
                // 创建时间
                obj.put("groupDateCreated", group.getDateCreated());
                // The domain value is copied through as the SDK returns it, with no conversion.
                obj.put("groupDomain", group.getGroupDomain());
                // 所属省份
                obj.put("groupProvince", group.getProvince());
                // An object is added only after all of its puts succeed. If a JSONException
                // occurs, that group is dropped and the loop continues. For example, three groups
                // with one failure produce an array of two entries.
                array.put(obj);
            } catch (JSONException e) {
                Log.e("IMGroupHelper",
                        "检索群组/讨论组：获取查询结果失败," + e.getMessage());
                e.printStackTrace();
            }
        }
        // Sent exactly once per call, even when the list was empty or every entry failed, so
        // JavaScript always gets an array.
        IMKitUtils.sendJsonArrDataToJS(array, callbackcontext);
    }

    /**
     * 退出群组或讨论组
     *
     * @param groupId 群组/讨论组Id
     */
    public static void doQuitGroup(String groupId,
                                   final CallbackContext callbackcontext) {
        ECGroupManager manager = ECDevice.getECGroupManager();
        // The listener sends only a success state. The groupId echoed by the SDK is not passed
        // back to JavaScript.
        manager.quitGroup(groupId, new ECGroupManager.OnQuitGroupListener() {
            @Override
            public void onQuitGroupComplete(ECError error, String groupId) {
                if (error.errorCode == 200) {
                    Log.i("IMGroupHelper", "退出群组成功~");
                    IMKitUtils.sendResultStateToJS(callbackcontext);
                } else {
                    Log.e("IMGroupHelper", "退出群组失败, errorCode= "
                            + error.errorCode);
                    IMKitUtils.sendErrorCodeToJS(error.errorCode,
                            callbackcontext);
                }
            }
        });
    }

    /**
     * 解散群组或讨论组
     *
     * @param groupId 群组/讨论组Id
     */
    public static void doDisGroup(String groupId,
                                  final CallbackContext callbackcontext) {
        ECGroupManager manager = ECDevice.getECGroupManager();
        // deleteGroup dissolves the whole group, unlike doDeleteGroupMember, which removes one
        // member. The reply has the same payload-free shape as quitting.
        manager.deleteGroup(groupId, new ECGroupManager.OnDeleteGroupListener() {// 解散群组监听
            @Override
            public void onDeleteGroupComplete(ECError error, String groupId) {
                if (error.errorCode == 200) {
                    Log.i("IMGroupHelper", "解散群组/谈论组成功~");
                    IMKitUtils.sendResultStateToJS(callbackcontext);
                } else {
                    Log.e("IMGroupHelper", "解散群组/谈论组失败, errorCode="
                            + error.errorCode);
                    IMKitUtils.sendErrorCodeToJS(error.errorCode,
                            callbackcontext);
                }
            }
        });
    }

    /**
     * 查询群组成员
     *
     * @param groupId 群组/讨论组Id
     */
    public static void doQueryGroupMembers(String groupId,
                                           final CallbackContext callbackcontext) {
        ECGroupManager manager = ECDevice.getECGroupManager();
        // Members are fetched by groupId alone. The full list returned is converted in one pass by
        // dealSDKGroupMembersData.
        manager.queryGroupMembers(groupId,
                new ECGroupManager.OnQueryGroupMembersListener() {

                    @Override
                    public void onQueryGroupMembersComplete(ECError error,
                                                            List<ECGroupMember> members) {
                        // A null member list with code 200 takes the failure path, like the group
                        // list queries above.
                        if (error.errorCode == 200
                                && members != null) {
                            Log.i("IMGroupHelper", "查询群/讨论组成员成功~");
                            // 转换群组成员数据
                            dealSDKGroupMembersData(members, callbackcontext);
                        } else {
                            Log.e("IMGroupHelper",
                                    "查询群/讨论组成员失败 , errorCode="
                                            + error.errorCode);
                            IMKitUtils.sendErrorCodeToJS(error.errorCode,
                                    callbackcontext);
                        }
                    }
                });
    }

    /**
     * 转换SDK群组成员对象为标准JSON数组
     *
     * @param list            群组成员列表
     * @param callbackcontext 回调函数
     */
    private static void dealSDKGroupMembersData(List<ECGroupMember> list,
                                                CallbackContext callbackcontext) {
        // Keys here are "name" and "voipAccount". dealModifyGroupMember puts the same getters
        // under "displayName" and "member", so JavaScript receives two member shapes.
        JSONArray array = new JSONArray();
        for (ECGroupMember member : list) {
            JSONObject obj = new JSONObject();
            try {
                // 群成员名称
                obj.put("name", member.getDisplayName());
                // 群成员性别
                obj.put("sex", member.getSex());
                // 群成员所属国家地区
                obj.put("belong", member.getBelong());
                // 群成员角色
                obj.put("memberRole", member.getMemberRole());
                // 群成员备注
                obj.put("remark", member.getRemark());
                // 群成员电话号码
                obj.put("tel", member.getTel());
                // 用户帐号
                obj.put("voipAccount", member.getVoipAccount());
                // Same rule as the group converter: a member whose conversion throws is left out,
                // and the array with the remaining members is still sent.
                array.put(obj);
            } catch (JSONException e) {
                Log.e("IMGroupHelper",
                        "处理群组/讨论成员信息格式转换失败," + e.getMessage());
                e.printStackTrace();
            }
        }
        IMKitUtils.sendJsonArrDataToJS(array, callbackcontext);
    }

    /**
     * 申请加入群组请求
     *
     * @param groupId    群组id
     * @param member     成员
     * @param declare    申请入群声明
     * @param permission 群组加入权限
     */
    public static void doApplyJoinGroup(String groupId, String member,
                                        String declare, String permission,
                                        final CallbackContext callbackcontext) {
        ECGroupManager manager = ECDevice.getECGroupManager();
        // Only groupId and declare reach the SDK. The permission string is read later inside the
        // listener.
        manager.joinGroup(groupId, declare, new ECGroupManager.OnJoinGroupListener() {
            @Override
            public void onJoinGroupComplete(ECError error, String groupId) {
                // 590017 同样按申请成功处理
                if (error.errorCode == 200
                        || 590017 == error.errorCode) {
                    // "AUTO_JOIN" is compared exactly and case-sensitively. A null permission
                    // falls to the else branch because equals is called on the literal. Both
                    // branches send the same success state, so the difference shows only in the
                    // log, and JavaScript cannot tell 200 from 590017.
                    if ("AUTO_JOIN".equals(permission)) {
                        Log.i("IMGroupHelper", "申请加入群组成功，无需验证~");
                        IMKitUtils.sendResultStateToJS(callbackcontext);
                    } else {
                        Log.i("IMGroupHelper", "申请加入群组成功，等待管理员审核~");
                        IMKitUtils.sendResultStateToJS(callbackcontext);
                    }
                } else {
                    Log.e("IMGroupHelper",
                            "申请加入群组失败, errorCode=" + error.errorCode);
                    IMKitUtils.sendErrorCodeToJS(error.errorCode,
                            callbackcontext);
                }
            }
        });
    }

    /**
     * 邀请加入群组
     *
     * @param groupId        群组id
     * @param declare        声明入群时可调
     * @param members        讨论组成员,可调
     * @param invitationMode 邀请加入方式
     */
    public static void doInviteJoinGroup(String groupId, String declare,
                                         String[] members,
                                         final ECGroupManager.InvitationMode invitationMode,
                                         final CallbackContext callbackcontext) {
        ECGroupManager manager = ECDevice.getECGroupManager();
        // invitationMode is declared final so that the anonymous listener can read it after the
        // asynchronous call returns.
        manager.inviteJoinGroup(groupId, declare, members, invitationMode,
                new ECGroupManager.OnInviteJoinGroupListener() {
                    @Override
                    public void onInviteJoinGroupComplete(ECError error,
                                                          String groupId,
                                                          String[] groupMembers) {
                        if (error.errorCode == 200) {
                            // FORCE_PULL and any other mode, null included, send the same success
                            // state. The mode only changes which log message is written.
                            if (ECGroupManager.InvitationMode.FORCE_PULL
                                    .equals(invitationMode)) {
                                Log.i("IMGroupHelper", "邀请加入群组成功，无需被邀请人验证~");
                                IMKitUtils.sendResultStateToJS(callbackcontext);
                            } else {
                                Log.i("IMGroupHelper", "邀请加入群组成功，等待被邀请人验证~");
                                IMKitUtils.sendResultStateToJS(callbackcontext);
                            }
                        } else {
                            Log.e("IMGroupHelper",
                                    "邀请加入群组失败 , errorCode=" + error.errorCode);
                            IMKitUtils.sendErrorCodeToJS(error.errorCode,
                                    callbackcontext);
                        }
                    }
                });
    }

    /**
     * 将群组成员（T出）群组或讨论组
     *
     * @param groupId 群组/讨论组Id
     * @param member  成员
     */
    public static void doDeleteGroupMember(String groupId, String member,
                                           final CallbackContext callbackcontext) {
        ECGroupManager manager = ECDevice.getECGroupManager();
        // Removes the single member account given, not a list. The echoed groupId and member are
        // logged nowhere and not sent back.
        manager.deleteGroupMember(groupId, member,
                new ECGroupManager.OnDeleteGroupMembersListener() {
                    @Override
                    public void onDeleteGroupMembersComplete(ECError error,
                                                             String groupId,
                                                             String member) {
                        if (error.errorCode == 200) {
                            Log.i("IMGroupHelper", "剔出群组/讨论组成员成功~");
                            IMKitUtils.sendResultStateToJS(callbackcontext);
                        } else {
                            Log.e("IMGroupHelper",
                                    "剔出群组/讨论组成员失败 , errorCode="
                                            + error.errorCode);
                            IMKitUtils.sendErrorCodeToJS(error.errorCode,
                                    callbackcontext);
                        }
                    }
                });
    }

    /**
     * 查询群组详情
     *
     * @param groupId 群组id
     */
    public static void doGetGroupDetail(String groupId,
                                        final CallbackContext callbackcontext) {
        ECGroupManager manager = ECDevice.getECGroupManager();
        // Uses the same converter as doCreateGroup and modifyGroupInfo, so all three deliver the
        // same set of keys.
        manager.getGroupDetail(groupId,
                new ECGroupManager.OnGetGroupDetailListener() {
                    @Override
                    public void onGetGroupDetailComplete(ECError error,
                                                         ECGroup group) {
                        if (error.errorCode == 200) {
                            Log.i("IMGroupHelper", "查询群组/讨论组详情成功~ ");
                            dealGroupTransfromInfo(group, callbackcontext);
                        } else {
                            Log.e("IMGroupHelper",
                                    "查询群组/讨论组详情失败 , errorCode="
                                            + error.errorCode);
                            IMKitUtils.sendErrorCodeToJS(error.errorCode,
                                    callbackcontext);
                        }
                    }
                });
    }

    /**
     * 群组成员禁言
     *
     * @param groupId  群组/讨论组Id
     * @param member   成员
     * @param isBan    是否禁言
     */
    public static void doForbidGroupMemberSpeak(String groupId,
                                                String member,
                                                boolean isBan,
                                                final CallbackContext callbackcontext) {
        ECGroupManager manager = ECDevice.getECGroupManager();
        // isBan true maps to PROHIBIT_SPEAK and false maps to ENABLE_SPEAK. The same method both
        // imposes and lifts a ban on speaking.
        manager.forbidMemberSpeakStatus(groupId, member,
                isBan ? ECGroupManager.ESpeakStatus.PROHIBIT_SPEAK : ECGroupManager.ESpeakStatus.ENABLE_SPEAK,
                new ECGroupManager.OnForbidMemberSpeakStatusListener() {

                    @Override
                    public void onForbidMemberSpeakStatusComplete(ECError error, String groupId, String member) {
                        if (error.errorCode == 200) {
                            Log.i("IMGroupHelper", "设置群组/讨论组成员禁言成功~ ");
                            IMKitUtils.sendResultStateToJS(callbackcontext);
                        } else {
                            Log.e("IMGroupHelper",
                                    "设置群组/讨论组成员禁言失败~, errorCode="
                                            + error.errorCode);
                            IMKitUtils.sendErrorCodeToJS(error.errorCode,
                                    callbackcontext);
                        }

                    }
                });
    }

    /**
     * 处理群组申请加入请求
     *
     * @param groupId    群组id
     * @param member     申请人账号
     * @param ecAckType 操作类型
     */
    public static void doDealAskJoinGroupRequest(String groupId,
                                                 String member,
                                                 ECAckType ecAckType,
                                                 final CallbackContext callbackcontext) {
        // 获取到ECGroupManager对象
        ECGroupManager manager = ECDevice.getECGroupManager();
        // The argument order is groupId, member, ackType. ackInviteJoinGroupRequest takes ackType
        // before member, so the two calls are not interchangeable.
        manager.ackJoinGroupRequest(groupId, member, ecAckType,
                new ECGroupManager.OnAckJoinGroupRequestListener() {
                    @Override
                    public void onAckJoinGroupRequestComplete(ECError error,
                                                              String groupId,
                                                              String member) {
                        if (error.errorCode == 200) {
                            Log.i("IMGroupHelper", "回复群组申请成功");
                            JSONObject obj = new JSONObject();
                            try {
                                // The listener parameters shadow the method arguments. The JSON
                                // therefore carries the groupId and member echoed by the SDK
                                // reply.
                                obj.put("groupId", groupId);
                                obj.put("member", member);
                                // A null callbackcontext suppresses only the success reply. The
                                // error branch below passes callbackcontext to sendErrorCodeToJS
                                // without that check.
                                if (callbackcontext != null) {
                                    IMKitUtils.sendJsonObjDataToJS(obj, callbackcontext);
                                }
                            } catch (JSONException e) {
                                // When a put throws, the exception is only printed, and JavaScript
                                // receives no reply for this request.
                                e.printStackTrace();
                            }
                        } else {
                            Log.e("IMGroupHelper", "回复群组申请失败，errorCode=" + error.errorCode);
                            IMKitUtils.sendErrorCodeToJS(error.errorCode, callbackcontext);
                        }
                    }
                });

    }

    /**
     * 处理群组邀请请求
     *
     * @param groupId    群组id
     * @param member     被邀请人账号
     * @param ecAckType 操作类型
     */
    public static void doDealInviteJoinGroupRequest(String groupId,
                                                    String member,
                                                    ECAckType ecAckType,
                                                    final CallbackContext callbackcontext) {
        // 获取到ECGroupManager对象
        ECGroupManager manager = ECDevice.getECGroupManager();
        // Replies to an invitation the current user received. ackType sits before member here,
        // unlike the join-request acknowledgement above.
        manager.ackInviteJoinGroupRequest(groupId, ecAckType, member,
                new ECGroupManager.OnAckInviteJoinGroupRequestListener() {
                    @Override
                    public void onAckInviteJoinGroupRequestComplete(ECError error,
                                                                    String groupId) {
                        if (error.errorCode == 200) {
                            Log.i("IMGroupHelper", "回复群组邀请成功");
                            JSONObject obj = new JSONObject();
                            try {
                                obj.put("groupId", groupId);
                                // This listener returns only groupId, so member comes from the
                                // method argument captured by the anonymous class. groupId is the
                                // value echoed by the SDK.
                                obj.put("member", member);
                                if (callbackcontext != null) {
                                    IMKitUtils.sendJsonObjDataToJS(obj, callbackcontext);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            Log.e("IMGroupHelper", "回复群组邀请失败，errorCode=" + error.errorCode);
                            IMKitUtils.sendErrorCodeToJS(error.errorCode, callbackcontext);
                        }
                    }
                });
    }

    /**
     * 修改讨论组信息
     *
     * @param ecGroup 修改信息
     */
    public static void modifyGroupInfo(ECGroup ecGroup,
                                       final CallbackContext callbackcontext) {
        // 获取到ECGroupManager对象
        ECGroupManager manager = ECDevice.getECGroupManager();
        // The listener's ecGroup parameter shadows the argument. The object converted is the SDK
        // reply, not the modifications that were submitted.
        manager.modifyGroup(ecGroup, new ECGroupManager.OnModifyGroupListener() {
            @Override
            public void onModifyGroupComplete(ECError ecError, ECGroup ecGroup) {
                // 结果回调
                if (ecError.errorCode == 200) {
                    dealGroupTransfromInfo(ecGroup, callbackcontext);
                    Log.i("IMGroupHelper", "修改群组信息成功~");
                } else {
                    Log.e("IMGroupHelper", "修改群组信息失败，errorCode="
                            + ecError.errorCode);
                    IMKitUtils.sendErrorCodeToJS(ecError.errorCode,
                            callbackcontext);
                }
            }
        });
    }

    /**
     * 处理群组返回信息,转换为json对象
     *
     * @param ecGroup         群组信息
     * @param callbackcontext 回调函数
     */
    public static void dealGroupTransfromInfo(ECGroup ecGroup,
                                              final CallbackContext callbackcontext) {
        // Shared by doCreateGroup, doGetGroupDetail and modifyGroupInfo. It writes the same keys
        // as dealSDKGroupData, so JavaScript can treat a single group and a list entry alike.
        JSONObject obj = new JSONObject();
        try {
            // 群组申明
            obj.put("groupDeclare", ecGroup.getDeclare());
            // 群组范围
            obj.put("groupScope", ecGroup.getScope().ordinal());
            // 群组权限
            obj.put("groupPermission", ecGroup.getPermission().ordinal());
            // 群主
            obj.put("groupOwner", ecGroup.getOwner());
            // 是否为讨论组
            obj.put("groupIsDiscuss", ecGroup.isDiscuss());
            // 是否开启群组消息通知
            obj.put("groupIsNotice", ecGroup.isNotice());
            // 群组/讨论组规模
            obj.put("groupCount", ecGroup.getCount());
            // 群组/讨论组ID
            obj.put("groupId", ecGroup.getGroupId());
            // 群组/讨论组类型
            obj.put("groupType", ecGroup.getGroupType());
            // 所在城市
            obj.put("groupCity", ecGroup.getCity());
            // 创建时间
            obj.put("groupDateCreated", ecGroup.getDateCreated());
            obj.put("groupDomain", ecGroup.getGroupDomain());
            // 群组/讨论组名称
            obj.put("groupName", ecGroup.getName());
            // 所属省份
            obj.put("groupProvince", ecGroup.getProvince());
            // The object is fully built before this check, and a null callbackcontext then skips
            // the send. On a JSONException nothing is sent at all, whereas the list converter
            // still sends the entries that did convert.
            if (callbackcontext != null)
                IMKitUtils.sendJsonObjDataToJS(obj, callbackcontext);
        } catch (JSONException e) {
            Log.e("IMGroupHelper", "处理群组/讨论组信息失败 , e=" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 修改群组成员信息
     *
     * @param groupMember 群组成员信息
     */
    public static void dealModifyGroupMember(ECGroupMember groupMember,
                                             final CallbackContext callbackcontext) {
        ECGroupManager manager = ECDevice.getECGroupManager();
        // modifyMemberCard updates one member's card. The listener converts the member returned by
        // the SDK, which shadows the argument.
        manager.modifyMemberCard(groupMember, new ECGroupManager.OnModifyMemberCardListener() {

            @Override
            public void onModifyMemberCardComplete(ECError ecError, ECGroupMember groupMember) {
                if (ecError.errorCode == 200) {
                    // Keys here differ from dealSDKGroupMembersData: the display name is
                    // "displayName" instead of "name", and the account is "member" instead of
                    // "voipAccount".
                    JSONObject obj = new JSONObject();
                    try {
                        // 成员性别
                        obj.put("sex", groupMember.getSex());
                        // 所属国家地区
                        obj.put("belong", groupMember.getBelong());
                        // 群成员名称
                        obj.put("displayName", groupMember.getDisplayName());
                        // 备注
                        obj.put("remark", groupMember.getRemark());
                        // 电话号码
                        obj.put("tel", groupMember.getTel());
                        // 成员角色
                        obj.put("memberRole", groupMember.getMemberRole());
                        // 帐号
                        obj.put("member", groupMember.getVoipAccount());
                        // A null callbackcontext skips only this success reply. The error branch
                        // still passes it to sendErrorCodeToJS.
                        if (callbackcontext != null)
                            IMKitUtils.sendJsonObjDataToJS(obj, callbackcontext);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Logged as success even if building the JSON threw and no reply was sent.
                    Log.i("IMGroupHelper", "修改群组/讨论组成员信息成功~");
                } else {
                    Log.e("IMGroupHelper", "修改群组/讨论组成员信息失败，errorCode="
                            + ecError.errorCode);
                    IMKitUtils.sendErrorCodeToJS(ecError.errorCode,
                            callbackcontext);
                }
            }
        });
    }
}
