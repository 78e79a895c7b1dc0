package com.meizu.health.main.ui.message;

import android.content.Context;

import com.meizu.cloud.pushsdk.PushManager;
import com.meizu.health.log.HLog;

/**
 * The app's push at start: opens the message store and registers the app with the push service, which
 * also starts the push channel; the push id reaches HPushMsgReceiver.onRegister.
 */
public class HPushManager {
    private static HPushManager sManager;

    public static synchronized HPushManager get() {
        if (sManager == null) {
            sManager = new HPushManager();
        }
        return sManager;
    }

    public void register(Context context) {
        HLog.d("HPushManager", "register, known push id " + PushManager.getPushId(context));
        PushMessageDao.init(context);
        PushManager.register(context);
    }
}
