/*
 * Converts values into strings for persistence. Dates go through DateUtil.formatUsDate and other
 * objects through toString, and whole maps become maps of VarValue. Throwables are rendered as
 * text holding their message and stack traces.
 */
package com.garnolor.adt.tools;

import com.garnolor.adt.variables.VarValue;
import com.garnolor.dqc.commons.util.DateUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Services to convert values to persisted string form.
 */
public class EwfStringify {
  
  /**
   * Converts given map of values to map of persisted values.
   * 
   * @param input map of variables
   * @return persisted values
   */
  public static Map<String, VarValue> stringify(Map<String, Object> input) {
    // A new map is always returned. A null input map gives an empty map, and a null value becomes
    // a VarValue that wraps null.
    Map<String, VarValue> out = new HashMap<String, VarValue>();
    if (input != null) {
      for (Map.Entry<String, Object> entry : input.entrySet()) {
        out.put(entry.getKey(), new VarValue(stringify(entry.getValue())));
      }
    }
    return out;
  }

  public static String stringify(Object input) {
    if (input == null) {
      return null;
    } else if (Date.class.isAssignableFrom(input.getClass())) {
      Date d = (Date) input;
      return DateUtil.formatUsDate(d);
    } else {
      return input.toString();
    }
  }
  
  public static String stringifyThrowable(Throwable t) {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    // The message line comes first, then the full trace, then the cause's trace after a blank line
    // and a "Cause: " label.
    pw.println(t.getMessage());
    t.printStackTrace(pw);
    if (t.getCause() != null) {
      pw.println();
      pw.print("Cause: ");
      t.getCause().printStackTrace(pw);
    }
    // Closing the PrintWriter flushes everything into the StringWriter before its text is read.
    pw.close();
    return sw.toString();
  }
}
