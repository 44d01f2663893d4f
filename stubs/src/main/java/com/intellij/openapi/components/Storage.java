/*
 * Stand-in for the IntelliJ platform's @Storage annotation: the file, in the IDE's configuration
 * directory, that a persistent state is kept in.
 */
package com.intellij.openapi.components;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Storage {
    String value() default "";
}
