/*
 * Prepares the WebView's offline H5 resources and tells an observer whether they are ready. The
 * constructor builds three folders from subclass-supplied names: a debug folder on external
 * storage, plus a release folder and a pending-update cache folder under the app cache directory.
 * initHybridSource works in one of two ways. If the debug preference is on and the debug folder
 * exists, it simply uses that folder. Otherwise a worker thread compares the bundled asset config
 * version with the version kept in preferences. It then reconciles the asset zip, the cache folder
 * and the release folder, and loads URL rewrite rules into RegRuleManager. getBaseUrl then points
 * at whichever folder is active.
 */
package com.meizu.hybrid.update.offline;

import android.content.Context;
import android.os.Environment;

import com.meizu.hybrid.update.bean.ConfigFileBean;
import com.meizu.hybrid.update.config.AbsHybridConfigConstructor;
import com.meizu.hybrid.update.config.HybridPreferenceManager;
import com.meizu.hybrid.update.helper.FileUtil;
import com.meizu.hybrid.update.helper.ReadFileUtil;
import com.meizu.hybrid.webview.RegRuleManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;

/**
 * webView离线包资源 接口 抽象 Manager
 * <p>
 * 判断是cache 还是 memory
 * 4 不存在cache文件夹
 * <p>
 * 4.1 判断 memory 文件夹存在否？
 * <p>
 * + 4.1.1 如果 ConfigBean 的assert版本 > pref存储版本，则解压assert层的　source.zip 到memory文件夹，并设置 pref 版本 为 assert 版本
 * + 4.1.2 如果 ConfigBean 的assert版本 <= pref存储版本，则直接读取 memory文件夹下的正则文件。
 * <p>
 * 4.2 不存在 memory
 * + 4.2.1 解压assert 的 source 文件中的资源到 memory
 * + 4.2.2 设置 pref 版本 为 assert 版本
 * <p>
 * 5 存在　cache
 * <p>
 * 5.1 ConfigBean　版本 > pref　版本
 * 5.11 删除cache
 * 5.12 解压assert 中的 source 文件中的资源到memory
 * <p>
 * 5.2 ConfigBean　版本 <= pref　版本
 * 5.21 需要清理时：删除 memory，重命名 cache 为 memory
 * 5.22 否则：合并 cache 到 memory，并删除 cache
 * 5.23 重新读取 memory 下的正则文件
 */
public abstract class AbsHybridSourceManager extends AbsHybridConfigConstructor {

    /**
     * 本地模块文件目录，断点调试 此目录下为需要调试的Ｈ5文件　
     */
    private final static String NATIVE_DEBUG_PATH = Environment.getExternalStorageDirectory() + "/Android/data/hybrid";
    /**
     * Prefix that turns an absolute folder path into a file URL for getBaseUrl.
     */
    protected static final String FILE_PREFIX = "file://";
    /**
     * True only after initSupportDebug found the debug preference on and the debug folder present,
     * or after toggleNativeDebugSupport switched it on.
     */
    protected boolean mSupportNativeDebug;
    protected Context mContext;
    protected HybridPreferenceManager mHybridPreferenceManager;
    protected String mNativeDebugPath;
    /**
     * Folder the H5 pages are served from outside debug mode; it holds the unzipped asset bundle,
     * possibly merged with cache content.
     */
    protected String mReleaseSourcePath;
    /**
     * Folder holding newer resources that wait to be renamed or merged into the release folder on
     * the next initialization.
     */
    protected String mNativeCachePath;
    protected String mAssertSourceFile;
    protected String mAssertConfigFile;

    /**
     * The path getters are called here, before any subclass constructor body has run, so their
     * implementations must not depend on subclass fields.
     */
    protected AbsHybridSourceManager(Context context) {
        mContext = context;
        String cacheBasePath = context.getApplicationContext().getCacheDir().getPath();
        mNativeDebugPath = appendPath(NATIVE_DEBUG_PATH, getNativeDebugPathParent());
        mReleaseSourcePath = appendPath(cacheBasePath, getReleaseSourcePathParent());
        mAssertSourceFile = getAssetH5SourceFileName();
        mAssertConfigFile = getAssetH5ConfigFileName();
        mNativeCachePath = appendPath(cacheBasePath, getNativeCachePathParent());
        mHybridPreferenceManager = new HybridPreferenceManager(getSourceConfigPrefsName());
    }

