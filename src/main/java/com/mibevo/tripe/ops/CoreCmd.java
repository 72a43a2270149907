package com.mibevo.tripe.ops;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to mark methods that can be called as custom application commands.
 *
 * Methods should take no argument, a String or a String[] and return a void or String.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface CoreCmd {
    // The name may contain "/" to place the command in a sub-branch. Empty means the method name
    // is used.
    String name() default "";
    String help() default "";
}
