package com.fenvatia.blesdk.framewrok.core;

/**
 * Ble 请求命名
 */
public enum RequestType {
	/**连接*/
    CONNECT_GATT, 
    /**设备服务*/
    DISCOVER_SERVICE,
    /**消息通知*/
    CHARACTERISTIC_NOTIFICATION, 
    /**消息订阅*/
    CHARACTERISTIC_INDICATION,
    /**读特征*/
    READ_CHARACTERISTIC,
    /**读描述*/
    READ_DESCRIPTOR,
    /**读RSSI*/
    READ_RSSI,
    /**写特征*/
    WRITE_CHARACTERISTIC,
    /**写描述*/
    WRITE_DESCRIPTOR,
    /**停止通知*/
    CHARACTERISTIC_STOP_NOTIFICATION
}
