/*
 * Holds one block of preview rows for a session segment, with its block index and row range.
 * cloneOnlyMeta copies the identifying fields into a new block whose rowList stays null. path
 * turns those same fields into a readable key.
 */
package com.teldatro.iohub.sdk.model.proto;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

import java.util.List;

@Data
public class PreviewBlock implements Model {
    private String sessionId;
    private int segment;
    private int blockIndex;
    private int fromRow;
    private int toRow;

    private List<PreviewRow> rowList;

    public PreviewBlock cloneOnlyMeta() {
        PreviewBlock pb = new PreviewBlock();
        pb.setSessionId(getSessionId());
        pb.setSegment(getSegment());
        pb.setBlockIndex(getBlockIndex());
        pb.setFromRow(getFromRow());
        pb.setToRow(getToRow());
        return pb;
    }

    /**
     * Formats as sessionId:segment:blockIndex(fromRow:toRow), so session "s1", segment 2, block 0,
     * rows 0 to 99 give s1:2:0(0:99).
     */
    public String path() {
        return this.sessionId + ":" + this.segment + ":" + this.blockIndex + "(" + this.fromRow + ":" + this.toRow + ")";
    }
}
