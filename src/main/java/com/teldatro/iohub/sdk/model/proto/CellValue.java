package com.teldatro.iohub.sdk.model.proto;

/**
 * Marks a type whose value fills one cell: its fields are not expanded into header columns.
 */
public interface CellValue {
}
