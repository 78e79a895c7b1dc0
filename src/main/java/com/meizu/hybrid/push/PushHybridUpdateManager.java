/*
 * Update manager tied to one module config: init stores the config statically and builds the
 * manager, and initHybridSourceConfig returns that config.
 */
package com.meizu.hybrid.push;

import android.content.Context;

import com.meizu.hybrid.update.DefaultHybridUpdateManager;
import com.meizu.hybrid.update.config.IHybridSourceConfig;

public class PushHybridUpdateManager extends DefaultHybridUpdateManager {

        private IHybridSourceConfig mHybridSourceConfig;
        // the parent constructor reads the config before mHybridSourceConfig is set
        private static IHybridSourceConfig sInitConfig;

        private PushHybridUpdateManager(Context context, IHybridSourceConfig hybridSourceConfig) {
            super(context);
            mHybridSourceConfig = hybridSourceConfig;
        }

        /**
         * Synchronized so that another init cannot replace sInitConfig while this construction is
         * still reading it.
         */
        public static synchronized PushHybridUpdateManager init(Context context, IHybridSourceConfig hybridSourceConfig) {
            sInitConfig = hybridSourceConfig;
            return new PushHybridUpdateManager(context, hybridSourceConfig);
        }

        @Override
        public IHybridSourceConfig initHybridSourceConfig() {
            // The static value is used only while the field is still null; each later init
            // overwrites it.
            return mHybridSourceConfig != null ? mHybridSourceConfig : sInitConfig;
        }
    }
