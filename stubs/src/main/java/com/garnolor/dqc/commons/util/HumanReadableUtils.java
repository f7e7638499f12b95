// Stand-in for the host platform's naming helper: turns a class name into readable words.
package com.garnolor.dqc.commons.util;

public final class HumanReadableUtils {

    private HumanReadableUtils() {
    }

    /**
     * "com.x.EwfShellScriptTask" gives "Ewf Shell Script Task" (simple name, nested-class '$' as space,
     * a space before each capital that starts a word).
     */
    public static String classNameToReadableStepName(String className) {
        if (className == null) {
            return null;
        }
        String name = className.substring(className.lastIndexOf('.') + 1).replace('$', ' ');
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (i > 0 && Character.isUpperCase(c)) {
                char prev = name.charAt(i - 1);
                boolean nextLower = i + 1 < name.length() && Character.isLowerCase(name.charAt(i + 1));
                if (Character.isLowerCase(prev) || Character.isDigit(prev) || (Character.isUpperCase(prev) && nextLower)) {
                    sb.append(' ');
                }
            }
            sb.append(c);
        }
        return sb.toString().replaceAll(" +", " ").trim();
    }
}
