/*
 * Carries job settings as plain fields, with Lombok generating getters, setters, equality, hashing
 * and toString over every field.
 */
package com.teldatro.iohub.sdk.model;

import com.teldatro.iohub.sdk.model.proto.OnlyTest;
import com.teldatro.kernel.shared.Model;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
public class JobHint implements Model {

    /**
     * 预设的切分行数
     */
    private int regionRowCount;

    /**
     * Int fields left unset stay zero.
     */
    private int waitRenderTimeMinute;
    private int blockRenderTimeSecond;

    /**
     * 导出目标存储所
     */
    private String outStore;

    /**
     * Defaults to false, so header validation runs unless this is set.
     */
    private boolean skipHeaderValidate;

    /**
     * 所属客户端APP标识
     */
    private String clientApp;


    /**
     * 以下参数仅用于测试
     */
    @OnlyTest
    private int groupParallelism;

    /**
     * Test-only, like groupParallelism.
     */
    @OnlyTest
    private int segmentParallelism;
}
