/*
 * Holds the device registration response. Its signature over device_id and device_key is checked
 * with the KeyManager client key.
 */
package com.meizu.flyme.indpay.process.base.request.data;

import android.content.Context;

import com.meizu.flyme.indpay.process.pay.sdk.IParamsCheck;
import com.meizu.flyme.indpay.secure.KeyManager;
import com.meizu.flyme.indpay.secure.Signer;
import com.meizu.flyme.indpay.sign.ParamBuilder;

public class SecureInfo implements IParamsCheck {
    
    public String device_id;
    
    public String device_key;
    
    public String sign;
    
    public void checkParams(Context context, CheckResult checker) {
        // This check uses the same client key that initSignKey signed with, not the stored
        // ServerDeviceInfo key that the other responses use.
        boolean result = Signer.checkSign(context, transToBaseStr(), sign,
                KeyManager.clientKey(context));
        checker.onResult(result);
    }
    
    @Override
    public String transToBaseStr() {
        // The sign field is not part of the string being verified.
        return ParamBuilder.getInstance()
                       .param("device_id", device_id)
                       .param("device_key", device_key)
                       .build();
    }
}
