/*
 * Part of the stand-in for the maker's plugin controller library, which no registry serves: what
 * its plugins (the PluginImpl of each platform) share. A plugin keeps the services the program
 * hands it. The plugins reach hypervisors, storage and clouds through the maker's transporters and
 * their protocol, which are not part of this build: a service that needs them is a stand-in whose
 * every call fails with a GenericException (or an UnsupportedOperationException where the call
 * declares no GenericException). The program's own emulated plugins (emulation/) stand in for
 * these hosts.
 */
package com.nakivo.nbr.controller;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.SettingsService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.features.volatiles.call.RemoveVolatileObjectRequest;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.jvm.JvmArgumentsProvider;

public abstract class AbstractPluginImpl implements Plugin {

	private final String platform;
	private final Map<Class<?>, Object> unavailableServices = new ConcurrentHashMap<>();
	private LogService logService;
	private LocalizationService localizationService;
	private ProductMetadataService productMetadataService;
	private JvmArgumentsProvider jvmArgumentsProvider;
	private SettingsService settingsService;

	protected AbstractPluginImpl(String platform) {
		this.platform = platform;
	}

	@Override
	public Plugin setLogService(LogService logService) {
		this.logService = logService;
		return this;
	}

	@Override
	public Plugin setLocalizationService(LocalizationService localizationService) {
		this.localizationService = localizationService;
		return this;
	}

	@Override
	public Plugin setProductMetadataService(ProductMetadataService productMetadataService) {
		this.productMetadataService = productMetadataService;
		return this;
	}

	@Override
	public Plugin setJvmArgumentsProvider(JvmArgumentsProvider jvmArgumentsProvider) {
		this.jvmArgumentsProvider = jvmArgumentsProvider;
		return this;
	}

	@Override
	public Plugin setSettingsService(SettingsService settingsService) {
		this.settingsService = settingsService;
		return this;
	}

	/** Removing a volatile object (a snapshot, a mount, ...) is done on the host, through a transporter. */
	public void remove(RemoveVolatileObjectRequest request) throws GenericException {
		throw unavailable("removing " + request.getObjectType() + " " + request.getObjectIdentifier());
	}

	protected GenericException unavailable(String action) {
		return new GenericException(action + " through the " + platform + " plugin needs a transporter, which is not available");
	}

	/** The stand-in for a service of the plugin that needs a transporter. */
	@SuppressWarnings("unchecked")
	protected <T> T unavailable(Class<T> service) {
		return (T) unavailableServices.computeIfAbsent(service, type -> Proxy.newProxyInstance(type.getClassLoader(),
				new Class<?>[] {type}, new UnavailableService(type)));
	}

	private final class UnavailableService implements InvocationHandler {

		private final Class<?> service;

		private UnavailableService(Class<?> service) {
			this.service = service;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			if (method.getDeclaringClass() == Object.class) {
				switch (method.getName()) {
					case "equals":
						return proxy == args[0];
					case "hashCode":
						return System.identityHashCode(proxy);
					default:
						return "unavailable " + service.getSimpleName() + " of the " + platform + " plugin";
				}
			}
			if (method.isDefault()) {
				return InvocationHandler.invokeDefault(proxy, method, args);
			}
			String action = service.getSimpleName() + "." + method.getName();
			for (Class<?> declared : method.getExceptionTypes()) {
				if (declared.isAssignableFrom(GenericException.class)) {
					throw unavailable(action);
				}
			}
			throw new UnsupportedOperationException(unavailable(action).getMessage());
		}
	}
}
