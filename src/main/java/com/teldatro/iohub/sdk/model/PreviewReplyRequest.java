/*
 * Mutable request bean: Lombok generates getters, setters, field-wise equals/hashCode and
 * toString, so two instances holding equal values compare equal.
 */
package com.teldatro.iohub.sdk.model;

import com.teldatro.iohub.sdk.model.proto.internal.ReplyModel;
import com.teldatro.kernel.shared.Model;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@Getter
@Setter
@EqualsAndHashCode
@ToString
public class PreviewReplyRequest implements Model {
    
    private String sessionId;
    /**
     * The primitive snapshot and taskId fields read as 0 when never set, while the String and
     * reference fields read as null.
     */
    private long   dataSnapshot;
    private long   previewSnapshot;
    private String app;
    private String node;
    private long   taskId;
    private String workApp;
    private String workNode;
    
    private ReplyModel  replyModel;
    private List<Integer>  segmentList;
}
