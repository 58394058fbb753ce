/*
 * Carries counters for the render I/O pool and render queue as a plain data holder, with Lombok
 * generating accessors, equals, hashCode and toString.
 */
package com.teldatro.iohub.sdk.model;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

@Data
public class ExportWorkPool implements Model{

    private int  renderIoSize;
    private long renderIoCompletedTaskCount;
    private long renderIoTaskCount;
    private int  renderIoActiveCount;

    @Deprecated
    private int  renderScalaIoSize;

    @Deprecated
    private long renderScalaIoCompletedTaskCount;

    @Deprecated
    private long renderScalaIoTaskCount;

    @Deprecated
    private int  renderScalaIoActiveCount;

    private int  renderQueueSize;
    private int  renderQueueUsedSize;

}
