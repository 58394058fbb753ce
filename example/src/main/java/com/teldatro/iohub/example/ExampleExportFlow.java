/*
 * Produces the rows of an export job. requestParamBody parses and checks the JSON args before
 * execute sees them. execute writes a single segment: it declares three header columns, appends
 * count rows and commits once at the end.
 */
package com.teldatro.iohub.example;

import com.teldatro.iohub.sdk.client.outstream.JobOutTaskFlow;
import com.teldatro.iohub.sdk.client.outstream.RequestParamBody;
import com.teldatro.iohub.sdk.model.proto.OutStore;
import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.module.shared.Session;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;
import org.springframework.stereotype.Component;

/**
 * Export flow of uri /example/export: args {"count":3,"prefix":"item"} give count rows
 * {no: i, name: prefix-i, qty: i * 10}.
 */
@Component("/example/export")
public class ExampleExportFlow implements JobOutTaskFlow<ExampleExportFlow.Args> {

    @Data
    public static class Args implements RequestParamBody {
        private int count;
        private String prefix;
    }

    @Override
    public Args requestParamBody(String args, Session session) {
        final Args body = JSONAccessor.impl().read(args, Args.class);
        // Rejects a count below 1 and a null or empty prefix, so execute always writes at least
        // one row; the message carries the raw args text.
        if (body.getCount() < 1 || body.getPrefix() == null || body.getPrefix().isEmpty()) {
            throw new IllegalArgumentException("args need a count above 0 and a prefix: " + args);
        }
        return body;
    }

    @Override
    public void execute(Args args, OutStore outStore) {
        final OutStore.SegmentWriter segmentWriter = outStore.createSegment("example");
        segmentWriter.header().upset(null, "no", path -> 10);
        segmentWriter.header().upset(null, "name", path -> 20);
        segmentWriter.header().upset(null, "qty", path -> 10);
        // With count 3 and prefix item the rows are {1, item-1, 10}, {2, item-2, 20} and {3,
        // item-3, 30}.
        for (int i = 1; i <= args.getCount(); i++) {
            // LinkedHashMap keeps the keys in insertion order no, name, qty, the same order as the
            // header columns.
            final Map<String, Object> row = new LinkedHashMap<>();
            row.put("no", i);
            row.put("name", args.getPrefix() + "-" + i);
            row.put("qty", i * 10);
            segmentWriter.append(row);
        }
        segmentWriter.commit();
    }
}
