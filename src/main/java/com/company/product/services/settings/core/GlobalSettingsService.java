/*
 * Keeps process-wide debug and Hyper-V switches in static volatile flags, loads them from stored
 * settings, and pushes them into connection and logging classes. On master-tenant startup,
 * tenantEnable reads every setting once and applies it, then registers onSettingChanged so later
 * changes to the same setting names update the flags and apply them again. A change to any debug
 * flag calls applyDebugMode with all six current flags, so each target receives the combined state
 * rather than one value. A reset interval in hours queues a one-run task that restores the debug
 * mode setting to its default and sets the interval back to 0. isDebugMode and isLogPasswords let
 * other code read the flags statically.
 */
package com.company.product.services.settings.core;

import com.company.product.direct.server.controller.AbstractExtDirectRouterController;
import com.company.product.lib.nimble.security.AuthenticationInterceptor;
import com.company.product.libs.proxmox.service.connection.ProxmoxConnection;
import com.company.product.libs.vcloud.service.connection.VcloudConnection;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.event.core.EventService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.MultitenancyService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.core.events.SettingChangedEvent;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.core.LoggerWrapper;
import com.company.product.services.util.logging.core.LoggingServiceImpl;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.hp.hpsd.wsapi.accessor.APIAccessor;
import com.vmware.vim.idle.VimLoginService;
import com.vmware.vim25.ws.WSClient;

import intel.management.wsman.core.system.WsmanConnection;

