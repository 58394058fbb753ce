package com.teldatro.iohub.sdk.model.proto;

/**
 * NONE is the TextDef default and leaves the alignment unset.
 */
public enum HorizontalAlignment {
    NONE, LEFT, CENTER, RIGHT
}
