package com.fenvatia.blesdk.common;

/**
 * What the scale does with the user frame it receives (byte 3 of the frame).
 */
public enum EnumBleUserOpt {
	USER_ADD_OR_UPDATE((byte) 0x01),
	USER_ADD_OR_QUERY((byte) 0x02),
	USER_DELETE((byte) 0x03);

	private final byte val;

	EnumBleUserOpt(byte val) {
		this.val = val;
	}

	public byte getVal() {
		return val;
	}
}
