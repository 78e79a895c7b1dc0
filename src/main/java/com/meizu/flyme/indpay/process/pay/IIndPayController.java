package com.meizu.flyme.indpay.process.pay;

import android.app.Activity;

/**
 * Feature 对外API的核心接口
 */
public interface IIndPayController {

    /**
     * 第一步：获取票据（已登录账号的身份验证），在下一步预下单时会用到。
     *
     * @return ticket
     */
    public String getTicket();

    /**
     * 第二步：初始化服务端设备信息、预下单直至获取支持的支付类型列表、账户信息等
     */
    public IProcessController pay(String prepayOrder, IPayListener payListener);

    /**
     * 第三步：用户选择支付类型、点击“立即支付”按钮后，回调该接口，传递用户选择的支付类型串
     *
     * 会主动调用微信或去启、服务端下单支付等流程
     */
    public IProcessController confirm(Activity payPage, String payType, IConfirmListener iConfirmListener);
}
