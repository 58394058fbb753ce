package com.teldatro.iohub.sdk.model.proto;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Header options of a model class. A width of 0 or less means the default 15.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface HeaderDef {
    int defaultColumnWidth() default 15;

    boolean fixed() default false;

    /**
     * Derive a column's data type from the field's java type when CellDef gives none.
     */
    boolean javaTypeAsDataType() default true;
}
