/*
 * Three distinct integer error codes, numbered from 1000, shared by callers.
 */
package com.meizu.health.config;

/**
 * 通用错误码定义；
 */
public class AppErrorCode {

	public static final int ERROR_NET_NO = 1000;

	public static final int ERROR_LOGIN_FAILED = 1001;
	public static final int ERROR_LOGIN_CANCEL = 1002;
}
