/*
 * Test-only render job factory whose control-node location comes from configuration. One
 * Client2ControlRestClient is built once, when the class loads, and every instance passes it with
 * true to the ConfiguredRenderJobFactory constructor.
 */
package com.teldatro.iohub.sdk.client.outstream;

import com.teldatro.iohub.sdk.client.Client2ControlRestClient;
import com.teldatro.iohub.sdk.client.ControlNode;
import com.teldatro.iohub.sdk.model.proto.OnlyTest;
import com.teldatro.kernel.shared.Config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@OnlyTest
public class InstantRenderJobFactory extends ConfiguredRenderJobFactory {

    private static final Logger log = LoggerFactory.getLogger(InstantRenderJobFactory.class);

    /**
     * Both values are read once at class load from Config, with built-in defaults when the keys
     * are absent.
     */
    static final String controlIp = Config.ConfigPriority.option().getString("iohub.client.instant.control.ip", "203.0.113.10");
    static final int controlUiPort = Config.ConfigPriority.option().getInt("iohub.client.instant.control.port", 13900);

    private static final Client2ControlRestClient client2ControlRestClientOnlyForTest;

    static {
        client2ControlRestClientOnlyForTest = new Client2ControlRestClient(new ControlNode() {
            @Override
            public String ip() {
                return controlIp;
            }

            @Override
            public int port() {
                // port() returns the UI port, so both calls on this control node give the same
                // configured value.
                return uiPort();
            }

            @Override
            public int uiPort() {
                return controlUiPort;
            }
        });
    }

    public InstantRenderJobFactory() {
        // Every instance shares the one static client.
        super(client2ControlRestClientOnlyForTest, true);
    }
}
