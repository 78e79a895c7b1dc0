/*
 * Stand-in for the ryfit bluetooth library's operation listener (com.raldenex.ryfibluetoothlibrary), outside
 * code that can't be had: the replies BluetoothOperation2 hands on from the scale's frames.
 */
package com.raldenex.ryfibluetoothlibrary.listener;

import android.content.Context;
import android.content.Intent;

import com.raldenex.ryfibluetoothlibrary.entity.TestDataInfo;
import com.raldenex.ryfibluetoothlibrary.entity.User;

import java.util.List;

public interface BluetoothOprationCallback {
    void onConnectSuccess(Context context, Intent intent);

    void onDisconnected(Context context, Intent intent);

    void onReadMacAddress(String macAddress);

    void onTestDataInfo(TestDataInfo dataInfo);

    void onZero(int zero);

    void onUpdateUser(int status);

    void onCreateNewUser(int status);

    void onDeleteUser(int status);

    void onGetUserInfo(User user);

    void onSelectAllUser(Context context, Intent intent, List<User> listUser);

    void onSelectUserScale(int status);

    void onSelectUserScale(List<TestDataInfo> listDataInfo);

    void onWeight(int codeId, double weight);

    void onWriteNumber(int status);

    void onReadNumber(String number);

    void onDeleteUserScale(int status);

    void onUserIsExist(int status);

    void onResetScaleParam(int status);

    void onPureGuestMode(int code);

    void onQuitPureGuestMode(int code);
}
