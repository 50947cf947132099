/* Stand-in for the IM cloud SDK (not served): only the members the app calls. */
package com.yuntongxun.ecsdk.im;

/** A member of a group and its card. Roles: 1 owner, 2 admin, 3 member. */
public class ECGroupMember {
    private String belong;
    private String voipAccount;
    private String displayName;
    private String remark;
    private String tel;
    private int sex;
    private int memberRole = 3;
    private boolean banned;

    public ECGroupMember() {
    }

    public ECGroupMember(ECGroupMember other) {
        belong = other.belong;
        voipAccount = other.voipAccount;
        displayName = other.displayName;
        remark = other.remark;
        tel = other.tel;
        sex = other.sex;
        memberRole = other.memberRole;
        banned = other.banned;
    }

    public String getBelong() {
        return belong;
    }

    public void setBelong(String belong) {
        this.belong = belong;
    }

    public String getVoipAccount() {
        return voipAccount;
    }

    public void setVoipAccount(String voipAccount) {
        this.voipAccount = voipAccount;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public int getMemberRole() {
        return memberRole;
    }

    public void setMemberRole(int memberRole) {
        this.memberRole = memberRole;
    }

    public boolean isBanned() {
        return banned;
    }

    public void setBanned(boolean banned) {
        this.banned = banned;
    }
}
