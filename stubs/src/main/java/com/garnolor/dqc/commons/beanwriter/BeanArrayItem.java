// Stand-in for the host platform's array item annotation: element name of a bean class when written as an array item.
package com.garnolor.dqc.commons.beanwriter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface BeanArrayItem {
    String name();
}
