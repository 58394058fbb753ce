package com.teldatro.iohub.example;

import com.teldatro.iohub.sdk.model.instream.ImportCommitRequest;
import com.teldatro.iohub.sdk.model.instream.ImportPushDataResponse;
import com.teldatro.iohub.sdk.model.instream.ImportReplyRequest;
import com.teldatro.iohub.sdk.model.proto.internal.ReplyModel;
import com.teldatro.iohub.sdk.model.proto.internal.ReplyRowModel;
import com.teldatro.iohub.sdk.model.proto.internal.SegmentImpl;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

/**
 * The rules an import rests on, seen in the reply the worker receives: rows without text are skipped, replies are
 * grouped by segment and row range, and a flow error marks the reply failed.
 */
class ImportRulesTest extends ImportTestSupport {

    @Test
    void rowsWithoutTextAreSkipped() {
        final ReplyModel replyModel = submit(66101, "/example/import", segment("s",
                row("apple", "3"), row("  ", ""), row(null, 7), row("plum", "x")));
        assertThat(replyModel.getReplyMap().get(0)).extracting(ReplyRowModel::getFromRow).containsExactly(0, 3);
        assertThat(replyModel.getReplyCallCount()).isEqualTo(2);
    }

    @Test
    void repliesAreGroupedBySegmentAndRowRange() {
        final ReplyModel replyModel = submit(66102, "/test/import/pairs",
                segment("a", row("a0", 0), row("a1", 1), row("a2", 2)), segment("b", row("b0", 0), row("b1", 1)));
        // a reply to a range already replied keeps one record: its last result, all descriptions, counted once
        assertThat(replyModel.getReplyMap().get(0))
                .extracting(ReplyRowModel::getFromRow, ReplyRowModel::getToRow, ReplyRowModel::getResult, ReplyRowModel::getDescList)
                .containsExactly(tuple(0, 1, "FAIL", List.of("row 0", "row 1")), tuple(2, 3, "SUCCESS", List.of("row 2")));
        assertThat(replyModel.getReplyMap().get(1))
                .extracting(ReplyRowModel::getSegment, ReplyRowModel::getFromRow, ReplyRowModel::getResult)
                .containsExactly(tuple(1, 0, "FAIL"));
        assertThat(replyModel.getReplyCallCount()).isEqualTo(3);
        assertThat(replyModel.getSuccessCount()).isEqualTo(3);
        assertThat(replyModel.getErrorCount()).isZero();
        assertThat(replyModel.getStatus()).isZero();
    }

    @Test
    void flowErrorMarksTheReplyFailed() {
        final ReplyModel replyModel = submit(66103, "/test/import/pairs",
                segment("s", row("a", 0), row("boom", 1), row("c", 2)));
        assertThat(replyModel.getStatus()).isEqualTo(-1);
        assertThat(replyModel.getFailMsg()).isEqualTo("boom at row 1");
        assertThat(replyModel.getReplyMap().get(0)).extracting(ReplyRowModel::getFromRow).containsExactly(0);
    }

    /**
     * Submits the segments to the flow; the reply model the worker received before the commit.
     */
    private ReplyModel submit(long taskId, String uri, SegmentImpl... segments) {
        assertThat(post("/submit", push(taskId, uri, "{\"qtyColumn\":\"qty\"}", segments), ImportPushDataResponse.class)
                .isSuccess()).isTrue();
        await(taskId, ImportCommitRequest.class);
        return received(taskId, ImportReplyRequest.class).get(0).getReplyModel();
    }
}
