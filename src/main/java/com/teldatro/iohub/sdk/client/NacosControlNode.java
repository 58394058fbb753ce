/*
 * Keeps the address of the control service current by polling it through service discovery. Once
 * Spring has injected its fields, it registers a polling task with Util.schedule using 5 seconds.
 * The task picks the first discovered instance of iohub-control, posts this app's name and node id
 * as JSON, and copies any usable control ip, port and UI port from the reply into volatile fields.
 * The ip(), port() and uiPort() getters return the latest values, or the built-in defaults until a
 * valid reply arrives.
 */
package com.teldatro.iohub.sdk.client;

import com.teldatro.iohub.sdk.model.ClientConfigRequest;
import com.teldatro.iohub.sdk.model.ClientConfigResponse;
import com.teldatro.kernel.shared.Config;
import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.kernel.shared.Util;
import com.teldatro.kernel.shared.vclient.ClientNode;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@IOHubClientActive
@Component
public class NacosControlNode implements ControlNode, InitializingBean {

	private static final Logger log = LoggerFactory.getLogger(NacosControlNode.class);

	@Autowired
	private ServiceInstance serviceInstance;

	@Autowired
	private DiscoveryClient discoveryClient;

	@Value("${spring.application.name}")
	private String app;

	/**
	 * Static, so every instance of this class shares the one scheduler thread.
	 */
	static final ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1);

	private static final String PATH = "/iohub-control/jobClient/control-config";

	/**
	 * These are defaults used until the control service answers; they are volatile so that callers
	 * of the getters see updates made on the scheduler thread.
	 */
	private volatile String ip = "127.0.0.1";
	private volatile int port = 13910;

	/**
	 * When true, request errors and replies are logged in full; otherwise request errors go to
	 * debug only.
	 */
	final boolean verbose = Config.ConfigPriority.option().getBoolean("iohub.client.node.verbose", false);

	/**
	 * Default UI port, replaced only when a reply carries a positive value.
	 */
	private volatile int uiPort = 13900;

	@Override
	public void afterPropertiesSet() throws Exception {
		// Timeouts of 15 s to connect and 45 s to read bound each poll, so a stalled control node
		// does not hold the single scheduler thread indefinitely.
		final SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
		factory.setReadTimeout(45000);
		factory.setConnectTimeout(15000);

		final RestTemplate restTemplate = new RestTemplate(
				factory
		);

		final ClientConfigRequest clientConfigRequest = new ClientConfigRequest();
		clientConfigRequest.setApp(app);
		clientConfigRequest.setNode(ClientNode.UUID_STR);

		Util.schedule(scheduledExecutorService, () -> {
			final List<ServiceInstance> serviceInstanceList = new ArrayList<>(discoveryClient.getInstances("iohub-control"));
			// With no instance registered, this round is skipped and the current values stay.
			if (
					Util.isEmpty(serviceInstanceList)
			) {
				return;
			}
			// Only the first instance is asked; any others are ignored.
			final ServiceInstance instance = serviceInstanceList.get(0);

			final URI instanceUri = instance.getUri();

			final HttpHeaders headers = new HttpHeaders();
			headers.add("Content-Type", "application/json");

			final HttpEntity<String> formEntity = new HttpEntity(
					JSONAccessor.impl().format(clientConfigRequest), headers);
			try {
				final ResponseEntity<String> responseEntity =
						restTemplate.postForEntity(
								instanceUri + PATH,
								formEntity, String.class);
				final int statusCodeValue = responseEntity.getStatusCodeValue();
				// Only a 200 reply is parsed; any other status leaves the current values
				// unchanged.
				if (statusCodeValue == 200) {
					final ClientConfigResponse clientConfigResponse = JSONAccessor.impl()
							.read(responseEntity.getBody(), ClientConfigResponse.class);

					// Each field is applied on its own, so a reply with, for example, port 0 and a
					// non-empty ip updates the ip but keeps the old port.
					if (Util.isNotEmpty(clientConfigResponse.getControlIp())) {
						this.ip = clientConfigResponse.getControlIp();
					}

					if (clientConfigResponse.getControlPort() > 0) {
						this.port = clientConfigResponse.getControlPort();
					}

					if (clientConfigResponse.getControlUiPort() > 0) {
						this.uiPort = clientConfigResponse.getControlUiPort();
					}

					if (
							verbose
					) {
						log.info(PATH + " result: " + responseEntity.getBody());
					}

				}
			} catch (RestClientException e) {
				if (
						verbose
				) {
					log.error(e.getMessage(), e);
				} else {
					log.debug(e.getMessage());
				}
			}

		}, 5L, TimeUnit.SECONDS, e -> {

			if (
					verbose
			) {
				log.error(e.getMessage(), e);
			}
			return true;
		}, () -> true);

	}

	@Override
	public String ip() {
		return ip;
	}

	@Override
	public int port() {
		return port;
	}

	@Override
	public int uiPort() {
		return uiPort;
	}
}
