/*
 * Stand-in for the Desay band library's log hook (com.desay.corn.blelab), outside code that can't be had:
 * hands the library's log lines to the listener the app sets.
 */
package com.desay.corn.blelab;

public class DesayLog {
    public interface OnLogCallBackListener {
        void OnCallBack(String line);
    }

    private static OnLogCallBackListener sListener;

    public static void setOnLogCallBackListener(OnLogCallBackListener listener) {
        sListener = listener;
    }

    static void log(String line) {
        OnLogCallBackListener l = sListener;
        if (l != null) {
            l.OnCallBack(line);
        }
    }
}