import nutanix.v2.ApiClient2;
import nutanix.v3.ApiClient3;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class GlobalSettingsService implements TenantLifecycleAware {

	@Autowired
	@Qualifier("SettingsService")
	private SettingsService settingsService;

	@Autowired
	private EventService eventService;
	
	@Autowired
	private TaskExecutorService taskExecutorService;
	
	@Autowired
	@Qualifier("AlerterMain")
	private Alerter alerter;
	
	/**
	 * These flags are static and volatile, so the static getters see writes made on the listener's
	 * thread without locking. Only applyInitialValues and onSettingChanged write them.
	 */
	private static volatile boolean debugMode = false;
	private static volatile boolean logPasswordsInDebugMode = false;
	private static volatile boolean logApiRequestsInDebugMode = false;
	private static volatile boolean logSocketRequestsInDebugMode = false;
	private static volatile boolean logIncomingMessageInDebugMode = false;
	private static volatile boolean logOutgoingMessageInDebugMode = false;

	/**
	 * This fixed task identifier lets setupDebugModeReset remove the earlier reset task before it
	 * queues a new one, so a new interval replaces an older one instead of adding to it.
	 */
	private static final String SETTING_VALUE_RESET_TASK_UUID = "2C9B70928793073A018793073AB50000";

	/**
	 * This only acts on startup of the master tenant; other tenants and later enables leave the
	 * flags untouched. Values are loaded before the listener is registered, so change events are
	 * compared against flags that already match the stored settings.
	 */
	public void tenantEnable(TenantLifecycleRequest request) throws Exception {
		if (request.isStartup() && request.isMasterTenant()) {
			applyInitialValues();
			
			eventService.addListenersForInstance(this);
		}
	}

	/**
	 * Each setting falls back to false, or to 0 hours, when it is unset. All six debug settings
	 * are read before any flag is written.
	 */
	private void applyInitialValues() {
		boolean newDebugMode = settingsService.getBooleanValue("system.debug.mode.enabled", false);
		boolean newLogPasswordsInDebugMode = settingsService.getBooleanValue("system.debug.mode.log.passwords", false);
		boolean newLogApiRequestsInDebugMode = settingsService.getBooleanValue("system.debug.mode.log.api.requests", false);
		boolean newLogSocketRequestsInDebugMode = settingsService.getBooleanValue("system.debug.mode.log.socket.requests", false);
		boolean newIncomingMessageInDebugMode = settingsService.getBooleanValue("system.debug.mode.log.vmware.api.incoming.requests", false);
		boolean newOutgoingMessageInDebugMode = settingsService.getBooleanValue("system.debug.mode.log.vmware.api.outgoing.requests", false);
		
		debugMode = newDebugMode;
		logPasswordsInDebugMode = newLogPasswordsInDebugMode;
		logApiRequestsInDebugMode = newLogApiRequestsInDebugMode;
		logSocketRequestsInDebugMode = newLogSocketRequestsInDebugMode;
		logIncomingMessageInDebugMode = newIncomingMessageInDebugMode;
		logOutgoingMessageInDebugMode = newOutgoingMessageInDebugMode;
		
		applyDebugMode(newDebugMode, logPasswordsInDebugMode, logApiRequestsInDebugMode, logSocketRequestsInDebugMode, logIncomingMessageInDebugMode, logOutgoingMessageInDebugMode);

		boolean optimizeQueries = settingsService.getBooleanValue("system.hyperv.optimize.queries", false);
		applyHypervSettings(optimizeQueries);
		
		// With 0 no reset is scheduled, but setupDebugModeReset still removes any pending reset
		// task.
		int hours = settingsService.getIntegerValue("system.debug.mode.enabled.reset.in", 0);
		setupDebugModeReset(hours);
	}
	
	/**
	 * Events are ignored unless the current context is the master tenant. Each debug branch parses
	 * the value with Boolean.valueOf, which gives true only for "true" in any case; null or any
	 * other text gives false. A branch applies again only when the parsed value differs from the
	 * flag. For example, debugMode false and a new value of "TRUE" gives true, so the flag is set
	 * and applyDebugMode runs. Saving "true" a second time changes nothing.
	 */
	@EventListener
	private void onSettingChanged(SettingChangedEvent event) {
		if (!MultitenancyInfoService.isMasterTenant()) {
			return;
		}
		
		if (event.getName().equals("system.debug.mode.enabled")) {
			boolean newDebugMode = Boolean.TRUE.equals(Boolean.valueOf(event.getNewValue()));
			
			if (newDebugMode != debugMode) {
				debugMode = newDebugMode;
				applyDebugMode(debugMode, logPasswordsInDebugMode, logApiRequestsInDebugMode, logSocketRequestsInDebugMode, logIncomingMessageInDebugMode, logOutgoingMessageInDebugMode);
			}
		} else if (event.getName().equals("system.debug.mode.log.passwords")) {
			boolean newLogPasswordsInDebugMode = Boolean.TRUE.equals(Boolean.valueOf(event.getNewValue()));
			
			if (newLogPasswordsInDebugMode != logPasswordsInDebugMode) {
				logPasswordsInDebugMode = newLogPasswordsInDebugMode;
				applyDebugMode(debugMode, logPasswordsInDebugMode, logApiRequestsInDebugMode, logSocketRequestsInDebugMode, logIncomingMessageInDebugMode, logOutgoingMessageInDebugMode);
			}
		} else if (event.getName().equals("system.debug.mode.log.api.requests")) {
			boolean newLogApiRequestsInDebugMode = Boolean.TRUE.equals(Boolean.valueOf(event.getNewValue()));
			
			if (newLogApiRequestsInDebugMode != logApiRequestsInDebugMode) {
				logApiRequestsInDebugMode = newLogApiRequestsInDebugMode;
				applyDebugMode(debugMode, logPasswordsInDebugMode, logApiRequestsInDebugMode, logSocketRequestsInDebugMode, logIncomingMessageInDebugMode, logOutgoingMessageInDebugMode);
			}
		} else if (event.getName().equals("system.debug.mode.log.socket.requests")) {
			boolean newLogSocketRequestsInDebugMode = Boolean.TRUE.equals(Boolean.valueOf(event.getNewValue()));
			
			if (newLogSocketRequestsInDebugMode != logSocketRequestsInDebugMode) {
				logSocketRequestsInDebugMode = newLogSocketRequestsInDebugMode;
				applyDebugMode(debugMode, logPasswordsInDebugMode, logApiRequestsInDebugMode, logSocketRequestsInDebugMode, logIncomingMessageInDebugMode, logOutgoingMessageInDebugMode);
			}
		} else if (event.getName().equalsIgnoreCase("system.hyperv.optimize.queries")) {
			boolean newValue = Boolean.TRUE.equals(Boolean.valueOf(event.getNewValue()));
			applyHypervSettings(newValue);
		} else if (event.getName().equals("system.debug.mode.log.vmware.api.incoming.requests")) {
			boolean newIncomingMessageInDebugMode = Boolean.TRUE.equals(Boolean.valueOf(event.getNewValue()));

			if (newIncomingMessageInDebugMode != logIncomingMessageInDebugMode) {
				logIncomingMessageInDebugMode = newIncomingMessageInDebugMode;

				applyDebugMode(debugMode, logPasswordsInDebugMode, logApiRequestsInDebugMode, logSocketRequestsInDebugMode, logIncomingMessageInDebugMode, logOutgoingMessageInDebugMode);
			}
		} else if (event.getName().equals("system.debug.mode.log.vmware.api.outgoing.requests")) {
			boolean newOutgoingMessageInDebugMode = Boolean.TRUE.equals(Boolean.valueOf(event.getNewValue()));

			if (newOutgoingMessageInDebugMode != logOutgoingMessageInDebugMode) {
				logOutgoingMessageInDebugMode = newOutgoingMessageInDebugMode;

				applyDebugMode(debugMode, logPasswordsInDebugMode, logApiRequestsInDebugMode, logSocketRequestsInDebugMode, logIncomingMessageInDebugMode, logOutgoingMessageInDebugMode);
			}
		} else if (event.getName().equals("system.debug.mode.enabled.reset.in")) {
			// A null or non-numeric value makes Integer.parseInt throw before setupDebugModeReset
			// runs, so the existing reset task stays as it was.
			setupDebugModeReset(Integer.parseInt(event.getNewValue()));
		}
	}
	
	/**
	 * Because removal comes first, hours of 0 or less simply cancel any pending reset. For a
	 * positive value the task runs under the master system account on an hourly periodical
	 * schedule with that interval, made silent and limited by runOnce to one run. For example, 4
	 * gives an every-4-hours schedule that runs once.
	 */
	private void setupDebugModeReset(int hours) {
		taskExecutorService.removeTask(SETTING_VALUE_RESET_TASK_UUID);
		
		if (hours > 0) {
			final String settingName = "system.debug.mode.enabled";
			
			String name = Lang.get("services.setting.setting.reset.task");

			alerter.l7info("services.setting.setting.reset.setup", new Object[] { settingName, hours });
			
			taskExecutorService.queueUnique(
					name, 
					BasicAccountInfo.createMasterSystem(),
					Schedule.createPeriodical(SETTING_VALUE_RESET_TASK_UUID, name, ScheduleConstants.EveryType.HOUR, hours, null).beSilent().runOnce(),
					(TaskClosure) factory -> {
						// The task writes the default back through setValue and then stores 0 as
						// the interval. After a restart, applyInitialValues then reads 0 and
						// schedules no new reset. A SettingServiceException is only reported, so
						// the task ends normally. If setValue fails, the interval is not reset.
						try {
							Boolean defaultValue = settingsService.getDefaultBooleanValue(settingName);
							
							alerter.l7info("services.setting.setting.reset.info", new Object[] { settingName, defaultValue });
							
							settingsService.setValue(settingName, String.valueOf(defaultValue));
							settingsService.setValueSilent("system.debug.mode.enabled.reset.in", String.valueOf(0));
						} catch (SettingServiceException e) {
							alerter.error(e);
						}
					}
			);
		}
	}
	
	/**
	 * The Dump logger wrapper exists only when debugMode is true. Otherwise each setDebugMode call
	 * below receives null as its logger.
	 */
	private void applyDebugMode(boolean debugMode, boolean logPasswordsInDebugMode, boolean logApiRequestsInDebugMode, boolean logSocketRequestsInDebugMode, boolean logIncomingMessageInDebugMode, boolean logOutgoingMessageInDebugMode) {
		LoggerWrapper loggerWrapper = null;
		if (debugMode) {
			Logger loggerDump = LoggingServiceImpl.getLoggerByName("Dump");
			loggerWrapper = new LoggerWrapper(loggerDump, "Dump", null);
		}
		
		
		// The log4j level set next becomes TRACE only when debug mode, password logging and at
		// least one of the incoming or outgoing flags are all true. For example, debug true,
		// passwords true and outgoing true gives TRACE. Turning passwords off gives INFO.
		WsmanConnection.setDebugMode(debugMode, loggerWrapper);
		// The served WSClient has no debug switch: its log4j logger traces whole SOAP messages, passwords included.
		org.apache.log4j.Logger.getLogger(WSClient.class.getPackage().getName()).setLevel(debugMode && logPasswordsInDebugMode && (logIncomingMessageInDebugMode || logOutgoingMessageInDebugMode) ? org.apache.log4j.Level.TRACE : org.apache.log4j.Level.INFO);
		
		// VimLoginService gets a wrapper over the Main logger on every call, whatever the debug
		// state.
		Logger loggerMain = LoggingServiceImpl.getLoggerByName("Main");
		VimLoginService.setLogger(
			new LoggerWrapper(loggerMain, "Main", null));
		
		ApiClient2.setDebugMode(debugMode, loggerWrapper);
		ApiClient3.setDebugMode(debugMode, loggerWrapper);
		// These two receive their specific flags instead of a logger.
		AbstractExtDirectRouterController.setDebugMode(debugMode, logApiRequestsInDebugMode);
		MultitenancyService.setDebugMode(debugMode, logSocketRequestsInDebugMode);
		VcloudConnection.setDebugMode(debugMode, loggerWrapper);
		// Proxmox also receives the password flag, so it can decide on its own whether to log
		// passwords.
		ProxmoxConnection.setDebugMode(debugMode, logPasswordsInDebugMode, loggerWrapper);
		APIAccessor.setDebugMode(debugMode, loggerWrapper);
		AuthenticationInterceptor.setDebugMode(debugMode, loggerWrapper);
		
		// The summary message carries only the first four flags; the incoming and outgoing message
		// flags are not included.
		alerter.l7info("services.setting.global.debug", new Object[] { debugMode, logPasswordsInDebugMode, logApiRequestsInDebugMode, logSocketRequestsInDebugMode });
	}
	
	/**
	 * The setting is passed directly to the WS-Man connection class each time, with no comparison
	 * to an earlier value.
	 */
	private void applyHypervSettings(boolean optimizeQueries) {
		WsmanConnection.setUseAssociatorQueries(optimizeQueries);
	}
	
	public static boolean isDebugMode() {
		return debugMode;
	}
	
	/**
	 * Password logging also needs debug mode, so a stored password flag of true with debug off
	 * returns false.
	 */
	public static boolean isLogPasswords() {
		return debugMode && logPasswordsInDebugMode;
	}
}
