/*
 * Builds the device registration request. It reads imei, sn and mac from DeviceInfo and gets the
 * client key from KeyManager. It signs a plain string of version, imei, sn and mac with that key,
 * then sends the same values and the signature. The response is parsed into SecureInfo and goes to
 * the listener, which is set up with initSecure before anything else. Unlike the payment requests,
 * this one has no nonce and no sign_type.
 */
package com.meizu.flyme.indpay.process.base.request;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.meizu.flyme.indpay.process.base.request.data.SecureInfo;
import com.meizu.flyme.indpay.process.base.request.entry.IPayRequest;
import com.meizu.flyme.indpay.process.base.request.entry.IRequestBuilderFactory;
import com.meizu.flyme.indpay.process.base.request.response.IndPayResponseListener;
import com.meizu.flyme.indpay.process.base.util.DeviceInfo;
import com.meizu.flyme.indpay.secure.KeyManager;
import com.meizu.flyme.indpay.secure.Signer;
import com.meizu.flyme.indpay.sign.ParamBuilder;

/**
 * 请求生成类， 实际请求密钥的请求
 */
public class SecureRequestManager extends BaseRequestManager {
    
    protected final static String SECURE_HOST = "https://pay-service.example";
    
    protected static final String SECURE_INIT_KEY = SECURE_HOST + "/api/device/register";
    
    public SecureRequestManager(Context context, IRequestBuilderFactory requestBuilderCreator) {
        super(context, requestBuilderCreator);
    }
    
    public IPayRequest initSignKey(IndPayResponseListener<SecureInfo> listener) {
        listener.initSecure(mContext);
        
        final String imei = DeviceInfo.getPhoneImei(mContext);
        final String sn = DeviceInfo.getPhoneSn(mContext);
        final String mac = DeviceInfo.getPhoneMAC(mContext);
        // The same client key does two jobs: it signs the plain string below, and it is sent in
        // the x_req_k header.
        final String pubKey = KeyManager.clientKey(mContext);
        
        // Only these four fields are signed; the x_req_k header is left out.
        String plain = ParamBuilder.getInstance()
                               .param("version", "1.0")
                               .param("imei", imei)
                               .param("sn", sn)
                               .param("mac", mac)
                               .build();
        
        String sign = Signer.sign(mContext, plain, pubKey);
        
        // The parameters listed here must match the signed fields above, or the signature will not
        // verify.
        return getRequestBuilder().setUrl(SECURE_INIT_KEY)
                       .setHeader("x_req_k", pubKey)
                       .setTypeToken(new TypeToken<SecureInfo>() {
                       })
                       .setListener(listener)
                       .addParam("version", "1.0")
                       .addParam("imei", imei)
                       .addParam("sn", sn)
                       .addParam("mac", mac)
                       .addParam("sign", sign)
                       .build();
    }
}
