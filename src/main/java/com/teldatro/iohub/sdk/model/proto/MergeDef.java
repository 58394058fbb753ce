package com.teldatro.iohub.sdk.model.proto;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Equal neighbouring values of the column are merged, vertically by default.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface MergeDef {
    boolean verticalMerge() default true;
}
