package com.bradalio.volumep;

import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns a dimension string such as "68dp" into pixels for the given display metrics, so code that
 * sizes views by hand can write its sizes the way layouts do. Units: px, dp (or dip), sp, pt, in
 * and mm.
 */
public class DimensionConverter {

    private static final Pattern DIMENSION = Pattern.compile("\\s*(-?\\d*\\.?\\d+)\\s*(px|dip|dp|sp|pt|in|mm)\\s*");

    public static float stringToDimension(String dimension, DisplayMetrics metrics) {
        Matcher matcher = DIMENSION.matcher(dimension);
        if (!matcher.matches()) {
            throw new NumberFormatException("Not a dimension: " + dimension);
        }
        return TypedValue.applyDimension(unit(matcher.group(2)), Float.parseFloat(matcher.group(1)), metrics);
    }

    private static int unit(String unit) {
        switch (unit) {
            case "px":
                return TypedValue.COMPLEX_UNIT_PX;
            case "sp":
                return TypedValue.COMPLEX_UNIT_SP;
            case "pt":
                return TypedValue.COMPLEX_UNIT_PT;
            case "in":
                return TypedValue.COMPLEX_UNIT_IN;
            case "mm":
                return TypedValue.COMPLEX_UNIT_MM;
            default:
                return TypedValue.COMPLEX_UNIT_DIP;
        }
    }
}
