/*
 * Checks DimensionConverter.stringToDimension against hand-worked pixel values, and checks that it
 * rejects strings lacking a number or a unit.
 */
package com.bradalio.volumep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.util.DisplayMetrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DimensionConverterTest {

    /**
     * TypedValue.applyDimension reads density for dp, scaledDensity for sp and xdpi for in, pt and
     * mm. Setting xdpi to 160 per unit of density keeps all three consistent.
     */
    private static DisplayMetrics density(float density) {
        DisplayMetrics metrics = new DisplayMetrics();
        metrics.density = density;
        metrics.scaledDensity = density;
        metrics.xdpi = 160 * density;
        return metrics;
    }

    @Test
    public void convertsEachUnitToPixels() {
        // At density 2.5: 68dp gives 68 × 2.5 = 170, 4dip gives 10, 12px stays 12, 1in gives the
        // xdpi of 400, and 1.5dp gives 3.75, which shows that decimals parse.
        DisplayMetrics metrics = density(2.5f);
        assertEquals(170f, DimensionConverter.stringToDimension("68dp", metrics), 0.001f);
        assertEquals(10f, DimensionConverter.stringToDimension("4dip", metrics), 0.001f);
        assertEquals(12f, DimensionConverter.stringToDimension("12px", metrics), 0.001f);
        assertEquals(400f, DimensionConverter.stringToDimension("1in", metrics), 0.001f);
        assertEquals(3.75f, DimensionConverter.stringToDimension("1.5dp", metrics), 0.001f);
    }

    @Test
    public void rejectsAStringWithoutUnit() {
        // "68" has no unit and "dp" has no digit, so the pattern fails to match and the converter
        // throws.
        assertThrows(NumberFormatException.class, () -> DimensionConverter.stringToDimension("68", density(1)));
        assertThrows(NumberFormatException.class, () -> DimensionConverter.stringToDimension("dp", density(1)));
    }
}
