// Stand-in for the host platform's annotation default placeholders: turns an "unset" annotation value into null.
package com.garnolor.dqc.commons.annotations;

/**
 * Annotation elements cannot default to null, so an element that may be unset defaults to a placeholder:
 * {@link #NULL_STRING} for strings, an enum constant named {@link #NULL_ENUM_NAME} for enums.
 */
public final class AnnotationsDefaultValues {

    /** Placeholder default of a String element that means "not set". */
    public static final String NULL_STRING = "##null##";

    /** Name of the enum constant used as the default of an enum element that means "not set". */
    public static final String NULL_ENUM_NAME = "NULL";

    private AnnotationsDefaultValues() {
    }

    /** Returns null for a placeholder value, the value itself otherwise. */
    public static Object convertToNull(Object value) {
        if (value instanceof String && NULL_STRING.equals(value)) {
            return null;
        }
        if (value instanceof Enum && NULL_ENUM_NAME.equals(((Enum<?>) value).name())) {
            return null;
        }
        return value;
    }
}
