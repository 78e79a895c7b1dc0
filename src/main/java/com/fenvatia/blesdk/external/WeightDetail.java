/*
 * Plain holder for one weighing: body weight, impedance and body-composition values, plus the
 * owning user id, a data-source code and a record timestamp. Fields start at zero and change only
 * through their setters; nothing is computed here. BleResponse.setWeightDetail reads getUserId to
 * fill its own userId.
 */
package com.fenvatia.blesdk.external;

public class WeightDetail 
{
	private float weight = 0;// 当前体重
	
	private float resistance = 0;//阻抗
    
    private float bmi = 0;// 当前BMI
    
    private float bmr = 0;// 基础代谢
    
    private float fat = 0;// 脂肪
    
    private float bone = 0;// 骨骼
    
    private float muscle = 0;// 肌肉百分比
    
    private float water = 0;// 水分百分比 ;
    
    /**
     * Held as an integer, unlike the other composition values, so fractional levels cannot be
     * stored.
     */
    private int visceralFat = 0;//内脏脂肪
    
    /**
     * kcal and somaAge have no initializer but still default to 0 as int fields.
     */
    private int kcal;// 卡路里
    
    private int somaAge;// 身体年龄
    
    private int scaledevicesVer = 0;//是否是最新版本的身材秤
    
    private float protein = 0;//蛋白质
    
    private int userid;
    
    private int userType; //数据来源

	public int getVisceralFat() {
		return visceralFat;
	}

	public void setVisceralFat(int visceralFat) {
		this.visceralFat = visceralFat;
	}

	public int getScaledevicesVer() {
		return scaledevicesVer;
	}


	public void setScaledevicesVer(int scaledevicesVer) {
		this.scaledevicesVer = scaledevicesVer;
	}


	public float getWeight() {
		return weight;
	}


	public void setWeight(float weight) {
		this.weight = weight;
	}


	public float getResistance() {
		return resistance;
	}


	public void setResistance(float resistance) {
		this.resistance = resistance;
	}


	public float getBmi() {
		return bmi;
	}


	public void setBmi(float bmi) {
		this.bmi = bmi;
	}


	public float getBmr() {
		return bmr;
	}


	public void setBmr(float bmr) {
		this.bmr = bmr;
	}


	public float getFat() {
		return fat;
	}


	public void setFat(float fat) {
		this.fat = fat;
	}


	public float getBone() {
		return bone;
	}


	public void setBone(float bone) {
		this.bone = bone;
	}


	public float getMuscle() {
		return muscle;
	}


	public void setMuscle(float muscle) {
		this.muscle = muscle;
	}


	public float getWater() {
		return water;
	}


	public void setWater(float water) {
		this.water = water;
	}


	public int getKcal() {
		return kcal;
	}


	public void setKcal(int kcal) {
		this.kcal = kcal;
	}


	public int getSomaAge() {
		return somaAge;
	}


	public void setSomaAge(int somaAge) {
		this.somaAge = somaAge;
	}


	public float getProtein() {
		return protein;
	}


	public void setProtein(float protein) {
		this.protein = protein;
	}


	public int getUserId() {
		return userid;
	}


	public void setUserId(int userid) {
		this.userid = userid;
	}
	
	/**
	 * Stores into userType, so the value set here is read back with getUserType.
	 */
	public void setDataSource(int type){
		userType = type;
	}
	
	public int getUserType(){
		return userType;
	}
	
	/**
	 * 体重记录时间戳
	 * @param createTime
	 */
	private long createTime;
	/**
	 * Stored as given with no conversion; the caller decides the timestamp's unit.
	 */
	public void setCreateTime(long createTime){
		this.createTime = createTime;
	}
	
	public long getCreateTime(){
		return createTime;
	}
}
