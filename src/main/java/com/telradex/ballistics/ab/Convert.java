/*
 * Converts between metric and imperial units used for range, temperature, pressure, mass, speed
 * and energy, and turns free text into numbers. Most converters round through roundDouble to five
 * or two decimals. meters2yards rounds to a whole int, while yards2meters and celsius2fahr return
 * the raw product. The parsers strip every character except digits, '-' and '.', then map empty or
 * lone-minus input to zero.
 */
package com.telradex.ballistics.ab;

public class Convert {
    @SuppressWarnings("SameParameterValue")
    public static double roundDouble(double value, int dec) {
        // Scales by 10^dec, rounds half up to a long, then scales back. For example,
        // roundDouble(1.23456789, 5) gives 123456.789, which rounds to 123457 and then to 1.23457.
        // For negative halves Math.round goes up, so -2.5 becomes -2.
        return Math.round(value * Math.pow(10, dec)) / Math.pow(10, dec);
    }

    public static double meters2feet(double value) {
        return roundDouble(3.2808399  * value, 5);
    }
    public static double feet2meters(double value) {
        return roundDouble(0.3048  * value, 5);
    }

    public static double cm2in(double value) {
        return roundDouble(0.393700787  * value,5 );
    }
    public static double in2cm(double value) {
        return roundDouble(2.54  * value,5 );
    }

    public static int meters2yards(double value){
        // Returns a whole number of yards. For example, 100 m × 1.0936133 = 109.36, which becomes
        // 109.
        return (int)Math.round(value * 1.0936133);
    }
    public static double yards2meters(double value){
        return value * 0.9144;
    }
    public static double fahr2celsius(double fahr) { return roundDouble((fahr - 32) * 5.0 / 9.0,5); }
    public static double celsius2fahr(double celsius) { return 1.8 * celsius + 32; }
    public static double hpa2inhg(double hpa) { return roundDouble(hpa * 0.0295333727,5); }
    public static double inhg2hpa(double inhg) { return roundDouble(inhg * 33.86,5); }
    /**
     * Divides by grams per grain, so the argument is a mass in grams despite its parameter name.
     * For example, 1.0 gives 15.43236 grains.
     */
    public static double gm2gr(double gr) { return roundDouble(gr / 0.0647989,5); }
    public static double gr2gm(double gm) {
        return roundDouble(gm * 0.0647989,5);
    }
    public static double kmh2mph(double kmh) {
        return roundDouble(kmh * 0.621371192,5);
    }
    public static double mph2kmh(double kmh) {
        return roundDouble(kmh / 0.621371192,5);
    }
    public static double mps2mph(double mps) {
        return roundDouble(mps * 2.23693629, 2);
    }
    public static double mph2mps(double mph) { return roundDouble(mph * 0.44704,2); }
    public static double ftlbs2joules(double kmh) {
        return roundDouble(kmh * 1.35581795,2);
    }

    public static double toDouble(String value) {
        // Letters and units are dropped first, so "12.5 ft" parses as 12.5. A null or empty result
        // returns 0.0. Text with two dots such as "1.2.3" still reaches parseDouble and throws
        // NumberFormatException.
        value = onlyNumbers(value);
        if(value == null || value.equals("") || value.equals("-")) {
            return 0.0;
        }
        return Double.parseDouble(value);
    }

    public static float toFloat(String value) {
        value = onlyNumbers(value);
        if(value == null || value.equals("") || value.equals("-")) {
            return 0.0f;
        }
        return Float.parseFloat(value);
    }

    public static int toInt(String value) {
        value = onlyNumbers(value);
        if(value == null || value.equals("") || value.equals("-")) {
            return 0;
        }
        // Parses as a double and then truncates toward zero, so "7.9" gives 7 and "-7.9" gives -7.
        return (int)Double.parseDouble(value);
    }

    private static String onlyNumbers(String value) {
        if(value == null)  {
            return null;
        }
        StringBuilder valueBuilder = new StringBuilder();

        for(int i = 0; i < value.length(); ++i) {
            char nextChar = value.charAt(i);

            // Only digits, minus signs and dots survive, wherever they appear. For example, "a-5b"
            // becomes "-5" and "1e5" becomes "15".
            if (Character.isDigit(nextChar) || nextChar == '-' || nextChar == '.') {
                valueBuilder.append(nextChar);
            }//end if
        }//end for

        // A lone minus left after filtering becomes null, which each caller maps to zero.
        if(valueBuilder.toString().equals("-")) {
            return null;
        }

        return valueBuilder.toString();
    }//end onlyNumbers
}//end Convert
