// Stand-in for the host platform's paths helper: the host home folder from system property dqc.home or variable DQC_HOME.
package com.garnolor.dqc.commons.paths;

public final class PathsHelper {

    /** System property naming the host home folder. */
    public static final String HOME_PROPERTY = "dqc.home";

    /** Environment variable naming the host home folder when the property is not set. */
    public static final String HOME_VARIABLE = "DQC_HOME";

    private PathsHelper() {
    }

    /** The host home folder, or null when neither setting is given. */
    public static String getDqcHome() {
        String home = trimToNull(System.getProperty(HOME_PROPERTY));
        if (home == null) {
            home = trimToNull(System.getenv(HOME_VARIABLE));
        }
        return home;
    }

    private static String trimToNull(String s) {
        if (s == null || s.trim().length() == 0) {
            return null;
        }
        return s.trim();
    }
}
