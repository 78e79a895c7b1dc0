/*
 * A weather entity that HBaseEntity fills from JSON, with a date stamp that serves as a cache key.
 * setInitTime records today's date as yyyy-MM-dd. hasTodayWeather compares the city id and that
 * stamp to decide whether a cached copy is still usable.
 */
package com.meizu.health.main.ui.city;

import android.text.TextUtils;

import com.meizu.health.main.bizzbean.HBaseEntity;

import java.text.SimpleDateFormat;

public class WeatherBean extends HBaseEntity {
	private int cityid;
	private String city;
	private int weatherid;;
	private String sportsContent;
	private String quality;
	private String weather;
	private int pm25;
	private String sportsExponent;
	private int temperature;
	private String time;
	

	public int getCityid() {
		return cityid;
	}
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public int getWeatherid() {
		return weatherid;
	}
	public String getSportsContent() {
		return sportsContent;
	}
	public String getQuality() {
		return quality;
	}
	public String getWeather() {
		return weather;
	}
	public int getPm25() {
		return pm25;
	}
	public String getSportsExponent() {
		return sportsExponent;
	}
	public int getTemperature() {
		return temperature;
	}
	
	public String getTime() {
		return time;
	}
	public void setInitTime() {
		this.time = getCurDate();
	}
	
	/**
	 * True only when the city id equals the requested code and the stored date equals today's
	 * date.
	 */
	public boolean hasTodayWeather(int newcitycode){
		return (this.getCityid() == newcitycode && this.getTime().equals(getCurDate()));
	}
	/**
	 * Returns null for empty input, or when the parse result isn't a WeatherBean.
	 */
	public static WeatherBean parseJson(String json) {
		WeatherBean bean = null;
		if (!TextUtils.isEmpty(json)) {
			Object object = parseJson(json, WeatherBean.class);
			bean = (object != null && object instanceof WeatherBean) ? (WeatherBean) object
					: null;
		}
		return bean;
	}
	
	/**
	 * Formats with the default time zone, so "today" follows the device's clock.
	 */
	private String getCurDate() {
		long curTime = System.currentTimeMillis();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		return format.format(curTime);
	}
}
