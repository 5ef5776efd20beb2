/*
 * Serves one POST endpoint that acts on a requestType parameter: it reports system health, says
 * whether jobs are running, runs the shutdown steps before an uninstall or update, or starts a
 * free-space check. route binds the enum, passes the caller's remote host to the static
 * handleOpenApiRequest, and renders any non-null answer through the stub view. The job and notify
 * requests answer only loopback callers and need a controller instance for its injected services.
 * The system-state and free-space requests use only static watchdogs and can run without one.
 */
package com.company.product.ui.actions.open;

import com.company.product.bootstrap.Bootstrap;
import com.company.product.bootstrap.exceptions.NotEnoughStartupFreeSpaceException;
import com.company.product.constants.CommonConstants;
import com.company.product.services.core.annotations.N;
import com.company.product.services.externaldatabase.core.ExternalDatabaseWatchdog;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.msp.msp.core.MspConnectionService;
import com.company.product.services.msp.msp.core.call.MSPConnectionRequest;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.MultitenancyService;
import com.company.product.services.productusage.core.ProductUsageService;
import com.company.product.services.settings.core.UserdataSettingsServiceImpl;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.maintenance.core.MaintenanceWatchdog;
import com.company.product.services.util.version.VersionService;
import com.company.product.updater.ProductUpdateState;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.spring.EnumBinder;

