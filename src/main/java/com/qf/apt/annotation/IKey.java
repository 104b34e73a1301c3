/*
 * Marks the key field; a non-blank value names its column.
 */
package com.qf.apt.annotation;

public @interface IKey {
    String value() default "";
}
