/*
 * Reports user actions to a stats endpoint. An HAnalysisType constant supplies the operation id,
 * and execute turns it into form parameters and POSTs them on a new thread through HNetBuilder,
 * logging the outcome via AnalysisCallBack. The instance is a lazily created singleton with no
 * fields, and executeAnalysis is a static shortcut to it.
 */
package com.meizu.health.usagestats;

import android.content.Context;

import com.meizu.health.log.HLog;
import com.meizu.health.net.HNetBuilder;
import com.meizu.health.net.HNetManager;
import com.meizu.health.utils.HLibDeviceUtils;

import java.util.HashMap;
import java.util.Map;

public class HUsageStats {

    private static HUsageStats sInstance;

    public static synchronized HUsageStats get() {
        if (sInstance == null) {
            sInstance = new HUsageStats();
        }
        return sInstance;
    }
    private HUsageStats() {
    }


    public static synchronized void executeAnalysis(final Context context, HAnalysisType type){
        HUsageStats.get().execute(context, type);
    }

    /**
     * Enum constants are shared singletons, so a tid or device_id set through the setters stays
     * for every later report of that constant until it is set again; both start at -1.
     */
    public enum HAnalysisType {
        LAUNCH(1, "启动应用"), STEP(2,"8000步运动"), WATER(3, "2000ml水分"),BIND(4,"绑定设备"),SHARE(5,"分享动态");

        private HAnalysisType(int operate_id, String key) {
            this.key = key;
            this.operate_id = operate_id;
        }
        private int operate_id;
        private String key;
        private int tid = -1;
        private int device_id = -1;

        public int getOperate_id() {
            return operate_id;
        }
        public String getKey() {
            return key;
        }

        public int getTid() {
            return tid;
        }

        public void setTid(int tid) {
            this.tid = tid;
        }

        public int getDevice_id() {
            return device_id;
        }

        public void setDevice_id(int device_id) {
            this.device_id = device_id;
        }

        /**
         * Joins id and label; for example, LAUNCH gives "1_启动应用".
         */
        @Override
        public String toString() {
            return operate_id+"_"+key;
        }
    }

    /**
     * A null type sends no operate_id or tid; a null context sends nothing at all.
     */
    public void execute(final Context context, final HAnalysisType type) {

        final Map<String, String> params = new HashMap<>();
        if (type != null) {
            HLog.d("key:"+type.getKey()+",operate_id:"+type.getOperate_id()+",tid:"+type.getTid()+",device_id:"+type.getDevice_id());
            params.put("operate_id", String.valueOf(type.getOperate_id()));
            params.put("tid", String.valueOf(type.getTid()));
            params.put("device_id", String.valueOf(type.getDevice_id()));
        }

        if (context != null) {
            // Overwrites the device_id taken from the type, so the value sent always comes from
            // HLibDeviceUtils.
            params.put("device_id", HLibDeviceUtils.getDeviceId(context));
            // The request runs on its own thread, keeping network work off the caller's thread;
            // params is not changed after this point.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    new HNetBuilder()
                            .setUrl("http://stats.example/credit/operate")
                            .setParam(params)
                            .setRequestType(HNetBuilder.POST)
                            .execute(context, true, new AnalysisCallBack());
                }
            }).start();
        }
    }


    private static class AnalysisCallBack extends HNetManager.ResultCallback<String> {

        @Override
        public void onError(int errcode, String msg) {
            HLog.d("errcode:" + errcode + ",msg:" + msg);
        }

        @Override
        public void onResponse(String response) {
            HLog.d("onResponse:" + response);
        }
    }

}