    /**
     * Wraps the name in slashes, e.g. ("/data/x/cache", "h5") gives "/data/x/cache/h5/"; the
     * trailing slash lets callers append file names such as the config file directly.
     */
    private String appendPath(String basePath, String moduleName) {
        return basePath + "/" + moduleName + "/";
    }

    /**
     * 初始化离线资源，完成后通过 observer 回调结果
     */
    public synchronized void initHybridSource(final boolean needClean, final HybridSourceObserver observer) {
        // Refreshes the debug flag first so each initialization follows the current preference and
        // debug folder.
        initSupportDebug();
        if (supportNativeDebug()) {
            // Debug mode needs no extraction; the observer is called at once on the caller's
            // thread with whether the debug folder exists.
            observer.onInitialized(FileUtil.exist(mNativeDebugPath));
        } else {
            // The lock of this synchronized method only covers starting this thread, so a second
            // call does not wait for the first call's file work to finish.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean isInitSuccess = false;
                    try {
                        InputStream open = mContext.getAssets().open(mAssertConfigFile);
                        String assertJson = ReadFileUtil.readStreamToString(open);
                        ConfigFileBean assertConfigFileBean = ConfigFileBean.parseToObject(assertJson);
                        // Version last recorded for the release folder; it is compared as a
                        // numeric code against the bundled asset version.
                        String nativeVersion = mHybridPreferenceManager.readH5ResourceVersion(mContext);

                        final String assertVersion = assertConfigFileBean.getVersion();
                        // When a cache folder exists and the bundle is not newer than the recorded
                        // version, the cache content is kept; otherwise the bundle wins and the
                        // cache is dropped.
                        if (FileUtil.exist(mNativeCachePath)) {
                            //cache存在
                            if (ConfigFileBean.parseVersion2Code(assertVersion) <= ConfigFileBean.parseVersion2Code(nativeVersion)) {
                                // A clean start replaces the release folder wholesale by renaming
                                // the cache onto it, and success depends only on that rename.
                                if (needClean) {
                                    if (FileUtil.exist(mReleaseSourcePath)) {
                                        FileUtil.deleteDirectory(mReleaseSourcePath);
                                    }
                                    isInitSuccess = new File(mNativeCachePath).renameTo(new File(mReleaseSourcePath));
                                } else {
                                    if (!FileUtil.exist(mReleaseSourcePath)) {
                                        // With no release folder, the bundle is unzipped first so
                                        // the cache is merged on top of complete base content; &&
                                        // skips the merge when unzipping fails.
                                        if (FileUtil.unzipAssertFile(mContext.getAssets().open(mAssertSourceFile),
                                                mReleaseSourcePath)
                                                && FileUtil.deepCopyAndMergeDirectory(mNativeCachePath, mReleaseSourcePath)) {
                                            isInitSuccess = true;
                                        }

                                    } else {
                                        // Merges cache files over the existing release folder; the
                                        // result of the merge alone decides success.
                                        isInitSuccess = FileUtil.deepCopyAndMergeDirectory(mNativeCachePath, mReleaseSourcePath);
                                    }
                                    // 文件合并后删除老的cache文件
                                    FileUtil.deleteDirectory(mNativeCachePath);
                                }
                                //重新读取ConfigBean 配置
                                File configFile = new File(mReleaseSourcePath + AbsHybridConfigConstructor.CONFIG_FILE_NAME);
                                // Rules are read from the release folder's config, which the cache
                                // may just have replaced; if that file is absent, no rules are
                                // loaded here.
                                if (configFile.exists()) {
                                    String json = ReadFileUtil.readFileToString(configFile);
                                    RegRuleManager.getInstance().initOrUpdateRegRuleList(json);
                                }
                            } else {//assert版本 > native
                                // The bundle is newer: its rules are loaded and the stale cache is
                                // removed before the bundle is unzipped into the release folder.
                                // The bundle version is then recorded, so the next run takes the
                                // not-newer path.
                                RegRuleManager.getInstance().initOrUpdateRegRuleList(assertJson);
                                FileUtil.deleteDirectory(mNativeCachePath);
                                isInitSuccess = FileUtil.unzipAssertFile(mContext.getAssets().open(mAssertSourceFile),
                                        mReleaseSourcePath);
                                mHybridPreferenceManager.writeH5ResourceVersion(mContext, assertConfigFileBean.getVersion());
                            }
                        } else {//cache不存在
                            // No cache: either reuse the existing release folder or extract the
                            // bundle into it.
                            if (FileUtil.exist(mReleaseSourcePath)) {
                                if (ConfigFileBean.parseVersion2Code(assertVersion) <= ConfigFileBean.parseVersion2Code(nativeVersion)) {
                                    //重新读取ConfigBean 配置
                                    File configFile = new File(mReleaseSourcePath + AbsHybridConfigConstructor.CONFIG_FILE_NAME);
                                    if (configFile.exists()) {
                                        String json = ReadFileUtil.readFileToString(configFile);
                                        RegRuleManager.getInstance().initOrUpdateRegRuleList(json);
                                    }
                                    // Reuse counts as success even when the config file is
                                    // missing.
                                    isInitSuccess = true;
                                } else {
                                    // Unzips over the existing release folder, then records the
                                    // bundle version.
                                    isInitSuccess = FileUtil.unzipAssertFile(mContext.getAssets().open(mAssertSourceFile),
                                            mReleaseSourcePath);
                                    RegRuleManager.getInstance().initOrUpdateRegRuleList(assertJson);
                                    mHybridPreferenceManager.writeH5ResourceVersion(mContext, assertConfigFileBean.getVersion());
                                }
                            } else {
                                // No release folder, as on first run or after an I/O failure
                                // deleted it: extract the bundle and record its version.
                                RegRuleManager.getInstance().initOrUpdateRegRuleList(assertJson);
                                isInitSuccess = FileUtil.unzipAssertFile(mContext.getAssets().open(mAssertSourceFile),
                                        mReleaseSourcePath);
                                mHybridPreferenceManager.writeH5ResourceVersion(mContext, assertConfigFileBean.getVersion());
                            }
                        }
                    } catch (IOException ioe) {
                        // An I/O failure deletes the release folder so a partly extracted or
                        // merged folder is not reused; the next run rebuilds it.
                        File file = new File(mReleaseSourcePath);
                        if (file.exists()) {
                            FileUtil.deleteDirectory(mReleaseSourcePath);
                        }
                        ioe.printStackTrace();
                    } catch (JSONException jsone) {
                        // JSON errors report failure without deleting the release folder.
                        jsone.printStackTrace();
                    } finally {
                        // Placed in finally so the observer is called once on the worker thread,
                        // even when an unchecked exception escapes the try.
                        observer.onInitialized(isInitSuccess);
                    }
                }
            }).start();
        }
    }


    /**
     * Same as initHybridSource(false, observer): cache content is merged rather than swapped in.
     */
    public synchronized void initHybridSource(HybridSourceObserver observer) {
        initHybridSource(false, observer);
    }

    /**
     * 支持本地debug调试的相关内容
     *
     * @return
     */
    public synchronized boolean supportNativeDebug() {
        return mSupportNativeDebug;
    }

    /**
     * When the preference is off the flag is left as it was; when it is on, the flag becomes
     * whether the debug folder exists. Exceptions are printed and leave the flag unchanged.
     */
    private void initSupportDebug() {
        try {
            //读取是否支持debug模式
            boolean support = mHybridPreferenceManager.readNativeSupportPreferenceKey(mContext);
            if (support) {
                File root = new File(mNativeDebugPath);
                mSupportNativeDebug = root.exists();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * get module name
     *
     * @return
     */
    private String getModuleName() {
        // Module directory named by the config that initHybridSourceConfig builds.
        return initHybridSourceConfig().getAssertSourceModuleDir();
    }

    /**
     * when setting click ,toggle status whether support debug
     */
    public synchronized void toggleNativeDebugSupport() {
        try {
            // Switching off is always allowed, but switching on needs the debug folder to exist.
            // The preference is written before the field, so a failing write leaves both
            // unchanged.
            if (mSupportNativeDebug || FileUtil.exist(mNativeDebugPath)) {
                mHybridPreferenceManager.writeNativeSupportPreferenceKey(mContext, !mSupportNativeDebug);
                mSupportNativeDebug = !mSupportNativeDebug;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取容器ｂａｓｅUrl
     */
    public synchronized String getBaseUrl() {
        String baseUrl;
        if (supportNativeDebug()) {
            baseUrl = FILE_PREFIX + mNativeDebugPath;
        } else {
            baseUrl = FILE_PREFIX + mReleaseSourcePath;
        }
        return baseUrl;
    }

    /**
     * Receives the outcome of initHybridSource. It runs on the caller's thread in debug mode and
     * on the worker thread otherwise, so UI work there must be posted to the main thread.
     */
    public interface HybridSourceObserver {

        /**
         * 资源初始化完成
         *
         * @param isSuccess 是否初始化成功
         */
        void onInitialized(boolean isSuccess);

    }
}
