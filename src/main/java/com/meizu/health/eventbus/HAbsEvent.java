/*
 * Base for classes that exchange messages over the default EventBus, wrapping an int id and a
 * Bundle in an android.os.Message. sendEventMessage posts such a Message, and onEvent passes every
 * Message posted on that bus to onHandleEventMessage. Each registered subclass therefore sees all
 * ids and must pick out its own from the EVENT_ constants. Only instances that called
 * registerEventBus receive anything.
 */
package com.meizu.health.eventbus;

import android.os.Bundle;
import android.os.Message;

import com.meizu.health.log.HLog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public abstract class HAbsEvent {
    public final static int EVENT_BLOG_SUCCESS = 1000;
    public static final int EVENT_SPORT_BLOG_DONE = 1001;
    public static final int EVENT_TOPIC_BLOG_DONE = 1002;
    public static final int EVENT_CENTER_BLOG_DONE = 1003;
    public static final int EVENT_BLOG_DONE = 1004;
    public static final int EVENT_ANALYSIS_BIND = 1005;

    public static final int EVENT_MAIN_SOCIAL = 1006;
    public static final int EVENT_ADVART_FINISH = 1007;
    public static final int EVENT_ANALYSIS_BLOG = 1008;
    public static final int EVENT_CONFIGUSER_FINISH = 1009;
    public static final int EVENT_MAIN_VIEWPAGER = 1010;
    public static final int EVENT_CUSTOMWEB_BACK = 1011;
    public static final int EVENT_CONFIGTAB_FINISH = 1012;
    /**
     * 注册EventBus事件
     */
    public void registerEventBus() {
        // EventBus throws when an object registers twice, so this check makes repeated calls
        // harmless.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * 注销销毁EventBus事件
     */
    public void unregisterEventBus() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * 发送一个带data参数的EventBus消息
     */
    public void sendEventMessage(int msgid, Bundle msgData) {
        Message msg = new Message();
        msg.what = msgid;
        msg.obj = msgData;
        EventBus.getDefault().post(msg);
    }

    /**
     * EventBus的回调方法。
     */
    @Subscribe
    public void onEvent(Message msg) {
        // Runs on the posting thread, the default ThreadMode; msg.obj is cast to Bundle, so a
        // Message posted elsewhere with another obj type throws ClassCastException here.
        HLog.d("msgid:"+msg.what);
        // 处理消息
        onHandleEventMessage(msg.what, (Bundle) msg.obj);
    }

    /**
     * Not a subscriber: each post reaches onHandleEventMessage once, through onEvent.
     */
    public void onEventBackground(Message msg) {
        HLog.d("msgid:"+msg.what);
        // 处理消息
        onHandleEventMessage(msg.what, (Bundle) msg.obj);
    }

    /**
     * 消息处理接口
     */
    public abstract void onHandleEventMessage(int msg, Bundle msgData);
}
