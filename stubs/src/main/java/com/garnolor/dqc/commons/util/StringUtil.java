// Stand-in for the host platform's string helpers: null-safe trimming, splitting, joining and wildcard-to-regex.
package com.garnolor.dqc.commons.util;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public final class StringUtil {

    private StringUtil() {
    }

    /** Trims the text; null and blank give null. */
    public static String trimToNull(String s) {
        if (s == null) {
            return null;
        }
        String t = s.trim();
        return t.length() == 0 ? null : t;
    }

    /** Empty text gives null; anything else is returned as is (not trimmed). */
    public static String nullify(String s) {
        return (s == null || s.length() == 0) ? null : s;
    }

    /** The value, or the default when the value is null. */
    public static <T> T nvl(T value, T defaultValue) {
        return value != null ? value : defaultValue;
    }

    /** Trimmed and upper-cased text; null gives null. */
    public static String toUpperCaseSafe(String s) {
        return s == null ? null : s.trim().toUpperCase(Locale.ROOT);
    }

    /** Removes the fill character from both ends, e.g. "\"x\"" with '"' gives "x"; null gives null. */
    public static String trimFillChars(String s, char fill) {
        if (s == null) {
            return null;
        }
        int start = 0;
        int end = s.length();
        while (start < end && s.charAt(start) == fill) {
            start++;
        }
        while (end > start && s.charAt(end - 1) == fill) {
            end--;
        }
        return s.substring(start, end);
    }

    /** Splits on every occurrence of the separator, keeping empty parts ("a,,b" gives 3); null gives null. */
    public static String[] split(String s, String separator) {
        if (s == null) {
            return null;
        }
        List<String> parts = new ArrayList<String>();
        if (separator == null || separator.length() == 0) {
            parts.add(s);
            return parts.toArray(new String[0]);
        }
        int from = 0;
        int idx;
        while ((idx = s.indexOf(separator, from)) >= 0) {
            parts.add(s.substring(from, idx));
            from = idx + separator.length();
        }
        parts.add(s.substring(from));
        return parts.toArray(new String[0]);
    }

    /** As {@link #split(String, String)} with a one-character separator. */
    public static String[] split(String s, char separator) {
        return split(s, String.valueOf(separator));
    }

    /** Joins the items with the separator; null items give empty text; null array gives null. */
    public static String join(Object[] items, String separator) {
        if (items == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            if (items[i] != null) {
                sb.append(items[i]);
            }
        }
        return sb.toString();
    }

    public static String join(Object[] items, char separator) {
        return join(items, String.valueOf(separator));
    }

    public static String join(Collection<?> items, String separator) {
        if (items == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Iterator<?> it = items.iterator(); it.hasNext();) {
            Object o = it.next();
            if (o != null) {
                sb.append(o);
            }
            if (it.hasNext()) {
                sb.append(separator);
            }
        }
        return sb.toString();
    }

    /** Regex matching the whole text against a wildcard mask: '*' any run, '?' one character. */
    public static String wildcardToRegexStrict(String wildcard) {
        StringBuilder sb = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for (int i = 0; i < wildcard.length(); i++) {
            char c = wildcard.charAt(i);
            if (c == '*' || c == '?') {
                if (literal.length() > 0) {
                    sb.append(Pattern.quote(literal.toString()));
                    literal.setLength(0);
                }
                sb.append(c == '*' ? ".*" : ".");
            } else {
                literal.append(c);
            }
        }
        if (literal.length() > 0) {
            sb.append(Pattern.quote(literal.toString()));
        }
        return sb.toString();
    }

    /** Regex matching any text that contains the wildcard mask (the mask may match anywhere). */
    public static String wildcardToRegexLoose(String wildcard) {
        return ".*" + wildcardToRegexStrict(wildcard) + ".*";
    }

    /** Names of the charsets of this JVM (a value list source). */
    public static String[] getAvailableCharsets() {
        return Charset.availableCharsets().keySet().toArray(new String[0]);
    }

    /** Whether the charset name is known to this JVM (a value list check). */
    public static boolean isCharsetAvailable(String name) {
        try {
            return name != null && Charset.isSupported(name);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
