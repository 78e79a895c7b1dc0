/*
 * Keeps one shared instance per process, holding the application context and a cached push id, and
 * routes intents from the push receiver by message type. Push messages are parsed as JSON and,
 * when their check flag is true and a source config is attached, start a forced update through a
 * fresh PushHybridUpdateManager. Register and unregister results update the cached id and then
 * re-run the register or unregister check. The static lock helpers wrap the shared PowerLocker,
 * and the push-message path always releases it when it finishes.
 */
package com.meizu.hybrid.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.meizu.cloud.pushsdk.PushManager;
import com.meizu.hybrid.update.config.IHybridSourceConfig;
import com.meizu.hybrid.utils.LogUtils;
import com.meizu.hybrid.utils.PowerLocker;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton that tracks the push id and runs updates started by push.
 */
public class HybridPushManager {
    private static final String TAG = HybridPushManager.class.getSimpleName();

    public static final String EXTRA_MODULE_ID_KEY = "moduleId";
    public static final String EXTRA_CHECK_KEY = "check";
    public static final String EXTRA_CHECK_URL_KEY = "checkUrl";
    public static final String EXTRA_METHOD_KEY = "method";
    public static final String EXTRA_DATA_KEY = "data";
    public static final String EXTRA_VERSION_KEY = "version";
    public static final String EXTRA_CONFIG_KEY = "config";
    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * half-built instance.
     */
    private static volatile HybridPushManager sHybridPushManager;

    private Context mContext;
    private String mPushId;

    private HybridPushManager(Context context) {
        mContext = context;
    }

    public static HybridPushManager getInstance(Context context) {
        if (sHybridPushManager == null) {
            synchronized (HybridPushManager.class) {
                if (sHybridPushManager == null) {
                    // Keeps the application context, so the singleton never holds on to an
                    // activity.
                    sHybridPushManager = new HybridPushManager(context.getApplicationContext());
                }
            }
        }
        return sHybridPushManager;
    }

    /**
     * Registers only when no push id is known, either cached here or from PushManager.
     */
    public void checkAndRegisterPush() {
        loadHistoryInfo();
        if (mPushId == null || mPushId.length() == 0) {
            PushManager.register(mContext);
        }
    }

    /**
     * Unlike checkAndRegisterPush, this does not load the id from PushManager first, so it does
     * nothing until an id has been cached here.
     */
    public void unRegisterPush() {
        if (mPushId != null && mPushId.length() != 0) {
            PushManager.unRegister(mContext);
        }
    }

    /**
     * Reads PushManager only while no id is cached, so a non-empty cached id is never overwritten
     * by this call.
     */
    private void loadHistoryInfo() {
        if (mPushId == null || mPushId.length() == 0) {
            mPushId = PushManager.getPushId(mContext);
        }
    }

    public void handlePushMsg(Intent intent) {
        // Intents without the type extra, and types other than the three handled below, are
        // ignored.
        if (intent != null && intent.hasExtra(AbsUpdatePushReceiver.EXTRA_PUSH_MSG_TYPE)) {
            Bundle extras = intent.getExtras();
            int type = extras.getInt(AbsUpdatePushReceiver.EXTRA_PUSH_MSG_TYPE);
            String msg = extras.getString(EXTRA_DATA_KEY);
            switch (type) {
                case AbsUpdatePushReceiver.CODE_PUSH_MSG:
                    // A message that is not valid JSON is only printed; the finally block still
                    // releases the wake lock.
                    try {
                        JSONObject jsonObject = new JSONObject(msg);
                        // A message without the check key starts no update, but the lock is still
                        // released.
                        if (jsonObject.has(EXTRA_CHECK_KEY)) {
                            boolean check = jsonObject.getBoolean(EXTRA_CHECK_KEY);
                            // The return still runs the finally block, so the wake lock is
                            // released even when the check is off.
                            if (!check) {
                                return;
                            }
                            IHybridSourceConfig hybridSourceConfig = (IHybridSourceConfig) extras.getSerializable(EXTRA_CONFIG_KEY);
                            if (hybridSourceConfig != null) {
                                // optString gives an empty string when the key is missing, which
                                // selects the overload without a URL below.
                                String checkUrl = jsonObject.optString(EXTRA_CHECK_URL_KEY);
                                // Uses 1 as the update method when the push gives none.
                                int method = jsonObject.optInt(EXTRA_METHOD_KEY, 1);
                                // Without a version key this is null, and it is still added as the
                                // version request param.
                                String version = jsonObject.optString(EXTRA_VERSION_KEY, null);
                                PushHybridUpdateManager pushHybridUpdateManager = PushHybridUpdateManager.init(mContext, hybridSourceConfig);
                                // Updates started by push are always forced and carry the pushed
                                // version.
                                pushHybridUpdateManager.addRequestParam(new BasicNameValuePair("force", "1"));
                                pushHybridUpdateManager.addRequestParam(new BasicNameValuePair("version", version));
                                // A non-empty URL from the push is passed on; otherwise the update
                                // runs with the method alone.
                                if (!TextUtils.isEmpty(checkUrl)) {
                                    pushHybridUpdateManager.handleHybridUpdate(checkUrl, method);
                                } else {
                                    pushHybridUpdateManager.handleHybridUpdate(method);
                                }
                            } else {
                                LogUtils.e(TAG, "push error msg: hybridSourceConfig can not be null");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } finally {
                        releasePushLock(mContext);
                    }
                    break;
                case AbsUpdatePushReceiver.CODE_REGISTER_FINISH:
                    // With the new id set, checkAndRegisterPush does not register a second time.
                    mPushId = msg;
                    checkAndRegisterPush();
                    break;
                // The id is cleared first, so unRegisterPush finds no id and does not call
                // unRegister again.
                case AbsUpdatePushReceiver.CODE_UNREGISTER_FINISH:
                    mPushId = null;
                    unRegisterPush();
                    break;
            }
        }
    }

    /**
     * Takes the shared PowerLocker for the process; only the push-message branch of handlePushMsg
     * releases it, through releasePushLock.
     */
    public static final void lockPushLock(Context context) {
        PowerLocker locker = PowerLocker.getInstance(context);
        locker.lockPower();
    }

    public static final void releasePushLock(Context context) {
        PowerLocker locker = PowerLocker.getInstance(context);
        locker.releasePower();
    }
}
