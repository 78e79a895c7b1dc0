/*
 * Holds the order-check response. It verifies the signature over the order fields with the stored
 * client sign key. It can also turn the order into the IndPayOrderInfo form that is shown on
 * screen.
 */
package com.meizu.flyme.indpay.process.base.request.data;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.meizu.flyme.indpay.process.pay.IndPayOrderInfo;
import com.meizu.flyme.indpay.process.pay.sdk.IParamsCheck;
import com.meizu.flyme.indpay.secure.Signer;
import com.meizu.flyme.indpay.sign.ParamBuilder;
import com.meizu.flyme.indpay.storage.ServerDeviceInfo;
import com.meizu.flyme.indpay.storage.StorageManager;

import java.util.ArrayList;
import java.util.List;

public class OrderInfo implements IParamsCheck {
    
    public String subject;
    
    public String total_fee;
    
    public String trade_no;
    
    public List<PayChannel> support_pay_channels;
    
    public String sign_nonce;
    
    public String sign;
    
    public void checkParams(Context context, CheckResult checker) {
        ServerDeviceInfo serverDeviceInfo = StorageManager.getServerDeviceInfo(context);
        
        // If there is no stored device info or its key is empty, verification is skipped and the
        // result is false.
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
        Gson gson = new Gson();
        // A missing channel list is replaced with an empty list, so it serializes as "[]" instead
        // of null. This also changes the field itself.
        if (support_pay_channels == null) {
            support_pay_channels = new ArrayList<PayChannel>();
        }
        
        // The channel list is signed as one JSON string. Gson's field order and formatting must
        // therefore match the text the server signed.
        String channels = gson.toJson(support_pay_channels);
        
        return ParamBuilder.getInstance()
                       .param("subject", subject)
                       .param("total_fee", total_fee)
                       .param("trade_no", trade_no)
                       .param("sign_nonce", sign_nonce)
                       .param("support_pay_channels", channels)
                       .build();
        
    }
    
    /**
     * Each channel becomes a pay type with icon 0 and its channel_id as text, so channel_id 3
     * becomes "3". If the list is null or empty, payTypes is an empty list rather than null.
     */
    public IndPayOrderInfo toDisplsyOrder() {
        IndPayOrderInfo mDisplayOrderInfo = new IndPayOrderInfo();
        mDisplayOrderInfo.subject = subject;
        mDisplayOrderInfo.total_fee = total_fee;
        
        mDisplayOrderInfo.payTypes = new ArrayList<>();
        if (support_pay_channels != null && support_pay_channels.size() > 0) {
            for (PayChannel channel : support_pay_channels) {
                IndPayOrderInfo.IndPayOrderPayType payType = new IndPayOrderInfo.IndPayOrderPayType();
                payType.icon = 0;
                payType.name = channel.name;
                payType.payType = String.valueOf(channel.channel_id);
                
                mDisplayOrderInfo.payTypes.add(payType);
            }
        }
        return mDisplayOrderInfo;
    }
    
}
