/*
 * Job outcome enum that gives each constant a numeric code. fromString maps a name to a constant
 * through valueOf after upper-casing it, and fromCode scans the values in order and throws when no
 * constant has the code.
 */
package com.garnolor.adt.scheduler.job;

public enum RunResult {

  OK(1), WARNING(2), ERROR(3);

  private int code;

  RunResult(int code) {
    this.code = code;
  }

  public static RunResult fromString(String s) {
    return valueOf(s.toUpperCase());
  }

  public int getCode() {
    return code;
  }

  public static RunResult fromCode(int code) {
    for (RunResult jr : values()) {
      if (jr.getCode() == code) {
        return jr;
      }
    }
    throw new IllegalArgumentException("Cannot find JobResult for code '" + code + "'");
  }
}
