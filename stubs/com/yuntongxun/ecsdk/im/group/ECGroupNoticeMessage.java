/* Stand-in for the IM cloud SDK (not served): only the members the app calls. */
package com.yuntongxun.ecsdk.im.group;

/** A notice about a group; the app casts each type to its subclass. */
public class ECGroupNoticeMessage {
    public enum ECGroupMessageType {
        NONE, PROPOSE, INVITE, REMOVE_MEMBER, QUIT, DISMISS, JOIN, REPLY_JOIN, REPLY_INVITE, MODIFY_GROUP,
        CHANGE_ADMIN, CHANGE_MEMBER_ROLE
    }

    private final ECGroupMessageType type;
    private String groupId;
    private String groupName;
    private boolean isDiscuss;
    private String dateCreated;
    private String sender;
    private String msgId;

    protected ECGroupNoticeMessage(ECGroupMessageType type) {
        this.type = type;
    }

    /** Fills the fields every notice has. */
    public ECGroupNoticeMessage about(String groupId, String groupName, boolean isDiscuss, String sender,
            String msgId, String dateCreated) {
        this.groupId = groupId;
        this.groupName = groupName;
        this.isDiscuss = isDiscuss;
        this.sender = sender;
        this.msgId = msgId;
        this.dateCreated = dateCreated;
        return this;
    }

    public ECGroupMessageType getType() {
        return type;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public boolean isDiscuss() {
        return isDiscuss;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    /** The notice's sender: the group id. */
    public String getSender() {
        return sender;
    }

    public String getMsgId() {
        return msgId;
    }
}
