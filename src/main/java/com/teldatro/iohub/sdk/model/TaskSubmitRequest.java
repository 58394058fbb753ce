/*
 * Request data for submitting a task: its id, execution path and arguments, session, job metadata,
 * worker node, optional export and import ids, job hint, and retry and local-storage flags.
 */
package com.teldatro.iohub.sdk.model;

import com.teldatro.iohub.sdk.model.proto.internal.JobHint;
import com.teldatro.kernel.shared.Model;
import lombok.Data;

@Data
public class TaskSubmitRequest implements Model {
    /**
     * 重试
     */
    private boolean retry;
    /**
     * 任务id
     */
    private long taskId;
    /**
     * 执行路径
     */
    private String uri;
    /**
     * 执行参数
     */
    private String args;
    /**
     * 会话
     */
    private String session;
    /**
     * 任务元数据
     */
    private JobMeta jobMeta;
    /**
     * 执行节点
     */
    private AppNode worker;
    /**
     * 导出任务id
     */
    private Integer exportTaskId;
    /**
     * 导入任务id
     */
    private Integer importTaskId;
    /**
     * 任务提示
     */
    private JobHint jobHint;
    /**
     * 是否本地存储
     */
    private boolean localStorage;
}
