/*
 * Holds one queued BLE operation: its type and target address and, for characteristic operations,
 * the characteristic and the value to write.
 */
package com.fenvatia.blesdk.framewrok.core;

public class BleRequest {

	public RequestType type;
	public String address;
	public GattCharacteristicWrapper characteristic;
	public String value;
	public int retryCount = 1;
	
	/**
	 * The ordinal is sent as EXTRA_REASON, so reordering these changes the numbers receivers see.
	 */
	public static enum FailReason {
		START_FAILED, // 启动请求失败
		TIMEOUT, // 请求超时
		RESULT_FAILED // 请求结果失败
	}
	
	public BleRequest(RequestType type, String address) {
		this.type = type;
		this.address = address;
	}
	
	public BleRequest(RequestType type, String address, GattCharacteristicWrapper characteristic) {
		this.type = type;
		this.address = address;
		this.characteristic = characteristic;
	}
	
	public BleRequest(RequestType type, String address, GattCharacteristicWrapper characteristic, String value) {
		this.type = type;
		this.address = address;
		this.characteristic = characteristic;
		this.value = value;
	}


	/**
	 * Two requests are equal when their type and address match, whatever their characteristic or
	 * value; address must be non-null on the object being called.
	 */
	@Override
	public boolean equals(Object o) {
		boolean value = false;
		if (o instanceof BleRequest) {
			BleRequest other = (BleRequest) o;
			if (type == other.type
					&& address.equals(other.address)) {
				value = true;
			}
		}
		return value;
	}
}
