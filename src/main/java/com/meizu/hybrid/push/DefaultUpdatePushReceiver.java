/*
 * Supplies the push receiver with one default module config, so a push message's moduleId can only
 * match that module's asset config file.
 */
package com.meizu.hybrid.push;

import com.meizu.hybrid.update.config.DefaultHybridSourceConfigImpl;
import com.meizu.hybrid.update.config.IHybridSourceConfig;

import java.util.ArrayList;
import java.util.List;

public class DefaultUpdatePushReceiver extends AbsUpdatePushReceiver {

    @Override
    protected List<IHybridSourceConfig> genHybridConfigs() {
        // A new list is built on every call, since the base class rebuilds its map for each push
        // message.
        List<IHybridSourceConfig> hybridSourceConfigList = new ArrayList<IHybridSourceConfig>();
        DefaultHybridSourceConfigImpl defaultHybridSourceConfig = new DefaultHybridSourceConfigImpl();
        // 在这里添加module配置
        hybridSourceConfigList.add(defaultHybridSourceConfig);
        return hybridSourceConfigList;
    }
}
