/*
 * Turns an action code and an extra object into the bytes of one BLE command, and tells the base
 * sender whether and how often to resend it. getBody picks a prebuilt command, encodes a user, or
 * passes raw bytes through. The three resend methods give a per-action policy that ResendRunnable
 * reads between attempts.
 */
package com.fenvatia.blesdk.bluetooh;

import android.content.Context;

import com.fenvatia.blesdk.bluetooh.bean.UserSyncState;
import com.fenvatia.blesdk.common.EnumBleUserOpt;
import com.fenvatia.blesdk.external.BleUserBase;

/**
 * 蓝牙命令交互业务类
 */
public class BleCommandManager extends AbstractBleManager {

    /**
     * 蓝牙命令交互上下文
     */
    private Context context;

    /**
     * 构造
     * 
     * @param context
     *            上下文
     */
    public BleCommandManager(Context context) {
        this.context = context;
    }

    @Override
    protected byte[] getBody() {
        byte[] body = null;
        // Actions 4, 100 to 103 and 200 expect the extra to be a byte[] and send it unchanged. Any
        // other extra type throws ClassCastException there.
        switch (getActionType()) {
            case 0:
                // 鉴权命令
                body = ByteUtils.buildCommand19();
                break;
            case 1:
                body = ByteUtils.buildCommand23();
                break;
            case 2:
                // 用户数据
                body = buildBeanData(getExtra());
                break;
            case 3:
                body = buildDefaultData();
                break;
            case 4:
                // 推送重量偏移数据
                body = getRawData();
                break;
            case 5:
                // 推送用户
                body = buildUserAddData(getExtra());
                break;
            case 6:
                body = ByteUtils.buildCommand20();
                break;
            case 7:
                body = ByteUtils.buildCommand21();
                break;
            case 8:
                body = ByteUtils.buildCommand22();
                break;
            case 9:
                // 删除用户
                body = buildUserDeleteData(getExtra());
                break;
            case 100:
            case 101:
            case 102:
            case 103:
            case 200:
                // 蓝牙发送的同步数据
                body = (byte[]) getExtra();
                break;
            default:
                // Any unknown action uses the base class body.
                body = super.getBody();
                break;
        }
        return body;
    }

    // 删除用户信息
    private byte[] buildUserDeleteData(Object obj) {
        byte[] data = null;
        // Returns null when the extra is not a BleUserBase.
        if (null != obj && obj instanceof BleUserBase) {
            BleUserBase user = (BleUserBase) obj;
            data = ByteUtils.buildUserUnitCommand(EnumBleUserOpt.USER_DELETE.getVal(), user);
        }
        return data;
    }

    // 添加用户
    private byte[] buildUserAddData(Object obj) {
        byte[] data = null;
        if (null != obj && obj instanceof BleUserBase) {
            BleUserBase user = (BleUserBase) obj;
            data = ByteUtils.buildUserUnitCommand(EnumBleUserOpt.USER_ADD_OR_UPDATE.getVal(), user);
        }
        return data;
    }

    // 蓝牙发送的数据
    private byte[] getRawData() {
        return (byte[]) getExtra();
    }

    // 获取默认数据
    private byte[] buildDefaultData() {
        return ByteUtils.buildCommand18();
    }

    // 构造一个byte数据
    private byte[] buildBeanData(Object extra) {
        byte[] data = null;
        UserSyncState bean = null;
        // Returns null unless the extra is a UserSyncState.
        if (null != extra && extra instanceof UserSyncState) {
            bean = (UserSyncState) extra;
        }

        // 必须还要判断用户数据否为空
        if (null != bean) {
            data = ByteUtils.buildUserCommand(bean.getUser(), bean.getWeight());
        }
        return data;
    }

    /** 
     *  是否需要继续发送
     * @see com.fenvatia.blesdk.bluetooh.IBleBussinessAdatper#isResend()
     */
     
    @Override
    public boolean isResend() {
        // The UserSyncState flag is read first, but the switch decides. Actions 101 and 102 always
        // resend, 1 and 2 keep the flag, and all others return false. For example, action 2 with
        // isSyncBle false gives false, and action 100 gives false whatever the extra.
        boolean isResend = false;
        if (getExtra() instanceof UserSyncState) {
            UserSyncState userState = (UserSyncState) getExtra();
            if (null != userState) {
                isResend = userState.isSyncBle();
            }
        }
        // 不同的定义是否发送
        switch (getActionType()) {
            case 102:
            case 101:
                isResend = true;
                break;
            case 1:
            case 2:
                break;
            default:
                isResend = false;
                break;
        }
        return isResend;
    }

    // 获取同步次数
    @Override
    public int getResendTimes() {
        // Actions 1 and 101 allow one resend, 2 and 102 allow two, and all others allow zero.
        int count = 0;
        switch (getActionType()) {
            case 101:
            case 1:
                count = 1;
                break;
            case 2:
            case 102:
                count = 2;
                break;
            default:
                break;
        }
        // 这个地方有个默认的值,为0
        return count;
    }

    // 同步休眠时间
    @Override
    public int getResendSleepTime() {
        // Waits 200 ms between resends for 1 and 101, 1000 ms for 2 and 102, and 300 ms otherwise.
        // For example, action 102 resends twice 1000 ms apart, then ResendRunnable schedules the
        // timeout 2000 ms later.
        int time = 0;
        switch (getActionType()) {
            case 101:
                time = 200;
                break;
            case 1:
                time = 200;
                break;
            case 2:
                time = 1000;
                break;
            case 102:
                time = 1000;
                break;
            default:
                time = 300;
                break;
        }
        return time;
    }

}
