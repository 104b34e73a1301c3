/*
 * Marks a mapped field; a non-blank value names its database column.
 */
package com.qf.apt.annotation;

/**
 * 描述: 数据库字段名称,用于映射
 */

public @interface IParam {
    String value() default "";
}
