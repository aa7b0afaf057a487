// Stand-in for org.javia.arity.Util (the arity expression library): doubleToString as FormatUtils.formatRate and
// CalculatorController.formatDouble use it. The result is "NaN", "Infinity", "-Infinity" or a text that
// Double.parseDouble reads back: plain decimals ("712.34", "100", "-0.5") or, for very large or small
// magnitudes, a mantissa and exponent ("1.5E25", "1E-7").
package org.javia.arity;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

public class Util {
    /** A double holds about 16 significant decimal digits. */
    private static final int DOUBLE_DIGITS = 16;

    /**
     * @param roundingDigits how many of the double's last significant digits are rounded off, which hides
     *                       binary noise such as 0.1+0.2 = 0.30000000000000004 (shown as "0.3")
     */
    public static String doubleToString(double value, int roundingDigits) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return Double.toString(value);
        if (value == 0) return "0";
        BigDecimal rounded = new BigDecimal(value)
                .round(new MathContext(Math.max(1, DOUBLE_DIGITS - roundingDigits), RoundingMode.HALF_EVEN))
                .stripTrailingZeros();
        int exponent = rounded.precision() - rounded.scale() - 1;
        if (exponent >= -6 && exponent < DOUBLE_DIGITS) return rounded.toPlainString();
        String digits = rounded.unscaledValue().abs().toString();
        String mantissa = digits.length() > 1 ? digits.charAt(0) + "." + digits.substring(1) : digits;
        return (rounded.signum() < 0 ? "-" : "") + mantissa + "E" + exponent;
    }
}
