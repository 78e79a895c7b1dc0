package com.meizu.account.pay;

/**
 * An order made by the app's own server: the signed order string the pay service checks, and the
 * title and amount it shows.
 */
public class OutTradeOrderInfo {
    private String mOrderInfo;
    private String mTitle;
    private String mAmount;

    public OutTradeOrderInfo(String orderInfo, String title, String amount) {
        mOrderInfo = orderInfo;
        mTitle = title;
        mAmount = amount;
    }

    public String getOrderInfo() {
        return mOrderInfo;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getAmount() {
        return mAmount;
    }
}
