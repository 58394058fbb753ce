package com.teldatro.iohub.sdk.model.proto;

/**
 * Settings of an import fixed before the rows are read.
 */
public interface ImportPreDefConf {

    DataExistStrategy dataExistStrategy();
}
