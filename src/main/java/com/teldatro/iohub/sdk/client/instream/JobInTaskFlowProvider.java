package com.teldatro.iohub.sdk.client.instream;

import com.teldatro.iohub.sdk.client.outstream.RequestParamBody;

/**
 * @Description 任务流 提供者
 */
public interface JobInTaskFlowProvider {


    /**
     * 查找 名称对应的 任务流 对象
     *
     * @param flowName 任务流名称
     */
    JobInTaskFlow<RequestParamBody> find(String flowName);


}
