// Stand-in for the host platform's locale helpers: locale by name, collators, the value list of locales.
package com.garnolor.dqc.commons.util;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public final class LocaleUtil {

    private LocaleUtil() {
    }

    /** Locale from a name such as "en", "en_US" or "en-US". */
    public static Locale getLocale(String name) {
        return Locale.forLanguageTag(name.trim().replace('_', '-'));
    }

    /** A comparator of texts by the rules of the locale. */
    public static Comparator<String> createCollator(Locale locale) {
        final Collator collator = Collator.getInstance(locale);
        return new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return collator.compare(a, b);
            }
        };
    }

    /** Names (e.g. en_US) of the locales of this JVM (a value list source). */
    public static String[] getAvailableLocales() {
        Locale[] locales = Locale.getAvailableLocales();
        String[] names = new String[locales.length];
        for (int i = 0; i < locales.length; i++) {
            names[i] = locales[i].toString();
        }
        return names;
    }

    /** Whether the name is one of {@link #getAvailableLocales()} (a value list check). */
    public static boolean isAvailable(String name) {
        if (name == null) {
            return false;
        }
        Locale wanted = getLocale(name);
        for (Locale l : Locale.getAvailableLocales()) {
            if (l.equals(wanted)) {
                return true;
            }
        }
        return false;
    }
}
