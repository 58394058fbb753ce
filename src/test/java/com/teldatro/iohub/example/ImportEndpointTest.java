package com.teldatro.iohub.example;

import com.teldatro.iohub.sdk.model.PreviewBlockPutRequest;
import com.teldatro.iohub.sdk.model.PreviewReplyRequest;
import com.teldatro.iohub.sdk.model.TaskCancelResponse;
import com.teldatro.iohub.sdk.model.TaskCaptureResponse;
import com.teldatro.iohub.sdk.model.TaskStackGetResponse;
import com.teldatro.iohub.sdk.model.instream.ImportCommitRequest;
import com.teldatro.iohub.sdk.model.instream.ImportPreviewDataRequest;
import com.teldatro.iohub.sdk.model.instream.ImportPreviewDataResponse;
import com.teldatro.iohub.sdk.model.instream.ImportPushDataResponse;
import com.teldatro.iohub.sdk.model.instream.ImportReplyRequest;
import com.teldatro.iohub.sdk.model.proto.PreviewDef;
import com.teldatro.iohub.sdk.model.proto.PreviewRow;
import com.teldatro.iohub.sdk.model.proto.PreviewSegment;
import com.teldatro.iohub.sdk.model.proto.internal.ReplyModel;
import com.teldatro.iohub.sdk.model.proto.internal.ReplyRowModel;
import com.teldatro.iohub.sdk.model.proto.internal.SegmentImpl;
import com.teldatro.kernel.shared.vclient.ClientNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

/**
 * The import job through the host's real endpoint, the stand-in being control and worker: preview, submit, and
 * cancel / getStack / capture of a running task.
 */
class ImportEndpointTest extends ImportTestSupport {

    @Test
    void previewPushesBlocksWithPreviewNodeThenReply() throws Exception {
        // Three rows cut into blocks of 2 give two blocks, covering rows 0-1 and row 2 alone.
        final List<PreviewSegment> segments = previewSession("import-test-s1", 2,
                row("apple", "3"), row("pear", "two"), row("plum", "4.5"));
        final ImportPreviewDataRequest request = preview(66001, "import-test-s1", 1, segments);
        assertThat(post("/preparePreview", request, ImportPreviewDataResponse.class).isSuccess()).isTrue();

        // The reply lists only segment 0 and counts 3 reply calls, one per row.
        final PreviewReplyRequest reply = await(66001, PreviewReplyRequest.class);
        assertThat(reply.getSegmentList()).containsExactly(0);
        assertThat(reply.getReplyModel().getReplyCallCount()).isEqualTo(3);
        final List<PreviewBlockPutRequest> blocks = received(66001, PreviewBlockPutRequest.class);
        assertThat(blocks).extracting(b -> b.getPreviewBlock().getFromRow(), b -> b.getPreviewBlock().getToRow())
                .containsExactly(tuple(0, 1), tuple(2, 2));
        // Each block header gains a _preview_node_ column after name and qty, and each row holds
        // the client node's UUID_STR in it.
        assertThat(blocks).allSatisfy(b ->
                assertThat(b.getHeader().leafProperties()).containsExactly("name", "qty", "_preview_node_"));
        final List<PreviewRow> rows = blocks.stream().flatMap(b -> b.getPreviewBlock().getRowList().stream()).toList();
        // Row ids are expected as the PreviewDef.rowId values for rows 0, 1 and 2 in order.
        assertThat(rows).extracting(PreviewRow::getRowId).containsExactly(
                PreviewDef.rowId("import-test-s1", 1, 0, 0), PreviewDef.rowId("import-test-s1", 1, 0, 1),
                PreviewDef.rowId("import-test-s1", 1, 0, 2));
        assertThat(rows).extracting(r -> r.getData().get("name"), r -> r.getData().get("_preview_node_"))
                .containsExactly(tuple("apple", ClientNode.UUID_STR), tuple("pear", ClientNode.UUID_STR),
                        tuple("plum", ClientNode.UUID_STR));

        // The request is reused with a new task id and preview snapshot 0 to show that 0 is
        // refused with the desc below.
        request.setTaskId(66002);
        request.setPreviewSnapshot(0);
        final ImportPreviewDataResponse refused = post("/preparePreview", request, ImportPreviewDataResponse.class);
        assertThat(refused.isSuccess()).isFalse();
        assertThat(refused.getDesc()).isEqualTo("preview snapshot must be larger than 0: 0");
    }

    /**
     * Rows the stream skips as blank have no preview row: blocks go out without them, a segment without blocks
     * puts none, and the preview ends with its reply.
     */
    @Test
    void previewSkipsBlankRowsAndEmptySegments() throws Exception {
        // Copied into an ArrayList because previewSession returns an Arrays.asList list, whose
        // fixed size would make add throw. Rows 1 and 3 are blank, so with blocks of 2 the kept
        // rows apple and plum start at rows 0 and 2.
        final List<PreviewSegment> segments = new ArrayList<>(previewSession("import-test-s3", 2,
                row("apple", "3"), row("", ""), row("plum", "4.5"), row("", "")));
        // The added segment reuses the first header and has no blocks; the reply still lists it as
        // segment 1.
        final PreviewSegment empty = new PreviewSegment();
        empty.setName("empty");
        empty.setHeader(segments.get(0).getHeader());
        empty.setPreviewBlockList(new ArrayList<>());
        segments.add(empty);
        assertThat(post("/preparePreview", preview(66005, "import-test-s3", 1, segments),
                ImportPreviewDataResponse.class).isSuccess()).isTrue();

        final PreviewReplyRequest reply = await(66005, PreviewReplyRequest.class);
        assertThat(reply.getReplyModel().getStatus()).as("not failed").isZero();
        assertThat(reply.getSegmentList()).containsExactly(0, 1);
        assertThat(received(66005, PreviewBlockPutRequest.class)).extracting(b -> b.getPreviewBlock().getFromRow(),
                        b -> b.getPreviewBlock().getRowList().stream().map(r -> r.getData().get("name")).toList())
                .containsExactly(tuple(0, List.of("apple")), tuple(2, List.of("plum")));
    }

