/*
 * Checks a remote service for a newer package of H5 static resources, then downloads, verifies and
 * unpacks it into the app cache. The constructor builds the cache paths from the inherited config
 * hooks. handleHybridUpdate reads the bundled asset config and sends the higher of the stored and
 * bundled versions, with device and package params, to fetch an update-info JSON.
 * checkHybridZipFileDownLoad parses that JSON, and hybridZipFileExc downloads the zip, checks its
 * MD5, unzips it and stores the new version in preferences. Request params and headers build up in
 * instance lists that persist between update calls.
 */
package com.meizu.hybrid.update;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Pair;

import com.meizu.hybrid.handler.UserDevPkgHandler;
import com.meizu.hybrid.update.bean.ConfigFileBean;
import com.meizu.hybrid.update.bean.UpdateBean;
import com.meizu.hybrid.update.config.AbsHybridConfigConstructor;
import com.meizu.hybrid.update.config.HybridPreferenceManager;
import com.meizu.hybrid.update.download.CheckUpdateDownloader;
import com.meizu.hybrid.update.helper.FileUtil;
import com.meizu.hybrid.update.helper.Md5Helper;
import com.meizu.hybrid.update.helper.ReadFileUtil;
import com.meizu.hybrid.utils.DeviceInfoUtils;
import com.meizu.hybrid.utils.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

/**
 * Hybrid资源更新抽象类
 * Note: 1.继承本类后需在子类的构造函数里面实现initHybridSourceConfig方法，初始化HybridSourceConfig配置对象
 *       2.子类需要根据定义的HybridSourceConfig参数所在的Module目录名设定assert和本地缓存目录中原始配置文件的文件名
 */
public abstract class AbsHybridUpdateManager extends AbsHybridConfigConstructor {

    private static final String TAG = AbsHybridUpdateManager.class.getSimpleName();

    /**
     * URL的路径分隔符
     */
    public static final String URL_PATH_SEG = "/";
    /**
     * 构建post请求
     */
    public static final int POST = 0;
    /**
     * 构建get请求
     */
    public static final int GET = 1;
    /**
     * 需要更新H5资源时动态更新URL中拼接版本号的参数key
     */
    public static final String QUERY_PARAM_VERSION_KEY = "version";
    /**
     * 需要更新H5资源时动态更新URL中拼接设备IMEI值的参数key
     */
    public static final String QUERY_PARAM_IMEI_KEY = "imei";

    public static final String QUERY_PARAM_FORCE_KEY = "force";

    public static final String QUERY_PARAM_ENV_KEY = "env";

    public static final String QUERY_PARAM_PKG_NAME_KEY = "pkg";
    /**
     * 请求进行H5静态资源更新的URL
     */
    private static final String CONFIG_URL = "http://hybrid.example/pubapi/check/archive";
    /**
     * 更新资源包的文件名
     */
    private static final String SOURCE_FILE_NAME = "UpdateH5Source.zip";
    /**
     * 下载配置文件的文件名
     */
    private static final String UPDATE_INFO_FILE_NAME = "UpdateH5Config.json";
    /**
     * HybridSourceConfig文件的默认文件名
     */
    private static final String DEFAULT_SOURCE_CONFIG_FILE_NAME = "package.json";

    /**
     * Extra attempts after an MD5 mismatch: the first call passes 2, then 1, then 0, so the zip is
     * fetched at most three times for one update-info file.
     */
    private static final int RETRY_COUNT = 2;

    /**
     * 请求参数(POST时放到httpbody中，GET时拼接到URL中)
     */
    protected List<NameValuePair> mRequestParams;
    /**
     * http 请求头
     */
    protected List<Pair<String, String>> mHeaders;
    /**
     * H5资源存放在手机的缓存根路径
     */
    protected String mNativeCacheDownloadPath;
    /**
     * 所有相对路经相加之后的更新资源包文件路径名
     */
    protected String mUpdateSourceFile;
    /**
     * 原始配置文件在assert下面的文件目录
     */
    protected String mConfigAssertFile;
    /**
     * 原始配置文件更新服务端后得到的版本更新信息配置文件
     */
    protected String mUpdateInfoFile;
    /**
     * Hybrid 资源更新信息配置文件(版本名等信息)读写SP处理类
     */
    protected HybridPreferenceManager mHybridPreferenceManager;

    /**
     * Used to open assets, read and write the version preference, read the IMEI and get the
     * package name.
     */
    protected Context mContext;

    public AbsHybridUpdateManager(Context context) {
        mContext = context;
        String cacheDir = context.getApplicationContext().getCacheDir().getPath();
        // Called before the inherited name and path getters below are read.
        initHybridSourceConfig();
        mHybridPreferenceManager = new HybridPreferenceManager(getSourceConfigPrefsName());
        // For example, a cache dir "/x/cache" and a parent "h5" give "/x/cache/h5/", so the zip
        // path becomes "/x/cache/h5/UpdateH5Source.zip".
        mNativeCacheDownloadPath = appendPath(cacheDir, getNativeCachePathParent());
        mUpdateSourceFile = mNativeCacheDownloadPath + SOURCE_FILE_NAME;
        mConfigAssertFile = getAssetH5ConfigFileName();
        mUpdateInfoFile = appendPath(cacheDir, getReleaseSourcePathParent()) + UPDATE_INFO_FILE_NAME;
        this.mRequestParams = new ArrayList<NameValuePair>();
        this.mHeaders = new ArrayList<Pair<String, String>>();
    }

