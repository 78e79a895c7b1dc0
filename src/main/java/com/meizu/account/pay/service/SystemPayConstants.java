/*
 * Shared constants for the pay service: the service action and package, minimum version numbers,
 * request Bundle keys, the ext_pay action value, custom-handling result codes and their result
 * keys. ExtPayController fills a request Bundle using REQUEST_PACKAGE_NAME, REQUEST_KEY_ACTION set
 * to ACTION_EXT_PAY, and REQUEST_KEY_EXT_ORDER_INFO. All members are public static final, so each
 * value is fixed at compile time. The Bundle key strings must match what the service reads for
 * requests to be understood.
 */
package com.meizu.account.pay.service;

/** 
 * 
 * 针对第三方SDK定义的与Pay服务的Intent Action等常量
 * 
 * */
public class SystemPayConstants {

	// 服务意图过滤Action名称
	public static final String PAY_SERVICE_ACTION = "com.meizu.account.pay.SystemPayService";
	
	/**
	 * Kept as a separate constant from PAY_SERVICE_ACTION, so changing one value does not change
	 * the other.
	 */
	public static final String PAY_SERVICE_PACKAGE_NAME = "com.meizu.account";
	
	/** 支持流程支付的最小版本号 */
	public static final int SUPPORT_FLOW_PAY_VERSION_MIN = 134;
	
	/** 支持Flyme账号操作的最小版本号 */
	public static final int SUPPORT_ACCOUNT_VERSION_MIN = 100;
	
	/** 支持输入Flyme账号的最小版本号 */
	public static final int SUPPORT_INPUT_ACCOUNT_VERSION_MIN = 122;
	
	
	/** 支付服务Intent请求 Action类型的Key值  */
	public static final String REQUEST_KEY_ACTION = "action";
	/** 支付服务Intent请求中索引应用 包名的Key值 */
	public static final String REQUEST_PACKAGE_NAME = "package";
	/** 支付服务Intent请求中索引Flyme账户名的Key值 */
	public static final String REQUEST_FLYME_ACCOUNT = "account";
	/** 支付服务Intent请求中索引Flyme账户密码的Key值 */
	public static final String REQUEST_FLYME_PWD = "pwd";
	/** 支付服务Intent请求中索引Intent的Key值 */
	public static final String KEY_INTENT = "intent";
	/** 支付服务Intent请求中索引支付Token Scope范围 的Key值 */
	public static final String REQUEST_PAY_TOKEN_SCOPE = "token_scope";
	
	/** 支付服务Intent请求中显示订单标题的KEY值 */
	public static final String REQUEST_SHOW_ORDER_TITLE = "show_order_title";
	/** 支付服务Intent请求中显示订单总金额的KEY值 */
	public static final String REQUEST_SHOW_ORDER_AMOUNT = "show_order_amount";
	
	/** 支付服务Intent请求中输入框背景的KEY值 */
	public static final String REQUEST_KEY_ET_BG_ID = "edittext_id"; 
	/** 支付服务Intent请求中选中按钮颜色KEY值 */
	public static final String REQUEST_KEY_BTN_COLOR_ID = "btn_color_id"; 
	
	/** 支付服务Intent请求中外部订单信息的KEY值 */
	public static final String REQUEST_KEY_EXT_ORDER_INFO = "ext_order_info"; 
	// ExtPay请求的Action
	public static final String ACTION_EXT_PAY = "ext_pay";
	

	// 处理操作结果码
	/** 自定义处理执行失败，无法继续计费流程的处理状态码 */
	public static final int CODE_CUSTOM_HANDLE_ERROR = -1;
	/** 自定义处理执行成功，正常继续计费流程的处理状态码 */
	public static final int CODE_CUSTOM_HANDLE_CONTINUE = 1;
	/** 自定义处理执行成功，终止计费流程的处理状态码 */
	public static final int CODE_CUSTOM_HANDLE_END = 2;
	
	// 自定义操作处理结果附带信息承载KEY
	/** 自定义处理的数据结果的KEY值 */
	public static final String KEY_CUSTOM_HANDLE_RESULT = "custom_handle_result";
	/** 自定义处理的文字描述信息的KEY值 */
	public static final String KEY_CUSTOM_HANDLE_MSG = "custom_handle_msg";
	

}
