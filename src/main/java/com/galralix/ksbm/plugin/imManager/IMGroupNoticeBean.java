/*
 * Holds one group notice as plain fields so it can be turned into JSON for the page. Only msgType
 * is set by the constructor. Every other field keeps its default (null strings, false, 0) until a
 * setter fills it. Getters return whatever was last stored, with no checks.
 */
package com.galralix.ksbm.plugin.imManager;

/**
 * 群组通知，转成 JSON 给页面
 */
public class IMGroupNoticeBean {
    /**
     * Kind of notice; it is fixed at construction but can still be replaced through setMsgType.
     */
    private int msgType;
    private String msgId;
    private String groupId;
    private String groupName;
    private String sender;
    private String member;
    private String nickName;
    private String admin;
    private String declared;
    private String dateCreate;
    /**
     * Stays false unless setDiscuss is called, so a notice that never sets it reports discuss as
     * false.
     */
    private boolean discuss;
    /**
     * Kept as an int rather than a boolean; it is 0 until setConfirm is called, and no range is
     * checked here.
     */
    private int confirm;

    /**
     * This is the only constructor, so every instance must be created with a message type; there
     * is no no-argument form.
     */
    public IMGroupNoticeBean(int msgType) {
        this.msgType = msgType;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getMember() {
        return member;
    }

    public void setMember(String member) {
        this.member = member;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getAdmin() {
        return admin;
    }

    public void setAdmin(String admin) {
        this.admin = admin;
    }

    public String getDeclared() {
        return declared;
    }

    public void setDeclared(String declared) {
        this.declared = declared;
    }

    public String getDateCreate() {
        return dateCreate;
    }

    public void setDateCreate(String dateCreate) {
        this.dateCreate = dateCreate;
    }

    public boolean isDiscuss() {
        return discuss;
    }

    public void setDiscuss(boolean discuss) {
        this.discuss = discuss;
    }

    public int getConfirm() {
        return confirm;
    }

    public void setConfirm(int confirm) {
        this.confirm = confirm;
    }
}
