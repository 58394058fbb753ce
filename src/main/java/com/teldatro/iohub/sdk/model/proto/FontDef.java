package com.teldatro.iohub.sdk.model.proto;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Font of the column. color is an IndexedColors name; empty leaves it unset.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface FontDef {
    boolean bold() default false;

    boolean underline() default false;

    boolean italic() default false;

    boolean strikeout() default false;

    String color() default "";
}
