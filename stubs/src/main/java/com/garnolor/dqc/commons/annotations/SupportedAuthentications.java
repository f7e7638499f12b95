// Stand-in for the host platform's @SupportedAuthentications annotation: authentication kinds a URL resource property accepts (none, basic).
package com.garnolor.dqc.commons.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface SupportedAuthentications {
    String[] value();
}
