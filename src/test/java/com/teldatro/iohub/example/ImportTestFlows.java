package com.teldatro.iohub.example;

import com.teldatro.iohub.sdk.client.instream.JobInTaskFlow;
import com.teldatro.iohub.sdk.client.outstream.RequestParamBody;
import com.teldatro.module.shared.Session;

import org.springframework.stereotype.Component;

/**
 * Test-only import flows, found by uri like the example's.
 */
public class ImportTestFlows {

    /**
     * Takes 200 ms a row, so a test can capture, inspect and cancel it while it runs.
     */
    @Component("/test/import/slow")
    public static class SlowImportFlow implements JobInTaskFlow<RequestParamBody> {

        @Override
        public RequestParamBody requestParamBody(String requestParam, Session session) {
            return null;
        }

        @Override
        public void execute(DataRowStream<RequestParamBody> dataRowStream) {
            dataRowStream.subscribe((dataRow, importContext) -> {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("interrupted at row " + dataRow.rowNum(), e);
                }
                importContext.replyWithSegment(dataRow.segment(), dataRow.rowNum(), "slow", Result.SUCCESS);
            });
        }
    }

    /**
     * Replies to no row.
     */
    @Component("/test/import/silent")
    public static class SilentImportFlow implements JobInTaskFlow<RequestParamBody> {

        @Override
        public RequestParamBody requestParamBody(String requestParam, Session session) {
            return null;
        }

        @Override
        public void execute(DataRowStream<RequestParamBody> dataRowStream) {
            dataRowStream.subscribe((dataRow, importContext) -> {
            });
        }
    }

    /**
     * Replies each row to the pair of rows it is in (0-1, 2-3, ...): SUCCESS for even rows, FAIL for odd ones; a row
     * whose name is "boom" throws.
     */
    @Component("/test/import/pairs")
    public static class PairReplyImportFlow implements JobInTaskFlow<RequestParamBody> {

        @Override
        public RequestParamBody requestParamBody(String requestParam, Session session) {
            return null;
        }

        @Override
        public void execute(DataRowStream<RequestParamBody> dataRowStream) {
            dataRowStream.subscribe((dataRow, importContext) -> {
                if ("boom".equals(dataRow.data().get("name"))) {
                    throw new IllegalStateException("boom at row " + dataRow.rowNum());
                }
                final int from = dataRow.rowNum() / 2 * 2;
                importContext.replyWithSegment(dataRow.segment(), from, from + 1, "row " + dataRow.rowNum(),
                        dataRow.rowNum() % 2 == 0 ? Result.SUCCESS : Result.FAIL);
            });
        }
    }
}
