/*
 * Makes Spring Environment properties the high-priority source for the shared Config lookup.
 * Spring supplies the environment first and then calls postProcessBeanFactory during context
 * startup. At that point a Config backed by that environment is registered once. The adapter
 * answers contains from containsProperty and returns the caller's default when a property is
 * absent.
 */
package com.teldatro.iohub.sdk.client;

import com.teldatro.kernel.shared.Config;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@IOHubClientActive
@Component
public class SpringConfigRegister implements EnvironmentAware, BeanFactoryPostProcessor {

	private static final Logger log = LoggerFactory.getLogger(SpringConfigRegister.class);

	private Environment environment;

	/**
	 * Guards against registering the adapter twice if the post-processor is invoked again.
	 */
	private final AtomicBoolean registered = new AtomicBoolean(false);

	@Override
	public void setEnvironment(Environment environment) {
		this.environment = environment;
	}

	@Override
	public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {

		if (
			registered.compareAndSet(false,
				true)
		) {
			Config.ConfigPriority.option().takeHighPriority(
				new Config() {
					@Override
					public boolean contains(String key) {
						return environment.containsProperty(key);
					}
					@Override
					public Object getObject(String key,
					                        Object defaultValue) {
						// getProperty returns null for a missing key, so null means falling back
						// to the caller's default.
						Object property = environment.getProperty(key);
						if (
							null == property
						) {
							return defaultValue;
						} else {
							return property;
						}
					}
				}
			);

		}
	}
}
