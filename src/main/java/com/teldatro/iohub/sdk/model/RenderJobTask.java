/*
 * Mutable holder of render I/O counters and a list of task entries; Lombok supplies accessors,
 * field-wise equals/hashCode and toString.
 */
package com.teldatro.iohub.sdk.model;

import com.teldatro.kernel.shared.Model;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

/**
 * 渲染任务 JOB
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class RenderJobTask implements Model {

    private int renderIoSize;
    private long renderIoCompletedTaskCount;
    private long renderIoTaskCount;
    private int renderIoActiveCount;
    private int waitRenderTaskCount;
    private List<AnyTask> list;

    @Getter
    @Setter
    @EqualsAndHashCode
    @ToString
    public static class AnyTask implements Model {
        private TaskModel taskModel;
        private RenderTaskModel renderTaskModel;
    }
}
