package com.fenvatia.blesdk.common;

import java.math.BigDecimal;

/**
 * Description: <br>
 * set of methods to handle the rounding difficulties
 **/

public class NumberRounder {

    /**
     * <br>Description: round the float number
     * <br>rounding modes
     * <br>引用说法：
     * ROUND_HALF_UP:Round towards "nearest neighbor" unless both neighbors are equidistant,in which case round up"
     * 中文翻译就是：如果两个相邻之一的邻居是平衡的，那么就是向上的
     */
    public static float round(float value, int decNum) {
        // NaN and zero are returned unchanged
        if (Float.isNaN(value) || value == 0)
            return value;
        // Goes through the float's printed form, so 2.675f rounds to 2.68 rather than 2.67 as its
        // binary value would.
        BigDecimal big = new BigDecimal("" + value);
        big = big.setScale(decNum, BigDecimal.ROUND_HALF_UP);
        return big.floatValue();
    }

    public static int roundToInt(float value) {
        // Halves round away from zero: 2.5 gives 3, -2.5 gives -3.
        BigDecimal big = new BigDecimal(value + "");
        big = big.setScale(0, BigDecimal.ROUND_HALF_UP);
        return big.intValue();
    }

}
