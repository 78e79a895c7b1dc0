/*
 * Turns server push frames into deliveries to client apps. After initPushMessageManager it listens
 * to the agent for server messages and to the event core for the device id. Each incoming push
 * body is split into target package, control JSON and payload, and handed to BroadCastManager
 * along with the last device id seen. destroy removes both listeners.
 */
package com.meizu.cloud.pushsdk.manager;

import android.text.TextUtils;

import com.google.protobuf.Message;
import com.meizu.cloud.pushsdk.util.JsonUtils;
import com.meizu.nebula.agent.NebulaAgent;
import com.meizu.nebula.proto.FrameHeader;
import com.meizu.nebula.proto.PushMessage;
import com.meizu.nebula.serviceable.DeviceInfoPushService;
import com.meizu.nebula.transaction.Transaction;
import com.meizu.nebula.transaction.TransactionHandler;
import com.meizu.platform.event.Event;
import com.meizu.platform.event.EventCore;
import com.meizu.platform.event.Listener;
import com.meizu.platform.util.Logger;

public class PushMessageManager implements TransactionHandler.TransactionListener, Listener{
    private static final String TAG = "PushMessageManager";
    private EventCore mEventCore;
    private NebulaAgent mNebulaAgent;
    /**
     * Last device id received through DeviceIdEvent; null until that event arrives, and it is
     * passed as the statistics extra on every delivery.
     */
    private String mDevId;

    public PushMessageManager(EventCore eventCore, NebulaAgent nebulaAgent){
        mEventCore = eventCore;
        mNebulaAgent = nebulaAgent;
    }

    /**
     * Must run before server messages are expected; without it neither pushes nor the device id
     * reach this object.
     */
    public void initPushMessageManager(){
        if(null != mNebulaAgent){
            mNebulaAgent.addListener(this, FrameHeader.SignalType.SERVER_MESSAGE);
        }
        mEventCore.registerListener(DeviceInfoPushService.DeviceIdEvent.ID, this);
    }

    /**
     * Transaction state changes are not used here; only pushed messages matter.
     */
    @Override
    public void onStateChanged(Transaction transaction) {

    }

    @Override
    public void onPushMessage(PushMessage.Message.Content.MsgType msgType, com.google.protobuf.Message message, String seqId){
        // Only plain push messages are handled; the payload is then cast to NotifyBody, so other
        // message kinds are ignored rather than cast.
        if(PushMessage.Message.Content.MsgType.ePushMessage == msgType){
            PushMessage.NotifyBody notifyBody = (PushMessage.NotifyBody) message;
            String packageName = notifyBody.getApp();
            String ctl = notifyBody.getExt();
            String realMessage = notifyBody.getBody();
            Logger.i(TAG, "[onPushMessage] pkg " + packageName + "; ctl " + ctl);

            // The ext field carries task id, push type and timestamp as JSON; getNotifyExtra is
            // called once per field, parsing the same string three times.
            if(!TextUtils.isEmpty(ctl)){
                String taskId = JsonUtils.getNotifyExtra(ctl).getTaskId();
                String messageType = JsonUtils.getNotifyExtra(ctl).getPushType();
                String newPushTimestamp = JsonUtils.getNotifyExtra(ctl).getPushTimestamp();
                BroadCastManager.dispatchMessage(mEventCore.getContext(),realMessage, packageName,
                        taskId, messageType, newPushTimestamp, mDevId, seqId);
            }else {
                // Without control data there is no push type, so the body is always delivered as a
                // pass-through message with no task id or timestamp.
                BroadCastManager.sendThroughMessage(mEventCore.getContext(),packageName, realMessage, null, null,
                        mDevId, seqId);
            }
        }
    }

    public void destroy(){
        mEventCore.unregisterListener(DeviceInfoPushService.DeviceIdEvent.ID, this);
        if(null != mNebulaAgent){
            mNebulaAgent.removeListener(this, FrameHeader.SignalType.SERVER_MESSAGE);
        }
    }

    @Override
    public void onEvent(Event<?> event) {
        if(event.getId() == DeviceInfoPushService.DeviceIdEvent.ID){
            mDevId = (String) event.getData();
        }
    }
}
