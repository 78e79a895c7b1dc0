/*
 * Supplies the city list to a CityListener, either from the local database or, when that is empty,
 * by fetching it from a server. Fetched JSON is parsed on a new thread, sorted by pinyin, handed
 * to the listener and stored in the database, so later calls are answered from the cache. The
 * listener is held in a static field that each getCityData call replaces.
 */
package com.meizu.health.main.ui.city;

import android.content.Context;
import android.text.TextUtils;

import com.meizu.health.log.HLog;
import com.meizu.health.net.HNetBuilder;
import com.meizu.health.net.HNetManager;
import com.meizu.health.widget.alert.HProgress;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityManager {

    private CityManager(){

    }

    private static CityManager sMgr ;

    private static CityManager get(){
        if(sMgr == null){
            sMgr = new CityManager();
        }
        return sMgr;
    }

    /**
     * Cached cities are delivered on the caller's thread; otherwise a progress dialog is shown
     * until the network callback cancels it.
     */
    private void requestCity(Context context){
        CityDao.createDb(context);
        List<CityBean> dbCitys = CityDao.getQueryAll(CityBean.class);
        if(dbCitys != null && !dbCitys.isEmpty()){
            if(mCityListener != null){
                mCityListener.onComplete(dbCitys);
            }
        }else {
            HProgress.showProgress(context ,"加载中...");
            HNetBuilder builder = new HNetBuilder();
            builder.setUrl("http://api.example/position/cityList")
                    .setRequestType(HNetBuilder.GET).execute(context , true , new CityCallBack());
        }

    }



    private class CityCallBack extends HNetManager.ResultCallback<String>{

        @Override
        public void onError(int errcode, String message) {
            HLog.d("CityCallBack:,onError:"+message);
            HProgress.cancelProgress();
            if(mCityListener != null){
                mCityListener.onFailed(errcode , message);
            }
        }

        @Override
        public void onResponse(String response) {
            HLog.d("CityCallBack:,onResponse:"+response);
            HProgress.cancelProgress();
            parseCityList(response);
        }

    }

    /**
     * Each element of the "list" array becomes a CityBean. If parsing fails, onFailed is called
     * and then onComplete still runs with the cities parsed before the failure, and those are
     * stored. The listener is called on this worker thread, not the UI thread.
     */
    private void parseCityList(final String json){
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<CityBean> cityBeanList = new ArrayList<>();
                try {
                    if(!TextUtils.isEmpty(json)){
                        JSONObject jsonObject = new JSONObject(json);
                        JSONArray jsonArray = jsonObject.getJSONArray("list");
                        int len = jsonArray.length();
                        for(int i = 0; i < len ; i++){
                            JSONObject cityJson = jsonArray.getJSONObject(i);
                            CityBean city = CityBean.parseJson(cityJson.toString());
                            cityBeanList.add(city);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(mCityListener != null){
                        mCityListener.onFailed(-1 , "parse json exception");
                    }
                }

                List<CityBean> citys = new ArrayList<>();
                citys.addAll(cityBeanList);
                // Sorts a copy so the listener and the database receive cities in pinyin order,
                // e.g. "beijing" before "shanghai".
                Collections.sort(citys , new CityComparator());

                if(mCityListener != null){
                    mCityListener.onComplete(citys);
                }
                CityDao.insertAll(citys);


            }
        }).start();
    }


    private static CityListener mCityListener;
    /**
     * The listener passed here receives the result of this request, replacing any earlier
     * listener.
     */
    public static void getCityData(Context context , CityListener listener ){
        mCityListener = listener;
        get().requestCity(context);
    }

    private class CityComparator implements Comparator{

        @Override
        public int compare(Object o1, Object o2) {
            CityBean city1 = (CityBean)o1;
            CityBean city2 = (CityBean)o2;
            String s1 = city1.getPinyin();
            String s2 = city2.getPinyin();
            // Plain String ordering, so it depends on the case and spelling of each pinyin value.
            return s1.compareTo(s2);
        }
    }


    public interface CityListener{
        void onComplete(List<CityBean> cities);
        void onFailed(int errcode , String message);
    }

}
