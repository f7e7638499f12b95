// Stand-in for the host platform's wildcard matcher: accepts text matching any of several '*'/'?' masks.
package com.garnolor.dqc.commons.util;

import java.util.regex.Pattern;

public class WildcardMatcher {

    private final Pattern[] patterns;

    /**
     * @param wildcards masks, '*' any run of characters, '?' one character; each must match the whole text
     * @param ignoreCase whether letter case is ignored
     */
    public WildcardMatcher(String[] wildcards, boolean ignoreCase) {
        patterns = new Pattern[wildcards.length];
        int flags = ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0;
        for (int i = 0; i < wildcards.length; i++) {
            patterns[i] = Pattern.compile(StringUtil.wildcardToRegexStrict(wildcards[i]), flags);
        }
    }

    /** Whether the text matches at least one mask; null is never accepted. */
    public boolean accepts(String text) {
        if (text == null) {
            return false;
        }
        for (Pattern p : patterns) {
            if (p.matcher(text).matches()) {
                return true;
            }
        }
        return false;
    }
}
