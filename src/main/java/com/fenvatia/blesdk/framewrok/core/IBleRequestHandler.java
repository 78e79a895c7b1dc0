/*
 * Per-request GATT primitives, each taking a target address and returning a boolean;
 * AbstractClientBle leaves them to subclasses.
 */
package com.fenvatia.blesdk.framewrok.core;

public interface IBleRequestHandler {

    boolean readCharacteristic(String address, GattCharacteristicWrapper gattWrapper);

    boolean writeCharacteristic(String address, GattCharacteristicWrapper gattWrapper);

    boolean characteristicNotification(String address, GattCharacteristicWrapper gattWrapper);

    boolean connect(String address);

}
