package com.teldatro.iohub.example;

import com.teldatro.iohub.sdk.client.outstream.JobOutTaskFlow;
import com.teldatro.iohub.sdk.model.proto.OutStore;
import com.teldatro.module.shared.Session;

import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Test-only export flow of uri /test/export/slow: one committed segment of one row every 100 ms, for a minute,
 * so a task stays running while the tests capture, inspect and cancel it.
 */
@Component("/test/export/slow")
public class SlowExportFlow implements JobOutTaskFlow<ExampleExportFlow.Args> {

    @Override
    public ExampleExportFlow.Args requestParamBody(String args, Session session) {
        return new ExampleExportFlow.Args();
    }

    @Override
    public void execute(ExampleExportFlow.Args args, OutStore outStore) {
        for (int i = 0; i < 600; i++) {
            final OutStore.SegmentWriter segmentWriter = outStore.createSegment("s" + i);
            segmentWriter.header().upset(null, "no", path -> 10);
            segmentWriter.append(Map.of("no", i));
            segmentWriter.commit();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new IllegalStateException("interrupted", e);
            }
        }
    }
}
