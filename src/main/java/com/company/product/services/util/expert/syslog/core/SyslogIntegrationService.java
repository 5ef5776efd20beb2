/*
 * Forwards platform events to a remote syslog server while a master-tenant setting turns the
 * integration on. At startup it reads that flag as master system and then registers its listeners.
 * Enabling loads every syslog setting into one static configuration and subscribes a raw event
 * listener on the alerter, and disabling unsubscribes it. Changes to single settings patch that
 * configuration in place. For each event that has a database record and a valid configuration, a
 * new sender is built for the transport, the event becomes a syslog message, and the sender is
 * closed after sending.
 */
package com.company.product.services.util.expert.syslog.core;

import com.cloudbees.syslog.Facility;
import com.cloudbees.syslog.MessageFormat;
import com.cloudbees.syslog.Severity;
import com.cloudbees.syslog.SyslogMessage;
import com.cloudbees.syslog.sender.AbstractSyslogMessageSender;
import com.cloudbees.syslog.sender.TcpSyslogMessageSender;
import com.cloudbees.syslog.sender.UdpSyslogMessageSender;
import com.company.product.services.authentication.runas.closures.RunAsClosureNoReturn;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.interfaces.GenericEventListener;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.settings.core.events.SettingChangedEvent;
import com.company.product.services.util.expert.syslog.core.dto.SyslogConfiguration;
import com.company.product.services.util.expert.syslog.core.dto.SyslogEntry;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.NetUtils;
import com.company.product.utils.serialization.SerializationUtils;

