/*
 * Builds the two payment requests: checking a prepay order and paying a trade. Each method reads
 * the device identifiers and builds a plain string of its parameters with ParamBuilder. It signs
 * that string with the client sign key from ServerDeviceInfo, then puts the same values, plus
 * sign_type and sign, on a builder from the factory. The response is parsed into OrderInfo or
 * IndPayInfo. Either method returns null when the device data is missing, and the caller has to
 * handle that null instead of a request.
 */
package com.meizu.flyme.indpay.process.base.request;

import android.content.Context;
import android.os.Build;

import com.google.gson.reflect.TypeToken;
import com.meizu.flyme.indpay.process.base.request.data.IndPayInfo;
import com.meizu.flyme.indpay.process.base.request.data.OrderInfo;
import com.meizu.flyme.indpay.process.base.request.entry.IPayRequest;
import com.meizu.flyme.indpay.process.base.request.entry.IPayRequestBuilder;
import com.meizu.flyme.indpay.process.base.request.entry.IRequestBuilderFactory;
import com.meizu.flyme.indpay.process.base.request.response.IndPayResponseListener;
import com.meizu.flyme.indpay.process.base.util.DeviceInfo;
import com.meizu.flyme.indpay.process.base.util.DeviceInfoHelper;
import com.meizu.flyme.indpay.process.base.util.MD5Util;
import com.meizu.flyme.indpay.process.base.util.PackageHelper;
import com.meizu.flyme.indpay.secure.Signer;
import com.meizu.flyme.indpay.sign.ParamBuilder;
import com.meizu.flyme.indpay.storage.ServerDeviceInfo;
import com.meizu.flyme.indpay.storage.StorageManager;

import java.security.SecureRandom;

/**
 * 请求生成类， 实际业务数据的请求
 */
public class IndPayRequestManager extends BaseRequestManager {
    private final static String TAG = "IndPayRequestManager";
    
    protected final static String ORDER_HOST = "https://pay-service.example";
    
    protected static final String ORDER_CHECK = ORDER_HOST + "/api/trade/check_prepay_id";
    
    protected static final String ORDER_DO_PAY = ORDER_HOST + "/oauth/trade/do_pay";
    
    /**
     * One shared SecureRandom seeds every nonce, so the two kinds of request draw from the same
     * generator.
     */
    private static final SecureRandom NONCE_RANDOM = new SecureRandom();
    
    public IndPayRequestManager(Context context, IRequestBuilderFactory requestBuilderCreator) {
        super(context, requestBuilderCreator);
    }
    
    /**
     * The caller passes in serverDeviceInfo, and it is not checked for null here; pay instead
     * loads it from storage itself.
     */
    public IPayRequest checkOrder(String prepayId, ServerDeviceInfo serverDeviceInfo,
            String ticket, IndPayResponseListener<OrderInfo> listener) {
        // initSecure runs first, so the listener is set up even when the method returns null just
        // below.
        listener.initSecure(mContext);
        
        DeviceInfoHelper.DeviceInfoData deviceInfoData = DeviceInfoHelper.getDeviceInfoData(mContext);
        if (deviceInfoData == null) {
            return null;
        }
        
        // The nonce goes into both the signed plain string and the sent parameters. The server can
        // only recompute a matching signature if both hold the same value, so it is generated once
        // here.
        final String nonce = getSignNonce();
        
        // The keys and values here must stay the same as the addParam calls below. If a field is
        // added to one list but not the other, the signature no longer matches what is sent.
        String plain = ParamBuilder.getInstance()
                               .param("version", "1.0")
                               .param("prepay_id_data", prepayId)
                               .param("device_ticket", ticket)
                               .param("device_id", serverDeviceInfo.getDid())
                               .param("imei", deviceInfoData.imei)
                               .param("sn", deviceInfoData.sn)
                               .param("mac", deviceInfoData.mac)
                               .param("sign_nonce", nonce)
                               .build();
        
        String sign = Signer.sign(mContext, plain, serverDeviceInfo.getClientSignKey());
        
        // sign_type and sign are sent with the request but are not part of the signed plain
        // string.
        return getRequestBuilder().setUrl(ORDER_CHECK)
                       .setTypeToken(new TypeToken<OrderInfo>() {
                       })
                       .setListener(listener)
                       .addParam("version", "1.0")
                       .addParam("prepay_id_data", prepayId)
                       .addParam("device_ticket", ticket)
                       .addParam("device_id", serverDeviceInfo.getDid())
                       .addParam("imei", deviceInfoData.imei)
                       .addParam("sn", deviceInfoData.sn)
                       .addParam("mac", deviceInfoData.mac)
                       .addParam("sign_nonce", nonce)
                       
                       .addParam("sign_type", "md5")
                       .addParam("sign", sign)
                       .build();
    }
    
    /**
     * This works like checkOrder, but it adds trade_no and pay_channel and reads ServerDeviceInfo
     * from StorageManager instead of taking it as an argument.
     */
    public IPayRequest pay(String tradeNo, String payChannel, String ticket,
            IndPayResponseListener<IndPayInfo> listener) {
        listener.initSecure(mContext);
        
        DeviceInfoHelper.DeviceInfoData deviceInfoData = DeviceInfoHelper.getDeviceInfoData(mContext);
        
        ServerDeviceInfo serverDeviceInfo = StorageManager.getServerDeviceInfo(mContext);
        
        // Both lookups happen before this check, and a null from either one stops the method
        // before anything is signed.
        if (serverDeviceInfo == null || deviceInfoData == null) {
            return null;
        }
        
        final String nonce = getSignNonce();
        
        String plain = ParamBuilder.getInstance()
                               .param("version", "1.0")
                               .param("trade_no", tradeNo)
                               .param("pay_channel", payChannel)
                               .param("device_ticket", ticket)
                               .param("device_id", serverDeviceInfo.getDid())
                               .param("imei", deviceInfoData.imei)
                               .param("sn", deviceInfoData.sn)
                               .param("mac", deviceInfoData.mac)
                               .param("sign_nonce", nonce)
                               .build();
        
        String sign = Signer.sign(mContext, plain, serverDeviceInfo.getClientSignKey());
        
        return getRequestBuilder().setUrl(ORDER_DO_PAY)
                       .setTypeToken(new TypeToken<IndPayInfo>() {
                       })
                       .setListener(listener)
                       .setHeader("flyme_version", Build.DISPLAY)
                       .setHeader("app_version", PackageHelper.getMyVersion(mContext))
                       .setHeader("app_pkg", mContext.getPackageName())
                       .setHeader("device_model", Build.MODEL)
                       .setHeader("imsi", DeviceInfo.getPhoneIMSI(mContext))
                       .addParam("version", "1.0")
                       .addParam("trade_no", tradeNo)
                       .addParam("pay_channel", payChannel)
                       .addParam("device_ticket", ticket)
                       .addParam("device_id", serverDeviceInfo.getDid())
                       .addParam("imei", deviceInfoData.imei)
                       .addParam("sn", deviceInfoData.sn)
                       .addParam("mac", deviceInfoData.mac)
                       .addParam("sign_nonce", nonce)
                       
                       .addParam("sign_type", "md5")
                       .addParam("sign", sign)
                       .build();
    }
    
    /**
     * A random long, for example 42, is turned into its decimal text "42" and then MD5-encoded as
     * UTF-8, so each call gives a fresh nonce.
     */
    private String getSignNonce() {
        return MD5Util.MD5Encode(String.valueOf(NONCE_RANDOM.nextLong()), "UTF-8");
    }
}
