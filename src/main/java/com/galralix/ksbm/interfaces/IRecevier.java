package com.galralix.ksbm.interfaces;

import com.galralix.ksbm.model.EnumType;

/**
 * @desc app 广播监听相关接口
 */
public interface IRecevier {
    //监听Home键广播
    public abstract void onHomeKeyPressed(EnumType.HOME_KEY_TYPE type);

    //监听网络状态广播
    public abstract void onNetStateChanged(boolean connected);

    //推送数据广播
    public abstract void onMsgReceive(String msg);
}
