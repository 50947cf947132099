/*
 * Keeps payment state in one shared instance that is created on first use. It holds the server
 * mode and test flag that CCPay.initConfig writes, the selected pay type, the card list and two
 * relative request paths. Every field is public and mutable, so each reader sees whatever the last
 * writer stored.
 */
package com.zalreria.ksrcb;

import java.util.List;
import java.util.Map;

/**
 * 服务交互返回的共享数据处理的单例类
 */
public class CCCache {
    public boolean isTestMode = false; //是否为测试模式
    public String unpayServerMode; // 交易服务，01测试，00生产

    public String wxAppId; //微信支付应用标识
    public String selectedPayType; // 支付类型

    public String getTrsParamsUrl = "proxy/at/proxy/Proxy/Process.json"; // 获取交易参数的url路径
    public String getTimeStamp = "proxy/at/plugins/Timestamp/Query.json"; // 获取时间戳的url路径

    private static CCCache ccCache = null;

    /**
     * 返回CCCache单例
     * @return CCCache 的实例
     */
    public static CCCache getInstance() {
        // The instance is created only on the first call. The field is private, so the same object
        // and its state stay in use for the rest of the process.
        if (null == ccCache) {
            ccCache = new CCCache();
            ccCache.wxAppId = null;
        }
        return ccCache;
    }


    public List<Map<String, Object>> globalCardList;// 卡列表

    /**
     * 获取卡列表
     *
     * @return 卡列表
     */
    public List<Map<String, Object>> getGlobalCardList() {
        return globalCardList;
    }

    /**
     * 设置卡列表
     *
     * @param globalCardList 卡列表
     */
    public void setGlobalCardList(List<Map<String, Object>> globalCardList) {
        this.globalCardList = globalCardList;
    }


}
