package com.fenvatia.blesdk.external;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One range of a body-value standard in the standards database (xmstandarddata.db): for a value
 * Type, sex, age and weight range, the range StartData..EndData is level Index. A fresh object
 * stands for "no matching range".
 */
@DatabaseTable(tableName = "WeightStandard")
public class WeightStandard {

	@DatabaseField(generatedId = true, columnName = "Id")
	private int id;
	@DatabaseField(columnName = "Index")
	private int index;
	@DatabaseField(columnName = "Type")
	private int type;
	@DatabaseField(columnName = "Sex")
	private int sex;
	@DatabaseField(columnName = "StartAge")
	private int startAge;
	@DatabaseField(columnName = "EndAge")
	private int endAge;
	@DatabaseField(columnName = "StartData")
	private float startData;
	@DatabaseField(columnName = "EndData")
	private float endData;
	@DatabaseField(columnName = "StartWeight")
	private float startWeight;
	@DatabaseField(columnName = "EndWeight")
	private float endWeight;

	public WeightStandard() {
	}

	public int getIndex() {
		return index;
	}

	public float getEndData() {
		return endData;
	}
}
