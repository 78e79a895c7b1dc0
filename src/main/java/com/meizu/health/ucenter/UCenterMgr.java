package com.meizu.health.ucenter;

import android.app.Activity;
import android.text.TextUtils;

import com.meizu.health.config.AppConfig;
import com.meizu.health.log.HLog;
import com.meizu.health.net.HNetBuilder;
import com.meizu.health.net.HNetManager;
import com.meizu.health.utils.HPerfSet;

import java.util.HashMap;
import java.util.Map;

/**
 * The signed-in account: its token (sent to the servers as iottoken) and user id, kept in HPerfSet.
 * Sign-in goes through the web login page (WebUCenterActivity); the access token its redirect carries
 * is exchanged at the server for the app's token and the user id.
 */
public class UCenterMgr {
    private static final String TAG = UCenterMgr.class.getSimpleName();
    private static final String KEY_TOKEN = "key_ucenter_token";
    private static final String KEY_UID = "key_ucenter_uid";
    /** The sign-in page; when it is done it redirects to a URL carrying the access token after LOGIN_FILTER. */
    private static final String LOGIN_PAGE = "http://community.example/user/authorize";
    private static final String LOGIN_FILTER = "access_token=";

    private static UCenterMgr sInstance;

    private UCenterMgr() {
    }

    public static synchronized UCenterMgr get() {
        if (sInstance == null) {
            sInstance = new UCenterMgr();
        }
        return sInstance;
    }

    public boolean hasLogined() {
        return !TextUtils.isEmpty(getToken()) && getUserId() > 0;
    }

    public String getToken() {
        return HPerfSet.getString(KEY_TOKEN);
    }

    public int getUserId() {
        return HPerfSet.getInt(KEY_UID);
    }

    /**
     * Gives the stored account, or signs in through the web login page. Errors: -1 when the page is
     * left without signing in, else the server's code (e.g. 111026 for a refused access token).
     */
    public void requestLogin(final Activity activity, final UcenterAuthListener listener) {
        if (hasLogined()) {
            if (listener != null) {
                listener.onSuccess(getToken(), getUserId());
            }
            return;
        }
        WebUCenterActivity.createWebLogin(activity, LOGIN_PAGE, LOGIN_FILTER, new WebUCenterActivity.WebLoginListener() {
            @Override
            public void onSuccess(String accesstoken) {
                exchangeToken(activity, accesstoken, listener);
            }

            @Override
            public void onError(int errcode, String error) {
                HLog.d(TAG, "web login error:" + errcode + "," + error);
                if (listener != null) {
                    listener.onError(errcode, error);
                }
            }
        });
    }

    private void exchangeToken(Activity activity, String accesstoken, final UcenterAuthListener listener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("access_token", accesstoken);
        new HNetBuilder().setUrl(AppConfig.USER_LOGIN).setRequestType(HNetBuilder.POST).setParam(params)
                .execute(activity, false, new HNetManager.ResultCallback<LoginBean>() {
                    @Override
                    public void onError(int errcode, String message) {
                        HLog.d(TAG, "login error:" + errcode + "," + message);
                        if (listener != null) {
                            listener.onError(errcode, message);
                        }
                    }

                    @Override
                    public void onResponse(LoginBean bean) {
                        if (bean == null || TextUtils.isEmpty(bean.token)) {
                            onError(-1, "login failed");
                            return;
                        }
                        HPerfSet.putString(KEY_TOKEN, bean.token);
                        HPerfSet.putInt(KEY_UID, bean.uid);
                        if (listener != null) {
                            listener.onSuccess(bean.token, bean.uid);
                        }
                    }
                });
    }

    /** Signs out at the server; the stored account is dropped whatever the server answers. */
    public void requestLoginOut(Activity activity, final UcenterAuthListener listener) {
        final int uid = getUserId();
        Map<String, String> params = new HashMap<String, String>();
        params.put("iottoken", getToken());
        clear();
        new HNetBuilder().setUrl(AppConfig.USER_LOGIN_OUT).setRequestType(HNetBuilder.POST).setParam(params)
                .execute(activity, false, new HNetManager.ResultCallback<String>() {
                    @Override
                    public void onError(int errcode, String message) {
                        if (listener != null) {
                            listener.onError(errcode, message);
                        }
                    }

                    @Override
                    public void onResponse(String result) {
                        if (listener != null) {
                            listener.onSuccess(result, uid);
                        }
                    }
                });
    }

    /** The server or a page refused the token (errcode): it is dropped and the user signs in again. */
    public void errorLogin(Activity activity, int errcode, UcenterAuthListener listener) {
        HLog.d(TAG, "errorLogin:" + errcode);
        clear();
        requestLogin(activity, listener);
    }

    private void clear() {
        HPerfSet.putString(KEY_TOKEN, "");
        HPerfSet.putInt(KEY_UID, -1);
    }

    private static class LoginBean extends UCenterEntity {
        String token;
        int uid;
    }

    public interface UcenterAuthListener {
        void onSuccess(String token, int uid);

        void onError(int errcode, String error);
    }
}
