/*
 * Runs inside the push service. init builds the nebula agent, then the subscribe and message
 * managers that share it and the event core, and only then the chooser, with this object as its
 * listener. processSubscribe remembers the latest start intent and asks the chooser to decide.
 * onPushStart starts the nebula agent and replays the remembered command, while onPushStop stops
 * the push service in this app. init must run before processSubscribe, onPushStart or destroy,
 * since they use the fields it sets.
 */
package com.meizu.cloud.pushsdk.agent;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.meizu.cloud.pushsdk.PushManager;
import com.meizu.cloud.pushsdk.manager.PushMessageManager;
import com.meizu.cloud.pushsdk.manager.SubScribeManager;
import com.meizu.cloud.pushsdk.pushservice.MzPushService;
import com.meizu.cloud.pushsdk.pushservice.ServiceChooserManager;
import com.meizu.cloud.pushsdk.util.SystemUtils;
import com.meizu.nebula.agent.NebulaAgent;
import com.meizu.platform.event.EventCore;
import com.meizu.platform.util.Logger;

/**
 * The push service's worker: lets ServiceChooserManager decide whether this app runs the push channel; when it
 * does, starts the nebula agent and hands the register / unregister command of the start to SubScribeManager.
 */
public class PushAgent implements ServiceChooserManager.PushStatusListener {
    private static final String TAG = "PushAgent";

    private final EventCore mEventCore;
    private final Context mContext;
    private ServiceChooserManager mChooser;
    private NebulaAgent mNebulaAgent;
    private SubScribeManager mSubScribeManager;
    private PushMessageManager mPushMessageManager;
    /**
     * Holds the start intent still waiting for a decision, and is cleared once onPushStart has
     * consumed it.
     */
    private Intent mCommand;

    public PushAgent(EventCore eventCore, Context context) {
        mEventCore = eventCore;
        mContext = context;
    }

    public void init() {
        mNebulaAgent = new NebulaAgent(mEventCore);
        mSubScribeManager = new SubScribeManager(mEventCore, mNebulaAgent);
        mSubScribeManager.initSubScribeManager();
        mPushMessageManager = new PushMessageManager(mEventCore, mNebulaAgent);
        mPushMessageManager.initPushMessageManager();
        // The chooser is created last, after every object that onPushStart uses already exists.
        mChooser = new ServiceChooserManager(mContext, this);
    }

    public void processSubscribe(Intent intent, int startId) {
        // Only one pending command is kept: a second call before onPushStart replaces the first,
        // which is then never handed on.
        mCommand = intent;
        mChooser.processCommand(intent);
    }

    @Override
    public void onPushStart() {
        Logger.i(TAG, "push channel runs in " + mContext.getPackageName());
        // Records this package as the current one before the agent starts.
        SystemUtils.setCurrentPackageName(mContext, mContext.getPackageName());
        mNebulaAgent.start();
        Intent command = mCommand;
        // The command is taken and cleared first, so a later onPushStart without a new command
        // does not subscribe again.
        mCommand = null;
        if (command != null) {
            String pkg = command.getStringExtra(PushManager.EXTRA_PACKAGE);
            // A command without a package, or with any other action, is dropped, though it has
            // still been consumed.
            if (!TextUtils.isEmpty(pkg)) {
                if (PushManager.ACTION_REGISTER.equals(command.getAction())) {
                    mSubScribeManager.subScribeApp(pkg, true);
                } else if (PushManager.ACTION_UNREGISTER.equals(command.getAction())) {
                    mSubScribeManager.subScribeApp(pkg, false);
                }
            }
        }
    }

    @Override
    public void onPushStop() {
        Logger.i(TAG, "push channel runs elsewhere, stopping " + mContext.getPackageName());
        // Stops the MzPushService of this app, not the one where the channel runs.
        mContext.stopService(new Intent(mContext, MzPushService.class));
    }

    public void destroy() {
        mSubScribeManager.destroy();
        mPushMessageManager.destroy();
        mNebulaAgent.stop();
    }
}
