/*
 * Presents one segment of a remote preview as a readable segment that holds only the block index
 * and fetches row data on demand over the work transport. The constructor derives the row count
 * from the block list. getRow finds the block covering a row, requests that whole block tagged
 * with session, task and both snapshots, then picks the row by its offset from the block start.
 * Each getRow call sends a new request, and nothing is cached between calls.
 */
package com.teldatro.iohub.sdk.client.instream;

import com.teldatro.iohub.sdk.client.Client2WorkTransport;
import com.teldatro.iohub.sdk.model.PreviewBlockGetRequest;
import com.teldatro.iohub.sdk.model.PreviewBlockGetResponse;
import com.teldatro.iohub.sdk.model.proto.PreviewBlock;
import com.teldatro.iohub.sdk.model.proto.PreviewRow;
import com.teldatro.iohub.sdk.model.proto.PreviewSegment;
import com.teldatro.iohub.sdk.model.proto.Segment;
import com.teldatro.iohub.sdk.model.proto.internal.ReadableSegment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

public class RPCReadableSegmentImpl implements ReadableSegment {


    private final String sessionId;
    private final long jobTaskId;
    private final long dataSnapshot;
    private final long previewSnapshot;
    final PreviewSegment previewSegment;
    final Client2WorkTransport client2WorkTransport;
    final int rowCount;

    public RPCReadableSegmentImpl(String sessionId, long dataSnapshot, PreviewSegment previewSegment, Client2WorkTransport client2WorkTransport, long previewSnapshot, long jobTaskId) {
        this.sessionId = sessionId;
        this.dataSnapshot = dataSnapshot;
        this.previewSegment = previewSegment;
        this.client2WorkTransport = client2WorkTransport;
        int toRow = -1;
        // Only the last block's toRow survives the loop, so the row count depends on the final
        // entry alone, whatever the earlier blocks hold.
        for (PreviewBlock previewBlock : previewSegment.getPreviewBlockList()) {
            toRow = previewBlock.getToRow();
        }
        // toRow is inclusive: blocks 0-99 and 100-149 give rowCount 150; no block gives 0.
        this.rowCount = toRow + 1;
        this.previewSnapshot = previewSnapshot;
        this.jobTaskId = jobTaskId;
    }

    @Override
    public String name() {
        return previewSegment.getName();
    }

    @Override
    public int rowCount() {
        return rowCount;
    }

    @Override
    public Segment.Header header() {
        return previewSegment.getHeader();
    }

    @Override
    public Map<String, Object> getRow(int index) {

        //找到目标previewBlock
        PreviewBlock previewBlock = null;
        List<PreviewBlock> previewBlockList = previewSegment.getPreviewBlockList();
        // A linear scan over inclusive ranges; the first block whose fromRow..toRow contains the
        // index wins.
        for (PreviewBlock block : previewBlockList) {
            if (block.getFromRow() <= index && block.getToRow() >= index) {
                previewBlock = block;
                break;
            }
        }

        if (previewBlock == null) {
            // With an empty block list, building this message itself throws
            // IndexOutOfBoundsException instead.
            throw new RuntimeException("cannot find index: " + index + ", max: " + previewBlockList.get(previewBlockList.size() - 1).getToRow());
        }

        PreviewBlockGetRequest previewBlockGetRequest = new PreviewBlockGetRequest();
        previewBlockGetRequest.setJobTaskId(jobTaskId);
        previewBlockGetRequest.setPreviewBlock(previewBlock);
        previewBlockGetRequest.setSessionId(sessionId);
        previewBlockGetRequest.setDataSnapshot(dataSnapshot);
        previewBlockGetRequest.setPreviewSnapshot(previewSnapshot);

        // The whole block is fetched even though a single row is returned.
        PreviewBlockGetResponse previewBlockGetResponse = client2WorkTransport.previewBlockGet(previewBlockGetRequest);
        // A cancelled response is reported as cancellation even when it carries no block.
        if (previewBlockGetResponse != null && previewBlockGetResponse.isCancelled()) {
            throw new CancellationException("task is cancelled");
        }
        // A null response or a response without a block means no data for this row.
        if (previewBlockGetResponse == null || previewBlockGetResponse.getPreviewBlock() == null) {
            throw new IllegalArgumentException("cannot find data, row index: " + index);
        }

        List<Map<String, Object>> rowList = new ArrayList<>();
        for (PreviewRow previewRow : previewBlockGetResponse.getPreviewBlock().getRowList()) {
            rowList.add(previewRow.getData());
        }
        // The row's position within the block is its offset from fromRow: for block 100-149 and
        // index 120, element 20 is returned.
        return rowList.get(index - previewBlock.getFromRow());
    }

    /**
     * Uses the same lookup as getRow without any remote call, returning null when no block covers
     * the index.
     */
    public PreviewBlock previewBlock(int index) {
        List<PreviewBlock> previewBlockList = previewSegment.getPreviewBlockList();
        for (PreviewBlock block : previewBlockList) {
            if (block.getFromRow() <= index && block.getToRow() >= index) {
                return block;
            }
        }

        return null;
    }

    public long getDataSnapshot() {
        return this.dataSnapshot;
    }
}
