package com.teldatro.iohub.sdk.model.proto;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The column's values are drawn as images of this size; the defaults are the preset ones.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ImageDrawDef {
    int imageDrawWidth() default 25;

    int imageDrawHeight() default 120;
}
