package com.meizu.hybrid.update.config;

/**
 * Derives a module's files, folders and preferences from its IHybridSourceConfig, so that the update
 * manager writes where the source manager reads. The hooks run inside the subclasses' constructors.
 */
public abstract class AbsHybridConfigConstructor {

    /**
     * The module's package config, in assets/&lt;module&gt;/ and at the root of every source zip.
     */
    public static final String CONFIG_FILE_NAME = "package.json";

    private static final String ASSET_SOURCE_FILE_NAME = "source.zip";
    private static final String PREFS_PREFIX = "hybrid_";
    private static final String RELEASE_DIR = "memory";
    private static final String CACHE_DIR = "cache";

    public abstract IHybridSourceConfig initHybridSourceConfig();

    private String getModuleDir() {
        return initHybridSourceConfig().getAssertSourceModuleDir();
    }

    protected String getSourceConfigPrefsName() {
        return PREFS_PREFIX + getModuleDir();
    }

    /**
     * Under the cache dir: the files pages are served from.
     */
    protected String getReleaseSourcePathParent() {
        return getModuleDir() + "/" + RELEASE_DIR;
    }

    /**
     * Under the cache dir, beside the release dir: a downloaded update waiting for the next init.
     */
    protected String getNativeCachePathParent() {
        return getModuleDir() + "/" + CACHE_DIR;
    }

    protected String getNativeDebugPathParent() {
        return getModuleDir();
    }

    protected String getAssetH5ConfigFileName() {
        return getModuleDir() + "/" + CONFIG_FILE_NAME;
    }

    protected String getAssetH5SourceFileName() {
        return getModuleDir() + "/" + ASSET_SOURCE_FILE_NAME;
    }
}
