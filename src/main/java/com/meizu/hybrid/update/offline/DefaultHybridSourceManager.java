/*
 * Source manager for the app's default H5 module. It inherits AbsHybridSourceManager and supplies
 * the config that names the "hybrid" assets folder.
 */
package com.meizu.hybrid.update.offline;

import android.content.Context;

import com.meizu.hybrid.update.config.DefaultHybridSourceConfigImpl;
import com.meizu.hybrid.update.config.IHybridSourceConfig;

public class DefaultHybridSourceManager extends AbsHybridSourceManager {

    public DefaultHybridSourceManager(Context context) {
        super(context);
    }

    @Override
    public IHybridSourceConfig initHybridSourceConfig() {
        // Returns a new config object on each call.
        return new DefaultHybridSourceConfigImpl();
    }
}
