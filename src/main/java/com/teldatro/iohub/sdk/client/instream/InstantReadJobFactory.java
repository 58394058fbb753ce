package com.teldatro.iohub.sdk.client.instream;

import com.teldatro.iohub.sdk.client.Client2ControlRestClient;
import com.teldatro.iohub.sdk.client.ControlNode;
import com.teldatro.iohub.sdk.model.proto.OnlyTest;
import com.teldatro.kernel.shared.Config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description: 即时读: 仅供测试, 直接连接固定地址的control节点读取数据
 */
@OnlyTest
public class InstantReadJobFactory extends ConfiguredReadJobFactory {

    private static final Logger log = LoggerFactory.getLogger(InstantReadJobFactory.class);
    final static String controlIp = Config.ConfigPriority.option().getString("iohub.client.instant.control.ip", "203.0.113.10");
    final static int controlUiPort = Config.ConfigPriority.option().getInt("iohub.client.instant.control.port", 13900);
    /**
     * One shared client whose node points at the test control address (iohub.client.instant.control.ip
     * and .port, read once); every factory instance uses it.
     */
    private static final Client2ControlRestClient client2ControlRestClientOnlyForTest = new Client2ControlRestClient(
            new ControlNode() {
                @Override
                public String ip() {
                    return controlIp;
                }

                @Override
                public int port() {
                    // The data port is the UI port, so both calls reach the same port.
                    return uiPort();
                }

                @Override
                public int uiPort() {
                    return controlUiPort;
                }
            }
    );

    public InstantReadJobFactory() {
        super(client2ControlRestClientOnlyForTest, true);
    }


}
