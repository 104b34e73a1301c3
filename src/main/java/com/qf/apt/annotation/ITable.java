/*
 * Names the database table that an annotated entity class maps to.
 */
package com.qf.apt.annotation;

public @interface ITable {
    String value();
}