import java.io.IOException;
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class SyslogIntegrationService {

	@Autowired
	@Qualifier("AlerterMain")
	private Alerter alerter;

	@Autowired
	@Qualifier("SettingsService")
	private SettingsService settingsService;

	/**
	 * Written by initialize and read on every raw event; volatile makes each write visible to
	 * threads that dispatch events without locking.
	 */
	private volatile boolean useIntegration = false;

	/**
	 * Replaced whole by loadSettings and changed one field at a time by onSettingChanged;
	 * handleRawEvent reads it on every event.
	 */
	private static SyslogConfiguration loadedConfiguration = new SyslogConfiguration();

	/**
	 * Initial state is set before addListenersForInstance, so onSettingChanged is registered only
	 * after the enable flag has been applied once.
	 */
	@PostConstruct
	private void init() {
		new RunAsClosureNoReturn() {
			@Override
			public void execute() throws Exception {
				initialize(settingsService.getBooleanValue("system.events.use.syslog.integration", false));
			}
		}.runAsMasterSystemNoException();

		alerter.addListenersForInstance(this);
	}

	@EventListener
	private void onSettingChanged(final SettingChangedEvent event) {
		// Only master-tenant setting changes affect the single static configuration.
		if (!MultitenancyInfoService.isMasterTenant()) {
			return;
		}

		final String newValue = event.getNewValue();

		final String name = event.getName();

		if ("system.events.use.syslog.integration".equals(name)) {
			// Boolean.valueOf yields true only for "true" in any letter case, so a null or
			// unrecognized value disables; initialize runs only when the value differs from the
			// current state, so the listener is not registered twice.
			final Boolean enable = Boolean.valueOf(newValue);
			if (!enable.equals(useIntegration)) {
				initialize(enable);
			}
		} else if ("system.events.syslog.host".equals(name)) {
			// Field updates apply even while disabled. Unlike in loadSettings, a malformed number
			// or enum name throws out of this listener and leaves that field unchanged.
			loadedConfiguration.setHost(newValue);
		} else if ("system.events.syslog.port".equals(name)) {
			loadedConfiguration.setPort(newValue == null ? SyslogIntegrationConstants.PORT_UDP : Integer.parseInt(newValue));
		} else if ("system.events.syslog.transport".equals(name)) {
			loadedConfiguration.setTransport(newValue == null ? SyslogIntegrationConstants.TRANSPORT.UDP : SyslogIntegrationConstants.TRANSPORT.valueOf(newValue));
		} else if ("system.events.syslog.connect.timeout".equals(name)) {
			loadedConfiguration.setConnectTimeout(newValue == null ? SyslogIntegrationConstants.DEFAULT_CONNECT_TIMEOUT : Integer.parseInt(newValue));
		} else if ("system.events.syslog.message.format".equals(name)) {
			loadedConfiguration.setMessageFormat(newValue == null ? SyslogIntegrationConstants.DEFAULT_MESSAGE_FORMAT : MessageFormat.valueOf(newValue));
		} else if ("system.events.syslog.message.facility".equals(name)) {
			// The setting holds a numeric facility code, for example "16" gives
			// Facility.fromNumericalCode(16).
			loadedConfiguration.setMessageFacility(newValue == null ? Facility.USER : Facility.fromNumericalCode(Integer.parseInt(newValue)));
		} else if ("system.events.syslog.message.style".equals(name)) {
			loadedConfiguration.setMessageStyle(newValue == null ? SyslogIntegrationConstants.DEFAULT_MESSAGE_STYLE : SyslogIntegrationConstants.STYLE.valueOf(newValue));
		} else if ("system.events.syslog.message.app.name".equals(name)) {
			loadedConfiguration.setMessageApplicationName(newValue);
		} else if ("system.events.syslog.message.hostname".equals(name)) {
			loadedConfiguration.setMessageHostname(newValue);
		}
	}

	/**
	 * Settings load before the flag is raised, so the first events handled after enabling already
	 * see the fresh configuration; disabling keeps the last configuration.
	 */
	private void initialize(final Boolean enable) {

		if (enable) {
			loadSettings();
		}

		useIntegration = enable;

		alerter.l7info(enable ? "services.expert.syslog.event.enabled" : "services.expert.syslog.event.disabled", "system.events.use.syslog.integration", String.valueOf(loadedConfiguration));

		if (enable) {
			alerter.on(Event.class, rawEventListener);
		} else {
			alerter.un(Event.class, rawEventListener);
		}
	}

	/**
	 * The list positions follow the argument order, so timeout is at index 7 and style at index 8,
	 * not in the order they are applied. Because the new object is assigned only after every parse
	 * succeeds, any failure is logged and the previous configuration stays.
	 */
	private void loadSettings() {
		try {
			final List<String> values = settingsService.getValues(
					"system.events.syslog.host",
					"system.events.syslog.port",
					"system.events.syslog.transport",
					"system.events.syslog.message.format",
					"system.events.syslog.message.facility",
					"system.events.syslog.message.app.name",
					"system.events.syslog.message.hostname",
					"system.events.syslog.connect.timeout",
					"system.events.syslog.message.style"
			);

			// A null local hostname is replaced by localized text, so createHostname always has a
			// fallback to use.
			final String localHostname = NetUtils.getHostname();

			loadedConfiguration = new SyslogConfiguration()
					.setHost(values.get(0))
					.setPort(values.get(1) == null ? SyslogIntegrationConstants.PORT_UDP : Integer.parseInt(values.get(1)))
					.setTransport(values.get(2) == null ? SyslogIntegrationConstants.TRANSPORT.UDP : SyslogIntegrationConstants.TRANSPORT.valueOf(values.get(2)))
					.setConnectTimeout(values.get(7) == null ? SyslogIntegrationConstants.DEFAULT_CONNECT_TIMEOUT : Integer.parseInt(values.get(7)))
					.setMessageFormat(values.get(3) == null ? SyslogIntegrationConstants.DEFAULT_MESSAGE_FORMAT : MessageFormat.valueOf(values.get(3)))
					.setMessageFacility(values.get(4) == null ? Facility.USER : Facility.fromNumericalCode(Integer.parseInt(values.get(4))))
					.setMessageApplicationName(values.get(5))
					.setMessageHostname(values.get(6))
					.setMessageStyle(values.get(8) == null ? SyslogIntegrationConstants.DEFAULT_MESSAGE_STYLE : SyslogIntegrationConstants.STYLE.valueOf(values.get(8)))
					.setLocalHostname(localHostname == null ? Lang.get("services.expert.syslog.no.hostname") : localHostname);

		} catch (final Throwable t) {
			alerter.error(t);
		}
	}

	/**
	 * Kept in a field so initialize passes the same listener object to both on and un.
	 */
	private final GenericEventListener<BasicEvent> rawEventListener = this::handleRawEvent;

	// raw event dispatching

	private void handleRawEvent(final Enum source, final BasicEvent event, final Event databaseEvent) {
		if (!useIntegration) {
			return;
		}

		// Events with no database record are not forwarded.
		if (databaseEvent == null) {
			return;
		}

		if (!loadedConfiguration.isValid()) {
			return;
		}

		sendEvent(loadedConfiguration, databaseEvent);
	}

	private void sendEvent(final SyslogConfiguration configuration, final Event databaseEvent) {
		// Try-with-resources closes each sender after one message, so every event opens and closes
		// its own connection. Only IOException is caught; exceptions from toSeverity, createText
		// or createSender reach the caller.
		try (final AbstractSyslogMessageSender sender = createSender(configuration)) {

			final SyslogMessage message =
					new SyslogMessage()
							.withAppName(createAppName(configuration.getMessageApplicationName()))
							.withFacility(configuration.getMessageFacility())
							.withHostname(createHostname(configuration.getMessageHostname(), configuration.getLocalHostname()))
							.withSeverity(toSeverity(databaseEvent.getSeverity()))
							.withTimestamp(databaseEvent.getAdded().getMillis())
							.withMsgId(databaseEvent.getName())
							.withMsg(createText(databaseEvent, configuration.getMessageStyle()));

			sender.setSyslogServerHostname(configuration.getHost());
			sender.setSyslogServerPort(configuration.getPort());
			sender.setMessageFormat(configuration.getMessageFormat());
			sender.sendMessage(message);

		} catch (final IOException e) {
			alerter.error(e);
		}
	}

	/**
	 * TEXT fills a localized template, and JSON serializes a SyslogEntry as compact JSON; both use
	 * the event name, current tenant identifier, title and description.
	 */
	private static String createText(final Event databaseEvent, final SyslogIntegrationConstants.STYLE style) {
		final String text;

		switch (style) {
			case TEXT:
				text = Lang.get("services.expert.syslog.event.text", databaseEvent.getName(), MultitenancyInfoService.getTenantIdentifier(), databaseEvent.getTitle(), databaseEvent.getDescription());
				break;

			case JSON:
				final SyslogEntry entry = new SyslogEntry(databaseEvent.getName(), MultitenancyInfoService.getTenantIdentifier(), databaseEvent.getTitle(), databaseEvent.getDescription());

				text = SerializationUtils.getSharedGsonNonPrettyInstance().toJson(entry);

				break;

			default:
				throw new FeatureNotSupportedException("unsupported message style: " + style);
		}

		return text;
	}

	/**
	 * A configured non-empty hostname wins over the local one; spaces become underscores because
	 * syslog header fields cannot hold spaces, for example "web node" gives "web_node".
	 */
	private String createHostname(@N final String hostname, final String localHostname) {
		final String name = hostname != null && !hostname.isEmpty() ? hostname : localHostname;

		return name.replace(" ", "_");
	}

	/**
	 * An empty or null configured name falls back to the product name, with spaces turned into
	 * underscores the same way.
	 */
	private static String createAppName(@N final String appName) {
		final String name = appName != null && !appName.isEmpty() ? appName : VersionService.getProductVersion().getProductName();

		return name.replace(" ", "_");
	}

	/**
	 * Maps the four platform levels to syslog severities; INFO becomes INFORMATIONAL, and any
	 * other value throws.
	 */
	private Severity toSeverity(final PlatformEventConstants.SEVERITY severity) {
		final Severity syslogSeverity;

		switch (severity) {
			case DEBUG:
				syslogSeverity = Severity.DEBUG;
				break;

			case INFO:
				syslogSeverity = Severity.INFORMATIONAL;
				break;

			case WARNING:
				syslogSeverity = Severity.WARNING;
				break;

			case ERROR:
				syslogSeverity = Severity.ERROR;
				break;

			default:
				throw new FeatureNotSupportedException("unsupported severity: " + severity);
		}

		return syslogSeverity;
	}

	/**
	 * UDP uses a plain UDP sender. TCP and TLS share the TCP sender, with SSL on only for TLS, no
	 * retries after a failed send, and the configured connect timeout, which has no effect on UDP.
	 */
	private static AbstractSyslogMessageSender createSender(final SyslogConfiguration configuration) {
		final AbstractSyslogMessageSender sender;

		final SyslogIntegrationConstants.TRANSPORT transport = configuration.getTransport();

		switch (transport) {
			case UDP:
				sender = new UdpSyslogMessageSender();
				break;

			case TCP:
			case TLS:
				final TcpSyslogMessageSender tcp = new TcpSyslogMessageSender();
				sender = tcp;

				tcp.setSsl(transport == SyslogIntegrationConstants.TRANSPORT.TLS);
				tcp.setMaxRetryCount(0);
				tcp.setSocketConnectTimeoutInMillis(configuration.getConnectTimeout());
				break;

			default:
				throw new FeatureNotSupportedException("unsupported transport: " + transport);
		}

		return sender;
	}

}
