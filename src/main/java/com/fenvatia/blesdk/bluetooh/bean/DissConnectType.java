package com.fenvatia.blesdk.bluetooh.bean;

/**
 * Why a connection is closed. The value travels with the disconnect broadcast as its DISSTYPE
 * extra (-1 there means "none", 5 marks a failed characteristic lookup).
 */
public enum DissConnectType {
	DISSTYPE_TIMEOUT(1),
	DISSTYPE_BACKGROUND(2),
	DISSTYPE_LOGOUT(3),
	DISSTYPE_SERVICEDESTORY(4);

	private final int val;

	DissConnectType(int val) {
		this.val = val;
	}

	public int getVal() {
		return val;
	}
}