    private String appendPath(String basePath, String appendPath){
        // Always ends with a separator so file names can be appended directly, and never merges
        // slashes: "a/" and "b" give "a//b/".
        return basePath + URL_PATH_SEG + appendPath + URL_PATH_SEG;
    }

    /**
     * 更新hybrid资源
     */
    public void handleHybridUpdate() {
        // Default endpoint, with GET, and the asset's package id appended to the path.
        handleHybridUpdate(CONFIG_URL, GET, true);
    }

    /**
     * 更新hybrid资源
     *
     * @param configUrl 请求更新服务的地址(GET方式)
     */
    public void handleHybridUpdate(String configUrl) {
        // GET without appending the package id to the URL.
        handleHybridUpdate(configUrl, GET);
    }

    public void handleHybridUpdate(String configUrl, int method) {
        handleHybridUpdate(configUrl, method, false);
    }

    /**
     * 更新hybrid资源
     *
     * @param method 请求模式(POST,GET)
     */
    public void handleHybridUpdate(int method) {
        // Default endpoint with the chosen method, and the package id appended.
        handleHybridUpdate(CONFIG_URL, method, true);
    }

    /**
     * 更新hybrid资源
     *
     * @param method 请求模式(POST,GET)
     * @param configUrl 请求更新服务的地址
     */
    public void handleHybridUpdate(String configUrl, int method, boolean needAppend) {
        LogUtils.d(TAG, "request url = " +configUrl+", request method = " + method);

        // Checked before any IO, so any other int throws instead of silently defaulting.
        if (method != POST && method != GET) {
            throw new IllegalArgumentException("method must be either POST or GET");
        }

        // A missing asset, bad JSON or any other failure before the download starts is only
        // printed, and no update is attempted.
        try {
            String assertJson = ReadFileUtil.readStreamToString(mContext.getAssets().open(mConfigAssertFile));
            ConfigFileBean assertConfigFileBean = ConfigFileBean.parseToObject(assertJson);

            CheckUpdateDownloader configCheckUpdateDownloader = new CheckUpdateDownloader();
            if (mHeaders.size() > 0) {
                configCheckUpdateDownloader.addHeaders(mHeaders);
            }

            String nativeVersion = mHybridPreferenceManager.readH5ResourceVersion(mContext);
            String configVersion = assertConfigFileBean.getVersion();
            int nativeVersionCode = ConfigFileBean.parseVersion2Code(nativeVersion);
            int configVersionCode = ConfigFileBean.parseVersion2Code(configVersion);
            // Example: stored "1.2.0" gives 1002000 and asset "1.1.5" gives 1001005, so "1.2.0" is
            // sent. On a tie, or when both parse to 0, the asset's version is sent.
            nativeVersion = nativeVersionCode > configVersionCode ? nativeVersion : configVersion;
            addRequestParam(new BasicNameValuePair(QUERY_PARAM_VERSION_KEY, nativeVersion));
            addRequestParam(new BasicNameValuePair(QUERY_PARAM_IMEI_KEY, DeviceInfoUtils.getIMEI(mContext)));
            if (UserDevPkgHandler.UpdateDebugInfo.checkAndDisableUpdateDebug()) {
                // env=1 is added only when this check returns true.
                addRequestParam(new BasicNameValuePair(QUERY_PARAM_ENV_KEY, "1"));
            }
            addRequestParam(new BasicNameValuePair(QUERY_PARAM_PKG_NAME_KEY, mContext.getPackageName()));

            if (needAppend) {
                int packageId = assertConfigFileBean.getPackageId();
                // Example: ".../archive" with package id 12 becomes ".../archive/12". An asset
                // without "id" or "appId" gives 0.
                configUrl = configUrl + URL_PATH_SEG + packageId;
            }

            if (method == POST) {
                // 若是POST方法则将查询参数写入BODY中
                configCheckUpdateDownloader.addPostParams(mRequestParams);
            } else {
                // 若是GET方法则将查询参数拼接入URL中
                configUrl = jointGETUrl(configUrl);
            }

            // On OK the freshly written info file is parsed. On not-modified, the info file cached
            // from an earlier run is reused if it exists. Other codes end the update.
            configCheckUpdateDownloader.execDownload(configUrl, mUpdateInfoFile, new CheckUpdateDownloader.DownLoaderResponseWatcher() {
                @Override
                public void onFileDownloaded(File file, int responseCode) {
                    LogUtils.d(TAG, "config file response code = " + responseCode);
                    if (responseCode == CheckUpdateDownloader.RESPONSE_CODE_OK) {
                        if (file != null) {
                            checkHybridZipFileDownLoad(file);
                        }
                    } else if (responseCode == CheckUpdateDownloader.RESPONSE_CODE_NOT_MODIFY && FileUtil.exist(mUpdateInfoFile)) {
                        checkHybridZipFileDownLoad(new File(mUpdateInfoFile));
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @NonNull
    private String jointGETUrl(String configUrl) {
        StringBuilder GETUrlBuilder = new StringBuilder(configUrl);
        GETUrlBuilder.append("?");
        int size = mRequestParams.size();
        for (int i = 0; i < size; i++) {
            NameValuePair param = mRequestParams.get(i);
            GETUrlBuilder.append(param.getName() + "=" + param.getValue());
            if (i < size - 1) {
                GETUrlBuilder.append("&");
            }
        }
        return GETUrlBuilder.toString();
    }

    /**
     * Parses the update-info file and starts the zip download only for code 200 with a non-empty
     * URL.
     */
    private void checkHybridZipFileDownLoad(File updateFile) {
        try {
            String updateJson = ReadFileUtil.readFileToString(updateFile);
            UpdateBean updateBean = UpdateBean.parseToObject(updateJson);
            LogUtils.d(TAG, "update config info = " + updateJson);
            if (updateBean.getCode() == 200
                    && !TextUtils.isEmpty(updateBean.getUrl())) {
                hybridZipFileExc(updateBean.getUrl(), updateBean, updateFile, RETRY_COUNT);
            } else {
                // Deleting the info file here keeps a later not-modified response from reusing a
                // reply that has no usable package.
                updateFile.delete();
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (JSONException jsone) {
            jsone.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Retries call this method again from inside the download callback. Each attempt writes over
     * the same zip path.
     */
    private synchronized void hybridZipFileExc(final String H5Url, final UpdateBean updateBean, final File updateFile, final int retryCount) throws Exception {

        CheckUpdateDownloader checkUpdateDownloader = new CheckUpdateDownloader();

        checkUpdateDownloader.execDownload(H5Url, mUpdateSourceFile, new CheckUpdateDownloader.DownLoaderResponseWatcher() {

            @Override
            public void onFileDownloaded(File file, int responseCode) {

                LogUtils.d(TAG, "source zip response code = " + responseCode);

                if (responseCode == CheckUpdateDownloader.RESPONSE_CODE_OK && file != null) {

                    try {
                        String zipMD5 = Md5Helper.md5sum(new FileInputStream(file));
                        LogUtils.d(TAG, "zip source md5 = " + zipMD5 + ", and md5 of update config info = " + updateBean.getMd5());
                        // The MD5 comparison ignores case. An empty digest, or an info file
                        // without an md5, never matches.
                        if (!TextUtils.isEmpty(zipMD5) && zipMD5.toUpperCase(Locale.US).equalsIgnoreCase(updateBean.getMd5())) {
                            // The archive is unpacked into the download dir. The version comes
                            // from the inherited CONFIG_FILE_NAME file at its root.
                            FileUtil.unzipFile(file.getAbsolutePath(), mNativeCacheDownloadPath);
                            File configFile = new File(mNativeCacheDownloadPath + CONFIG_FILE_NAME);
                            if (configFile.exists()) {
                                String json = ReadFileUtil.readFileToString(configFile);
                                ConfigFileBean configFileBean = ConfigFileBean.parseToObject(json);
                                // The version is stored only when non-empty, so the next request
                                // sends it as the version param.
                                if (!TextUtils.isEmpty(configFileBean.getVersion())) {
                                    mHybridPreferenceManager.writeH5ResourceVersion(mContext, configFileBean.getVersion());
                                }
                            }
                            // The info file is removed only after a verified unzip, so a failed
                            // run can reuse it on a not-modified reply.
                            updateFile.delete();
                        } else if (retryCount > 0) {
                            // Only an MD5 mismatch is retried. A non-OK response or a null file
                            // ends the attempt.
                            hybridZipFileExc(H5Url, updateBean, updateFile, retryCount - 1);
                        }
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        //异常之后清空缓存
                        FileUtil.deleteDirectory(mNativeCacheDownloadPath);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            }
        });
    }

    /**
     * 添加请求头
     *
     * @param header 增加的请求头
     */
    public void addRequestHeader(Pair<String, String> header) {
        // Null is ignored, and a header equal in both key and value to one already listed is
        // skipped.
        if (header != null && !this.mHeaders.contains(header)) {
            this.mHeaders.add(header);
        }
    }

    /**
     * 添加请求参数
     *
     * @param param 加入的请求参数
     */
    public void addRequestParam(NameValuePair param) {
        // Null is ignored and an equal name-value pair is skipped. The list is never cleared in
        // this class, so params added on one call stay for the next.
        if (param != null && !mRequestParams.contains(param)) {
            this.mRequestParams.add(param);
        }
    }

    /**
     * 获取HybridSourceConfig配置对象中的assertSourceModuleDir字段，即模块目录
     */
    private String getModuleName() {
        // Calls initHybridSourceConfig again and reads the module dir from the object it returns.
        return initHybridSourceConfig().getAssertSourceModuleDir();
    }

    /**
     * 获取package.json配置文件名
     */
    protected String getSourceConfigFileName() {
        // Returns the same name as the asset config file used in the constructor.
        return getAssetH5ConfigFileName();
    }
}
