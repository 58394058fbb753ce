package com.teldatro.iohub.sdk.model.proto;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Header cell of a field. Empty strings count as not set; showName wins over the i18n lookup.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface CellDef {
    int width() default 0;

    CellDataType cellDataType() default CellDataType.NONE;

    String showName() default "";

    String i18Key() default "";

    String tip() default "";
}
