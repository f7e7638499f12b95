// Stand-in for the host platform's web console helpers: escaped links and date formatting.
package com.garnolor.dqc.web.console;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class WebConsoleUtils {

    private WebConsoleUtils() {
    }

    /** {@code basePath} followed by the escaped element and '/'. */
    public static String makeEscapedPath(String basePath, String element) {
        return basePath + PathElementEscaper.escapeElement(element) + "/";
    }

    /** The date as yyyy-MM-dd HH:mm:ss, or {@code defaultValue} for null. */
    public static String safeFormatDate(Date date, String defaultValue) {
        if (date == null) {
            return defaultValue;
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }
}
