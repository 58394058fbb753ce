package com.teldatro.iohub.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.simple.SimpleDiscoveryProperties;
import org.springframework.context.annotation.Bean;

/**
 * An example host: a Spring Boot application that has the SDK on its classpath, with one export flow and one
 * import flow. iohub-control is found through Spring Cloud's simple discovery (application.properties).
 */
@SpringBootApplication
public class ExampleHostApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleHostApplication.class, args);
    }

    /**
     * This host's own service instance, which the SDK autowires; with simple discovery no registry supplies one.
     */
    @Bean
    public ServiceInstance serviceInstance(SimpleDiscoveryProperties simpleDiscoveryProperties) {
        return simpleDiscoveryProperties.getLocal();
    }
}
