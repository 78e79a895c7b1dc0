/*
 * Maps the third-party payment channel ids reported by the server onto the unified third-party
 * payment types used for Android payment. Each constant pairs a channel id with a ThirdPartyType,
 * and fromChannelInfo uses those pairs to keep only the channels this platform can handle.
 */
package com.meizu.flyme.indpay.process.pay.type;

import com.meizu.flyme.indpay.process.base.request.data.PayChannel;
import com.meizu.pay.channel.thirdparty.ThirdPartyType;

import java.util.ArrayList;
import java.util.List;

/**
 * 对于Android第三方支付type
 *
 */
public enum IndPayType {
    EXT_NOWPAY_WX(35, ThirdPartyType.NOWPAY_WX),
    EXT_TENCENT_WX(32, ThirdPartyType.TENCENT_WX),
    EXT_ALIPAY(11, ThirdPartyType.ALIPAY),
    /**
     * Shares ThirdPartyType.ALIPAY with EXT_ALIPAY and differs only by channel id, so two
     * constants can lead to the same third-party type.
     */
    EXT_ALIPAY_WAP(13, ThirdPartyType.ALIPAY),
    ;

    /**
     * 第三方渠道id
     */
    private int mChannelId; 

    /**
     * 统一第三方类型
     */
    private ThirdPartyType mThirdPartyType; 


    private IndPayType(int channelId, ThirdPartyType thirdPartyType) {
        this.mChannelId = channelId;
        this.mThirdPartyType = thirdPartyType;
    }

    public int getChannelId() {
        return  this.mChannelId;
    }

    public ThirdPartyType getThirdPartyType() {
        return this.mThirdPartyType;
    }

    /**
     * 从pay channel列表中,转换对应独立账号平台支持的type
     */
    public static final List<IndPayType> fromChannelInfo(List<PayChannel> channels) {
        // A null or empty channel list yields an empty list, never null.
        List<IndPayType> types = new ArrayList<IndPayType>();
        if (channels != null && channels.size() > 0) {
            for (PayChannel channel : channels) {
                // Each channel is checked against every constant. Ids with no match are dropped,
                // output order follows the input, and a repeated id is added again. For ids 11,
                // 99, 32 the result is [EXT_ALIPAY, EXT_TENCENT_WX].
                for (IndPayType type : IndPayType.values()) {
                    if (type.getChannelId() == channel.channel_id) {
                        types.add(type);
                    }
                }
            }
        }
        return types;
    }
}
