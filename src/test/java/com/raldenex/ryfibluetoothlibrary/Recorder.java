/*
 * Records each callback it implements by appending a name, or name:value, to events in call order.
 * It also keeps the last user, user list, history list and measurement it was handed, for field
 * checks.
 */
package com.raldenex.ryfibluetoothlibrary;

import android.content.Context;
import android.content.Intent;

import com.raldenex.ryfibluetoothlibrary.entity.TestDataInfo;
import com.raldenex.ryfibluetoothlibrary.entity.User;
import com.raldenex.ryfibluetoothlibrary.listener.BluetoothOprationCallback;

import java.util.ArrayList;
import java.util.List;

/** Writes down each reply BluetoothOperation2 hands to its callbacks, as "name:value". */
public class Recorder implements BluetoothOprationCallback {
    /**
     * Tests compare events as a whole list, so these strings must match theirs exactly; for
     * example, onCreateNewUser(1) adds createUser:1.
     */
    public final List<String> events = new ArrayList<>();
    /**
     * Each of these fields holds only the latest value passed in, replacing any earlier one.
     */
    public User user;
    public List<User> users;
    public List<TestDataInfo> history;
    public TestDataInfo measured;

    /**
     * The context and intent are not kept; only the event name is recorded.
     */
    @Override public void onConnectSuccess(Context c, Intent i) { events.add("connected"); }
    @Override public void onDisconnected(Context c, Intent i) { events.add("disconnected"); }
    @Override public void onReadMacAddress(String mac) { events.add("mac:" + mac); }
    /**
     * measured keeps the whole object, while the event text carries only its weight.
     */
    @Override public void onTestDataInfo(TestDataInfo d) { measured = d; events.add("measured:" + d.getWeight()); }
    @Override public void onZero(int s) { events.add("zero:" + s); }
    @Override public void onUpdateUser(int s) { events.add("updateUser:" + s); }
    @Override public void onCreateNewUser(int s) { events.add("createUser:" + s); }
    @Override public void onDeleteUser(int s) { events.add("deleteUser:" + s); }
    @Override public void onGetUserInfo(User u) { user = u; events.add("userInfo"); }
    /**
     * The list is copied here, unlike in the history callback.
     */
    @Override public void onSelectAllUser(Context c, Intent i, List<User> l) { users = new ArrayList<>(l); events.add("users:" + l.size()); }
    @Override public void onSelectUserScale(int s) { events.add("selectUser:" + s); }
    /**
     * history keeps the caller's own list, so later changes to it show here. A null list is logged
     * as history:none and leaves history null.
     */
    @Override public void onSelectUserScale(List<TestDataInfo> l) { history = l; events.add("history:" + (l == null ? "none" : l.size())); }
    /**
     * Only kg is recorded; code is dropped.
     */
    @Override public void onWeight(int code, double kg) { events.add("weight:" + kg); }
    @Override public void onWriteNumber(int s) { events.add("writeNumber:" + s); }
    @Override public void onReadNumber(String n) { events.add("number:" + n); }
    @Override public void onDeleteUserScale(int s) { events.add("deleteHistory:" + s); }
    @Override public void onUserIsExist(int s) { events.add("userExists:" + s); }
    @Override public void onResetScaleParam(int s) { events.add("reset:" + s); }
    @Override public void onPureGuestMode(int s) { events.add("guest:" + s); }
    @Override public void onQuitPureGuestMode(int s) { events.add("quitGuest:" + s); }
}
