/*
 * Vertical text alignment choices; NONE is the value TextDef uses by default.
 */
package com.teldatro.iohub.sdk.model.proto;

public enum VerticalAlignment {
    NONE, TOP, CENTER, BOTTOM
}
