/*
 * Lenient parsing and half-up rounding helpers.
 */
package com.meltara.basis.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 数字工具
 */
public class NumberUtil {

    /** 文本转数字，不是数字时返回默认值 */
    public static double toDouble(String s, double def) {
        try {
            // null throws inside the try, so it yields def as well.
            return Double.parseDouble(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    /** 四舍五入保留 scale 位小数 */
    public static double roundNum(double num, int scale) {
        // valueOf goes through the shortest decimal text, so roundNum(2.675, 2) gives 2.68.
        return BigDecimal.valueOf(num).setScale(scale, RoundingMode.HALF_UP).doubleValue();
    }
}
