/*
 * One payment channel from an order response: a numeric channel id and its name.
 */
package com.meizu.flyme.indpay.process.base.request.data;

public class PayChannel {
    public int channel_id;

    public String name;
}
