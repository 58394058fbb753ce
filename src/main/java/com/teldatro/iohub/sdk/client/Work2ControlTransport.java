package com.teldatro.iohub.sdk.client;

import com.teldatro.iohub.sdk.model.ClientNodeRegisterRequest;
import com.teldatro.iohub.sdk.model.ClientNodeRegisterResponse;

/**
 * Work → Control 的传输接口。
 *
 * <p>本接口只抽象 Work 侧心跳注册这一条控制面调用。</p>
 */
public interface Work2ControlTransport {

    /**
     * 注册/续约一次。
     *
     * @param req 注册请求
     * @return 控制面的响应
     */
    ClientNodeRegisterResponse heartbeat(ClientNodeRegisterRequest req);
}
