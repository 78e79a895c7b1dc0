/*
 * Fetches the signed-in user's profile, caches it as JSON in preferences, and derives a per-user
 * flag that says whether sex, birthday, height and weight are all filled in. getUserConfig serves
 * the cached profile when its uid matches the logged-in uid; otherwise it issues a GET request.
 * UserDetailCallBack then stores the JSON and the flag, keyed by the response uid. getLaunchConfig
 * reads that flag, and when the flag is absent it runs getUserConfig and reads the flag once that
 * call completes. Every result is posted to the main-thread Handler, and each post reads the
 * callback field that is current when it runs.
 */
package com.meizu.health.ucenter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.meizu.health.log.HLog;
import com.meizu.health.net.HNetBuilder;
import com.meizu.health.net.HNetManager;
import com.meizu.health.net.HNetUtil;
import com.meizu.health.utils.HPerfSet;
import com.meizu.health.config.AppErrorCode;

import java.util.List;

public class UserDetailMgr {

    private static final String URL_USERINFO_DETAIL = "https://detail-api.example" + "/user/detail";
    private static final String URL_USERINFO_EXTEND = "https://extend-api.example" + "/user/v1/queryUserAllExtendInfos";
    private static final String TAG = UserDetailMgr.class.getSimpleName();


    /**
     * Only one profile JSON is kept, for whichever user was fetched last, so getCurUserDetail must
     * check its uid against the login uid.
     */
    private static final String KEY_USER_DETAIL = "key_user_detail";
    /**
     * Prefix of the per-user launch flag key: uid 42 gives "key_user_baseconfig42".
     */
    private static final String KEY_USER_BASECONFIG = "key_user_baseconfig";

    public static final String DEBUG_NAVIUSER = "debug_navi_user";

    private UserConfigCallback userConfigCallback;
    private LaunchConfigCallback launchcallback;
    private Context mContext;
    /**
     * Bound to the main looper, so every callback below runs on the UI thread whichever thread
     * posts it.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());


    /**
     * When there is no cache or it fails to parse, detailUid becomes -1, so the cache is returned
     * only when it belongs to the current login uid.
     */
    private UserDetailBean getCurUserDetail() {
        int loginUid = UCenterMgr.get().getUserId();
        String userDetailCache = HPerfSet.getString(KEY_USER_DETAIL);
        UserDetailBean detailBean = UserDetailBean.parseJson(userDetailCache);
        int detailUid = detailBean == null ? -1 : detailBean.uid;
        HLog.d(TAG + ",loginUid：" + loginUid + ",detailUid:" + detailUid);
        return loginUid == detailUid ? detailBean : null;
    }

    /**
     * Reads only the cache and never starts a request, so it returns 0 until a profile for this
     * user has been fetched.
     */
    public double getUserWeightConfig() {
        UserDetailBean detailBean = getCurUserDetail();
        return detailBean == null ? 0 : detailBean.getExtendWeight();
    }

    public void getUserConfig(Context context, UserConfigCallback callback) {
        getUserConfig(context, false, callback);
    }

    /**
     * The callback is stored in a field first because delivery reads that field later; with no
     * network the error is reported even if a valid cache exists.
     */
    public void getUserConfig(Context context, boolean refreshCache, UserConfigCallback callback) {
        this.userConfigCallback = callback;
        mContext = context;
        boolean hasNet = HNetUtil.hasNetwork(context);
        if (!hasNet) {
            handlerDetailErrOnUIThred(AppErrorCode.ERROR_NET_NO, "no network");
        } else {
            UserDetailBean detailBean = getCurUserDetail();
            // refreshCache discards the cached match and forces the request below.
            if (refreshCache) detailBean = null;
            if (detailBean != null) {
                handlerDetailOnUIThred(detailBean);
            } else {
                HNetBuilder netParams = new HNetBuilder().setUrl(URL_USERINFO_DETAIL).setRequestType(HNetBuilder.GET);
                netParams.execute(mContext, true, new UserDetailCallBack());
            }
        }
    }

    /**
     * Persists each non-null profile and its launch flag before handing it on, which
     * getLaunchConfig relies on.
     */
    private class UserDetailCallBack extends HNetManager.ResultCallback<UserDetailBean> {
        @Override
        public void onError(int errcode, String message) {
            HLog.d("onError:," + "errcode:" + errcode + ",msg:" + message);
            handlerDetailErrOnUIThred(errcode, message);
        }

        @Override
        public void onResponse(UserDetailBean response) {
            // A null response overwrites the cached profile with an empty string and still reaches
            // onResponse as null, not onError.
            String detailJson = response == null ? "" : response.toJsonString();
            HLog.d("onResponse:," + "reponse:" + detailJson);
            HPerfSet.putString(KEY_USER_DETAIL, detailJson);
            if (response != null) {
                // The flag is keyed by the uid in the response, not the login uid, and is written
                // only for a non-null response.
                String key_launchconfig = KEY_USER_BASECONFIG + response.uid;
                boolean value_launchconfig = response.isValid_LaunchConfig();
                HPerfSet.putBoolean(key_launchconfig, value_launchconfig);
            }
            handlerDetailOnUIThred(response);
        }
    }

