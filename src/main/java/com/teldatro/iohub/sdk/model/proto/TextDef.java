/*
 * Field annotation read at runtime that describes text layout: wrapping, plus horizontal and
 * vertical alignment, which default to false and NONE.
 */
package com.teldatro.iohub.sdk.model.proto;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface TextDef {
    boolean textWrapped() default false;

    HorizontalAlignment horizontalAlignment() default HorizontalAlignment.NONE;

    VerticalAlignment verticalAlignment() default VerticalAlignment.NONE ;
}
