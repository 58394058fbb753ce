package com.teldatro.iohub.sdk.model.proto.internal;

import com.teldatro.kernel.shared.Model;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Equality includes replyMap, so two models match only when their grouped records match too.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
public class ReplyModel implements Model {
    /**
     * reply count
     */
    private int replyCallCount;
    /**
     * success count
     */
    private int successCount;
    /**
     * error count
     */
    private int errorCount;
    /**
     * repeat reply count
     */
    private int repeatCount;
    /**
     * job status code
     */
    private int status;
    /**
     * finally error msg, if exist
     */
    private String failMsg;
    /**
     * reply records group by segment
     */
    private Map<Integer, List<ReplyRowModel>> replyMap = new ConcurrentHashMap<>();

    /**
     * Only records the row; the counters are not changed here and must be set separately.
     */
    public void add(ReplyRowModel rowModel) {
        // The first row of a segment creates its list; later rows keep arrival order within it.
        replyMap.computeIfAbsent(rowModel.getSegment(), s -> new ArrayList<>()).add(rowModel);
    }


}
