package com.fenvatia.blesdk.external;

/**
 *
 * 支持的BLE包
 *
 */
public enum BLESDK {
	
	/** 不支持 */
	NOT_SUPPORTED,
	
	/** Android原生 */
	ANDROID,
	
	/** 三星定制 */
	SAMSUNG,
	
	/** Broadcom */
	BROADCOM
}
