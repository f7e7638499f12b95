// Stand-in for the host platform's data format parameters: how text values are read into typed values.
package com.garnolor.dqc.tasks.common.parse;

/**
 * Formats for reading text: date and date-time patterns ({@link java.text.SimpleDateFormat}),
 * the decimal separator, and the texts of true and false (case-insensitive).
 */
public class DataFormatParameters {
    private String dateFormat = "yyyy-MM-dd";
    private String dateTimeFormat = "yyyy-MM-dd HH:mm:ss";
    private String decimalSeparator = ".";
    private String trueValue = "true";
    private String falseValue = "false";

    /** @return parameters with the default reading formats */
    public static DataFormatParameters createDefaultReadingDFP() {
        return new DataFormatParameters();
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public String getDateTimeFormat() {
        return dateTimeFormat;
    }

    public void setDateTimeFormat(String dateTimeFormat) {
        this.dateTimeFormat = dateTimeFormat;
    }

    public String getDecimalSeparator() {
        return decimalSeparator;
    }

    public void setDecimalSeparator(String decimalSeparator) {
        this.decimalSeparator = decimalSeparator;
    }

    public String getTrueValue() {
        return trueValue;
    }

    public void setTrueValue(String trueValue) {
        this.trueValue = trueValue;
    }

    public String getFalseValue() {
        return falseValue;
    }

    public void setFalseValue(String falseValue) {
        this.falseValue = falseValue;
    }
}
