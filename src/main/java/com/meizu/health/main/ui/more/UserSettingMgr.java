/*
 * Keeps on/off switches for notifications in local preferences through HPerfSet and keeps them in
 * step with a server. Each UserSetting constant supplies the preference key, and a missing
 * preference reads as on. uploadUserSetting posts every key as "1" or "0". downloadUserSetting
 * fetches a JSON object whose integer fields overwrite the matching preferences. Both report to a
 * UserSettingListener through UserSettingCallBack, and every call goes through the single instance
 * from get().
 */
package com.meizu.health.main.ui.more;

import android.content.Context;
import android.text.TextUtils;

import com.meizu.health.log.HLog;
import com.meizu.health.net.HNetBuilder;
import com.meizu.health.net.HNetManager;
import com.meizu.health.utils.HPerfSet;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSettingMgr {

    private final static String TAG = UserSettingMgr.class.getSimpleName();
    /**
     * Each key is the preference name and also the parameter name sent to and read back from the
     * server; the title is display text.
     */
    public enum UserSetting {
        NOTICE("key_switch_push","消息通知"),SYSTEM("key_switch_system","系统通知");

        private String key;
        private String title;

        UserSetting(String key,String title) {
            this.key = key;
            this.title = title;
        }

        public String getTitle(){
            return title;
        }

        public String getKey() {
            return key;
        }

        @Override
        public String toString() {
            // NOTICE, for example, prints as its title, an underscore, then "key_switch_push".
            return title+"_"+key;
        }
    }
    public enum UserSettingRequest{
        UPLOAD,DOWNLOAD
    }

    public interface UserSettingListener{
        void onComplete();
        void onFail();
    }
    /**
     * A null setting is ignored; synchronized on the singleton so writes and reads through get()
     * do not interleave.
     */
    public synchronized void setPushSwitch(UserSetting set,boolean bl){
        if (set!=null) {
            HLog.d("setPushSwitch:key:"+set.getKey()+"--bl:"+bl);
            HPerfSet.putBoolean(set.getKey(), bl);
        }
    }

    public synchronized boolean getPushSwitch(UserSetting set){
        // A null setting and a preference never written both count as on.
        boolean result = true;
        if (set!=null)
            result = HPerfSet.getBoolean(set.getKey(), true);
        HLog.d("getPushSwitch:key:"+(set!=null?set.getKey():null)+"--result:"+result);
        return result;
    }

    /**
     * Turns the stored boolean into the server's code: true or absent gives 1, false gives 0.
     */
    public int getSwitchCode(String key){
        boolean bl = HPerfSet.getBoolean(key,true);
        return !bl?0:1;
    }
    private void setSwitchPrefrence(String key,int status){
        // Any positive status means on, while 0 or a negative value means off, so a status of 2
        // stores true.
        HPerfSet.putBoolean(key,status>0);
    }
    /**
     * Turns every UserSetting back on locally only; nothing is uploaded.
     */
    public void resetUserSetting(){
        UserSetting userSet[] = UserSetting.values();
        for (UserSetting set : userSet){
            get().setPushSwitch(set,true);
        }
    }

    private synchronized void recordUserSetting(final String data){
        HLog.d("recordUserSetting:"+data);
        if (!TextUtils.isEmpty(data)){
            try {
                JSONObject jsonObject = new JSONObject(data);
                // Every key in the object is written, including keys that match no UserSetting
                // constant.
                Iterator<String> iter = jsonObject.keys();
                while (iter.hasNext()){
                    String key = iter.next();
                    // A missing or non-integer value becomes 0 and so switches that preference
                    // off; {"key_switch_push":1,"key_switch_system":0} leaves push on and system
                    // off.
                    int value = jsonObject.optInt(key,0);
                    HLog.d("recordUserSetting:--key:"+key+"--value:"+value);
                    setSwitchPrefrence(key, value);
                }
            } catch (JSONException e) {
                // Only the JSONObject constructor can throw here, so malformed text changes no
                // preference, and the callback still reports onComplete.
                e.printStackTrace();
            }
        }
    }

    private static UserSettingMgr sUserSetting = null;
    private UserSettingMgr(){
    }
    /**
     * Creates the instance on first use; synchronized on the class so two threads cannot each
     * create one.
     */
    public static synchronized UserSettingMgr get() {
        if (sUserSetting == null)
            sUserSetting = new UserSettingMgr();
        return sUserSetting;
    }

    /**
     * Sends each setting's current code as a form parameter; push off and system on gives
     * key_switch_push=0 and key_switch_system=1.
     */
    public static synchronized void uploadUserSetting(Context context,UserSettingListener listener) {
        Map<String,String> params = new HashMap<>();
        UserSetting userSet[] = UserSetting.values();
        for (UserSetting set : userSet){
            String key_param = set.key;
            String value_param = get().getSwitchCode(key_param)+"";
            params.put(key_param,value_param);
        }
        // The lock covers only building and starting the request; the reply arrives later in
        // UserSettingCallBack.
        new HNetBuilder().setUrl("https://api.example/user/updateUserSetting").setParam(params).setRequestType(HNetBuilder.POST).execute(context,true,
                new UserSettingCallBack(context, UserSettingRequest.UPLOAD,listener));
    }
    public static synchronized void downloadUserSetting(Context context,UserSettingListener listener) {
        new HNetBuilder().setUrl("https://api.example/user/getusersetting").setRequestType(HNetBuilder.GET).execute(context,true,
                new UserSettingCallBack(context, UserSettingRequest.DOWNLOAD,listener));
    }

    /**
     * Remembers which request it answers so that only a download reply is written into
     * preferences.
     */
    private static class UserSettingCallBack extends HNetManager.ResultCallback<String> {
        private Context context;
        private UserSettingRequest requestType;
        private UserSettingListener listener;
        public UserSettingCallBack(Context context,UserSettingRequest requestType,UserSettingListener listener){
            this.context = context;
            this.requestType = requestType;
            this.listener = listener;
        }
        @Override
        public void onError(int errcode, String message) {
            HLog.d("UserSettingCallBack,onError:"+message+",requestType:"+requestType);
            // With no listener, a failure is only logged.
            if (listener!=null){
                listener.onFail();
            }

        }

        @Override
        public void onResponse(String response) {
            HLog.d("UserSettingCallBack,onResponse:"+response+",requestType:"+requestType);
            // Upload replies are logged but not parsed.
            if (UserSettingRequest.DOWNLOAD == requestType){
                UserSettingMgr.get().recordUserSetting(response);
            }

            // onComplete runs after the preferences are written, so a listener can read the
            // downloaded switches at once.
            if (listener!=null){
                listener.onComplete();
            }
        }
    }
}
