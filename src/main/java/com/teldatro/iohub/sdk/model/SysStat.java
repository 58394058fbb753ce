/*
 * Plain Lombok data copy of the CPU figure and four memory figures, with the memory values kept as
 * strings exactly as the source supplies them.
 */
package com.teldatro.iohub.sdk.model;

import com.teldatro.kernel.shared.Model;
import com.teldatro.kernel.shared.Util;
import lombok.Data;

@Data
public class SysStat implements Model {
    private int cpu;
    private String maxHeap;
    private String heapCommitted;
    private String maxNonHeap;
    private String nonHeapCommitted;

    /**
     * Copies the five accessor values one by one; a null stat throws NullPointerException.
     */
    public static SysStat from(Util.SysStat stat) {
        SysStat t = new SysStat();
        t.setCpu(stat.cpu());
        t.setMaxHeap(stat.maxHeap());
        t.setHeapCommitted(stat.heapCommitted());
        t.setMaxNonHeap(stat.maxNonHeap());
        t.setNonHeapCommitted(stat.nonHeapCommitted());
        return t;
    }
}
