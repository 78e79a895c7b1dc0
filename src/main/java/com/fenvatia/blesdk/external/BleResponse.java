/*
 * Wraps one scan result from the scale as the object handed to business listeners. The constructor
 * copies the result string out of the bean; the device-type checks, the weight parsing and the
 * address and name getters all read the bean, falling back to 0, -1 or an empty string when it is
 * null. ClientBleFactory sets code before each delivery, and dataCode stays NONE until a producer
 * marks the kind of data.
 */
package com.fenvatia.blesdk.external;

import com.fenvatia.blesdk.bluetooh.ByteUtils;
import com.fenvatia.blesdk.bluetooh.bean.BleScanResult;

public class BleResponse
{
	private String result = null;
	private int action;
	// 原始数据
	private BleScanResult bean;
	// 动作标识
	private BleResponseCode code;
	// 结果数据标识
	private BleResponseDataCode dataCode = BleResponseDataCode.NONE;
	
	public BleResponse()
	{
		
	}

	/**
	 * result is copied only here; a later setBean does not refresh it, so getWeight keeps parsing
	 * the string stored at construction or by setResult.
	 */
	public BleResponse(BleScanResult bean) 
	{
		this.bean = bean;
		if (this.bean != null){
			this.result = this.bean.getResult();
		}
	}

	public int getBleRssi() {

		return this.bean != null ? this.bean.getBleRssi() : 0;
	}
	
	
	float fat = 0;
	
	private WeightDetail mWeightDetail;
	private int userId;
	
	public WeightDetail getWeightDetail() {
		return mWeightDetail;
	}

	/**
	 * A non-null detail overwrites userId with its own; passing null clears the detail but keeps
	 * the previous userId.
	 */
	public void setWeightDetail(WeightDetail mWeightDetail) {
		this.mWeightDetail = mWeightDetail;
		if(mWeightDetail != null)
			userId = mWeightDetail.getUserId();
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public float getFat() {
		return fat;
	}

	
	/**
	 * 设置结果数据标识
	 * @param dataCode
	 */
	public void setDataCode(BleResponseDataCode dataCode) {
		this.dataCode = dataCode;
	}
	
	/**
	 * 获取结果数据标识
	 */
	public BleResponseDataCode getDataCode(){
		return dataCode;
	}

	public boolean hasScaleStableData() {
		
		return getDeviceType() == 1014;
	}
	
	public boolean hasSyncUser() {
		
		return getDeviceType() == 1017;
	}

	
	public boolean hasScaleingData() {
		
		return getDeviceType() == 1013;
	}
		
	private int getDeviceType(){
		return this.bean != null ? this.bean.getDeviceType() : 0;
	}
	
	/**
	 *  获取生成称的体重数据 ，120.11kg 返回120.11
	 * @return
	 */
	public float getWeight(){
		// Chooses the parser by device type: 1013 uses parseWeight and 1014 uses
		// parseSecondWeight; any other type, or a null result, yields 0.
		if (result != null && getDeviceType() == 1013) {
			return ByteUtils.parseWeight(result);
		}else if (result != null && getDeviceType() == 1014) {
			return ByteUtils.parseSecondWeight(result);
		}
		
		return 0;
	}

	/**
	 * Returns the bean's scan count, or -1 when no bean is attached.
	 */
	public int getDissType(){
		return this.bean != null ? this.bean.getScanCount() : -1;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public BleScanResult getBean() {
		return bean;
	}

	public void setBean(BleScanResult bean) {
		this.bean = bean;
	}
	
	public BleResponseCode getCode() {
		return code;
	}

	public void setCode(BleResponseCode code) {
		this.code = code;
	}
	
	public String getBleaddress() {
		
		return this.bean != null ? this.bean.getBleAddr() : "";
	}
	
	public String getBlename(){
    	
    	return this.bean != null ? this.bean.getBleName() : "";
    }

	//结果数据标识
	public static enum BleResponseDataCode{
		
		NONE,
		USER_STABLE_DATA,// 真实稳定数据
		USER_HISTORY_DATA,// 真实历史数据
		OTHER_HISTORY_DATA,// 平均历史数据
	}
	//回调结果集
	public static enum BleResponseCode{
		SUCCESS,
		FAIL,
		CONNECTING,
		CONNECTED,
		DISCONNECT,
		NOSUPPORT,
		FOUNDDEVICES,
		BLEOFF,
		STARTCONN, //开始连接
		STARTSCANNER, //开始扫描
		BLEGATTSUCCESS// 发现服务成功特征
	}
}
