/*
 * Classifies the active network and posts it as a sticky NetworkEvent: once from onStart, and
 * again from a receiver on each connectivity broadcast. postNetwork reads the current state itself
 * rather than the broadcast's extras, so each event reflects the state at the moment it runs.
 */
package com.meizu.platform.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Posts the kind of network the device is on (sticky), at start and on every connectivity change.
 */
public class NetService extends Serviceable {
    private static NetService sInstance;
    private BroadcastReceiver mReceiver;

    private NetService(EventCore eventCore) {
        super("NetService", eventCore);
    }

    public static synchronized NetService get(EventCore eventCore) {
        if (sInstance == null) {
            sInstance = new NetService(eventCore);
        }
        return sInstance;
    }

    @Override
    public void onStart() {
        // The receiver runs on the main thread, so those posts come from there, while the one
        // below comes from whichever thread runs onStart.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                postNetwork();
            }
        };
        mEventCore.getContext().registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        postNetwork();
    }

    @Override
    public void onStop() {
        // The null check lets onStop run before onStart, or twice, without an unregister error.
        if (mReceiver != null) {
            mEventCore.getContext().unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    private void postNetwork() {
        ConnectivityManager cm = (ConnectivityManager) mEventCore.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager, no active network, or a network that is not connected all
        // end as NONE.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        NetworkEvent.Type type = NetworkEvent.Type.NONE;
        if (info != null && info.isConnected()) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                type = NetworkEvent.Type.WIFI;
            } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                // LTE maps to 4G and the four listed subtypes map to 2G; any other mobile subtype,
                // including an unknown one, is reported as 3G.
                switch (info.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        type = NetworkEvent.Type.WIRELESS_4G;
                        break;
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        type = NetworkEvent.Type.WIRELESS_2G;
                        break;
                    default:
                        type = NetworkEvent.Type.WIRELESS_3G;
                }
            } else {
                // Connected networks that are neither Wi-Fi nor mobile, such as Ethernet, become
                // OTHER.
                type = NetworkEvent.Type.OTHER;
            }
        }
        // Posted even when the type has not changed, so listeners may see the same type several
        // times in a row.
        mEventCore.post(new NetworkEvent().setData(new NetworkEvent.Data(type)));
    }

    public static class NetworkEvent extends Event<NetworkEvent.Data> {
        public static final int ID = Generator.generate();

        public enum Type {
            NONE, WIFI, WIRELESS_4G, WIRELESS_3G, WIRELESS_2G, OTHER
        }

        public NetworkEvent() {
            super("NetworkEvent");
        }

        @Override
        public int getId() {
            return ID;
        }

        public static class Data {
            private final Type mType;

            public Data(Type type) {
                mType = type;
            }

            public Type getType() {
                return mType;
            }

            @Override
            public String toString() {
                return "Data{" + mType + "}";
            }
        }
    }
}
