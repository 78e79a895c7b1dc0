/*
 * Fetches weather for the device's current city, reusing a copy cached in preferences when it can.
 * getCityWeather stores the listener in a static field and starts location. The first located city
 * name is saved, mapped to a numeric area code through the city.json asset, and passed to
 * requestCityWeather. That method returns the cached JSON when there is no network, or when the
 * cache already holds today's weather for that code; otherwise it makes a GET request.
 * CityWeatherCallBack stores the response, or an empty string on error, before notifying the
 * listener.
 */
package com.meizu.health.main.ui.city;

import android.content.Context;
import android.text.TextUtils;

import com.meizu.health.log.HLog;
import com.meizu.health.main.map.HLocation;
import com.meizu.health.main.map.MapManager;
import com.meizu.health.main.utils.HFileUtil;
import com.meizu.health.net.HNetBuilder;
import com.meizu.health.net.HNetManager;
import com.meizu.health.net.HNetUtil;
import com.meizu.health.utils.HPerfSet;
import com.meizu.health.widget.alert.HProgress;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CityWeather {
	public final static String CITY_LAST_WEATHER = "city_last_weather";
	private static CityWeather sMgr;
	/**
	 * Static, and replaced by each getCityWeather call, so only the most recent caller hears the
	 * result.
	 */
	private static CityWeatherListener mCityWeatherListener;
	private static final String CITY_LAST_LOCATION = "city_last_location";
	private static final String ASSETS_CITYJSON = "city.json";

	private CityWeather() {
	}

	/**
	 * Creates the single instance on first use.
	 */
	private static CityWeather get() {
		if (null == sMgr) {
			sMgr = new CityWeather();
		}
		return sMgr;
	}

	public interface CityWeatherListener {
		void onComplete(String weatherJson);

		void onFailed(int errcode, String error);
	}

	/**
	 * The located name is saved only when it is non-empty. A failed location still goes on, with a
	 * city code of -1.
	 */
	private void requestCurCityWeather(final Context context) {
		MapManager.get().startLocation(context,false,new MapManager.LocCallBack() {
			@Override
			public void onResult(final List<HLocation> poilist) {
				String cityname = null;
				if (poilist != null && !poilist.isEmpty()) {
					HLocation hLocation = poilist.get(0);
					cityname = (hLocation == null) ? null: hLocation.getCityname();
					if (!TextUtils.isEmpty(cityname)) {
						HPerfSet.putString(CITY_LAST_LOCATION, cityname);
					}
				}
				int citycode = getCityCode(context, cityname);
				HLog.d("cityname:" + cityname + ",citycode:"+ citycode);
				requestCityWeather(context, citycode);
			}
		});
	}

	/**
	 * Returns -1 for an empty name. Returns 0 when a name is given but the asset can't be read or
	 * no entry matches. Otherwise returns the areaid of the first entry whose countyname is
	 * contained in cityname, so the order of the asset decides when more than one entry matches.
	 */
	private int getCityCode(Context context, String cityname) {
		int citycode = -1;
		if (!TextUtils.isEmpty(cityname)) {
			citycode = 0;
			JSONArray cityArray = HFileUtil.getJsonFromAssets(context,
					ASSETS_CITYJSON);
			if (null != cityArray) {
				int l = cityArray.length();
				for (int i = 0; i < l; i++) {
					JSONObject obj = cityArray.optJSONObject(i);
					String name = (obj == null) ? "" : obj
							.optString("countyname");
					if (!TextUtils.isEmpty(name) && cityname.contains(name)) {
						citycode = (obj == null) ? -1 : obj.optInt("areaid");
						break;
					}
				}
			}
		}
		return citycode;
	}

	/**
	 * Without a network, the cached string is returned as stored, even if it belongs to another
	 * city or day. With a network, the cache is used only when its city id equals newCityCode and
	 * its date stamp is today; otherwise a fresh request is made.
	 */
	private void requestCityWeather(Context context, int newCityCode) {
		String lastWeather = HPerfSet.getString(CITY_LAST_WEATHER);
		WeatherBean weatherBean = WeatherBean.parseJson(lastWeather);
		boolean hasTodayWeather = (weatherBean == null) ? false : weatherBean
				.hasTodayWeather(newCityCode);
		int cityid = (weatherBean != null) ? weatherBean.getCityid() : -1;
		
		HLog.d("requestCityWeather:newCityCode:"+ newCityCode+",lastWeather:"+lastWeather);

		if (!HNetUtil.hasNetwork(context)) {
			if (mCityWeatherListener != null) {
				mCityWeatherListener.onComplete(lastWeather);
			}
			
		} else if (hasTodayWeather) {
			if (mCityWeatherListener != null) {
				mCityWeatherListener.onComplete(lastWeather);
			}
		} else {
			Map<String, String> params = new HashMap<String, String>();
			// The code is sent as text, so -1 or 0 from getCityCode reaches the server unchanged.
			params.put("cityid", newCityCode + "");
			new HNetBuilder()
			.setUrl("http://service-health.example/weather/v1/city")
			.setParam(params)
			.setRequestType(HNetBuilder.GET)
			.execute(context, true,new CityWeatherCallBack());
		}
	}

	/**
	 * Both paths cancel the progress dialog. An error clears the cache, so parseJson returns null
	 * next time and the next call with a network makes a new request.
	 */
	private class CityWeatherCallBack extends HNetManager.ResultCallback<WeatherBean> {
		@Override
		public void onError(int errcode, String message) {
			HLog.d("CityWeatherCallBack:,onError:" + message);
			HProgress.cancelProgress();
			HPerfSet.putString(CITY_LAST_WEATHER, "");
			if (mCityWeatherListener != null) {
				mCityWeatherListener.onFailed(errcode, message);
			}
		}

		@Override
		public void onResponse(WeatherBean response) {
			HProgress.cancelProgress();
			String weatherJson = "";
			if (null != response) {
				// Stamps today's date before caching, so hasTodayWeather can match it later. A
				// null response caches an empty string.
				response.setInitTime();
				weatherJson = response.toJsonString();
			}
			
			HLog.d("CityWeatherCallBack:,onResponse:" + weatherJson);
			
			HPerfSet.putString(CITY_LAST_WEATHER, weatherJson);
			if (mCityWeatherListener != null) {
				mCityWeatherListener.onComplete(weatherJson);
			}
		}
	}

	/**
	 * Entry point: the context is used for location, the asset lookup and the network request.
	 */
	public static void getCityWeather(Context context,CityWeatherListener listener) {
		mCityWeatherListener = listener;
		get().requestCurCityWeather(context);
	}
}
