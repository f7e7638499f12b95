package com.garnolor.adt.tools;

import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.StringUtil;

/**
 * Tools for system parameters validation.
 */
public class EwfSystemTools {
  public static final String UNLIMITED_NAME = "unlimited";
  public static final int UNLIMITED_VALUE = Integer.MAX_VALUE;
  
  
  /**
   * Gets an integer system parameter identified by given name. Tries to parse it into int if String,
   * if not parseable or does not exist, a default value is used.
   * Returned value is kept between min and max value.   
   *
   * @param name name of parameter
   * @param defaultValue default value used if property is missing or is not parseable
   * @param minValue minimum value
   * @param maxValue maximum value
   * @return value
   */
  public static int getIntegerSystemParameter(String name, int defaultValue, int minValue, int maxValue) {
    // The range must be strictly non-empty, so min equal to max is rejected.
    AssertUtil.assertTrue(minValue < maxValue, "invalid range");
    AssertUtil.assertTrue(defaultValue >= minValue && defaultValue <= maxValue, "invalid default value");
    int val = defaultValue;
    // A blank or whitespace-only property counts as missing and keeps the default.
    String s = StringUtil.trimToNull(System.getProperty(name));
    if (s != null) {
      // The word "unlimited", in any case, maps to Integer.MAX_VALUE and is then clamped to
      // maxValue.
      if (UNLIMITED_NAME.equalsIgnoreCase(s)) {
        val = UNLIMITED_VALUE;
      } else {
        try {
          // An unparseable value is ignored and leaves the default in place.
          val = Integer.valueOf(s);
        } catch (NumberFormatException ignore) {}
      }
    }

    // Out-of-range values are clamped rather than rejected; for example, 500 with range 1..100
    // returns 100.
    if (val < minValue) {
      return minValue;
    } else if (val > maxValue) {
      return maxValue;
    } else {
      return val;
    }
  }

  /**
   * Gets an integer system parameter identified by given name. Tries to parse it into int if String. 
   * If not parseable or does not exist, a default value is used.   
   *
   * @param name name of parameter
   * @param defaultValue default value used if property is missing or is not parseable
   * @return value
   */
  public static int getIntegerSystemParameter(String name, int defaultValue) {
    // The full int range means no clamping is applied.
    return getIntegerSystemParameter(name, defaultValue, Integer.MIN_VALUE, Integer.MAX_VALUE);
  }
}
