/*
 * Batches subscribe and unsubscribe requests for client apps and sends them to the server once the
 * channel is connected and authenticated. subScribeApp records the wanted state per package and
 * schedules a debounced flush on a main-looper Handler; auth events also schedule a flush. Server
 * responses arrive in onStateChanged and are posted back to the same Handler, which clears the
 * pending entry, updates the push-id cache and notifies the app through BroadCastManager. Entries
 * stay pending until a success response clears them, so failed ones are retried on the next flush.
 */
package com.meizu.cloud.pushsdk.manager;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.meizu.nebula.agent.NebulaAgent;
import com.meizu.nebula.proto.FrameHeader;
import com.meizu.nebula.proto.PushMessage;
import com.meizu.nebula.proto.SubscribeMessage;
import com.meizu.nebula.serviceable.AuthService;
import com.meizu.nebula.transaction.ChannelStateEvent;
import com.meizu.nebula.transaction.Transaction;
import com.meizu.nebula.transaction.TransactionHandler;
import com.meizu.platform.event.Event;
import com.meizu.platform.event.EventCore;
import com.meizu.platform.event.Listener;
import com.meizu.platform.net.Channel;
import com.meizu.platform.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SubScribeManager implements TransactionHandler.TransactionListener, Listener {
    private static final String TAG = "SubScribeManager";

    private NebulaAgent mNebulaAgent;
    private EventCore mEventCore;
    /**
     * Pending requests: package name to true for subscribe or false for unsubscribe. A later call
     * for the same package overwrites the earlier intent.
     */
    private Map<String, Boolean> mSubscribeMap = new HashMap<String, Boolean>();
    /**
     * Push id per successfully subscribed package, removed again on successful unsubscribe.
     */
    private Map<String, String> mPushIdMap = new HashMap<String, String>();
    /**
     * Set by auth events and forced back to false whenever the channel leaves CONNECTED.
     */
    private boolean mIsAuth;
    private Channel.State mChannelState;
    private Handler mSubscribeHandler;

    private final int MSG_SUBSCRIBE = 1;
    private final int MSG_SUBSCRIBE_SUCCESS = 2;
    private final int MSG_UNSUBSCRIBE_SUCCESS = 3;

    public SubScribeManager(EventCore eventCore, NebulaAgent nebulaAgent){
       mNebulaAgent = nebulaAgent;
       mEventCore = eventCore;
       // Handler bound to the main looper, so pending-map updates made here and the flush run on
       // the main thread.
       mSubscribeHandler = new Handler(Looper.getMainLooper()){
           @Override
           public void handleMessage(Message msg) {
               switch (msg.what){
                   case MSG_SUBSCRIBE:
                       subScribeApps();
                       break;
                   case  MSG_SUBSCRIBE_SUCCESS:
                       String packageName = msg.getData().getString("pkg");
                       String pushID = msg.getData().getString("pushId");
                       // Only removes the entry if it still asks for subscribe; if the app
                       // switched to unsubscribe while the request was in flight, that newer
                       // pending request is kept.
                       if(mSubscribeMap.containsKey(packageName) && mSubscribeMap.get(packageName))
                           mSubscribeMap.remove(packageName);
                       mPushIdMap.put(packageName, pushID);
                       BroadCastManager.sendPushId(mEventCore.getContext(), packageName, pushID);
                       break;
                   case MSG_UNSUBSCRIBE_SUCCESS:
                       packageName = msg.getData().getString("pkg");
                       // Mirror of the subscribe case: the entry is dropped only if it still asks
                       // for unsubscribe.
                       if(mSubscribeMap.containsKey(packageName) && !mSubscribeMap.get(packageName))
                           mSubscribeMap.remove(packageName);
                       mPushIdMap.remove(packageName);
                       BroadCastManager.sendUnPushId(mEventCore.getContext(), packageName, true);
                       break;
               }
           }
       };
    }

    /**
     * Empty package names are ignored. Each call restarts a 3000 ms delay, so bursts collapse into
     * one flush; e.g. calls at 0 s and 1 s produce one flush near 4 s covering both packages.
     */
    public void subScribeApp(String packageName, boolean isSubscribe){
        if(!TextUtils.isEmpty(packageName)){
            Logger.i(TAG, packageName +  " start " + (isSubscribe?"Register":"Unregister"));
            mSubscribeMap.put(packageName, isSubscribe);
            if(mSubscribeHandler.hasMessages(MSG_SUBSCRIBE)){
                mSubscribeHandler.removeMessages(MSG_SUBSCRIBE);
            }
            mSubscribeHandler.sendEmptyMessageDelayed(MSG_SUBSCRIBE, 3000);
        }
    }

    /**
     * Registers for subscribe responses from the agent plus auth and channel-state events; destroy
     * undoes all three.
     */
    public void initSubScribeManager(){
        if(null != mNebulaAgent){
            mNebulaAgent.addListener(this, FrameHeader.SignalType.SUBSCRIBE);
        }
        mEventCore.registerListener(AuthService.AuthEvent.ID ,this);
        mEventCore.registerListener(ChannelStateEvent.eventId, this);
    }

    private void subScribeApps(){
        // Flushes only when authenticated and connected; otherwise pending entries wait until a
        // later auth event or subScribeApp call schedules another flush.
        if(mIsAuth && mChannelState == Channel.State.CONNECTED){
            List<String> waitRegisterApps = new ArrayList<String>();
            List<String> waitUnRegisterApps = new ArrayList<String>();
            for(Map.Entry<String, Boolean> entry : mSubscribeMap.entrySet()){
                String key = entry.getKey();
                if(entry.getValue()){
                    waitRegisterApps.add(key);
                }else{
                    waitUnRegisterApps.add(key);
                }
            }
            Logger.i(TAG, " waitRegister app: " + waitRegisterApps
                    + " waitUnRegister app: " + waitUnRegisterApps);
            // Up to two requests go out per flush: one listing all packages to subscribe and one,
            // with the unsubscribe flag set, listing all to unsubscribe.
            if(waitRegisterApps.size() > 0){
                SubscribeMessage.SubscribeRequest.Builder builder = SubscribeMessage.SubscribeRequest.newBuilder();
                builder.addAllApp(waitRegisterApps);
                mNebulaAgent.sendMessage(FrameHeader.SignalType.SUBSCRIBE, null, builder.build());

            }

            if(waitUnRegisterApps.size() > 0){
                SubscribeMessage.SubscribeRequest.Builder builder = SubscribeMessage.SubscribeRequest.newBuilder();
                builder.addAllApp(waitUnRegisterApps);
                builder.setUnsubFlag(true);
                mNebulaAgent.sendMessage(FrameHeader.SignalType.SUBSCRIBE, null, builder.build());
            }
        }
    }


    @Override
    public void onStateChanged(Transaction transaction) {
        // The response is cast to SubscribeResponse, and its unsubscribe flag decides how every
        // content entry is read.
        if(transaction.getResponseMessage() != null){
            SubscribeMessage.SubscribeResponse subscribeResponse = (SubscribeMessage.SubscribeResponse) transaction.getResponseMessage();
            List<SubscribeMessage.SubscribeResponse.Content> contents = subscribeResponse.getContentList();
            if(subscribeResponse.hasUnsubFlag() && subscribeResponse.getUnsubFlag()){
                for(SubscribeMessage.SubscribeResponse.Content content : contents){
                    // Only entries with status 200 and an app name count as success; each is
                    // posted to the handler so the map changes happen on the main looper.
                    if(content.hasStatus() && content.hasApp() && content.getStatus() == 200){
                        String packageName = content.getApp();
                        Logger.i(TAG, "unRegister app "  + packageName);
                        Message message = mSubscribeHandler.obtainMessage(MSG_UNSUBSCRIBE_SUCCESS);
                        Bundle bundle = new Bundle();
                        bundle.putString("pkg", packageName);
                        message.setData(bundle);
                        mSubscribeHandler.sendMessage(message);
                    }else{
                        Logger.e(TAG, "pkg " + content.getApp() + " unsubscribe response has some error!");
                    }
                }
            }else{
                for(SubscribeMessage.SubscribeResponse.Content content : contents){
                    // A subscribe success also needs a push id; entries lacking one are logged as
                    // errors and stay pending.
                    if(content.hasStatus() && content.getStatus() == 200 && content.hasApp() && content.hasPushid()){
                        String packageName = content.getApp();
                        String pushID = content.getPushid();
                        Logger.i(TAG, "Register app " + packageName + " pushID " + pushID);
                        Message message = mSubscribeHandler.obtainMessage(MSG_SUBSCRIBE_SUCCESS);
                        Bundle bundle = new Bundle();
                        bundle.putString("pkg", packageName);
                        bundle.putString("pushId", pushID);
                        message.setData(bundle);
                        mSubscribeHandler.sendMessage(message);
                    }else{
                        Logger.e(TAG, "[processAppsPushID] subscribe response has some error!");
                    }
                }
            }
        }
    }

    /**
     * Push messages are handled elsewhere; this listener only cares about subscribe transactions.
     */
    @Override
    public void onPushMessage(PushMessage.Message.Content.MsgType msgType, com.google.protobuf.Message message, String seqId){
    }

    public void destroy(){
        if(null != mNebulaAgent){
            mNebulaAgent.removeListener(this, FrameHeader.SignalType.SUBSCRIBE);
        }
        mEventCore.unregisterListener(ChannelStateEvent.eventId, this);
        mEventCore.unregisterListener(AuthService.AuthEvent.ID, this);
    }

    @Override
    public void onEvent(Event<?> event) {
        if(AuthService.AuthEvent.ID == event.getId()){
            mIsAuth = (Boolean)event.getData();
            Logger.i(TAG, "SubScribeManager receive auth " + event.getData());
            // A successful auth schedules a flush after 1000 ms, replacing any pending one, so
            // requests queued while offline are sent once the session is ready.
            if((Boolean)event.getData()){
                if(mSubscribeHandler.hasMessages(MSG_SUBSCRIBE)){
                    mSubscribeHandler.removeMessages(MSG_SUBSCRIBE);
                }
                mSubscribeHandler.sendEmptyMessageDelayed(MSG_SUBSCRIBE, 1000);
            }
        }else if(event.getId() == ChannelStateEvent.eventId){
            mChannelState = (Channel.State) event.getData();
            // Any non-connected state clears auth, so after a reconnect nothing is flushed until a
            // new successful auth event arrives.
            if(mChannelState != Channel.State.CONNECTED){
                mIsAuth = false;
            }
        }
    }
}
