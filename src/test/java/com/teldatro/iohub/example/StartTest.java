package com.teldatro.iohub.example;

import com.teldatro.iohub.sdk.client.ControlNode;
import com.teldatro.kernel.shared.Config;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The example host starts with the SDK, takes its control-config from the stand-in found through discovery, and
 * sees Spring properties through Config.
 */
class StartTest extends StandInSupport {

    @Autowired
    private ControlNode controlNode;

    @Autowired
    private TestRestTemplate restTemplate;

    @Test
    void hostTakesControlConfigFromStandIn() throws InterruptedException {
        // The control-config arrives after startup, so this polls up to 100 times at 200 ms each,
        // about 20 seconds, and stops early once the ports match.
        for (int i = 0; i < 100 && controlNode.port() != port(); i++) {
            Thread.sleep(200);
        }
        assertThat(controlNode.port()).isEqualTo(port());
        assertThat(controlNode.ip()).isEqualTo("127.0.0.1");
    }

    @Test
    void sdkEndpointsAnswer() {
        // Task 424242 is not expected to exist, so an answer containing "cannot find task" shows
        // the endpoint is mapped and answering.
        final String answer = restTemplate.postForObject("/feign/iohub-job/processing/getStack",
                Map.of("taskId", 424242L), String.class);
        assertThat(answer).contains("cannot find task");
    }

    @Test
    void springPropertiesReachConfig() {
        // The default is null, so a property that did not reach Config gives null and fails the
        // check.
        assertThat(Config.ConfigPriority.option().getString("spring.application.name", null))
                .isEqualTo("iohub-example-host");
    }
}
