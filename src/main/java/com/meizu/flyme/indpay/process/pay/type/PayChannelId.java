/*
 * Holds the numeric pay channel ids and a lookup from channel id to IndPayType. The map is built
 * once while the class initializes and is then read by getExtPayType.
 */
package com.meizu.flyme.indpay.process.pay.type;

import java.util.HashMap;
import java.util.Map;

public class PayChannelId {
    public static final int CHANNEL_COUPON = 100;
    public static final int CHANNEL_ALIPAY = 11;
    public static final int CHANNEL_ALIPAY_WAP = 13;
    public static final int CHANNEL_NOWPAY_WX = 35;
    public static final int CHANNEL_TENCENT_WX = 32;
    
    /**
     * Filled by createMap when the class is first loaded, so lookups never see an empty map.
     */
    public static final Map<Integer, IndPayType> sChannelToExtPayType = PayChannelId.createMap();
    
    public static Map<Integer, IndPayType> createMap() {
        Map<Integer, IndPayType> ret = new HashMap<Integer, IndPayType>();
        ret.put(CHANNEL_ALIPAY, IndPayType.EXT_ALIPAY);
        ret.put(CHANNEL_ALIPAY_WAP, IndPayType.EXT_ALIPAY_WAP);
        ret.put(CHANNEL_NOWPAY_WX, IndPayType.EXT_NOWPAY_WX);
        ret.put(CHANNEL_TENCENT_WX, IndPayType.EXT_TENCENT_WX);
        return ret;
    }
    
    /**
     * Returns null for any id not put in by createMap, including CHANNEL_COUPON (100). The int
     * argument is boxed to look up the Integer key.
     */
    public static IndPayType getExtPayType(int channelId) {
        return PayChannelId.sChannelToExtPayType.get(channelId);
    }
}
