/*
 * Checks uploaded rows one at a time. requestParamBody turns the request parameter into Args, and
 * execute subscribes a callback. The callback answers each row with SUCCESS or FAIL through
 * replyWithSegment, keyed by the row's segment and row number.
 */
package com.teldatro.iohub.example;

import com.teldatro.iohub.sdk.client.instream.JobInTaskFlow;
import com.teldatro.iohub.sdk.client.outstream.RequestParamBody;
import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.module.shared.Session;

import lombok.Data;
import org.springframework.stereotype.Component;

/**
 * Import flow of uri /example/import: each uploaded row succeeds when its qty column (args {"qtyColumn":"qty"},
 * the default) holds a number, and fails with a message otherwise.
 */
@Component("/example/import")
public class ExampleImportFlow implements JobInTaskFlow<ExampleImportFlow.Args> {

    @Data
    public static class Args implements RequestParamBody {
        private String qtyColumn = "qty";
    }

    @Override
    public Args requestParamBody(String requestParam, Session session) {
        // A null or empty parameter gives the defaults instead of being parsed.
        return requestParam == null || requestParam.isEmpty()
                ? new Args() : JSONAccessor.impl().read(requestParam, Args.class);
    }

    @Override
    public void execute(DataRowStream<Args> dataRowStream) {
        final Args args = dataRowStream.importConf().requestParam();
        // Falls back to a fresh Args, and so to the column qty, when the import carries no parsed
        // parameter.
        final String qtyColumn = args == null ? new Args().getQtyColumn() : args.getQtyColumn();
        dataRowStream.subscribe((dataRow, importContext) -> {
            final Object qty = dataRow.data().get(qtyColumn);
            try {
                // A missing value becomes the text null and fails. " 12.5 " is trimmed and passes,
                // while abc fails with "qty is not a number: abc".
                Double.parseDouble(String.valueOf(qty).trim());
                importContext.replyWithSegment(dataRow.segment(), dataRow.rowNum(), "imported", Result.SUCCESS);
            } catch (NumberFormatException e) {
                importContext.replyWithSegment(dataRow.segment(), dataRow.rowNum(),
                        qtyColumn + " is not a number: " + qty, Result.FAIL);
            }
        });
    }
}
