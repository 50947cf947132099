/* Stand-in for the IM cloud SDK (not served): only the members the app calls. */
package com.yuntongxun.ecsdk.im;

/** A group or discussion. Group ids start with "g". */
public class ECGroup {
    public enum Scope {
        NONE, NORMAL, NORMAL_SENIOR, TEMP, VIP, VIP_SENIOR
    }

    public enum Permission {
        NONE, AUTO_JOIN, NEED_AUTH, PRIVATE
    }

    private String groupId;
    private String name;
    private String declare;
    private String owner;
    private boolean isDiscuss;
    private boolean isNotice = true;
    private Scope scope = Scope.NONE;
    private Permission permission = Permission.NONE;
    private int count;
    private int groupType;
    private String city = "";
    private String province = "";
    private String dateCreated;
    private String groupDomain = "";

    public ECGroup() {
    }

    public ECGroup(ECGroup other) {
        groupId = other.groupId;
        name = other.name;
        declare = other.declare;
        owner = other.owner;
        isDiscuss = other.isDiscuss;
        isNotice = other.isNotice;
        scope = other.scope;
        permission = other.permission;
        count = other.count;
        groupType = other.groupType;
        city = other.city;
        province = other.province;
        dateCreated = other.dateCreated;
        groupDomain = other.groupDomain;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDeclare() {
        return declare;
    }

    public void setDeclare(String declare) {
        this.declare = declare;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public boolean isDiscuss() {
        return isDiscuss;
    }

    public void setIsDiscuss(boolean isDiscuss) {
        this.isDiscuss = isDiscuss;
    }

    public boolean isNotice() {
        return isNotice;
    }

    public Scope getScope() {
        return scope;
    }

    public void setScope(Scope scope) {
        this.scope = scope;
    }

    public Permission getPermission() {
        return permission;
    }

    public void setPermission(Permission permission) {
        this.permission = permission;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getGroupType() {
        return groupType;
    }

    public String getCity() {
        return city;
    }

    public String getProvince() {
        return province;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(String dateCreated) {
        this.dateCreated = dateCreated;
    }

    public String getGroupDomain() {
        return groupDomain;
    }
}
