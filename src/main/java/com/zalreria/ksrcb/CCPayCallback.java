package com.zalreria.ksrcb;

import com.zalreria.ksrcb.entity.CCPayResult;

/**
 * 获取支付结果回调
 */
public interface CCPayCallback {
    /**
     * 返回支付结果
     * @param result 支付结果
     */
    void done(CCPayResult result);
}
