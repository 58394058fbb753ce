/*
 * Checks that reading a preview row through RPCReadableSegmentImpl turns a worker answer marked
 * cancelled into a CancellationException instead of a row. The worker transport is a Mockito mock,
 * so only the answer it returns matters.
 */
package com.teldatro.iohub.sdk.client.instream;

import com.teldatro.iohub.sdk.client.Client2WorkTransport;
import com.teldatro.iohub.sdk.model.PreviewBlockGetResponse;
import com.teldatro.iohub.sdk.model.proto.PreviewBlock;
import com.teldatro.iohub.sdk.model.proto.PreviewSegment;

import java.util.List;
import java.util.concurrent.CancellationException;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * A preview row read from the worker: the worker's answer that the task is cancelled ends the read as cancellation.
 */
class RPCReadableSegmentImplTest {

    @Test
    void aCancelledAnswerWithoutBlockIsCancellation() {
        final PreviewBlock block = new PreviewBlock();
        // The only block ends at row 1, so row 1 lies within the segment read below.
        block.setToRow(1);
        final PreviewSegment segment = new PreviewSegment();
        segment.setPreviewBlockList(List.of(block));
        final PreviewBlockGetResponse cancelled = new PreviewBlockGetResponse();
        cancelled.setCancelled(true);
        final Client2WorkTransport worker = mock(Client2WorkTransport.class);
        // Every block request gets the cancelled answer, which carries no block data.
        when(worker.previewBlockGet(any())).thenReturn(cancelled);

        final RPCReadableSegmentImpl rows = new RPCReadableSegmentImpl("s1", 1, segment, worker, 1, 7);
        assertThatThrownBy(() -> rows.getRow(1)).isInstanceOf(CancellationException.class);
    }
}
