// Stand-in for the iohub-control and iohub-work servers (they are not rebuilt here): a small Spring Boot app on
// loopback that answers the SDK's calls, for the example host and the tests.
package com.teldatro.iohub.standin;

import com.teldatro.iohub.sdk.client.IOHubClientAutoConfiguration;

import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Starts the stand-in server. It shares the classpath with the example host, so it reads no application.properties
 * (only an optional standin.properties) and leaves the SDK out. Settings: {@code standin.port} (default 13910),
 * {@code standin.data-dir} (default target/standin-data); it listens on 127.0.0.1 only.
 */
@SpringBootApplication(exclude = IOHubClientAutoConfiguration.class)
public class StandInServer {

    public static void main(String[] args) {
        start(args);
    }

    public static ConfigurableApplicationContext start(String... args) {
        final SpringApplication application = new SpringApplication(StandInServer.class);
        application.setDefaultProperties(Map.of(
                "spring.config.name", "standin",
                "spring.application.name", "iohub-standin",
                "server.address", "127.0.0.1",
                "server.port", "${standin.port:13910}"));
        return application.run(args);
    }
}