    /**
     * Returns false both when the flag is stored false and when it was never fetched.
     */
    public boolean hasLaunchConfig() {
        int loginUid = UCenterMgr.get().getUserId();
        boolean value_launchconfig = HPerfSet.getBoolean(KEY_USER_BASECONFIG + loginUid, false);
        return value_launchconfig;
    }

    /**
     * contain() separates "never fetched" from a stored false; only the former costs a request,
     * whose internal adapter replaces any userConfigCallback set earlier.
     */
    public void getLaunchConfig(Context context, LaunchConfigCallback callback) {

        this.launchcallback = callback;
        int loginUid = UCenterMgr.get().getUserId();
        final String KEY_LAUNCH = KEY_USER_BASECONFIG + loginUid;
        boolean contain_key = HPerfSet.contain(KEY_LAUNCH);
        if (contain_key) {
            handlerLaunchOnUIThred(HPerfSet.getBoolean(KEY_LAUNCH));
        } else {
            //本地没有该用户的配置标记，先请求用户详情，请求成功后会写入该标记
            getUserConfig(context, new UserConfigCallback() {
                @Override
                public void onError(int errcode, String error) {
                    handlerLaunchOnUIThred(false);
                }

                @Override
                public void onResponse(UserDetailBean userdetail) {
                    // onResponse wrote the flag before posting, so a non-null response has already
                    // stored it under this key when the uids match.
                    handlerLaunchOnUIThred(HPerfSet.getBoolean(KEY_LAUNCH));
                }
            });
        }
    }

    /**
     * Profile parsed from the detail response; extend_info carries code/value pairs, of which
     * HEIGHT and WEIGHT are read here.
     */
    public static class UserDetailBean extends UCenterEntity {
        private static final String HEIGHT = "HEIGHT";
        private static final String WEIGHT = "WEIGHT";

        protected int uid;
        protected int regdate;
        protected int sex;
        protected int birthday;
        protected String email;
        protected String username;
        protected String header_avatar;
        protected String phone;
        protected String city_name;
        protected String regip;
        protected int state;
        protected Tags tags;
        protected List<UserExtend> extend_info;

        /**
         * Sex must be positive and birthday non-zero.
         */
        public boolean isValid_SexAndAge() {
            return sex > 0 && birthday != 0;
        }

        /**
         * A null or empty extend_info yields false; for a code that repeats, the last entry wins,
         * so WEIGHT "60" followed by WEIGHT "" counts as unset.
         */
        public boolean isValid_WeightAndHeight() {
            boolean isWeightConfig = false;
            boolean isHeightConfig = false;
            boolean ret = true;
            if (extend_info != null && !extend_info.isEmpty()) {
                for (UserExtend extendBean : extend_info) {
                    if (extendBean.code.equals(WEIGHT)) {
                        isWeightConfig = !TextUtils.isEmpty(extendBean.value);
                    }
                    if (extendBean.code.equals(HEIGHT)) {
                        isHeightConfig = !TextUtils.isEmpty(extendBean.value);
                    }
                }
            }
            if (!(isHeightConfig && isWeightConfig)) {
                ret = false;
            }
            return ret;
        }

        public boolean isValid_LaunchConfig() {
            boolean ret = isValid_SexAndAge() && isValid_WeightAndHeight();
            return ret;
        }

        /**
         * Unlike the validity check, this takes the first WEIGHT entry and stops: "62.5" gives
         * 62.5, while an empty first value gives 0 even if a later one is set.
         */
        public double getExtendWeight() {
            double weight = 0;
            if (extend_info != null && !extend_info.isEmpty()) {
                //只取第一条体重记录
                for (UserExtend extendBean : extend_info) {
                    if (extendBean.code.equals(WEIGHT)) {
                        if (!TextUtils.isEmpty(extendBean.value)) {
                            weight = Double.parseDouble(extendBean.value);
                        }
                        break;
                    }
                }
            }
            return weight;
        }

        public int getUid() {
            return uid;
        }

        public static UserDetailBean parseJson(String json) {
            Object ob = UCenterEntity.parseJson(json, UserDetailBean.class);
            return (UserDetailBean) ob;
        }
    }

    public static class Tags {
        protected int is_init;
        protected List<UserTag> list;
    }

    public static class UserTag {
        protected String tag_name;
        protected int tag_id;
    }

    public static class UserExtend {
        protected String code;
        protected String value;
    }

    public interface UserConfigCallback {
        void onError(int errcode, String error);

        void onResponse(UserDetailBean userdetail);
    }

    public interface LaunchConfigCallback {
        void onResponse(boolean hasConfig);
    }

    /**
     * The callback is read when the runnable runs, so a later getUserConfig call redirects results
     * that are still pending.
     */
    private void handlerDetailErrOnUIThred(final int code, final String msg) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (userConfigCallback != null) {
                    userConfigCallback.onError(code, msg);
                }
            }
        });
    }

    private void handlerDetailOnUIThred(final UserDetailBean response) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (userConfigCallback != null) {
                    userConfigCallback.onResponse(response);
                }
            }
        });
    }

    private void handlerLaunchOnUIThred(final boolean response) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (launchcallback != null) {
                    launchcallback.onResponse(response);
                }
            }
        });
    }

}
