/*
 * Receives push SDK callbacks and turns each into a start request for the app's own update
 * service, tagged with a type code and the raw data. For a push message it also builds a map from
 * module id to config, using each config's asset config file. It then attaches the config named by
 * the message's moduleId. Subclasses supply the configs through genHybridConfigs.
 */
package com.meizu.hybrid.push;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.meizu.cloud.pushsdk.MzPushMessageReceiver;
import com.meizu.cloud.pushsdk.notification.PushNotificationBuilder;
import com.meizu.hybrid.update.bean.ConfigFileBean;
import com.meizu.hybrid.update.config.AbsHybridConfigConstructor;
import com.meizu.hybrid.update.config.IHybridSourceConfig;
import com.meizu.hybrid.update.helper.ReadFileUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbsUpdatePushReceiver extends MzPushMessageReceiver {
    public static final String EXTRA_PUSH_DATA = "ExtraPushRegisterData";
    public static final String EXTRA_PUSH_MSG_TYPE = "ExtraPushMessageType";
    /**
     * Type codes the service reads from EXTRA_PUSH_MSG_TYPE.
     */
    public static final int CODE_REGISTER_ERROR = -1;
    public static final int CODE_PUSH_MSG = 0;
    public static final int CODE_REGISTER_FINISH = 1;
    public static final int CODE_UNREGISTER_FINISH = 2;

    @Override
    public void onRegister(Context context, String pushId) {
        // An empty push id is still forwarded, but as CODE_REGISTER_ERROR.
        if (!TextUtils.isEmpty(pushId)) {
            startServiceWithCommand(context, CODE_REGISTER_FINISH, pushId);
        } else {
            startServiceWithCommand(context, CODE_REGISTER_ERROR, pushId);
        }
    }

    @Override
    public void onMessage(Context context, String data) {
        // 处理推送消息
        if (!TextUtils.isEmpty(data)) {
            HybridPushManager.lockPushLock(context);
            startServiceWithCommand(context, CODE_PUSH_MSG, data);
        }
    }

    @Override
    public void onUnRegister(Context context, boolean success) {
        // 处理结果，如果true，则表示退订成功，如果是false，则退订失败
        if (success) {
            // A failed unregistration starts nothing.
            startServiceWithCommand(context, CODE_UNREGISTER_FINISH, "");
        }
    }

    @Override
    public void onUpdateNotificationBuilder(PushNotificationBuilder builder) {
        super.onUpdateNotificationBuilder(builder);
        // 可以通过builder修改默认通知UI
    }

    private void startServiceWithCommand(Context context, int type, String data) {
        Intent intent = new Intent("com.meizu.hybrid.update.HybridUpdateService");
        // Android rejects starting a service from an implicit intent that has neither package nor
        // component, so the intent is tied to this app.
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_PUSH_MSG_TYPE, type);
        switch (type) {
            case CODE_PUSH_MSG:
                // The map is rebuilt from assets on every push message.
                Map<Integer, IHybridSourceConfig> hybridSourceConfigMap = initHybridConfig(context);
                if (hybridSourceConfigMap != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(data);

                        // Without moduleId no config extra is added. An unknown id attaches null.
                        // Unparsable JSON is only logged, and the intent is still sent with the
                        // raw data.
                        if (jsonObject.has("moduleId")) {
                            int moduleId = jsonObject.getInt("moduleId");
                            IHybridSourceConfig hybridSourceConfig = hybridSourceConfigMap.get(moduleId);
                            intent.putExtra(HybridPushManager.EXTRA_CONFIG_KEY, hybridSourceConfig);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
        // The data extra is always set; unregistration sends an empty string.
        intent.putExtra(HybridPushManager.EXTRA_DATA_KEY, data);
        context.startService(intent);
    }

    private Map<Integer, IHybridSourceConfig> initHybridConfig(Context context) {
        List<IHybridSourceConfig> configList = genHybridConfigs();
        if (configList == null || configList.size() == 0) {
            return null;
        }

        Map<Integer, IHybridSourceConfig> hybridSourceConfigMap = new HashMap<Integer, IHybridSourceConfig>();
        for (IHybridSourceConfig hybridSourceConfig : configList) {
            // If the asset cannot be read or parsed, the config is stored under id 0. Configs with
            // the same id replace earlier ones.
            int moduleId = 0;
            try {
                String configJson = ReadFileUtil.readStreamToString(context.getAssets()
                        .open(hybridSourceConfig.getAssertSourceModuleDir() + File.separator + AbsHybridConfigConstructor.CONFIG_FILE_NAME));
                ConfigFileBean configFileBean = ConfigFileBean.parseToObject(configJson);
                moduleId = configFileBean.getModuleId();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            hybridSourceConfigMap.put(moduleId, hybridSourceConfig);
        }
        return hybridSourceConfigMap;
    }

    /**
     * Configs to match push messages against; a null or empty list means push messages carry no
     * config.
     */
    protected abstract List<IHybridSourceConfig> genHybridConfigs();
}
