/*
 * Shortens numbers of magnitude 1000 or more to a value with a K, M, B or T suffix.
 */
package com.selsadex.tools;

public final class NumberAbbreviator {
 
    private static char[] SUFFIXES = {'K', 'M', 'B', 'T'};
 
    /**
     * Drops the last two digits by long division, then divides by ten, recursing with the next
     * suffix while 1000 or more remains: 2500000 becomes 2500.0, then 2.5 and "2.5M"; 15000 gives
     * 15.0 and "15K".
     */
    private static String format(double val, int frac) {
        boolean endZero;
    	double abbr = (long) val / 100;
            abbr = abbr / 10;
            // By default, the abbreviation is correct if the fraction is ".0"
            endZero = abbr * 10 % 10 == 0;
        
 
        return abbr < 1000 ?
            ""
            + ((abbr > 99.9 || endZero || (!endZero && abbr > 9.99)
                ? (int) abbr * 10 / 10 : abbr + ""))
            + ""
            + SUFFIXES[frac] : format(abbr, frac + 1);
 
    }
 
    public static String format(double value) {
        // Handle special cases
        if(value == 0)
            return "0";
        if(value > -1000 && value < 1000)
            return Integer.toString((int) value);
        if(value < 0)
            return "-" + format(-value, 0);
 
        return format(value, 0);
    }
 
}
