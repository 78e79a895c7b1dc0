/*
 * Contract BleFactory uses to push events and fetch the current user.
 */
package com.fenvatia.blesdk.external;

public interface IBluetoothAppBridge
{
	public void notifyMessage(int action, BleResponse bleResult);
	
	public BleUserBase getCurrentUser();
}
