package com.fenvatia.blesdk.bluetooh;

/** 
 * 蓝牙业务适配器接口
 *
 */
interface IBleBussinessAdatper {
    
    /**
     * 获取重发休眠时间，如果有超时请求，则重试的时间间隔
     * @return 间隔毫秒数
     */
    int getResendSleepTime();
    
    /**
     * 是否需要重发
     * @return true为需要重发 ； false是不需要重发
     */
    boolean isResend();
    
    /**
     * 获取需要发送的次数
     * @return 重发次数
     */
    int getResendTimes();
    
}
