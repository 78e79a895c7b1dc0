package com.meizu.hybrid.update.config;

/**
 * The app's H5 module, bundled under assets/hybrid/.
 */
public class DefaultHybridSourceConfigImpl implements IHybridSourceConfig {

    private static final String MODULE_DIR = "hybrid";

    @Override
    public String getAssertSourceModuleDir() {
        return MODULE_DIR;
    }
}
