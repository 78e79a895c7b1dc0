package com.meizu.health.device;

import android.content.Context;

import com.meizu.health.dao.HealthDataDbHelper;
import com.meizu.health.utils.HPerfSet;

import java.lang.reflect.Field;

/** Test bench for the device plug-ins: a fresh database each test and a signed-in user, as the app's start leaves them. */
public class Bench {
    /** Drops the singletons that hold the previous test's database handles. */
    public static void fresh(String... classes) throws Exception {
        for (String name : classes) {
            Field f = Class.forName(name).getDeclaredField("sInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** A signed-in user with the record tables the app's start creates. */
    public static void signIn(Context context, int uid) throws Exception {
        fresh(HealthDataDbHelper.class.getName());
        HPerfSet.get().init(context);
        HPerfSet.putString("key_ucenter_token", "token-" + uid);
        HPerfSet.putInt("key_ucenter_uid", uid);
        HealthDataDbHelper.getInstance(context).createUserTable(uid);
    }
}
