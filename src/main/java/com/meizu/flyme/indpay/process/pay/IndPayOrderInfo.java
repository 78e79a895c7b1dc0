/*
 * Display data for an order after prepay: total fee, subject and the offered payment types, each
 * with an icon and a name.
 */
package com.meizu.flyme.indpay.process.pay;

import java.util.List;

/**
 * Feature  预下单返回支持的支付方式的列表
 */
public class IndPayOrderInfo {
    public String total_fee;
    public String subject;
    public List<IndPayOrderPayType> payTypes;

    public static class IndPayOrderPayType {
        public String payType;
        public int icon;
        public String name;
    }
}