import java.io.File;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.text.DecimalFormatSymbols;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class OpenApiController {

	/**
	 * Its running count alone decides the ARE_RUNNING_JOBS answer.
	 */
	@Autowired
	private JobExecutionService jobExecutionService;

	@Autowired
	private ProductUsageService productUsageService;

	/**
	 * Shut down with the UNINSTALL or UPDATE installment type by the two notify requests.
	 */
	@Autowired
	private MspConnectionService mspConnectionService;

	/**
	 * Receives any exception thrown while product usage bundles are sent during uninstall.
	 */
	@Autowired
	@Qualifier(value = "AlerterMain")
	protected Alerter alerter;

	/**
	 * Logs the update notice just before the MSP shutdown for NOTIFY_UPDATE.
	 */
	@Autowired
	@Qualifier(value = "AlerterMSPConnection")
	protected Alerter alerterMSPConnection;

	//==============================================================================================================================
	// PUBLIC
	//==============================================================================================================================

	public enum OpenApiRequestType {

		/**
		 * Answered with the text true or false, and only to loopback callers; any other host gets
		 * no response.
		 */
		ARE_RUNNING_JOBS,

		/**
		 * The only request answered for every host; it returns the serialized SystemState.
		 */
		GET_SYSTEM_STATE,

		/**
		 * Loopback only; shuts the MSP connection down and sends usage bundles, and answers true
		 * only when both succeed.
		 */
		NOTIFY_UNINSTALL,

		/**
		 * Loopback only; answers false outside multitenancy mode, otherwise the result of the MSP
		 * shutdown for an update.
		 */
		NOTIFY_UPDATE,

		/**
		 * This request triggers a check of free space
		 */
		CHECK_FREE_SPACE
	}

	//==============================================================================================================================
	// CONSTANTS
	//==============================================================================================================================

	public final static String REQUEST_TYPE = "requestType";

	//==============================================================================================================================
	// BINDERS
	//==============================================================================================================================

	@InitBinder
	public void initBinder(WebDataBinder binder) {
		// Binds the requestType parameter through EnumBinder, so route receives an
		// OpenApiRequestType rather than raw text.
		binder.registerCustomEditor(OpenApiRequestType.class, new EnumBinder(OpenApiRequestType.class, false));
	}

	//==============================================================================================================================
	// PUBLIC
	//==============================================================================================================================

	@PostMapping(value = "/openApi")
	public String route(@RequestParam(value = REQUEST_TYPE, required = true) OpenApiRequestType requestType, Model model, HttpServletRequest request) {

		// Passes this controller so the loopback-only requests can reach the injected services;
		// the remote host decides whether they run.
		String response = handleOpenApiRequest(requestType, this, request.getRemoteHost());

		// A null answer comes from CHECK_FREE_SPACE and from loopback-only requests sent by
		// another host.
		if (response != null) {
			model.addAttribute("response", response);
			return "stub";
		} else {
			// Returns null instead of the stub view name, and no response attribute is set.
			return null;
		}
	}

	//==============================================================================================================================
	// SERVICE
	//==============================================================================================================================

	public static String handleOpenApiRequest(OpenApiRequestType requestType, @N OpenApiController openApiController, String remoteHost) {

		// Stays null unless a case assigns it, and route treats null as no answer.
		Object response = null;

		// prepare response
		switch (requestType) {

		case GET_SYSTEM_STATE:
			response = getSystemState();
			break;

		case ARE_RUNNING_JOBS:

			// accessible only from the same system service
			if (isLocalhost(remoteHost)) {
				// With a null controller the answer is the text false, because the count needs the
				// injected job service; two running jobs would give true.
				response = String.valueOf(openApiController != null ? openApiController.areRunningJobs() : false);
			}
			break;

		case NOTIFY_UNINSTALL:
			// accessible only from the same system
			if (isLocalhost(remoteHost)) {
				// A null controller gives false without running either shutdown step.
				response = String.valueOf(openApiController != null ? openApiController.areUninstallActionsComplete() : false);
			}
			break;

		case NOTIFY_UPDATE:
			// accessible only from the same system
			if (isLocalhost(remoteHost)) {
				response = String.valueOf(openApiController != null ? openApiController.areUpdateActionComplete() : false);
			}
			break;

		case CHECK_FREE_SPACE:
			// Runs for any host and leaves response null, so the caller gets no body.
			checkFreeSpace();
			break;
		}

		// resolve response
		return (response == null ? null : String.valueOf(response));
	}

	private static void checkFreeSpace() {
		MaintenanceWatchdog.doFreeSpaceChecking(true);
	}

	private static boolean isLocalhost(String remoteHost) {
		// Compares, ignoring case, against exactly three spellings: the IPv4 loopback, the name
		// localhost and the fully written IPv6 loopback. Any other form of the host, null
		// included, counts as not local.
		return "127.0.0.1".equalsIgnoreCase(remoteHost)
			|| "localhost".equalsIgnoreCase(remoteHost)
			|| "0:0:0:0:0:0:0:1".equalsIgnoreCase(remoteHost);
	}

	private boolean areRunningJobs() {
		// Any positive count means jobs are running; zero gives false.
		int count = jobExecutionService.getRunningCount();
		return (count > 0);
	}

	//==============================================================================================================================
	// FOR UI VERSION
	//==============================================================================================================================

	private static String getSystemState() {

		SystemState.STATE state;

		String help = "";
		// Nothing below changes reason, so it is always sent empty.
		String reason = "";

		// A multitenancy startup failure comes first; the bootstrap failure is read only when that
		// one is null.
		Exception startupException = MultitenancyService.retrieveStartupException();

		if (startupException == null){
			startupException = Bootstrap.retrieveStartupException();
		}

		// RUNNING needs only the master tenant, the database and free space, so a stored startup
		// exception does not block this state.
		if (MultitenancyInfoService.isMasterTenantEnabled() &&
			ExternalDatabaseWatchdog.isDatabaseConnectionValid() &&
			MaintenanceWatchdog.isApplicationHasEnoughFreeSpace()) {

			state = SystemState.STATE.RUNNING;

		} else if (startupException == null &&
			ExternalDatabaseWatchdog.isDatabaseConnectionValid() &&
			MaintenanceWatchdog.isApplicationHasEnoughFreeSpace()) {

			// Reached when no startup failure is recorded but the master tenant is not enabled.
			if (ProductUpdateState.isUpdateInProgress()) {

				state = SystemState.STATE.UPDATING;
				// A fraction, not a percentage: 3 of 4 planned updates give 0.75, which
				// percentToStr turns into text for the help message.
				float percent = (float) ProductUpdateState.getPerformedUpdateCount() / (float) ProductUpdateState.getPlannedUpdateCount();
				String strPercent = RenderingUtils.percentToStr(percent);

				help = Lang.get("services.openapi.updating.page.progress", strPercent);

			} else {
				state = SystemState.STATE.STARTING;
			}

		} else {

			// FAILED is the default here and may be narrowed to MAINTENANCE below.
			state = SystemState.STATE.FAILED;

			// Both sizes are formatted in advance because both maintenance messages use them.
			String minStartupFreeSpace = RenderingUtils.prettyBytes(null, CommonConstants.MIN_EXIT_MAINTENANCE_MODE_FREE_SPACE, DecimalFormatSymbols.getInstance());
			// Current free space is measured on the userdata folder, not taken from the watchdog.
			String freeSpace = RenderingUtils.prettyBytes(null, getFreeSpaceInBytes(), DecimalFormatSymbols.getInstance());

			String checkNowBtn = Lang.get("ui.loading.maintenance.check.now");

			// Low free space is checked before the database, so when both fail the state is
			// MAINTENANCE.
			if (!MaintenanceWatchdog.isApplicationHasEnoughFreeSpace()) {
				state = SystemState.STATE.MAINTENANCE;

				String productName = VersionService.getProductVersion().getProductName();
				// The argument order must match the message placeholders; the free and minimum
				// sizes are wrapped in spans, and the minimum one carries the ok class.
				help = Lang.get("ui.loading.maintenance.not.enough.free.space",
					"<span>" + freeSpace + "</span>",
					productName,
					productName,
					checkNowBtn,
					"<span class='ok'>" + minStartupFreeSpace + "</span>",
					productName
				);
			} else if (!ExternalDatabaseWatchdog.isDatabaseConnectionValid()) {
				help = Lang.get("services.openapi.failed.database.connection");

			} else {

				// Only the not-enough-startup-space failure gets its own message; every other
				// exception falls through to the generic startup message.
				if (startupException instanceof NotEnoughStartupFreeSpaceException) {
					// A configured maintenance mode turns this startup failure into MAINTENANCE,
					// with the same help text as the low-space case above.
					if (UserdataSettingsServiceImpl.getMaintenanceModeConfig() != null) {
						// conventional maintenance is enabled
						state = SystemState.STATE.MAINTENANCE;

						String productName = VersionService.getProductVersion().getProductName();
						help = Lang.get("ui.loading.maintenance.not.enough.free.space",
							"<span>" + freeSpace + "</span>",
							productName,
							productName,
							checkNowBtn,
							"<span class='ok'>" + minStartupFreeSpace + "</span>",
							productName
						);

					} else {
						// The cast holds because of the instanceof check and gives access to the
						// free space that startup required.
						NotEnoughStartupFreeSpaceException exception = (NotEnoughStartupFreeSpaceException) startupException;

						help = Lang.get("services.openapi.failed.startup.not.enough.free.space",
							VersionService.getProductVersion().getProductName(),
							RenderingUtils.prettyBytes(exception.getRequiredFreeSpace())
						);
					}
				} else {

					help = Lang.get("services.openapi.failed.startup",
						VersionService.getProductVersion().getProductName(),
						VersionService.getProductVersion().getSupportUrl()
					);
				}
			}
		}

		// Percent is always 100 here; update progress appears only in the help text.
		SystemState systemState = new SystemState()
			.setState(state)
			.setHelp(help)
			.setReason(reason)
			.setPercent(100f);

		// Serialized with the i18n RenderingUtils, a different class from the utils RenderingUtils
		// used above for formatting.
		String response = com.company.product.services.i18n.RenderingUtils.serialize(systemState);

		return response;
	}

	//==============================================================================================================================
	// FOR MT VERSION
	//==============================================================================================================================

	private boolean areUninstallActionsComplete() {

		// Both steps are called before their results are combined, so bundles are sent even when
		// the MSP shutdown fails; the answer is true only if both succeed.
		boolean shutdown = shutdownMspProxy();
		boolean sent = sendProductUsageBundles();

		return (sent && shutdown);
	}

	private boolean areUpdateActionComplete() {

		// Outside multitenancy mode nothing is logged and nothing is shut down.
		if (!MultitenancyInfoService.isMultitenancyModeEnabled()) {
			return false;
		}

		alerterMSPConnection.l7info("services.msp.update.director");

		return mspConnectionService.shutdown(MSPConnectionRequest.MSPInstallmentType.UPDATE);
	}

	private boolean sendProductUsageBundles() {

		boolean result = true;

		try {
			// Any exception is caught, logged through the main alerter and turned into false, so
			// the uninstall answer is still produced.
			productUsageService.sendProductUsageBundlesForEnabledTenants(true);
		} catch (Exception e) {
			result = false;
			alerter.error(e);
		}

		return result;
	}

	private boolean shutdownMspProxy() {
		return mspConnectionService.shutdown(MSPConnectionRequest.MSPInstallmentType.UNINSTALL);
	}

	//==============================================================================================================================
	// UTILS
	//==============================================================================================================================

	private static long getFreeSpaceInBytes() {

		// A relative path, resolved against the process working directory.
		File productFolder = new File("userdata");
		long freeSpace;

		try {
			// Files.getFileStore throws when the folder is missing or cannot be reached, which
			// sends control to the fallback.
			FileStore store = Files.getFileStore(productFolder.toPath());
			freeSpace = store.getUsableSpace();
		} catch (Throwable t) {
			// For a missing folder File.getUsableSpace returns 0, so the help text can show zero
			// free space.
			freeSpace = productFolder.getUsableSpace();
		}

		return freeSpace;
	}
}
