/*
 * Derives a full body-composition record from one scale reading. It picks a body-fat value and
 * feeds it, with the user's height, age, sex, weight and resistance, to
 * FormulaJNI.calculateValues, then adds protein and a visceral-fat level. The visceral-fat step
 * looks up the bound user's upper standard in WeightStandardRepo and places the measured fat
 * against it. Readings from minors, or readings with no usable fat or resistance, keep only BMI,
 * weight and identity fields.
 */
package com.fenvatia.blesdk.common;

import com.fenvatia.blesdk.db.WeightStandardRepo;
import com.fenvatia.blesdk.external.BleUserBase;
import com.fenvatia.blesdk.external.EnumStandardDateType;
import com.fenvatia.blesdk.external.WeightDetail;
import com.fenvatia.blesdk.framewrok.core.BleFactory;
import com.fenvatia.blesdk.log.Log;
import com.fenvatia.scale.logic.config.FormulaJNI;

/**
 * WeightDetail的计算
 *
 */
public class BodyCompositionCalculator {
	/** application tag **/
	private static final String TAG = null;

	private static float clampFat(float fat) {
		if (fat < 5) {
			fat = 0;
		} else if (fat > 75) {
			fat = 0;
		}
		return fat;
	}

	/**
	 * 根据 体重和 阻抗计算出该用户的 身体数据详情。
	 * 
	 * @param userInfo
	 * @param weightDetail
	 * @return
	 */
	public static WeightDetail computeDetail(BleUserBase userInfo,
			WeightDetail weightDetail) {
		WeightDetail outDetail = new WeightDetail();

		float weight = weightDetail.getWeight();
		float fat = 0.0F;
		// Scales at version 30 or above may report fat themselves; that value is kept only within
		// 5 to 75, and otherwise fat is computed from resistance as for older scales.
		if (30 <= weightDetail.getScaledevicesVer()) {
			fat = weightDetail.getFat();
			if (fat < 5 || fat > 75) {
				fat = FormulaJNI.formFat(userInfo.getHeight(),
						userInfo.getAge(), userInfo.getSex(), weight,
						weightDetail.getResistance());
			}
		} else {
			fat = FormulaJNI.formFat(userInfo.getHeight(), userInfo.getAge(),
					userInfo.getSex(), weight, weightDetail.getResistance());
		}
		
		float[] result = FormulaJNI.calculateValues(userInfo.getHeight(),
				userInfo.getAge(), userInfo.getSex(), weight,
				weightDetail.getResistance(), fat);
		
		// The results are read by index: BMI 1, muscle 2, bone 3, water 4, BMR 5 and body age 6.
		float bmi = result[1]; 
		float bmr = result[5]; 
		fat = clampFat(fat); 
		float water = result[4]; 
		float muscle = result[2]; 
		float bone = result[3]; 
		int kcal = 0;
		int sameage = NumberRounder.roundToInt(result[6]);// 机体年龄
		// This database lookup runs even when the reduced branch below discards its result.
		int viafat = loadVisceralFat(fat, weight, userInfo.getSex());
		Log.debug(TAG, "viafat:" + viafat + " bone:" + bone + " water:" + water
				+ " muscle:" + muscle + " kcla:" + kcal + " sameage:" + sameage);

		float protein = computeProtein(bmi, weight);
		if (userInfo.getAge() < 18 || fat <= 0
				|| weightDetail.getResistance() <= 0) {
			outDetail.setBmi(bmi);
			outDetail.setBmr(0);
			outDetail.setSomaAge(0);
			outDetail.setBone(0);
			outDetail.setFat(0);
			outDetail.setKcal(0);
			outDetail.setMuscle(0);
			outDetail.setResistance(0);
			outDetail.setUserId(userInfo.getUserId());
			outDetail.setVisceralFat(0);
			outDetail.setWater(0);
			outDetail.setProtein(0);
			outDetail.setWeight(weightDetail.getWeight());
			outDetail.setScaledevicesVer(weightDetail.getScaledevicesVer());
			
			// When only fat is out of range, neither code is set here.
			if (userInfo.getAge() < 18) {
				outDetail.setDataSource(101);
			} else if (weightDetail.getResistance() <= 0) {
				outDetail.setDataSource(102);
			}

			outDetail.setProtein(0);
		} else {
			outDetail.setBmi(bmi);
			outDetail.setBmr(bmr);
			outDetail.setSomaAge(sameage);
			outDetail.setBone(bone);
			outDetail.setFat(fat);
			outDetail.setKcal(0);
			outDetail.setMuscle(muscle);
			outDetail.setResistance(weightDetail.getResistance());
			outDetail.setUserId(userInfo.getUserId());
			outDetail.setWater(water);
			outDetail.setWeight(weightDetail.getWeight());
			outDetail.setScaledevicesVer(weightDetail.getScaledevicesVer());
			outDetail.setDataSource(0);
			outDetail.setProtein(protein);
			outDetail.setVisceralFat(viafat);
		}
		return outDetail;
	}

