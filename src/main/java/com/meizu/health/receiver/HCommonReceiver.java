/*
 * Turns the app's own analysis broadcasts into HUsageStats events. A bind broadcast reports the
 * device id, and a step broadcast reports each new multiple of STEP_LIMIT steps. The restart
 * action is accepted but does nothing.
 */
package com.meizu.health.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meizu.health.log.HLog;
import com.meizu.health.usagestats.HUsageStats;
import com.meizu.health.utils.HPerfSet;

public class HCommonReceiver extends BroadcastReceiver {

    public static final String ACTION_APP_STAR="android.heanlth.action.app.restart"; // app 自启动广播
    public static final String ACTION_ANALYSIS_BIND="android.heanlth.action.analysis.binddevice"; //绑定统计广播
    public static final String ACTION_ANALYSIS_STEP="android.heanlth.action.analysis.stepservice"; //计步统计广播

    public static final String KEY_STEP_LIMIT="key_step_limit";
    public static final int STEP_LIMIT=8000;



    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        HLog.d("onReceive:"+action);
        if (action.equals(ACTION_ANALYSIS_BIND)){

            // -1 when the extra is absent.
            int deviceid=intent.getIntExtra("deviceId",-1);
            HUsageStats.HAnalysisType type=HUsageStats.HAnalysisType.BIND;
            type.setDevice_id(deviceid);
            HUsageStats.executeAnalysis(context,type);

        }else if (action.equals(ACTION_ANALYSIS_STEP)){
            int stepcount=intent.getIntExtra("step",0);
            // Integer division counts whole blocks of 8000. For example, 17,500 steps gives 2;
            // 23,999 still gives 2 and is skipped; 24,000 gives 3 and fires. Counts under 8000
            // give 0 and are never reported.
            int curLc=stepcount/STEP_LIMIT;
            // Kept in HPerfSet so the last block survives between broadcasts. Any change,
            // including a drop to a lower block, fires again.
            int lastLc=HPerfSet.getInt(KEY_STEP_LIMIT);
            if (curLc >0 && curLc != lastLc){
                HPerfSet.putInt(KEY_STEP_LIMIT,curLc);
                HUsageStats.HAnalysisType type=HUsageStats.HAnalysisType.STEP;
                HUsageStats.executeAnalysis(context,type);
            }

        }else if (action.equals(ACTION_APP_STAR)){



        }


    }
}
