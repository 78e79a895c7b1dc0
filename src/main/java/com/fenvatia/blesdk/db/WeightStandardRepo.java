/*
 * Looks up standard ranges in the WeightStandard table for measurement types such as BMI, fat,
 * water, muscle and bone. getIndexMap collects the upper bound of each matching range row, keyed
 * by Index. getStandard returns the single row whose StartData to EndData range holds a measured
 * value. Both build an ORMLite query per type that filters by sex, an age band or a body-weight
 * band as needed. When the query fails they return an empty result instead of throwing, and the
 * database is opened lazily on first use.
 */
package com.fenvatia.blesdk.db;

import android.annotation.SuppressLint;
import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.fenvatia.blesdk.external.BleUserBase;
import com.fenvatia.blesdk.external.EnumStandardDateType;
import com.fenvatia.blesdk.external.WeightStandard;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeightStandardRepo {

	private Context context;
	/**
	 * Fetched from StandardDatabase on the first query, not in the constructor.
	 */
	private StandardDatabase standardDb = null;

	public WeightStandardRepo(Context context) {
		this.context = context;
	}

	/*** 判断是获取最大区间值（否则取中间值区间 ）*/
	private final float bmiCap = 60;
	/**
	 * When a value above its cap matches no row, getStandard uses the range that contains the cap
	 * instead.
	 */
	private final float fatCap = 60;
	private final float waterCap = 100;
	private final float muscleCap = 100;
	private final float dataStep = 10;

	@SuppressLint("UseSparseArrays")
	public Map<Integer, Float> getIndexMap(EnumStandardDateType standardType, BleUserBase bleUser, float weight) {
		// Without a user, age defaults to 0 and sex to 1. Age is then raised to 18 below, so
		// missing users and under-18 users both read adult rows.
		int age = 0, sex = 1;
		Map<Integer, Float> allMap = new HashMap<Integer, Float>();
		if (bleUser != null) {
			sex = bleUser.getSex();
			age = bleUser.getAge();
			bleUser.getHeight();
		}
		try {
			age = age < 18 ? 18 : age;
			Dao<WeightStandard, Integer> dao = getStandardDb().getWeightStandardDao();
			List<WeightStandard> list = null;

			// Rows come back ordered by Index ascending.
			QueryBuilder<WeightStandard, Integer> qb = dao.queryBuilder().orderBy("Index", true);

			switch (standardType) {
			case TYPE_PROTEIN:
				qb.orderBy("Index", true).where().eq("Type", standardType.getVal());
				list = dao.query(qb.prepare());
				break;

			case TYPE_WATER:
				qb.orderBy("Index", true).where().eq("Type", standardType.getVal()).and()
						.eq("Sex", sex);
				list = dao.query(qb.prepare());
				break;
			case TYPE_BMI:
				qb.orderBy("Index", true).where().eq("Type", standardType.getVal());
				list = dao.query(qb.prepare());
				break;
			case TYPE_FAT:
				// Fat ranges also need the age band StartAge <= age <= EndAge, e.g. age 30 matches
				// a 20 to 39 row.
				qb.orderBy("Index", true).where().eq("Type", standardType.getVal()).and()
						.eq("Sex", sex).and().le("StartAge", age).and()
						.ge("EndAge", age);
				list = dao.query(qb.prepare());
				break;
			case TYPE_VISCERAL:
				qb.orderBy("Index", true).where().eq("Type", standardType.getVal());
				list = dao.query(qb.prepare());
				break;
			case TYPE_MUSCLE:
				qb.orderBy("Index", true).where().eq("Type", standardType.getVal()).and()
						.eq("Sex", sex);
				list = dao.query(qb.prepare());
				break;
			case TYPE_BONE:
				// Bone ranges are picked by body weight, inclusive at both ends, rather than by
				// age.
				qb.orderBy("Index", true).where().eq("Type", standardType.getVal()).and()
						.eq("Sex", sex).and().le("StartWeight", weight).and()
						.ge("EndWeight", weight);
				list = dao.query(qb.prepare());
				break;
			default:
				// Any other type filters by sex only.
				qb.orderBy("Index", true).where().eq("Type", standardType.getVal()).and()
						.eq("Sex", sex);
				list = dao.query(qb.prepare());
				break;
			}
			// 以Index为键，收集各区间的上限值
			if (list != null && list.size() > 0) {
				for (WeightStandard weightStandard : list) {
					// Each Index keeps one EndData; when two rows share an Index, the later row
					// overwrites the earlier one.
					allMap.put(weightStandard.getIndex(), weightStandard.getEndData());
				}
			}
		} catch (Exception e) {
		}
		// A query failure is swallowed, so callers get an empty map.
		return allMap;
	}

	public WeightStandard getStandard(EnumStandardDateType standardType, BleUserBase bleUser, float data, float weight) {
		// Returned as a blank WeightStandard when nothing matches or the query throws, so callers
		// always get a non-null object.
		WeightStandard standard = new WeightStandard();

		int age = 20;
		int sex = 1;
		if (bleUser != null) {
			sex = bleUser.getSex();
			age = bleUser.getAge();
			bleUser.getHeight();
		}
		// Ages outside 18 to 120 fall back to 18, so 15 and 130 both become 18; a sex outside 0 to
		// 3 becomes 0.
		age = (age < 18 || age > 120) ? 18 : age;
		sex = (sex < 0 || sex > 3) ? 0 : sex;

		try {
			Dao<WeightStandard, Integer> dao = getStandardDb().getWeightStandardDao();
			List<WeightStandard> list = null;

			QueryBuilder<WeightStandard, Integer> qb = dao.queryBuilder();

			switch (standardType) {
			default:
				// The default match is StartData < data <= EndData, so a value equal to a boundary
				// belongs to the lower range.
				qb.where().eq("Type", standardType.getVal()).and()
						.eq("Sex", sex).and().lt("StartData", data).and()
						.ge("EndData", data);
				break;
			case TYPE_PROTEIN:
				// Protein uses the opposite bounds, StartData <= data < EndData.
				qb.where().eq("Type", standardType.getVal()).and()
						.le("StartData", data).and().gt("EndData", data);
				break;
			case TYPE_WATER:
				qb.where().eq("Type", standardType.getVal()).and()
						.eq("Sex", sex).and().lt("StartData", data).and()
						.ge("EndData", data);
				// This query only tests for a hit; the final query after the switch runs again
				// either way.
				list = dao.query(qb.prepare());
				// 判断 区间值 最大值 100
				if (data > waterCap && list.size() == 0) {
					// With no row for, say, water 105, the query is rebuilt for the range holding
					// 100, that is StartData < 100 <= EndData.
					list.clear();
					qb.reset();
					qb.where().eq("Type", standardType.getVal()).and()
							.eq("Sex", sex).and()
							.lt("StartData", waterCap).and()
							.ge("EndData", waterCap);
				}
				break;
			case TYPE_BMI:
				// BMI bounds are inclusive at both ends, so a value on a shared boundary can match
				// two rows, and the first one returned is kept.
				qb.where().eq("Type", standardType.getVal()).and()
						.le("StartData", data).and().ge("EndData", data);
				list = dao.query(qb.prepare());
				if (data > bmiCap && list.size() == 0) {
					list.clear();
					qb.reset();

					qb.where().eq("Type", standardType.getVal()).and()
							.le("StartData", bmiCap).and()
							.ge("EndData", bmiCap);
				}
				break;
			case TYPE_FAT:
				qb.where().eq("Type", standardType.getVal()).and()
						.eq("Sex", sex).and().le("StartAge", age).and()
						.ge("EndAge", age).and()
						.lt("StartData", data).and().ge("EndData", data);

				list = dao.query(qb.prepare());
				// The fat fallback keeps the same sex and age band and only swaps data for fatCap.
				if (data > fatCap && list.size() == 0) {
					list.clear();
					qb.reset();

					qb.where().eq("Type", standardType.getVal()).and()
							.eq("Sex", sex).and()
							.le("StartAge", age)
							.and().ge("EndAge", age).and()
							.lt("StartData", fatCap).and()
							.ge("EndData", fatCap);

				}
				break;
			case TYPE_VISCERAL:
				qb.where().eq("Type", standardType.getVal()).and()
						.le("StartData", data).and().ge("EndData", data);
				break;
			case TYPE_MUSCLE: 
				qb.where().eq("Type", standardType.getVal()).and()
						.eq("Sex", sex).and().lt("StartData", data).and()
						.ge("EndData", data);
				list = dao.query(qb.prepare());
				// 判断 区间值 最大值 100
				if (data > muscleCap && list.size() == 0) {
					// Same fallback as water: a muscle value above 100 with no match is looked up
					// at 100.
					list.clear();
					qb.reset();
					qb.where().eq("Type", standardType.getVal()).and()
							.eq("Sex", sex).and()
							.lt("StartData", muscleCap).and()
							.ge("EndData", muscleCap);
				}
				break;
			case TYPE_BONE: // 骨重
				// Bone needs both the weight band StartWeight < weight <= EndWeight and the value
				// range.
				qb.where().eq("Type", standardType.getVal()).and()
						.eq("Sex", sex).and().lt("StartWeight", weight).and()
						.ge("EndWeight", weight)
						.and()
						.lt("StartData", data).and()
						.ge("EndData", data);
				break;
			case TYPE_GETMAXVISCERAL://取内脏指数最大值
				// Ignores data and returns the row with Index 2 for the user's sex and age band.
				qb.where().eq("Type", standardType.getVal()).and()
						.eq("Sex", sex).and().le("StartAge", age).and()
						.ge("EndAge", age).and().eq("Index", 2);
				break;
			}
			
			// Runs whatever query the case left built, including any cap fallback, and keeps only
			// the first row returned.
			list = dao.query(qb.prepare());
			if (list != null && list.size() > 0) {
				standard = list.get(0);
			}

		} catch (Exception e) {
		}
		return standard;
	}

	private StandardDatabase getStandardDb() {
		if (standardDb == null) {
			standardDb = StandardDatabase.getInstance(context);
		}
		return standardDb;
	}

}
