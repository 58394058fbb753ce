/*
 * Holds the outcome for one row range of a segment: its row bounds, a result name and a list of
 * description strings, built through two factory methods.
 */
package com.teldatro.iohub.sdk.model.proto.internal;

import com.teldatro.iohub.sdk.client.instream.JobInTaskFlow;
import com.teldatro.kernel.shared.Model;
import com.teldatro.kernel.shared.OnlyPrivate;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Handy model to hold batch progressing result</p>
 *
 */
@OnlyPrivate
@Data
public class ReplyRowModel implements Model {
    private int segment;
    private int fromRow;
    private int toRow;
    private String result;
    private List<String> descList = new ArrayList<>();

    public static ReplyRowModel replyWithSegment(int segment, int fromRow, int toRow, String desc, JobInTaskFlow.Result result) {
        ReplyRowModel replyRowModel = new ReplyRowModel();
        replyRowModel.setSegment(segment);
        replyRowModel.setFromRow(fromRow);
        replyRowModel.setToRow(toRow);
        // descList starts as an empty ArrayList, so the factory appends the single desc rather
        // than replacing the list.
        replyRowModel.getDescList().add(desc);
        replyRowModel.setResult(result.name());
        return replyRowModel;
    }

    /**
     * Single-row form that passes row as both fromRow and toRow, so row 7 gives the range 7 to 7.
     */
    public static ReplyRowModel replyWithSegment(int segment, int row, String desc, JobInTaskFlow.Result result) {
        return replyWithSegment(segment, row, row, desc, result);
    }
}
