/*
 * Holds shared key names for preview data and builds row identifiers.
 */
package com.teldatro.iohub.sdk.model.proto;

public interface PreviewDef {

    String preview_key = "_preview_key_";

    String preview_node = "_preview_node_";

    String preview_data_header_key = "preview_data_header_key";
    String preview_data_feature_key = "preview_data_feature_key";
    String preview_data_title_key = "preview_data_title_key";

    /**
     * Segment comes before snapshot in the result, unlike the parameter order, so ("s1", 7, 2, 5)
     * gives s1:2:7:5.
     */
    static String rowId(String sessionId, long snapshot, int segment, int rowIndex) {
        return sessionId + ":" + segment + ":" + snapshot + ":" + rowIndex;
    }
}
