/*
 * Copies platform events into the Windows Application event log by running the eventcreate
 * command. Only on Windows, a boolean setting turns this on or off: initialize stores it in the
 * volatile useIntegration flag and attaches or detaches rawEventListener on the alerter.
 * Database-backed events go through handleRawEvent, which uses a type derived from severity and a
 * fixed id. Job failed, succeeded and stopped events are queued as tasks under the master system
 * account with their own ids. A JNA writer that caches one registered source handle per source
 * name sits beside the command path.
 */
package com.company.product.services.util.expert.windows;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosureNoReturn;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.interfaces.GenericEventListener;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.jobExecution.events.JobExecutionFailedEvent;
import com.company.product.services.job.jobExecution.events.JobExecutionStoppedEvent;
import com.company.product.services.job.jobExecution.events.JobExecutionSucceededEvent;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.settings.core.events.SettingChangedEvent;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.utils.OsUtils;
import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.WinNT;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class WindowsEventLogIntegrationService {

	@Autowired
	@Qualifier("AlerterMain")
	private Alerter alerter;

	@Autowired
	private TaskExecutorService taskExecutorService;

	@Autowired
	@Qualifier("SettingsService")
	private SettingsService settingsService;

	private volatile boolean useIntegration = false;

	/**
	 * These three ids become the /id of job events; every raw event uses
	 * HARDCODED_EVENT_CODE_FOR_EVENTCREATE_TOOL instead.
	 */
	private static final int EVENT_JOB_FAILED = 100;
	private static final int EVENT_JOB_STOPPED = 101;
	private static final int EVENT_JOB_SUCCEEDED = 102;
	private static final String SOURCE_JOB = "JOB";
	private static final String EVENT_TYPE_ERROR = "ERROR";
	private static final String EVENT_TYPE_WARNING = "WARNING";
	private static final String EVENT_TYPE_INFORMATION = "INFORMATION";

	private static final boolean USE_WINDOWS_API = false;
	private static final int HARDCODED_EVENT_CODE_FOR_EVENTCREATE_TOOL = 1000;

	/**
	 * Kept as one final instance so that un removes the same listener object that on added. A
	 * fresh method reference on each call could be a distinct object and would not match.
	 */
	private final GenericEventListener<BasicEvent> rawEventListener = this::handleRawEvent;

	/**
	 * Maps a source name to the handle from RegisterEventSource, so each source is registered only
	 * on its first write through the Windows API path.
	 */
	private final Map<String, WinNT.HANDLE> sourceToWindowsHandle = Collections.synchronizedMap(new HashMap<>());

	@PostConstruct
	private void init() {
		// On other systems nothing is initialized or handed to the alerter, so the flag stays
		// false.
		if (!OsUtils.isWindows()) {
			return;
		}

		new RunAsClosureNoReturn() {

			@Override
			public void execute() throws Exception {
				// The setting is read as the master system account and defaults to false when
				// absent.
				initialize(settingsService.getBooleanValue("system.events.use.windows.event.integration", false));
			}

		}.runAsMasterSystemNoException();

		// Runs after initialize, so the initial state is applied before this instance is handed to
		// the alerter.
		alerter.addListenersForInstance(this);
	}

	@EventListener
	private void onSettingChanged(SettingChangedEvent event) {
		if (!"system.events.use.windows.event.integration".equals(event.getName())) {
			return;
		}
		// Only the master tenant's change applies. Boolean.valueOf gives false for null or any
		// text other than "true", ignoring case.
		if (!MultitenancyInfoService.isMasterTenant()) {
			return;
		}
		initialize(Boolean.valueOf(event.getNewValue()));
	}

	private void initialize(final Boolean enable) {
		alerter.l7info(		enable
							? "services.expert.windows.event.enabled"
							: "services.expert.windows.event.disabled"
					, new Object[] { "system.events.use.windows.event.integration" });
		// Set before attaching, so an event delivered right after on already sees true.
		useIntegration = enable;
		if (enable) {
			alerter.on(Event.class, rawEventListener);
		} else {
			alerter.un(Event.class, rawEventListener);
		}
	}

	@EventListener
	private void onJobExecutionFailed(JobExecutionFailedEvent event) {
		createJobExecutionEvent(event, event.getJobId(), EVENT_JOB_FAILED, EVENT_TYPE_ERROR);
	}

	@EventListener
	private void onJobExecutionSucceeded(JobExecutionSucceededEvent event) {
		createJobExecutionEvent(event, event.getJobId(), EVENT_JOB_SUCCEEDED, EVENT_TYPE_INFORMATION);
	}

	@EventListener
	private void onJobExecutionStopped(JobExecutionStoppedEvent event) {
		createJobExecutionEvent(event, event.getJobId(), EVENT_JOB_STOPPED, EVENT_TYPE_WARNING);
	}

	private void handleRawEvent(Enum source, BasicEvent event, Event databaseEvent) {
		if (!useIntegration) {
			return;
		}
		// Events with no database record are skipped, since the text and severity come from that
		// record.
		if (databaseEvent == null) {
			return;
		}

		// A severity other than DEBUG, INFO, WARNING or ERROR throws here and reaches the caller,
		// because this happens outside the try in createWindowsEventViaCmd.
		final String eventType = toWindowsEventType(databaseEvent.getSeverity());

		final String eventSource = toEventSource(source);

		createWindowsEventViaCmd(HARDCODED_EVENT_CODE_FOR_EVENTCREATE_TOOL, eventType, eventSource, createText(databaseEvent));
	}

	private static String createText(final Event databaseEvent) {
		return Lang.get(		"services.expert.windows.event.text"
							, new Object[] {
											databaseEvent.getName()
											,MultitenancyInfoService.getTenantIdentifier()
											, databaseEvent.getTitle()
											, databaseEvent.getDescription()
											});
	}

	private void createJobExecutionEvent(final AbstractJobEvent event, final Long jobId, final int code, final String type) {
		// The flag is checked only when queuing; a task already queued still writes after
		// integration is disabled.
		if (!useIntegration) {
			return;
		}
		// Queued rather than run inline, so the command runs as a task under the master system
		// account; the task name is localized with the job id.
		taskExecutorService.queue(Lang.get("services.expert.windows.event.task.name", new Object[] { jobId }),
									BasicAccountInfo.createMasterSystem(),
									(BeanFactory factory) -> createWindowsEventViaCmd(code, type, SOURCE_JOB, event.getDescription()));
	}

	private void createWindowsEventViaCmd(final int code, final String type, final String source, String text) {
		try {
			final String description = escapeText(text);
			// For example, code 100, type ERROR, source JOB and text Job "x" failed give:
			// eventcreate /l APPLICATION /so JOB /t ERROR /id 100 /d "Job 'x' failed". A null text
			// becomes /d "null" through string concatenation.
			final String cmd = "eventcreate /l APPLICATION /so " + source + " /t " + type + " /id " + code + " /d \"" + description + "\"";
			OsUtils.execCommand(cmd, null);
		} catch (Throwable t) {
			// Every failure, including an error thrown by the command, is reported to the alerter
			// and never rethrown.
			alerter.error(t);
		}
	}

	private void createWindowsEventViaWinApi(final int code, final int type, final String source, final String text) {
		// If two threads miss at once, both register inside the lock and the later put wins.
		WinNT.HANDLE handle = sourceToWindowsHandle.get(source);
		if (handle == null) {
			synchronized (sourceToWindowsHandle) {
				handle = Advapi32.INSTANCE.RegisterEventSource(null, source);
				sourceToWindowsHandle.put(source, handle);
			}
		}
		// Writes one insertion string with category 0 and no raw data. A false result only logs a
		// warning.
		final boolean result = Advapi32.INSTANCE.ReportEvent(handle,
															type,
															0,
															code,
															null,
															1,
															0,
															new String[] { text }, null);
		if (!result) {
			alerter.l7warn("services.expert.windows.event.fail", new Object[0]);
		}
	}

	private String escapeText(String text) {
		// Null and empty text are returned unchanged.
		if (text != null
			&& !text.isEmpty()) {

			// let's preserve custom text into double quotes
			text = text.replace("\"", "'");
			// keep the text on a single command line and out of variable expansion
			text = text.replace("\r", " ")
						.replace("\n", " ")
						.replace("%", " percent");
		}
		return text;
	}

	private static String toWindowsEventType(final PlatformEventConstants.SEVERITY severity) {
		final String type;
		switch (severity) {
			case DEBUG:
			case INFO:
				type = EVENT_TYPE_INFORMATION;
				break;
			case WARNING:
				type = EVENT_TYPE_WARNING;
				break;
			case ERROR:
				type = EVENT_TYPE_ERROR;
				break;
			default:
				throw new FeatureNotSupportedException("unsupported severity: " + severity);
		}
		return type;
	}

	private String toEventSource(Enum source) {
		final ProductVersion productVersion = VersionService.getProductVersion();
		// Gives company-acronym-NAME, where NAME is the toString of the source enum constant.
		return productVersion.getCompany() + "-" + productVersion.getProductAcronymName() + "-" + source.toString();
	}

	/**
	 * Follows the same severity mapping as toWindowsEventType, but gives the WinNT numeric types
	 * that ReportEvent needs.
	 */
	private int toWindowsApiEventType(final PlatformEventConstants.SEVERITY severity) {
		final int type;
		switch (severity) {
			case DEBUG:
			case INFO:
				type = WinNT.EVENTLOG_INFORMATION_TYPE;
				break;
			case WARNING:
				type = WinNT.EVENTLOG_WARNING_TYPE;
				break;
			case ERROR:
				type = WinNT.EVENTLOG_ERROR_TYPE;
				break;
			default:
				throw new FeatureNotSupportedException("unsupported severity: " + severity);
		}
		return type;
	}

	// folds the name into a 16-bit event code
	private int toEventCode(String string) {
		int h = 0;
		int len = string.length();

		for (int i = 0; i < len; i++) {
			// Example: for "A" (65), h = 0 + 0 + 65 + 8320 = 8385, and folding leaves 8385 because
			// h >> 16 is 0. An empty string gives 0.
			h = h + (h << 5) + string.charAt(i) + (string.charAt(i) << 7);
		}

		return ((h ^ (h >> 16)) & 0xFFFF);
	}

}
