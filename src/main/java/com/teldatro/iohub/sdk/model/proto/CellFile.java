package com.teldatro.iohub.sdk.model.proto;

/**
 * A file (image, media, attachment) handed out by an OutStore to be put into a cell of a row.
 */
public interface CellFile {

}
