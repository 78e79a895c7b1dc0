/*
 * Holds the pay response. It checks the response signature against the stored client sign key
 * before reporting a result to the CheckResult callback.
 */
package com.meizu.flyme.indpay.process.base.request.data;

import android.content.Context;
import android.text.TextUtils;

import com.meizu.flyme.indpay.process.pay.sdk.IParamsCheck;
import com.meizu.flyme.indpay.secure.Signer;
import com.meizu.flyme.indpay.sign.ParamBuilder;
import com.meizu.flyme.indpay.storage.ServerDeviceInfo;
import com.meizu.flyme.indpay.storage.StorageManager;

public class IndPayInfo implements IParamsCheck {
    
    public String third_pay_credentials;
    
    public String pay_channel;
    
    public String sign_nonce;
    
    public String sign;
    
    @Override
    public void checkParams(Context context, CheckResult checker) {
        ServerDeviceInfo serverDeviceInfo = StorageManager.getServerDeviceInfo(context);
        
        // If there is no stored device info or its key is empty, the check reports false and
        // Signer is never called.
        if (serverDeviceInfo == null || TextUtils.isEmpty(serverDeviceInfo.getClientSignKey())) {
            // 进行报错处理， 存储失败
            checker.onResult(false);
        } else {
            checker.onResult(
                    Signer.checkSign(context, transToBaseStr(), sign, serverDeviceInfo.getClientSignKey()));
        }
    }
    
    @Override
    public String transToBaseStr() {
        // Only these three fields are signed. The sign field is left out because it holds the
        // signature being verified.
        return ParamBuilder.getInstance()
                       .param("third_pay_credentials", third_pay_credentials)
                       .param("pay_channel", pay_channel)
                       .param("sign_nonce", sign_nonce)
                       .build();
    }
}
