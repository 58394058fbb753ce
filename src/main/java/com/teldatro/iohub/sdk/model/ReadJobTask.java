/*
 * Mutable holder of read I/O counters and a list of task entries; Lombok supplies accessors,
 * field-wise equals/hashCode and toString.
 */
package com.teldatro.iohub.sdk.model;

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
public class ReadJobTask implements Model {

    private int          readIoSize;
    private long readIoCompletedTaskCount;
    private long readIoTaskCount;
    private int          readIoActiveCount;
    private int          waitReadTaskCount;
    /**
     * This field has no initializer, so it stays null until a setter assigns it.
     */
    private List<AnyTask> list;

    @Getter
    @Setter
    @EqualsAndHashCode
    @ToString
    public static class AnyTask implements Model {
        private TaskModel taskModel;
    }
}