	/**
	 * 蛋白质
	 * <p>
	 * (1)当BMI>22：蛋白率(%)=18+(0-(BMI-22)的四次根号)
	 * <p>
	 * (2)当BMI≤22：蛋白率(%)=18+((22-BMI)的三次根号)
	 * <p>
	 * (3)注：蛋白率值=蛋白率值/体重
	 * <p>
	 * (4)蛋白率值阀值最小设为-2.5，最大设为2.5
	 * */
	public static float computeProtein(float bmi, float weight) {
		double protein = 0.0;
		if (bmi > 22) {
			protein = 0 - Math.pow(bmi - 22, 0.25);
		} else {
			protein = Math.pow(22 - bmi, 0.333333343f);
		}

		// Clamping happens before 18 is added, so rates stay between 15.5 and 20.5.
		if (protein <= -2.5) {
			protein = -2.5;
		}
		if (protein >= 2.5) {
			protein = 2.5;
		}
		// Weight cancels out of the result. For BMI 26 the offset is -(4^0.25) = -1.414, so the
		// rate is 16.586 percent, returned as 16.59; BMI 14 gives 18 + 2 = 20.0. A zero weight
		// makes the division 0/0, which yields NaN.
		protein = 18 + protein;
		protein = protein * (weight / 100);
		protein = protein / 100;
		float rate = (float) (protein * 100) / weight;
		rate = NumberRounder.round(rate * 100, 2);

		return rate;
	}

	/**
	 * 计算内脏脂肪等级
	 * <p>
	 * 将测量体脂代入标准内脏脂肪估算方程, 获得测量内脏脂肪等级
	 * 
	 * @param fat
	 *            测量到的体脂
	 * @param weight
	 *            体重
	 * @param sex
	 *            性别
	 * @return 测量内脏脂肪等级
	 */
	private static int loadVisceralFat(float fat, float weight, int sex) {
		WeightStandardRepo db = new WeightStandardRepo(
				BleFactory.getAppContext());
		float standardVisc = db.getStandard(
				EnumStandardDateType.TYPE_GETMAXVISCERAL,
				BleFactory.getInstance().getBindUser(), fat, weight).getEndData();
		return computeVisceralFat(fat, standardVisc, sex);
	}

	/**
	 * 计算内脏脂肪等级
	 * <p>
	 * 将测量体脂代入标准内脏脂肪估算方程, 获得测量内脏脂肪等级
	 * 
	 * @param bodyFat
	 *            测量到的体脂
	 * @param uplimitVisc
	 *            当前值所处的标准值
	 * @param sex
	 *            性别
	 * @return 测量内脏脂肪等级
	 */
	public static int computeVisceralFat(float bodyFat, float uplimitVisc,
			int sex) {
		float temp = 0.0F;
		// The parameter is reused as the distance above (positive) or below the standard. Above
		// it, each 1.1 fat points moves one level; below it, each 1.4 points does (1.8 for sex 2).
		uplimitVisc = bodyFat - uplimitVisc;
		if (uplimitVisc > 0)
			temp = 1.1F;
		else {
			temp = sex == 1 ? 1.4F : sex == 2 ? 1.8F : 1.4F;
		}
		// Level 9 means fat equal to the standard. For example, fat 25 against 20 gives 9 + 4.55 +
		// 0.5 = 14.05, truncated to 14, and fat 15 against 20 for sex 2 gives 9 - 2.78 + 0.5 =
		// 6.72, truncated to 6.
		return clampVisc((int) (9 + uplimitVisc / temp + 0.5));
	}

	/**
	 * 内脏脂肪等级取值检查
	 * <p>
	 * 值范围1~30
	 * 
	 * @param visc
	 *            需要检查的内脏脂肪等级
	 * @return 检查后的内脏脂肪等级
	 */
	private static int clampVisc(int visc) {
		if (visc < 1) {
			return 1;
		}
		if (visc > 30) {
			return 30;
		}
		return visc;
	}
}
