/*
 * Holds the profile of the person on the scale and converts it to and from JSON. The six-argument
 * constructor and the JSON constructor set birthday through setBirthday, which derives age from
 * it. getBleUserBaseJSON writes only userId, sex, basisWeight, height and birthday, under the same
 * keys the JSON constructor reads. A round trip therefore keeps those fields, resets unit to 1 and
 * recomputes age, while bust, waistLine and isSyncBle return to their defaults.
 */
package com.fenvatia.blesdk.external;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class BleUserBase 
{
	//用户id
	private int userId;
	
	//性别 0是女  1是男
	private int sex = 1;
	 //用户基础体重
	private float basisWeight = 0;
	  
	 /** 年龄 */
	private int age = 20;
     //身高 cm
	private int height = 0;
	 //显示单位
	private short unit = 1;
	//胸围
	private short bust = 90;
	
	private short waistLine = 85;//腰围
	//生日
	private String birthday;
	//是否已经同步
	private boolean isSyncBle = false;

	/**
	 * The SDK's built-in default user: birthday is assigned directly, so age keeps its default
	 * of 20. The next constructor sets birthday through setBirthday, so age follows it.
	 */
	public BleUserBase() {
		super();
		this.userId = 88888888;
		this.sex = 1; 
		this.basisWeight = 50f;
		this.unit = 2;
		this.birthday = "1990-01-01";
		this.height = 175; 
	}

	public BleUserBase(int userId, short sex, float basisWeight, short unit,
			String birthday, int height) {
		super();
		this.userId = userId;
		this.sex = sex;
		this.basisWeight = basisWeight;
		this.unit = unit;
		setBirthday(birthday);
		this.height = height; 
		 
	}
	
	/**
	 * optString returns an empty string for a missing key, and Short.valueOf or Float.valueOf then
	 * throw NumberFormatException, so sex and basisWeight must be present; a missing userId or
	 * height becomes 0 through optInt. Unit is always reset to 1 here.
	 */
	public BleUserBase(JSONObject json){
		
		setUserId(json.optInt("fenvatiaUserId"));
		setSex(Short.valueOf(json.optString("sex")));
		setBasisWeight(Float.valueOf(json.optString("basisWeight")));
		setHeight(json.optInt("height"));
		setUnit((short)1);
		setBirthday(json.optString("birthday"));
	}
	
	public String getBirthday() {
		return birthday;
	}
	
	/**
	 * Age counts full years, so a birthday not yet reached this year does not add a
	 * year. A string that fails to parse leaves age unchanged.
	 */
	public void setBirthday(String birthday) {
		this.birthday = birthday;
		
		// Calendar.MONTH is zero-based for both dates, so the comparison stays consistent.
		// Example: a birth year 30 years before now with the birth month later than the current
		// month gives 30 - 1 = 29; the same month and day gives 30.
		Calendar c = Calendar.getInstance(); 
		int cYear = c.get(Calendar.YEAR);
		int cMonth = c.get(Calendar.MONTH);
		int cDay = c.get(Calendar.DAY_OF_MONTH);
	
		DateFormat stringToDate = new SimpleDateFormat("yyyy-MM-dd");  
		try {
			c.setTime(stringToDate.parse(birthday));
			int bYear = c.get(Calendar.YEAR);
			int bMonth = c.get(Calendar.MONTH);
			int bDay = c.get(Calendar.DAY_OF_MONTH);
			int newAge = cYear - bYear;
			if (cMonth < bMonth || (cMonth == bMonth && cDay < bDay)) {
				newAge--;
			}
			age = newAge;
		} catch (ParseException e) {
			e.printStackTrace();
		} 
		
	}
	
	public boolean isSyncBle() {
		return isSyncBle;
	}

	public void setSyncBle(boolean isSyncBle) {
		this.isSyncBle = isSyncBle;
	}

	public short getWaistLine() {
		return waistLine;
	}

	public void setWaistLine(short waistLine) {
		this.waistLine = waistLine;
	}
	public int getAge() {
		return age;
	}
	public void setAge(int age) {
		this.age = age;
	}
	public int getSex() {
		return sex;
	}
	public void setSex(int sex) {
		this.sex = sex;
	}
	public short getUnit() {
		return unit;
	}
	public void setUnit(short unit) {
		this.unit = unit;
	}
	public int getUserId() {
		return userId;
	}
	public void setUserId(int userId) {
		this.userId = userId;
	}
	public float getBasisWeight() {
		return basisWeight;
	}
	public void setBasisWeight(float basisWeight) {
		this.basisWeight = basisWeight;
	}
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public short getBust() {
		return bust;
	}
	public void setBust(short bust) {
		this.bust = bust;
	}
	
	public String getBleUserBaseJSON(){
		
		// A JSONException is only logged, so the returned string may hold just the keys put before
		// the failure.
		JSONObject json = new JSONObject(); 
	
		try {
			
			json.put("fenvatiaUserId", userId);
			json.put("sex", sex);
			json.put("basisWeight", basisWeight);
			json.put("height", height);
			json.put("birthday", birthday);
		
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return json.toString();
	}
}
