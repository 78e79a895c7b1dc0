/*
 * Hosts the push agent inside a WorkService. onServiceStart builds a PushAgent from the shared
 * EventCore and this service, then initialises it. Each incoming intent goes to the agent's
 * processSubscribe with its start id, and onServiceStop destroys the agent.
 */
package com.meizu.cloud.pushsdk.pushservice;

import android.content.Intent;

import com.meizu.cloud.pushsdk.agent.PushAgent;
import com.meizu.platform.base.WorkService;
import com.meizu.platform.event.EventCore;
import com.meizu.platform.util.Logger;

public class MzPushService extends WorkService {
    private static final String TAG = "MzPushService";
    private PushAgent pushAgent;

    public MzPushService() {
    }

    public void onServiceStart() {
        Logger.i("MzPushService", "MzPushService is onServiceStart");
        this.pushAgent = new PushAgent(EventCore.get(), this);
        this.pushAgent.init();
    }

    /**
     * Needs onServiceStart to have run first, since pushAgent is null until then.
     */
    public void onHandleIntent(Intent intent, int startId) {
        Logger.i("MzPushService", "pushService onHandleIntent intent " + intent);
        this.pushAgent.processSubscribe(intent, startId);
    }

    public void onServiceStop() {
        Logger.i("MzPushService", "MzPushService is onServiceStop");
        this.pushAgent.destroy();
    }
}
