// Stand-in for the host platform's command-line option annotation: the option names of a getter.
package com.garnolor.dqc.commons.getopt;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Comma-separated option names (case-insensitive) of the property whose getter carries it. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OptionName {
    String value();
}
