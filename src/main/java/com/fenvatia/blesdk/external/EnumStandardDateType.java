/*
 * Lists the evaluation-standard categories, each pairing an int code with a display label, and get
 * turns a code back into its constant. The codes are set explicitly, so reordering the constants
 * does not change them.
 */
package com.fenvatia.blesdk.external;

/**
 * 类名 EnumStandardDateType
 * <p/>
 *
 *评价标准对应的类型
 *
 */
public  enum EnumStandardDateType {

    TYPE_BMI(1,"BMI"),
    TYPE_FAT(2,"脂肪"),
    TYPE_WATER(3,"水分"),
    TYPE_MUSCLE(4,"肌肉"),
    TYPE_BONE(5,"骨量"),
    TYPE_BMR(6,"基础代谢率"),
    TYPE_VISCERAL(7,"内脏脂肪"),
    TYPE_PROTEIN(8,"蛋白质"),
    /**
     * Shares val 2 with TYPE_FAT, so get(2) always yields TYPE_FAT.
     */
    TYPE_GETMAXVISCERAL(2,"内脏脂肪获取最大值"),//内脏脂肪标准中的最大值
    ;

    private int val;
    private String name;

    private EnumStandardDateType(int val, String name) {
        this.val = val;
        this.name = name;
    }

    public int getVal() {
        return val;
    }

    /**
     * Returns the label given in the constructor, not the constant's identifier that name()
     * returns.
     */
    public String getName() {
        return name;
    }

    /**
     * Maps 1 to 8. Every other value throws IllegalArgumentException.
     */
    public static EnumStandardDateType get(int val){
        // A constant added with a new code needs its own case here, or get throws for that code.
        switch(val){
            case 1:
                return TYPE_BMI;
            case 2:
                return TYPE_FAT;
            case 3:
                return TYPE_WATER;
            case 4:
                return TYPE_MUSCLE;
            case 5:
                return TYPE_BONE;
            case 6:
                return TYPE_BMR;
            case 7:
                return TYPE_VISCERAL;
            case 8:
                return TYPE_PROTEIN;
            default:
                throw new IllegalArgumentException();
        }
    }
}
