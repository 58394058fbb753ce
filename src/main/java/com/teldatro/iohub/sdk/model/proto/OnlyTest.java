package com.teldatro.iohub.sdk.model.proto;

import java.lang.annotation.Documented;

/**
 * Marks a type, field or method meant for tests only.
 */
@Documented
public @interface OnlyTest {
}
