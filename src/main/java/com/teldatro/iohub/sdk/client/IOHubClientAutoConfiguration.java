package com.teldatro.iohub.sdk.client;

import com.teldatro.iohub.control.sdk.IOHubApi;
import com.teldatro.iohub.sdk.client.instream.JobInTaskFlow;
import com.teldatro.iohub.sdk.client.instream.JobInTaskFlowProvider;
import com.teldatro.iohub.sdk.client.outstream.JobOutTaskFlow;
import com.teldatro.iohub.sdk.client.outstream.JobOutTaskFlowProvider;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;

/**
 * The SDK's configuration, loaded by any Spring Boot host that has the SDK: scans the SDK's components
 * (those marked {@link IOHubClientActive}) and creates what they autowire.
 */
@AutoConfiguration
@ComponentScan(basePackages = "com.teldatro.iohub.sdk", useDefaultFilters = false,
        includeFilters = @ComponentScan.Filter(IOHubClientActive.class))
@EnableFeignClients(clients = IOHubApi.class)
public class IOHubClientAutoConfiguration {

    @Bean
    @ConditionalOnMissingBean
    public IOHubClientConfig ioHubClientConfig() {
        return new IOHubClientConfig();
    }

    @Bean
    @ConditionalOnMissingBean
    public ClientNodeProvider clientNodeProvider() {
        return new LocalClientNodeProvider();
    }

    @Bean
    @ConditionalOnMissingBean
    public Client2ControlTransport client2ControlTransport(ControlNode controlNode) {
        return new Client2ControlRestClient(controlNode);
    }

    /**
     * The host's export flow is the bean named by the task's uri.
     */
    @Bean
    @ConditionalOnMissingBean
    @SuppressWarnings("unchecked")
    public JobOutTaskFlowProvider jobOutTaskFlowProvider(BeanFactory beanFactory) {
        return uri -> beanFactory.containsBean(uri) ? beanFactory.getBean(uri, JobOutTaskFlow.class) : null;
    }

    /**
     * The host's import flow is the bean named by the task's uri.
     */
    @Bean
    @ConditionalOnMissingBean
    @SuppressWarnings("unchecked")
    public JobInTaskFlowProvider jobInTaskFlowProvider(BeanFactory beanFactory) {
        return uri -> beanFactory.containsBean(uri) ? beanFactory.getBean(uri, JobInTaskFlow.class) : null;
    }
}
