/*
 * Holds the app's fixed settings as static constants grouped in nested classes: feature flags,
 * HTTP endpoint addresses, Intent extra keys and actions, H5 page addresses and theme colors. Most
 * community endpoints are one private base string plus a path, so changing that base moves all of
 * them at once. The weather, trace-upload, health-sync and H5 addresses are written out in full.
 * Nothing here holds state; the classes only group values that senders, receivers and network code
 * must agree on.
 */
package com.meizu.health.config;

import android.graphics.Color;

public final class AppConfig {
	/**
	 * 调试模式等配置
	 */
	public static final boolean DEBUG_MODE = false;

	/**
	 * 生产模式开关
	 */
	public static final boolean OUT_FLAG = true;

	/**
	 * Each constant built as this base plus a path is a compile-time constant, so Java copies its
	 * value into every class that uses it, and those classes must be recompiled after a change
	 * here. For example, ADS_HEALTH is this base followed by /app/startpic.
	 */
	private final static String URL_FLYME_HOME = "http://community.example";

	/**
	 * 广告导航接口
	 */
	public static final String ADS_HEALTH = URL_FLYME_HOME + "/app/startpic";
	public static final String FEEDBACK = URL_FLYME_HOME + "/feedback/create";

	public static final String APP_NAVI = URL_FLYME_HOME + "/app/navList";

	public static final String USER_LOGIN = URL_FLYME_HOME + "/user/login";
	public static final String USER_LOGIN_OUT = URL_FLYME_HOME
			+ "/user/loginout";
	public static final String USER_SETTINF_GET = URL_FLYME_HOME
			+ "/user/getusersetting";
	public static final String USER_SETTINF_UPDATE = URL_FLYME_HOME
			+ "/user/updateUserSetting";

	public static final String MSG_LIST_SYSTEM = URL_FLYME_HOME
			+ "/msg/listMsg";
	public static final String MSG_UNREAD_SYSTEM = URL_FLYME_HOME
			+ "/msg/unreadcount";
	public static final String MSG_DETAIL_SYSTEM = URL_FLYME_HOME
			+ "/msg/getMsgByMid";
	public static final String MSG_UPDATE_SYSTEM = URL_FLYME_HOME
			+ "/msg/readMsg";

	public static final String BLOG_TAB = URL_FLYME_HOME
			+ "/tag/getalltaglist";

	public static final String POST_BLOG = URL_FLYME_HOME + "/thread/create";
	public static final String UPLOAD_PIC = URL_FLYME_HOME + "/upload/uploads";
	public static final String CITY_LIST = URL_FLYME_HOME
			+ "/position/cityList";

	/**
	 * 查询气候的url地址
	 */
	public static final String WEATHER_URL = "http://forecast.example/weather/v1/city";

	/**
	 * 运动轨迹上传、健康记录同步（与轨迹下载 queryUserTraceByPage 同一服务）
	 */
	public static final String SPORT_TRACE_UPLOAD = "http://health-api.example/user/v1/uploadUserTrace";
	/**
	 * Both health-api endpoints share one host and the /user/v1 prefix instead of the community
	 * base, so they have to be edited together when that service moves.
	 */
	public static final String HEALTH_RECORD_SYNC = "http://health-api.example/user/v1/syncHealthRecord";

	// -----分析试验的统计url--------
	public static final String ANALYSIS_EVENT = URL_FLYME_HOME
			+ "/credit/operate";

	/**
	 * Keys for Intent extras; the sender and the receiver must use the same constant, or the
	 * receiver finds no value.
	 */
	public final static class IntentKey {
		/**
		 * 地图需要定位的pois信息；
		 */
		public static final String LOCATION_MAP = "location_pois";

		/**
		 * 消息组；
		 */
		public static final String MSG_DETAIL = "msg_detail";
		public static final String MSG_GROUP = "msg_group";

		/**
		 * 默认的显示项
		 */
		public static final String INDEX_DEFAULT = "index_default";
		/**
		 * 网页所使用的Intent Key
		 **/
		public static final String URL_WEB = "url_web";
		public static final String COLOR_ACTIONBAR = "color_actionbar";

		/**
		 * 跳转id;
		 */
		public static final String ID_TOPICID = "id_topicid";

		// 浏览器所使用的Intent KEY
		public static final String URL_BROWSE = "url_browse_intent";

		// ==============浏览图片界面===============
		public static final String URL_GALLERY = "url_gallery";

		public static final String TITLE_WEB = "title_web";
		public static final String NODE_OP = "op";
		public static final String NODE_OP_AUTHTOKEN = "onAuthToken";
		public static final String NODE_OP_INPUT = "onInput";
		public static final String NODE_VALUE = "value";

		/**
		 * 推送消息的标识；
		 */
		public static final String PUSH_KEY = "key";
		public static final String PUSH_CODE = "push_message_code";
		public static final String PUSH_BODY = "push_message_body";

		public static final String ACTION_EVENT = "action_event";
	}

	/**
	 * ACTION_EXITAPP is written as a full literal and is not built from ACTION_BASE.
	 */
	public final static class IntentAction {
		public static final String ACTION_EXITAPP = "com.meizu.health.exitapp";
		// 应用基本路径
		private static final String ACTION_BASE = "com.meizu.health";

	}

	// H5调用的地址
	public final static class WebUrl {
		/**
		 * The pages below share MAININDEX's host and path but repeat it in full, so a host change
		 * means editing each string.
		 */
		public static final String MAININDEX = "http://web.example/iot";

		public final static String HOME = "http://web.example/iot/my-home";
		public final static String HEALTH = "http://web.example/iot/health";
		public final static String SQUARE = "http://web.example/iot/square";
		public final static String MESSAGE = "http://web.example/iot/my-message";
		public final static String UCENTER = "http://web.example/iot/personal/my";
		public final static String HEALTH_HELPER = "http://web.example/iot/my-assistant";
		public final static String INITUSER = "http://web.example/iot/initialize-page";

		public final static String ADVART_NAVI = "http://web.example/iot/ad";

		public final static String DEBUG = "http://web.example/test/iot/index.html";
	}

	/**
	 * Unlike the constants above, these are computed when AppColor loads, through
	 * Color.parseColor, which turns each #RRGGBB string into an opaque ARGB int; a malformed
	 * string would throw and fail loading the class.
	 */
	public final static class AppColor {
		public static final int THEME_APP = Color.parseColor("#59c8d3");
		public static final int THEME_GRAY = Color.parseColor("#cacaca");
	}

}