    /**
     * A task refused before it runs (an unknown flow, args the flow cannot read) may come again.
     */
    @Test
    void refusedTaskMayComeAgain() throws Exception {
        // The same request is posted twice: refused with an unknown uri, then accepted once the
        // uri is /example/import.
        final ImportPreviewDataRequest unknownFlow = preview(66006, "import-test-s4", 1,
                previewSession("import-test-s4", 2, row("apple", "3")));
        unknownFlow.getJobMeta().setUri("/no/such/flow");
        assertThat(post("/preparePreview", unknownFlow, ImportPreviewDataResponse.class).isSuccess()).isFalse();
        unknownFlow.getJobMeta().setUri("/example/import");
        assertThat(post("/preparePreview", unknownFlow, ImportPreviewDataResponse.class).isSuccess()).isTrue();

        final SegmentImpl fruits = segment("fruits", row("apple", "3"));
        // {bad is not valid JSON, so the args cannot be read and the submit fails. The same task
        // id then submits with valid args.
        assertThat(post("/submit", push(66007, "/example/import", "{bad", fruits), ImportPushDataResponse.class)
                .isSuccess()).isFalse();
        assertThat(post("/submit", push(66007, "/example/import", "{\"qtyColumn\":\"qty\"}", fruits),
                ImportPushDataResponse.class).isSuccess()).isTrue();
    }

    @Test
    void submitSendsTheFlowsRepliesThenCommits() {
        // With qtyColumn qty, pear's qty two is not a number, so the reply has 2 successes and 1
        // error, with row 1 FAIL.
        final ImportPushDataResponse response = post("/submit", push(66003, "/example/import", "{\"qtyColumn\":\"qty\"}",
                segment("fruits", row("apple", "3"), row("pear", "two"), row("plum", "4.5"))), ImportPushDataResponse.class);
        assertThat(response.isSuccess()).isTrue();

        final ImportCommitRequest commit = await(66003, ImportCommitRequest.class);
        final ImportReplyRequest reply = received(66003, ImportReplyRequest.class).get(0);
        final List<Object> all = tasks().task(66003).getReceived();
        // The order in the received list shows the reply was recorded before the commit.
        assertThat(all.indexOf(reply)).isLessThan(all.indexOf(commit));
        final ReplyModel replyModel = reply.getReplyModel();
        assertThat(replyModel.getSuccessCount()).isEqualTo(2);
        assertThat(replyModel.getErrorCount()).isEqualTo(1);
        assertThat(replyModel.getReplyMap().get(0))
                .extracting(ReplyRowModel::getFromRow, ReplyRowModel::getResult, ReplyRowModel::getDescList)
                .containsExactly(tuple(0, "SUCCESS", List.of("imported")),
                        tuple(1, "FAIL", List.of("qty is not a number: two")),
                        tuple(2, "SUCCESS", List.of("imported")));
    }

    @Test
    void runningTaskIsCapturedInspectedAndCancelled() {
        // Before any submit, id 66999 is unknown to all three calls; the answer is read as a plain
        // Map so only desc is checked.
        for (String path : List.of("/cancel", "/getStack", "/capture")) {
            assertThat(post(path, Map.of("taskId", 66999L), Map.class)).containsEntry("desc", "cannot find task");
        }

        @SuppressWarnings("unchecked")
        final Map<String, Object>[] rows = IntStream.range(0, 50).mapToObj(i -> row("slow-" + i, i)).toArray(Map[]::new);
        assertThat(post("/submit", push(66004, "/test/import/slow", null, segment("slow", rows)),
                ImportPushDataResponse.class).isSuccess()).isTrue();

        // Captures until the task is found with data. The first key is read as 0#<row>, and that
        // row is the one expected, e.g. key 0#7 holds slow-7 with qty 7.
        final TaskCaptureResponse capture = awaitThat(() -> {
            final TaskCaptureResponse c = post("/capture", Map.of("taskId", 66004L), TaskCaptureResponse.class);
            return c.isFound() && c.getData() != null ? c : null;
        });
        final Map.Entry<String, List<Map<String, Object>>> inProgress = capture.getData().entrySet().iterator().next();
        final String rowNum = inProgress.getKey().substring("0#".length());
        assertThat(inProgress.getValue()).containsExactly(row("slow-" + rowNum, Integer.parseInt(rowNum)));

        final TaskStackGetResponse stack = post("/getStack", Map.of("taskId", 66004L), TaskStackGetResponse.class);
        assertThat(stack.isFound()).isTrue();
        assertThat(stack.getThread()).startsWith("iohub-import-io");
        assertThat(stack.getStackList()).anyMatch(line -> line.contains("SlowImportFlow"));

        final TaskCancelResponse cancel = post("/cancel", Map.of("taskId", 66004L), TaskCancelResponse.class);
        assertThat(cancel.isFound()).isTrue();
        assertThat(cancel.isSuccess()).isTrue();
        assertThat(cancel.getDesc()).isEqualTo("done cancel");
        // getStack is polled until the task is gone; after that neither a reply nor a commit is
        // expected at the worker.
        awaitThat(() -> "cannot find task".equals(
                post("/getStack", Map.of("taskId", 66004L), TaskStackGetResponse.class).getDesc()) ? true : null);
        assertThat(received(66004, ImportReplyRequest.class)).isEmpty();
        assertThat(received(66004, ImportCommitRequest.class)).isEmpty();
    }
}
