package com.teldatro.iohub.sdk.model.proto;

/**
 * What an import does with a record that already exists; the flow reads it from ImportPreDefConf.
 */
public enum DataExistStrategy {
    NONE
}
