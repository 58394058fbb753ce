/*
 * Request data for a task-state write: a state key and data map, a compare key with its expected
 * old value, an increment key, and a flag asking for the value after update.
 */
package com.teldatro.iohub.sdk.model;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

import java.util.Map;

@Data
public class TaskStateCASRequest implements Model {
    /**
     * 任务状态key
     */
    private String key;
    /**
     * 任务状态数据
     */
    private Map<String, Object> data;
    /**
     * CAS比较的key
     */
    private String casKey;
    /**
     * key旧值
     */
    private String casValue;
    /**
     * 需要自增的key
     */
    private String incrementKey;
    /**
     * 更新后是否需要拿到更新后的值
     */
    private boolean thenGet;
}
