package com.teldatro.iohub.sdk.model.proto.internal;

import com.teldatro.iohub.sdk.model.proto.TaskCreatedRequest;
import lombok.Data;

import java.util.Map;

/**
 * Request to create a task of a module: its uri and its parameters as a map.
 */
@Data
public class TaskCreatedRequestImpl implements TaskCreatedRequest {
    private String sessionToken;
    private Integer groupId;
    private Integer userId;
    private String uri;
    private Map<String, Object> paramMap;
}
