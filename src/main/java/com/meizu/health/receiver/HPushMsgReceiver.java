/*
 * Receives push payloads through the push SDK's receiver base class and shows them as
 * notifications, gated by user settings. Both onMessage variants pass the payload to
 * handlePushMsg, which parses it into a PushMessage. Codes 3 to 5 are system messages and need the
 * SYSTEM setting. These are also saved through PushMessageDao before the notification is shown,
 * and code 3 is first stamped with the current user id. Codes 0 to 2 need the NOTICE setting and
 * are only shown. The remaining callbacks only log or do nothing.
 */
package com.meizu.health.receiver;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.meizu.cloud.pushsdk.MzPushMessageReceiver;
import com.meizu.cloud.pushsdk.notification.PushNotificationBuilder;
import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus;
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus;
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus;
import com.meizu.health.log.HLog;
import com.meizu.health.main.ui.message.PushMessage;
import com.meizu.health.main.ui.message.PushMessageDao;
import com.meizu.health.main.ui.more.UserSettingMgr;
import com.meizu.health.ucenter.UCenterMgr;
import com.meizu.health.widget.alert.HNotifaction;

public class HPushMsgReceiver extends MzPushMessageReceiver {
	private final static String TAG = HPushMsgReceiver.class.getSimpleName();

	@Override
	public void onMessage(Context context, String s) {
		HLog.i(TAG, "receive message " + s);
		handlePushMsg(context, s);

	}

	@Override
	public void onMessage(Context context, Intent intent) {
		String message = "";
		// A null intent leaves the message empty, and the emptiness check below then skips it.
		if( intent == null ) {
			message = "";
		}else{
            // Feeds the "message" extra, where the push service puts the payload, to the same
            // handler the string variant uses.
            message = intent.getStringExtra("message");
		}
		HLog.i(TAG, "receive message:"+message);
		if(!TextUtils.isEmpty( message ) ) {
			handlePushMsg(context, message);
		}
	}

	public static void handlePushMsg( Context context, String s ){
		HLog.d("handlePushMsg:msg:"+s);
		// Nothing happens when parsing yields null.
		PushMessage pushmsg = PushMessage.parseJson(s);
		if(pushmsg != null ) {
			int code = pushmsg.getCode();
			String title = pushmsg.getTitle();
			// The notification body is the string form of the message data.
			String body = pushmsg.getData().toString();
			HLog.d("handlePushMsg:code:" + code + ",title:" + title + ",body:" + body);
			boolean switchPushMsg = UserSettingMgr.get().getPushSwitch(UserSettingMgr.UserSetting.NOTICE);
			boolean switchSystemMsg = UserSettingMgr.get().getPushSwitch(UserSettingMgr.UserSetting.SYSTEM);
			HLog.d("handlePushMsg:switchPushMsg:" + switchPushMsg + ",switchSystemMsg:" + switchSystemMsg);
			// Codes outside 0 to 5 are dropped, as is any message whose setting is off.
			if ((code == 4 || code == 5 || code == 3) && switchSystemMsg) {
				if (code == 3) {
					int uid = UCenterMgr.get().getUserId();
					pushmsg.setUid(uid);
				}
				// Saved before the notification is shown, and only for system codes.
				PushMessageDao.savePushMsg(pushmsg);
				HNotifaction.showNotification(context,title,body, code);
			} else if ((code == 0 || code == 1 || code == 2)
					&& switchPushMsg) {
				HNotifaction.showNotification(context, title, body, code);
			}
		}
	}

	@Override
	public void onRegister(Context context, String pushid) {
		HLog.i(TAG, "onRegister:" + ",pushid" + pushid);
	}

	@Override
	public void onUnRegister(Context context, boolean b) {
		HLog.i(TAG, "onUnRegister:" + b);
	}

	/**
	 * Left empty, so the notification builder passed in is not changed here.
	 */
	@Override
	public void onUpdateNotificationBuilder(PushNotificationBuilder pushNotificationBuilder) {

	}

	@Override
	public void onPushStatus(Context context, PushSwitchStatus pushSwitchStatus) {
		HLog.i(TAG, "onPushStatus:" + pushSwitchStatus.getMessage());
	}

	@Override
	public void onRegisterStatus(Context context, RegisterStatus registerStatus) {
		Log.i(TAG, "onRegisterStatus " + registerStatus);
	}

	@Override
	public void onUnRegisterStatus(Context context, UnRegisterStatus unRegisterStatus) {
		Log.i(TAG, "onUnRegisterStatus " + unRegisterStatus);
	}

	@Override
	public void onSubTagsStatus(Context context, SubTagsStatus subTagsStatus) {
		Log.i(TAG, "onSubTagsStatus " + subTagsStatus);
	}

	@Override
	public void onSubAliasStatus(Context context, SubAliasStatus subAliasStatus) {
		Log.i(TAG, "onSubAliasStatus " + subAliasStatus);
	}

}
