/*
 * Server base address, and the business code meaning the registered device is no longer valid.
 */
package com.meizu.flyme.indpay.process.pay.sdk;

public class IndPayServerConstants {
    public static final String SERVER_HOST = "https://pay-server.example";

    public static final int SERVER_CODE_INVALIDATE_SERVER_DEVICE_INFO = 21001;
}
