package com.fenvatia.scale.logic.config;

public class FormulaJNI {
    static {
        // Runs once when the class initializes; if the library cannot load, the first use of this
        // class throws UnsatisfiedLinkError.
        System.loadLibrary("config");
    }

    /**
     * 由本地库计算各项身体数据
     *
     * @param model 计算模式
     * @param gender 性别
     * @param age 年龄
     * @param height 身高
     * @param weight 体重
     * @param resistance 电阻
     * @return 计算结果数组
     */
    public static float[] calculateValues(int model, int gender, int age, float height, float weight, float resistance) {
        return getValue(model, gender, age, height, weight, resistance);
    }

    private static native float[] getValue(int model, int gender, int age, float height, float weight, float resistance);

    /**
     * Height is an int here, unlike the float height in calculateValues.
     */
    public static native float formFat(int gender, int age, int height, float resistance, float lbm);
}
