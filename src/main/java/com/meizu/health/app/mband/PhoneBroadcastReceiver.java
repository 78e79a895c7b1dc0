/*
 * Turns telephony broadcasts into commands for ProxyService. Outgoing-call broadcasts are only
 * logged. For any other broadcast, the current call state decides the action. While ringing with a
 * non-empty number, it starts the service with "notify_phone_call" and a display string: the
 * contact name if the number matches a contact, otherwise the raw number. Off-hook and idle both
 * send "notify_phone_call_end". Call data sits in static fields, so it lasts across receiver
 * instances.
 */
package com.meizu.health.app.mband;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.meizu.health.service.ProxyService;

public class PhoneBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "message";
    private static boolean mIncomingFlag = false;
    private static String mIncomingNumber = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
            //call OUT:播出电话
            mIncomingFlag = false;
            String phoneNumber = intent.getStringExtra("android.intent.extra.PHONE_NUMBER");
            Log.i(TAG, "call OUT:" + phoneNumber);
        } else {
            //call IN:来电
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The state is read from TelephonyManager rather than from the intent, so every
            // non-outgoing broadcast is handled by its current state.
            switch (tm.getCallState()) {
                case TelephonyManager.CALL_STATE_RINGING:
                    mIncomingNumber = intent.getStringExtra("incoming_number");
                    Log.i(TAG, "RINGING :" + mIncomingNumber);
                    // Without a number there is no notification, since there would be nothing to
                    // display.
                    if(!TextUtils.isEmpty(mIncomingNumber)) {
                        Intent callIntent = new Intent(context, ProxyService.class);
                        callIntent.setAction("notify_phone_call");
                        String displayName = queryContact(context, mIncomingNumber);
                        if(!TextUtils.isEmpty(displayName)){
                            callIntent.putExtra("incomingDisplay", displayName);
                        }
                        else {
                            callIntent.putExtra("incomingDisplay", mIncomingNumber);
                        }
                        context.startService(callIntent);
                    }
                    break;
                // Off-hook covers both answering and dialing, and either one ends the ringing
                // notification.
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    //CALL_STATE_OFFHOOK :摘机（拨号或通话）
                    if (mIncomingFlag) {
                        Log.i(TAG, "incoming ACCEPT :" + mIncomingNumber);
                    }
                    Intent callIntent = new Intent(context, ProxyService.class);
                    callIntent.setAction("notify_phone_call_end");
                    context.startService(callIntent);
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    //CALL_STATE_IDLE :挂机
                    if (mIncomingFlag) {
                        Log.i(TAG, "incoming IDLE");
                    }
                    Intent callEndIntent = new Intent(context, ProxyService.class);
                    callEndIntent.setAction("notify_phone_call_end");
                    context.startService(callEndIntent);
                    break;
            }
        }
    }

    /**
     * Looks up contacts whose phone number equals phoneNum exactly, so a number stored with spaces
     * or a country prefix won't match. Returns the display name from the first matching row, or
     * null when nothing matches or the cursor is null. The cursor is closed in every case where
     * one was returned.
     */
    public String queryContact(Context context, String phoneNum) {
        String contactName = null;
        ContentResolver cr = context.getContentResolver();
        Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.Phone.NUMBER + "=?", new String[]{phoneNum}, null);
        if (pCur != null && pCur.getCount() > 0) {
            pCur.moveToNext();
            int nameIndex = pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
            contactName = pCur.getString(nameIndex);
        }
        if (pCur != null) {
            pCur.close();
        }
        return contactName;
    }
}
