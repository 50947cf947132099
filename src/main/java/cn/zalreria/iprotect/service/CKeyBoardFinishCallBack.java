package cn.zalreria.iprotect.service;

/**
 * 安全键盘完成键回调
 */
public interface CKeyBoardFinishCallBack {
    /**
     * @return false 时键盘保持打开
     */
    boolean onFinish();
}
