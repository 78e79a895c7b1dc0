package com.meizu.platform.base;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.meizu.platform.event.EventCore;

/**
 * A started service that hands every start to onHandleIntent (the intent is null on a sticky restart) and
 * gives the event core its context before the subclass starts.
 */
public abstract class WorkService extends Service {

    public abstract void onServiceStart();

    public abstract void onHandleIntent(Intent intent, int startId);

    public abstract void onServiceStop();

    @Override
    public void onCreate() {
        super.onCreate();
        EventCore.get().setContext(this);
        onServiceStart();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onHandleIntent(intent, startId);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        onServiceStop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
