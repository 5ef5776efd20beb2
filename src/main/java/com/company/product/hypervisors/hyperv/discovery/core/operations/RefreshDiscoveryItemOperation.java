/*
 * Refreshes one Hyper-V discovery item, either a standalone host or a cluster, by connecting over
 * WS-Management and rebuilding its inventory: the cluster, its hosts, networks, VMs and paths,
 * plus a universal transporter on each host. run holds the item's exclusive lock, refreshes the
 * proxy transporter, and delegates to doRefresh, which runs version, cluster-info and uniqueness
 * checks before discovery. Every failure is turned into an alarm, or into an alert attached to the
 * item, and the item is marked INACCESSIBLE. Cluster nodes are discovered in parallel on the task
 * executor, and so are the VMs of each host, with semaphores sized from settings bounding each
 * pool. The discovery start time is passed down as the timestamp for every step, so later steps
 * can tell what this run touched.
 */
package com.company.product.hypervisors.hyperv.discovery.core.operations;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.call.CreateHypervDiscoveryItemRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.hyperv.discovery.core.event.EventError368;
import com.company.product.hypervisors.hyperv.discovery.core.event.HypervAccessDeniedAlarm;
import com.company.product.hypervisors.hyperv.discovery.core.event.HypervCannotConnectAlarm;
import com.company.product.hypervisors.hyperv.discovery.core.event.HypervCannotConnectToNetworkShareAlarm;
import com.company.product.hypervisors.hyperv.discovery.core.event.HypervCannotEditParametersAlarm;
import com.company.product.hypervisors.hyperv.discovery.core.event.HypervConfirmToProceedAlarm;
import com.company.product.hypervisors.hyperv.discovery.core.event.HypervHostHasClusterInfoAlarm;
import com.company.product.hypervisors.hyperv.discovery.core.event.HypervHostHasNoClusterInfoAlarm;
import com.company.product.hypervisors.hyperv.discovery.core.event.HypervInvalidLoginAlarm;
import com.company.product.hypervisors.hyperv.discovery.core.event.HypervPhysicalAgentCannotBeUpgradedAlarm;
import com.company.product.hypervisors.hyperv.discovery.core.event.HypervVersionNotSupportedAlarm;
import com.company.product.hypervisors.hyperv.discovery.core.exception.AboveSupportedHypervHostVersionException;
import com.company.product.hypervisors.hyperv.discovery.core.exception.CannotConnectToNetworkShareException;
import com.company.product.hypervisors.hyperv.discovery.core.exception.DifferentHypervHostException;
import com.company.product.hypervisors.hyperv.discovery.core.exception.DuplicateHypervHostException;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervHostHasNoClusterInfoException;
import com.company.product.hypervisors.hyperv.discovery.core.exception.WrongHypervHostVersionException;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervCluster;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.Path;
import com.company.product.hypervisors.hyperv.discovery.core.model.StateInfo;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.discovery.core.operations.refresh.RefreshContext;
import com.company.product.hypervisors.hyperv.discovery.core.operations.refresh.VmDiscoveryContext;
import com.company.product.hypervisors.hyperv.discovery.core.parse.HypervUniquenessDetector;
import com.company.product.hypervisors.hyperv.discovery.core.parse.UniquenessAssessmentResult;
import com.company.product.hypervisors.hyperv.discovery.core.services.ClusterService;
import com.company.product.hypervisors.hyperv.discovery.core.services.HypervDiscoveryItemService;
import com.company.product.hypervisors.hyperv.discovery.core.services.NetworkService;
import com.company.product.hypervisors.hyperv.discovery.core.services.PathService;
import com.company.product.hypervisors.hyperv.discovery.core.services.call.ClusterDiscoveryRequest;
import com.company.product.hypervisors.hyperv.discovery.core.services.call.HostDiscoveryRequest;
import com.company.product.hypervisors.hyperv.discovery.core.services.call.NetworkDiscoveryRequest;
import com.company.product.hypervisors.hyperv.discovery.core.services.call.VmDiscoveryRequest;
import com.company.product.hypervisors.hyperv.discovery.core.services.host.HostService;
import com.company.product.hypervisors.hyperv.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.hyperv.transporter.core.HypervTransporterHostService;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.hypervisors.shared.event.TransporterConfirmationAlarm;
import com.company.product.hypervisors.shared.exception.PhysicalAgentCannotBeUpgradedException;
import com.company.product.hypervisors.shared.exception.TransporterConfirmationException;
import com.company.product.services.alarmTracking.event.EventError321;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.event.EventError63;
import com.company.product.services.core.event.EventError64;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.progress.AggregateProgressListener;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.deploy.core.DeployUtils;
import com.company.product.services.deploy.core.dto.UsernamePasswordCredentials;
import com.company.product.services.deploy.smb.call.request.CheckFileRequest;
import com.company.product.services.deploy.smb.call.request.CreateFolderRequest;
import com.company.product.services.deploy.smb.call.request.DeleteFolderRequest;
import com.company.product.services.deploy.smb.call.request.UploadFileRequest;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.deploy.smb.services.SmbDeploymentService;
import com.company.product.services.deploy.smb.services.SmbDeploymentServiceImpl;
import com.company.product.services.deploy.smb.services.WindowsServiceControlImpl;
import com.company.product.services.deploy.smb.session.SmbUtils;
import com.company.product.services.deploy.windows.runner.InstallRunnerService;
import com.company.product.services.deploy.windows.runner.call.RunScriptRequest;
import com.company.product.services.deploy.windows.runner.call.RunScriptResponse;
import com.company.product.services.deploy.windows.runner.dto.ExitCodeInfo;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.dto.DiscoveryItemEventInfo;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdateFailedEvent;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdateStartedEvent;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdatedEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.call.RunIctOnAllJobsRequest;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.core.call.AddTransporterRequest;
import com.company.product.services.transporter.core.call.DetectTransporterKeyOnHostRequest;
import com.company.product.services.transporter.core.call.DetectTransporterKeyOnHostResponse;
import com.company.product.services.transporter.core.call.DetectTransporterOnHostRequest;
import com.company.product.services.transporter.core.call.DetectTransporterOnHostResponse;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.core.call.EditTransporterResponse;
import com.company.product.services.transporter.core.call.RemoveTransporterRequest;
import com.company.product.services.transporter.core.event.EventError338;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.core.integration.call.UpgradeTransporterRequest;
import com.company.product.services.transporter.core.integration.call.UpgradeTransporterResponse;
import com.company.product.services.transporter.core.universal.UniversalTransporterService;
import com.company.product.services.transporter.core.universal.call.AddUniversalTransporterRequest;
import com.company.product.services.transporter.core.universal.call.DeployUniversalTransporterRequest;
import com.company.product.services.transporter.core.universal.call.UpdateUniversalTransporterRequest;
import com.company.product.services.transporter.core.universal.operation.UniversalTransporterServiceIntegration;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StreamUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.serialization.SerializationUtils;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.cim.CIM_ComputerSystem;
import intel.management.wsman.core.model.cim.CIM_EthernetPortAllocationSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.hyperv.Msvm_MemorySettingData;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualEthernetSwitchSettingData;
import intel.management.wsman.core.model.mscluster.MSCluster_Node;
import intel.management.wsman.core.services.HypervClusterService;
import intel.management.wsman.core.services.HypervNetworkService;
import intel.management.wsman.core.services.HypervService;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Uses gr, alerter, lockService, transporterService, lockExclusively and the proxy/tenant helpers
 * through its superclass; all state here is injected services, so one instance can serve many
 * refreshes as long as each call keeps its data in locals.
 */
@Component("HypervRefreshDiscoveryItemOperation")
public class RefreshDiscoveryItemOperation extends AbstractHypervDiscoveryOperation {

	/**
	 * Decides whether the item's host or cluster is new, already known under this item, or already
	 * owned by another item; see checkUniqueness.
	 */
	@Autowired
	private HypervUniquenessDetector hypervUniquenessDetector;
	@Autowired
	private IctService ictService;
	@Autowired
	private HypervisorDiscoveryService hypervisorDiscoveryService;
	@Autowired
	private HypervDiscoveryItemService hypervDiscoveryItemService;
	@Autowired
	private ClusterService clusterService;
	@Autowired
	private VirtualMachineService virtualMachineService;
	@Autowired
	private HostService hostService;
	@Autowired
	private PathService pathService;
	@Autowired
	private NetworkService networkService;
	/**
	 * Returns, per inventory type, the ids planned for removal; the same map is then passed
	 * through the filter and removal operations and read by postClusterDiscoveryProcessing.
	 */
	@Autowired
	@Qualifier("HypervMarkInventoryItemsOperation")
	private MarkInventoryItemsOperation markInventoryItemsOperation;
	@Autowired
	@Qualifier("HypervFilterRemoveListOperation")
	private FilterRemoveListOperation filterRemoveListOperation;
	@Autowired
	@Qualifier("HypervRemoveNotFoundItemsOperation")
	private RemoveNotFoundItemsOperation removeNotFoundItemsOperation;
	@Autowired
	private HypervTransporterHostService hypervTransporterHostService;
	@Autowired
	private ManageDiscoveryItemOperation manageDiscoveryItemOperation;
	/**
	 * Runs the per-node and per-VM discovery tasks queued by discoverHosts and discoverVms.
	 */
	@Autowired
	private TaskExecutorService taskExecutorService;
	/**
	 * Supplies the host and VM discovery thread counts read at the start of discoverHosts.
	 */
	@Autowired
	@Qualifier("SettingsService")
	private SettingsService settingsService;
	@Autowired
	private UniversalTransporterService universalTransporterService;
	@Autowired
	private TransporterHostService transporterHostService;
	@Autowired
	private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;
	@Autowired
	private UniversalTransporterServiceIntegration universalTransporterServiceIntegration;
	/**
	 * Its logger, together with the main alerter's, is handed to the install runner used to
	 * configure a host.
	 */
	@Autowired
	@Qualifier("AlerterDump")
	private Alerter alerterDump;

	/**
	 * Timeout passed to every WinRM configuration script run started by configureHypervHost.
	 */
	private static final int RUN_SCRIPT_TIMEOUT = 60000;

	/**
	 * Locks the item, refreshes the proxy transporter and then the item itself; any throwable is
	 * reported, marks the item INACCESSIBLE if the lock was held, and is rethrown wrapped, except
	 * for a skippable lock failure, which returns quietly. The lock is released in finally
	 * whatever the outcome.
	 */
	public void run(RefreshDiscoveryItemRequest request) throws HypervDiscoveryServiceException {
		LockResult lock = null;
		HypervDiscoveryItem di = request.getDiscoveryItem();

		// Items assigned through multi-tenancy are left untouched: no lock, no events, no state
		// change.
		if (MultiTenantUtils.isAssignedDiscoveryItem(di)) {
			return;
		}

		//we should report certain event in case if user is unable to change the state of new DI
		boolean hasChanges = di.getStateInfo().getChangeStatus().hasChanges();
		// Read before locking and reattaching, so the error title reflects how the caller
		// submitted the item (add, edit or refresh).
		boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();

		try {
			lock = lockExclusively(di, LockOwner.create(Lang.get("hyperv.services.discovery.item.lock.discovery")),
					LockingConstants.LOCK_REASON.REFRESH);
			// Later steps work on the reattached instance, and so does the catch block when
			// reattaching succeeded.
			di = gr.reattach(di);

			//Upgrade transporter first as discovery will use transporter
			doRefreshProxyTransporter(di);

			// doRefresh catches and reports its own failures, so this catch mostly sees lock,
			// reattach and proxy transporter refresh errors.
			doRefresh(di, request.getPreferredErrorTarget());
		} catch (Throwable t) {
			// All three must hold: no lock obtained, a lock-service failure, and a request that
			// allows skipping; then nothing is reported and no exception escapes.
			if (lock == null && t instanceof LockServiceException && request.isSkipOnLockFail()) {
				return;
			}
			try {
				// Alarm will be attached to proxy transporter, or to regular case we need
				// to generate discovery error alarm.
				boolean isClusterMode  = di.getType().equals(HypervDiscoveryItem.TYPE.CLUSTER);
				String  typeName       = getDiTypeName(isClusterMode);
				// A proxy-transporter-specific alarm takes precedence; only when none applies does
				// the generic EventError63 carry the failure description.
				AbstractEvent alarm = handleRefreshProxyTransporterFailed(di, typeName, t);
				if (alarm == null) {
					alarm = new EventError63(di, typeName, Utils.getDescription(t));
				}

				// The request chooses between a discovery alarm and an alert attached directly to
				// the item.
				if (request.getPreferredErrorTarget().isAlarm()) {
					alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
				} else {
					// Title choice: a pending create gives the "cannot add" title, otherwise
					// pending changes give "cannot edit", otherwise "cannot refresh"; each is
					// formatted with the host or cluster type name.
					String title = Lang.get(
						isNew ?
							"hyperv.event.di.cannot.add.title" :
							hasChanges ?
								"hyperv.event.di.cannot.edit.title" :
								"hyperv.event.di.cannot.refresh.title",
						new Object[]{typeName}
					);
					hypervisorDiscoveryService
						.attachAlert(di, new Alert(0L, title, alarm.getDescription()));
				}
			} catch (Exception e) {
				// A failure while reporting is only logged, so the original throwable is still
				// rethrown below.
				alerter.error(e);
			}
			// State is changed only when this call holds the lock; a failure to lock leaves the
			// item's state alone.
			if (lock != null) {
				try {
					hypervDiscoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE, false);
				} catch (HypervDiscoveryServiceException e) {
					alerter.error(e);
				}
			}
			// Callers always receive the original throwable wrapped once more.
			throw new HypervDiscoveryServiceException(t);
		} finally {
			lockService.unlock(lock);
		}
	}

	/**
	 * Localized type name shared by alarms, titles and event info; the cluster name is used only
	 * for CLUSTER items.
	 */
	private static String getDiTypeName(boolean isClusterMode) {
		return isClusterMode ? Lang.get("name.hyperv.cluster") : Lang.get("name.hyperv.host");
	}

	/**
	 * Performs the refresh and never lets a throwable out of its own catch: on failure it logs,
	 * emits a failed event, classifies the cause in handleFailure, and marks the item and its
	 * tenant items inaccessible. Progress runs 0–10 for checks, 10–90 for hosts, 90–100 for
	 * removal and cleanup.
	 */
	private void doRefresh(HypervDiscoveryItem di, AbstractRequest.ERROR_TARGET preferredErrorTarget) {
		// One timestamp for the whole run; it stamps discovered objects, drives the removal
		// marking and post-cluster filtering, and gives the duration in the final events.
		DateTime startDate = DatetimeUtils.getCurrentDatetime();
		boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
		boolean isClusterMode = HypervDiscoveryItem.TYPE.CLUSTER.equals(di.getType());

		// Shared by the started, updated and failed events so they describe the item the same way.
		final DiscoveryItemEventInfo discoveryItemEventInfo = new DiscoveryItemEventInfo();
		discoveryItemEventInfo
			.setItemType(getDiTypeName(isClusterMode))
			.setName(di.getHost())
			.setTitle(Lang.get("name.hyperv"));

		try {
			alerter.l7info(
				Options.prefixedBy(di),
				"hyperv.services.discovery.starting",
				di.getHost(), di.getPort(), di.getUsername(), di.getId()
			);

			Event event = alerter.eventInfo(
				EventConstants.SOURCE.DISCOVERY,
				new DiscoveryItemUpdateStartedEvent(discoveryItemEventInfo)
			);

			// This is not transaction but we want DI ui to update itself
			hypervDiscoveryItemService.setStatus(di, StateInfo.STATUS.UPDATING);
			// The failure path repeats this call with the two flags swapped and with an alert
			// attached.
			changeStateForDIsInTenant(di, true, false, null);

			// Tied to the started event, so progress reported here follows that event.
			ProgressListener pl = getProgressListener(event, di);

			alerter.l7info("hyperv.refresh.discovery.item.operation.proxy.transporter.info", HypervUtils.getProxyTransporter(gr, di));
			// Connects to the address stored on the item; a host or cluster node connection for
			// each cluster member is made later in discoverHostContents.
			HypervService hypervService = HypervUtils.createHypervService(gr, di, di.getHost());

			// Only new items are auto-configured; an existing item whose host cannot be reached
			// fails at the next remote call and is classified by handleFailure.
			if (isNew) {
				// The probe treats any error, including bad credentials, as unreachable, so
				// configuration is attempted in that case too.
				boolean canConnect = canConnectToHypervHost(di, di.getHost(), hypervService);
				if (!canConnect) {
					// Uploads and runs WinRM configuration scripts over SMB; afterwards the old
					// connection is replaced by a new one.
					configureHypervHost(di, di.getHost());
					// As host was configured need to re-create Hyper-V service, to have new connection
					hypervService = HypervUtils.createHypervService(gr, di, di.getHost());
				}
			}

			// Used twice: cluster items without cluster info are rejected, and standalone hosts
			// with cluster info get a one-time warning after success.
			boolean hasClusterInfo = HypervUtils.hasClusterInfo(hypervService);
			alerter.l7info(
				Options.prefixedBy(di),
				"hyperv.services.discovery.cluster.info",
				hasClusterInfo
			);

			// Both version checks below read this string; only versions within the supported range
			// proceed without confirmation.
			String hypervVersion = hypervService.getHypervHostService().getHypervVersion().getVersionString();
			// lower then minimum supported version, we ignore confirmToProceed in this case and refresh as before
			if (HypervUtils.isBelowMinimumSupportedHypervVersion(hypervVersion)) {
				// A version below the minimum fails even for confirmed items.
				throw new WrongHypervHostVersionException();
			}
			// Above the maximum blocks only new, unconfirmed items; existing or confirmed items
			// continue. handleFailure turns the exception into a confirm-to-proceed alert with the
			// NEW_VERSION reason.
			boolean isAboveMaximumSupportHypervVersion = HypervUtils.isAboveMaximumSupportHypervVersion(hypervVersion);
			// from minimum support version up to maximum supported
			if (isAboveMaximumSupportHypervVersion && isNew && !di.getConfirmed()) {
				throw new AboveSupportedHypervHostVersionException();
			}
			// refresh and confirm exit if run from web app, or just reset flag in other cases
			if (di.getConfirmToProceed()) {
				// Reached only after the version checks pass, so a confirmation prompt left from
				// an earlier run is cleared here.
				hypervDiscoveryItemService.setConfirmToProceed(di, false, null);
			}

			// Checked before uniqueness so a cluster item pointing at a standalone host fails with
			// its own alarm.
			if (isClusterMode && !hasClusterInfo) {
				throw new HypervHostHasNoClusterInfoException();
			}

			// Runs before any discovery so a duplicate or changed host leaves no inventory written
			// in this run.
			checkUniqueness(di, isNew, isClusterMode, hypervService);

			HypervCluster cluster = null;

			// The discovered cluster is passed to host discovery and post-processing; it stays
			// null for standalone hosts, which selects the single-host path in discoverHosts.
			if (isClusterMode) {
				cluster = clusterService.discover(
					new ClusterDiscoveryRequest(di, hypervService, HypervUtils.getCluster(hypervService), startDate)
				);
			}

			pl.report(10);

			// Host discovery reports through a child listener mapped onto 10–90 of this run's
			// progress.
			discoverHosts(di, isNew, cluster, hypervService, startDate, pl.withSpan(10, 90));

			pl.report(90);

			// Runs after all hosts are discovered and receives the run's start time, so it sees
			// every update stamped in this run.
			Map<HasTypeId, Set<Long>> plannedForRemoval =
				markInventoryItemsOperation.run(di, hypervService, startDate);

			// Just run ICT for all in order to run proper command after Hyperv Discovery
			try {
				// Runs synchronously; its failure is only logged and does not fail the refresh.
				ictService.runIctOnAllJobs(
					RunIctOnAllJobsRequest.sync(IctService.REASON.AFTER_HYPERVISOR_DISCOVERY, CommonConstants.HvType.HYPERV)
				);
			} catch (Throwable t) {
				alerter.error(t);
			}

			// Errors are logged inside, so removal problems never fail the refresh.
			removeInaccessibleItems(di, plannedForRemoval);

			// Receives the same removal map after the filter and removal operations have processed
			// it, and uses its host id set.
			if (isClusterMode) {
				postClusterDiscoveryProcessing(di, startDate, cluster, plannedForRemoval);
			}
			pl.report(100);

			// Setting state OK result in removing obsolete alarms (no push) and we have
			// to clear DI from our alarms, that may be outdated
			di = hypervDiscoveryItemService.setState(
				di,
				Stateful.STATE.OK,
				false,
				HypervHostHasClusterInfoAlarm.class,
				EventError321.class,
				EventError368.class
			);
			// A standalone host that reports cluster info gets the warning once; the persisted
			// flag stops it repeating on later refreshes. In every other case the alarm is cleared
			// and the flag reset, so the warning can appear again if the host later joins a
			// cluster.
			if (!isClusterMode && hasClusterInfo) {
				if (!di.getHostBelongsToClusterAlarmShowed()) {
					alerter.alarmWarning(EventConstants.SOURCE.DISCOVERY, new HypervHostHasClusterInfoAlarm(di));
					hypervDiscoveryItemService.setHostBelongsToClusterAlarmShowed(di, true);
				}
			} else {
				//showed but does not belong to a cluster any more
				alerter.clearAlarmsForItem(di, HypervHostHasClusterInfoAlarm.class);
				hypervDiscoveryItemService.setHostBelongsToClusterAlarmShowed(di, false);
			}

			// Duration in whole seconds; start and finish 125 seconds apart give 125.
			DateTime finishDate       = DatetimeUtils.getCurrentDatetime();
			alerter.eventInfo(
				EventConstants.SOURCE.DISCOVERY,
				new DiscoveryItemUpdatedEvent(
					discoveryItemEventInfo, Seconds.secondsBetween(startDate, finishDate).getSeconds(), di, isNew
				)
			);
			// Tenant inventory is refreshed only after a successful run.
			refreshTenantInventory(di);
		} catch (Throwable t) {
			// Each reporting step below is guarded separately, so a failure in one does not skip
			// the others.
			alerter.error(t);

			alerter.eventInfo(
				EventConstants.SOURCE.DISCOVERY,
				new DiscoveryItemUpdateFailedEvent(
					discoveryItemEventInfo,
					Seconds.secondsBetween(startDate, DatetimeUtils.getCurrentDatetime()).getSeconds(),
					di,
					isNew
				)
			);

			try {
				// Classifies the root cause into a specific alarm or alert, may set
				// confirm-to-proceed, and removes contents of a new item.
				handleFailure(di, preferredErrorTarget, t, isClusterMode);
			} catch (Throwable t1) {
				alerter.error(t1);
			}

			try {
				// The item is marked INACCESSIBLE whatever handleFailure reported.
				hypervDiscoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE, false);
				Alert alert = new Alert(
					0L,
					Lang.get("notification.mt80.title", di.getName(), getDiTypeName(isClusterMode)),
					Lang.get("notification.mt80.text", di.getName(), getDiTypeName(isClusterMode))
				);
				// Tenant items receive an alert naming the item and its type.
				changeStateForDIsInTenant(di, false, true, alert);
			} catch (Throwable t1) {
				alerter.error(t1);
			}
		}
	}

	/**
	 * Finishes a cluster refresh: the item's host becomes the cluster FQDN, and each cluster host
	 * that this run did not update and that is still present is split off into its own confirmed
	 * HOST discovery item. The new item reuses the cluster item's credentials, port and
	 * HTTPS-listener flag, and the host is moved to it.
	 */
	private void postClusterDiscoveryProcessing(
		HypervDiscoveryItem di,
		DateTime timestamp,
		HypervCluster cluster,
		Map<HasTypeId, Set<Long>> plannedForRemoval
	) throws HypervDiscoveryServiceException {
		hypervDiscoveryItemService.setHost(di, cluster.getFqdn());
		// create DI for each host
		List<HypervHost> hosts = hostService.getByCluster(cluster);
		// A host is skipped if its updated time is at or after the run timestamp, if its id is
		// planned for removal, or if it is marked not found. Example: run start 12:00, host
		// updated 12:03 gives a compare result ≤ 0 and it is skipped; updated 11:50 passes this
		// test.
		for (HypervHost host : hosts) {
			// filter hosts not needing discovery
			if (host.getUpdated() != null
				&& timestamp.compareTo(host.getUpdated()) <= 0
				|| plannedForRemoval.get(HypervConstants.TYPE.HYPERV_HOST).contains(host.getId())
				|| host.getCondition().isNotFound()) {
				continue;
			}
			CreateHypervDiscoveryItemRequest request = new CreateHypervDiscoveryItemRequest()
				.setName(host.getName())
				.setType(HypervDiscoveryItem.TYPE.HOST)
				.setHost(host.getHostname())
				.setUsername(di.getUsername())
				.setPassword(di.getPassword())
				.setPort(di.getPort())
				.setSkipHttpsListenerConfig( di.getSkipHttpsListenerConfig() );
			// Marked confirmed so its first refresh does not stop at the new-item version or
			// physical-agent confirmation checks.
			HypervDiscoveryItem hostDi = manageDiscoveryItemOperation.create(request);
			hostDi.setConfirmed(true);
			gr.save(hostDi);
			// The new item starts in OK state without going through a refresh.
			hypervDiscoveryItemService.setState(hostDi, Stateful.STATE.OK, false);
			// Detached from the cluster and attached to the new item, so later cluster refreshes
			// no longer treat it as a member.
			host
				.setCluster(null)
				.setDiscoveryItem(hostDi);
			gr.save(host);
		}
	}

	/**
	 * For a cluster, lists the member nodes and discovers each in its own task, at most
	 * hostThreadCount at a time, collecting failures to decide what to rethrow. For a standalone
	 * host, discovers the item's host directly on this thread with the combined thread budget.
	 */
	private void discoverHosts(
		HypervDiscoveryItem di,
		boolean isNew,
		HypervCluster cluster,
		HypervService hypervService,
		DateTime timestamp,
		ProgressListener pl
	) throws Throwable {
		Integer hostThreadCount = settingsService.getIntegerValue("system.hyperv.discovery.host.thread.count");
		Integer vmThreadCount = settingsService.getIntegerValue("system.hyperv.discovery.vm.thread.count");

		if (cluster != null) {
			HypervClusterService hypervClusterService = new HypervClusterService(hypervService.getConnection());
			List<MSCluster_Node> clusterNodes = hypervClusterService.listClusterNode();

			// Single-element arrays give the lambdas shared mutable state; the counter is atomic
			// and the stored exception is guarded by synchronizing on its array.
			final AtomicInteger[] failed = new AtomicInteger[] {new AtomicInteger(0)};
			final Throwable[] firstFoundException = new Throwable[] {null};

			// Sized by node count; each node's child listener reports 0–100 and the aggregate is
			// forwarded to pl, which already spans 10–90 of the run.
			AggregateProgressListener aggregateProgressListener = new AggregateProgressListener(clusterNodes.size());
			// A permit is taken before queueing and released in the task's finally, so no more
			// than hostThreadCount node discoveries run at once.
			Semaphore hostDiscoverySemaphore = new Semaphore(hostThreadCount);

			alerter.l7info(
				Options.prefixedBy(di),
				"hyperv.services.discovery.cluster.members",
				clusterNodes.size(),
				StringUtils.join(clusterNodes.stream().map(CIM_ComputerSystem::getName).collect(Collectors.toList()),",")
			);

			// Need to display warning about unsupported version for existing clusters
			checkAndDisplayUnSupportedVersionProtectionAlarms(di, cluster);
			//remove host discovery failure alarms left from a previous run
			alerter.clearAlarmsForItem(di, EventError368.class);
			for (MSCluster_Node node : clusterNodes) {
				// Blocks the loop while all permits are in use, throttling how fast tasks are
				// queued.
				hostDiscoverySemaphore.acquire();
				String taskName = Lang.get("hyperv.services.discovery.host.parallel.task", node.getName());

				taskExecutorService.queue(taskName, BasicAccountInfo.create(), factory -> {
					try {
						// Node names are resolved against the cluster FQDN to get the address to
						// connect to.
						String hostname = HypervUtils.resolveHostName(cluster.getFqdn(), node.getName());

						ProgressListener childProgressListener = ProgressListener.create(0, 100, progress -> {
							pl.report(aggregateProgressListener.getCurrentProgress());
						});

						aggregateProgressListener.addListener(childProgressListener);

						try {
							// Each node gets its own connection and connectivity check inside
							// discoverHostContents.
							discoverHostContents(di, cluster, timestamp, childProgressListener, hostname, vmThreadCount);
						} catch (Throwable t) {
							alerter.error(t);
							Throwable rootCause = Utils.getRootCause(t);
							failed[0].incrementAndGet();
							boolean skipAlarm = false;
							// Decides which failure is kept for rethrowing. A
							// physical-agent-cannot-be-upgraded root cause replaces anything but
							// another of its kind. A transporter confirmation is stored if nothing
							// special is stored; if a confirmation is already stored, its host
							// count is raised instead. Any other failure is stored only if nothing
							// is stored yet, or replaces an ordinary stored failure when the
							// failing node is the item's own host.
							synchronized (firstFoundException) {
								boolean physicalAgentCannotBeUpgraded = false;
								boolean transporterConfirmation       = false;
								if (firstFoundException[0] != null) {
									physicalAgentCannotBeUpgraded = firstFoundException[0] instanceof
										PhysicalAgentCannotBeUpgradedException;
									transporterConfirmation = firstFoundException[0] instanceof
										TransporterConfirmationException;
								}
								if (rootCause instanceof PhysicalAgentCannotBeUpgradedException) {
									if (!physicalAgentCannotBeUpgraded) {
										firstFoundException[0] = rootCause;
										physicalAgentCannotBeUpgraded = true;
									}
								} else if (rootCause instanceof TransporterConfirmationException) {
									// Example: two nodes needing confirmation leave one stored
									// exception whose host count was raised once; a stored
									// physical-agent failure keeps precedence and is not replaced.
									if (!physicalAgentCannotBeUpgraded) {
										if (!transporterConfirmation) {
											firstFoundException[0] = rootCause;
										} else {
											((TransporterConfirmationException)firstFoundException[0]).increaseHostCount();
										}
									}
									transporterConfirmation = true;
								}
								else if (firstFoundException[0] == null) {
									firstFoundException[0] = t;
								}
								else if (!physicalAgentCannotBeUpgraded && !transporterConfirmation &&
								         hostname.equalsIgnoreCase(di.getHost())) {
									firstFoundException[0] = t;
								}
								// The flags cover both the current failure and the stored one, so
								// once a special exception is stored, later ordinary node failures
								// also skip the per-node alarm.
								skipAlarm = physicalAgentCannotBeUpgraded || transporterConfirmation;
							}
							if (!skipAlarm) {
								// Per-node failure alarm naming the node and cluster; alarms of
								// this type from earlier runs were cleared before the loop.
								AbstractEvent alarm = new EventError368(di, node.getName(), cluster.getName());
								alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
								try {
									// The host is marked inaccessible only on an exact single
									// match by name; zero or several matches are logged and
									// skipped.
									List<HypervHost> candidates = hostService.getByClusterAndHostName(cluster, hostname);
									if (candidates.size() == 1) {
										hostService.markInaccessible(candidates.get(0), timestamp);
									} else {
										alerter.l7info(
											Options.prefixedBy(di),
											"hyperv.services.discovery.host.discovery.problem.skip",
											hostname,
											candidates.size()
										);
									}
								} catch (HypervDiscoveryServiceException e) {
									// silently drop all errors during marking inaccessible
									alerter.error(e);
								}
							}
						}
					} finally {
						// Released even when the task fails, so the final wait below cannot hang
						// on a failed node.
						hostDiscoverySemaphore.release();
					}
				});
			}

			// Taking every permit waits until all queued tasks have released theirs; the permits
			// are then returned. Example: with four permits and two tasks still running, this
			// blocks until both finish.
			hostDiscoverySemaphore.acquire(hostThreadCount);
			hostDiscoverySemaphore.release(hostThreadCount);

			// A new cluster whose every node failed fails as a whole. Example: three nodes and
			// three failures on a new item rethrow the stored exception; two failures out of three
			// only leave node alarms.
			if ( isNew
				&& (failed[0].get() == clusterNodes.size())
				&& (firstFoundException[0] != null) ) {
				// All failed, so just propagate exception back to caller, in case of refresh we ignore
				// this behavior.
				throw firstFoundException[0];
			}
			else if (firstFoundException[0] != null) {
				// For existing items these two kinds are still rethrown, so confirmation and
				// upgrade prompts reach handleFailure.
				if ( (firstFoundException[0] instanceof PhysicalAgentCannotBeUpgradedException) ||
				     (firstFoundException[0] instanceof TransporterConfirmationException) ) {
					// it is very important to propagate this exceptions up immediately
					throw firstFoundException[0];
				}
			}
		} else {
			// Without node-level parallelism the whole budget goes to VMs. Example: host count 2
			// and VM count 4 give 8 VM threads.
			int discoveryThreadCount = vmThreadCount * hostThreadCount;
			discoverHostContents(di, null, timestamp, pl, di.getHost(), discoveryThreadCount);
		}
	}

	/**
	 * Discovers one host over its own connection: host record, networks, VMs, paths, then
	 * transporter setup, reporting 10, 15, 15–80, 80, 90–99 and 100. Cluster nodes are probed and
	 * configured here when unreachable; standalone hosts had that done in doRefresh.
	 */
	private void discoverHostContents(
		HypervDiscoveryItem di,
		HypervCluster cluster,
		DateTime timestamp,
		ProgressListener pl,
		String hostname,
		Integer discoveryThreadCount
	) throws Exception {
		// Each call opens its own service, so parallel node tasks never share a connection.
		HypervService hypervService = HypervUtils.createHypervService(gr, di, hostname);

		if (cluster != null) {
			// we should check connectivity for cluster host, may be it can not be reached
			// in DI processing it will be installed in any case, so skip it
			boolean canConnect = canConnectToHypervHost(di, hostname, hypervService);

			if (!canConnect) {
				configureHypervHost(di, hostname);
				// As host was configured need to re-create Hyper-V service, to have new connection
				hypervService = HypervUtils.createHypervService(gr, di, hostname);
			}
		}

		// The context starts without a host; it is set once discoverHost returns, because network
		// and VM discovery read it.
		RefreshContext context = new RefreshContext(di, cluster, null, hypervService, timestamp);
		HypervHost hypervHost = discoverHost(context);
		context.setHost(hypervHost);

		pl.report(10);
		// 10 - 15
		discoverNetworks(context);

		pl.report(15);
		// 15 - 80
		discoverVms(pl.withSpan(15, 80), discoveryThreadCount, context);

		pl.report(80);
		// Runs after VM discovery; each path refresh failure is logged on its own.
		refreshPaths(hypervHost);

		pl.report(90);
		// An existing transporter first gets its address synced with the host's current name or
		// IP.
		TransporterHost transporterHost =
			hypervTransporterHostService.getTransporterOnHypervHost(hypervHost);
		if (transporterHost != null) {
			updateTransporterAddressesFromHost(hypervHost, transporterHost);
		}

		// 90 - 99
		configureTransporter(hypervHost, di, pl.withSpan(90, 99));

		pl.report(100);
		// Version protection alarms are raised per host for standalone hosts and for nodes of an
		// unsupported cluster; supported clusters were checked once in discoverHosts.
		if (cluster == null || cluster.isUnsupported()) {
			checkAndDisplayUnSupportedVersionProtectionAlarms(di, hypervHost);
		}
	}

	/**
	 * Refreshes each path independently; one failure does not stop the rest.
	 */
	private void refreshPaths(HypervHost host) throws HypervDiscoveryServiceException {
		List<Path> paths = pathService.getByHost(host);
		for (Path path : paths) {
			try {
				pathService.refresh(path);
			} catch (Throwable t) {
				alerter.error(t);
			}
		}
	}

	/**
	 * Classifies the failure by its root cause and reports it. The first matching check in the
	 * chain sets one flag; the DifferentHypervHost check runs separately. Confirm-to-proceed
	 * causes are always attached to the item and set the confirm flag with their reason. Other
	 * causes go wherever the request prefers. A new item's discovered contents are removed.
	 */
	private void handleFailure(
		HypervDiscoveryItem di,
		final AbstractRequest.ERROR_TARGET preferredErrorTarget,
		Throwable originalException,
		boolean isClusterMode
	) {
		boolean isDuplicate    = false;
		boolean isDifferent    = false;
		boolean isWrongVersion = false;
		boolean isInvalidLogin = false;
		boolean isAccessDenied = false;
		boolean isAboveSupportedHypervHostVersion = false;
		boolean isNoClusterInfo  = false;
		boolean isCannotConnectToNetworkShare =  false;
		boolean isTransporterConfirmation = false;
		boolean isPhysicalAgentCannotBeUpgraded = false;

		HypervDiscoveryItem existingDi = null;
		String             sharePath   = null;
		int                hostCount   = 0;
		CommonConstants.CONFIRM_REASON confirmReason  = null;
		boolean    hasChanges         = di.getStateInfo().getChangeStatus().hasChanges();
		boolean    isNew              = di.getStateInfo().getChangeStatus().createIsPending();

		// Root cause, so a cause wrapped by the service layers, such as a version error from the
		// configuration script, is still recognised.
		Throwable rootCause = Utils.getRootCause(originalException);

		// Order matters where tests overlap: SMB access-denied is checked before the
		// not-authorized tests, so a cause matching both counts as access denied.
		if (rootCause instanceof WrongHypervHostVersionException) {
			isWrongVersion = true;
		}
		else if (rootCause instanceof AboveSupportedHypervHostVersionException) {
			isAboveSupportedHypervHostVersion = true;
			confirmReason = CommonConstants.CONFIRM_REASON.NEW_VERSION;
		}
		else if (SmbUtils.isAccessDeniedException(rootCause)) {
			isAccessDenied = true;
		}
		else if (HypervUtils.isNotAuthorizedException(rootCause) ||
		         SmbUtils.isNotAuthorizedException(rootCause)) {
			isInvalidLogin = true;
		}
		else if (rootCause instanceof DuplicateHypervHostException) {
			isDuplicate = true;
			existingDi  = ((DuplicateHypervHostException)rootCause).getExistingDi();
		}
		else if (rootCause instanceof HypervHostHasNoClusterInfoException) {
			isNoClusterInfo = true;
		}
		else if (rootCause instanceof CannotConnectToNetworkShareException){
			isCannotConnectToNetworkShare = true;
			sharePath                     = ((CannotConnectToNetworkShareException)rootCause).getSharePath();
		}
		else if (rootCause instanceof TransporterConfirmationException) {
			isTransporterConfirmation = true;
			hostCount                 = ((TransporterConfirmationException)rootCause).getHostCount();
			confirmReason             = ((TransporterConfirmationException)rootCause).getConfirmReason();
		}
		else if (rootCause instanceof PhysicalAgentCannotBeUpgradedException) {
			isPhysicalAgentCannotBeUpgraded = true;
		}
		// Only existing items report a changed host; on a new item this cause falls through to the
		// generic error.
		if (!isNew && rootCause instanceof DifferentHypervHostException) {
			isDifferent = true;
		}

		String typeName = getDiTypeName(isClusterMode);

		AbstractEvent alarm;
		boolean       preserveTitle = false;  // Set to 'true' for events that keep their own alarm title

		// At most one branch applies; connection errors are recognised here only when no earlier
		// flag matched, and anything unrecognised becomes EventError63 with the root cause
		// description.
		if (isWrongVersion) {
			alarm = new HypervVersionNotSupportedAlarm(di, typeName);
		} else if (isAboveSupportedHypervHostVersion) {
			alarm = new HypervConfirmToProceedAlarm(di, typeName);
		} else if (isAccessDenied) {
			alarm = new HypervAccessDeniedAlarm(di, typeName);
		} else if (isInvalidLogin) {
			alarm = new HypervInvalidLoginAlarm(di, typeName);
		} else if (isDifferent) {
			alarm = new HypervCannotEditParametersAlarm(di, typeName);
		} else if (isDuplicate) {
			alarm = new EventError64(di, typeName, existingDi);
		} else if (isNoClusterInfo) {
			alarm = new HypervHostHasNoClusterInfoAlarm(di, typeName);
		} else if (isCannotConnectToNetworkShare) {
			alarm = new HypervCannotConnectToNetworkShareAlarm(di, typeName, sharePath);
		} else if (Utils.isConnectionException(rootCause)) {
			alarm = new HypervCannotConnectAlarm(di, typeName);
		} else if (isTransporterConfirmation) {
			alarm = new TransporterConfirmationAlarm(di, confirmReason, hostCount);
			// These two alarms keep their own titles instead of the add/edit/refresh title.
			preserveTitle = true;
		} else if (isPhysicalAgentCannotBeUpgraded) {
			alarm = new HypervPhysicalAgentCannotBeUpgradedAlarm(di);
			preserveTitle = true;
		} else {
			alarm = new EventError63(di, typeName, Utils.getDescription(rootCause));
		}

		try {
			// The version and transporter confirmation cases are attached to the item even when an
			// alarm was preferred.
			boolean isConfirmToProceed = isAboveSupportedHypervHostVersion || isTransporterConfirmation;
			if (!preferredErrorTarget.isAlarm() || isConfirmToProceed) {
				String title = alarm.getTitle();
				if (!preserveTitle) {
					// Same title rule as in run: add for a pending create, edit for pending
					// changes, otherwise refresh.
					title = Lang.get(
						isNew ?
							"hyperv.event.di.cannot.add.title" :
							hasChanges ?
								"hyperv.event.di.cannot.edit.title" :
								"hyperv.event.di.cannot.refresh.title",
						new Object[]{typeName}
					);
				}
				hypervisorDiscoveryService
					.attachAlert(di, new Alert(0L, title, alarm.getDescription()));
			} else {
				alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
			}

			if (isConfirmToProceed) {
				// Stores the reason (NEW_VERSION or the transporter's reason); doRefresh clears
				// the flag once version checks pass.
				hypervDiscoveryItemService.setConfirmToProceed(di, true, confirmReason);
			}

			// Partially discovered contents of a failed new item are removed.
			if (isNew) {
				removeDiscoveryItemOperation.removeDiscoveryItemContents(di);
			}
		} catch (Exception e) {
			// Reporting failures are logged only; doRefresh still marks the item inaccessible.
			alerter.error(e);
		}
	}

	/**
	 * Probes the host by reading its Hyper-V version; any throwable, including authentication or
	 * TLS errors, yields false rather than propagating.
	 */
	private boolean canConnectToHypervHost(HypervDiscoveryItem di, String host, HypervService hypervService) {
		try {
			alerter.l7info(
				Options.prefixedBy(di),
				"hyperv.services.discovery.check.host",
				host, di.getPort()
			);
			hypervService.getHypervHostService().getHypervVersion();
			return true;
		} catch (Throwable t) {
			// Error could be ignored.
			return false;
		}
	}
	/**
	 * Ensures a universal transporter on the Hyper-V host. With none registered it detects what is
	 * installed. An unconfirmed physical agent raises a confirmation request, and one tied to the
	 * master tenant cannot be upgraded. It then deploys a new transporter, registers a found one,
	 * or updates a registered one. If a failure occurs after creation, the transporter made by
	 * this call is removed, and destroyed too if it was deployed; the failure is then wrapped and
	 * rethrown.
	 */
	private void configureTransporter(HypervHost hypervHost, HypervDiscoveryItem di, ProgressListener pl) throws Exception {
		TransporterHost transporterHost = null;
		boolean transporterWasCreated   = false;
		boolean transporterWasDeployed  = false;
		boolean runDeploy               = false;
		boolean physicalAgentDetected   = false;
		// Read in a read transaction on a reattached host.
		String  host                    = getHostNameOrIp(hypervHost);
		LockResult deployLock           = null;

		try {
			alerter.l7info(
				Options.prefixedBy(hypervHost),
				"hyperv.services.discovery.setup.transporter",
				host
			);
			transporterHost = hypervTransporterHostService.getTransporterOnHypervHost(hypervHost);
			TransporterHost proxyTransporter = HypervUtils.getProxyTransporter(gr, di);
			if (transporterHost == null) {
				try {
					// Keyed on the item's host; if the lock cannot be taken, detection continues
					// unlocked and finally skips the unlock.
					deployLock = lockHostForTransporterDetectionOrDeployment(di.getHost());
				}
				catch (Throwable t) {
					// if for some reason could not obtain lock then just log it and continue processing
					alerter.l7info(
						Options.prefixedBy(hypervHost),
						"hyperv.services.discovery.setup.transporter.skip"
					);
				}
				// Looks up the transporter key with the item's credentials, through the proxy
				// transporter if one is configured.
				DetectTransporterKeyOnHostResponse detectTransporterKeyOnHostResponse =
					transporterService.detectTransporterKeyOnHost(
						new DetectTransporterKeyOnHostRequest()
							.setType(TransporterHost.TYPE.PHYSICAL)
							.setTargetOs(DetectTransporterKeyOnHostRequest.TARGET_OS.WINDOWS)
							.setHost(host)
							.setProxyTransporterHost(proxyTransporter)
							.setEntranceCredentials(new UsernamePasswordCredentials(di.getUsername(), di.getPassword()))
					);
				boolean isNewDi = di.getStateInfo().getChangeStatus().createIsPending();
				DetectTransporterOnHostRequest detectTransporterOnHostRequest = new DetectTransporterOnHostRequest(host, detectTransporterKeyOnHostResponse.getKey(), proxyTransporter);
				// New items use quick detection.
				detectTransporterOnHostRequest.setQuickDetection(isNewDi);

				DetectTransporterOnHostResponse detectionResponse = transporterService.detectTransporterOnHost(detectTransporterOnHostRequest);
				// Deployment is needed only when nothing is installed; a physical agent is
				// recognised from the reported version.
				runDeploy             = !detectionResponse.isPresentOnHost();
				physicalAgentDetected = DeployUtils.isPhysicalTransporter(detectionResponse.getVersion());

				if (detectionResponse.isPresentOnHost()) {
					transporterHost = detectionResponse.getTransporterHost();
					if (physicalAgentDetected) {
						// In a non-master tenant, a physical agent whose machine is linked to the
						// master tenant stops the setup.
						if (!MultitenancyInfoService.isMasterTenant() && transporterHost != null &&
							transporterHost.getPhysicalDeploymentInfo() != null &&
							transporterHost.getPhysicalDeploymentInfo().getPhysicalMachine().getMasterTenantVid() != null) {
							//Physical agent which has a direct linking to the Master tenant cannot be upgraded
							//to universal
							throw new PhysicalAgentCannotBeUpgradedException();
						}
						// Unconfirmed items stop here; discoverHosts keeps this exception with
						// priority and handleFailure turns it into a confirmation alert with the
						// host count.
						if (!di.getConfirmed()) {
							throw new TransporterConfirmationException(CommonConstants.CONFIRM_REASON.UPGRADE_PHYSICAL_AGENT_TO_TRANSPORTER);
						}
					}
					else if (transporterHost != null &&
					         transporterHost.getType() != TransporterHost.TYPE.UNIVERSAL) {
						// A found non-physical transporter of another type is switched to
						// UNIVERSAL; being non-null it then takes the update branch below.
						transporterHostService.changeType(transporterHost, TransporterHost.TYPE.UNIVERSAL);
					}
				}
			}
			// Still null means either nothing is installed (deploy) or something is installed but
			// not registered (add).
			if (transporterHost == null) {
				if (runDeploy) {
					DeployUniversalTransporterRequest
						deployRequest = constructUniversalTransporterRequest(hypervHost, host);
					EditTransporterResponse response = universalTransporterService.deploy(deployRequest);
					transporterHost = response.getTransporterHost();
					// Flagged right after creation so any later failure triggers removal in the
					// catch below.
					transporterWasCreated = true;

					alerter.l7info(
						Options.prefixedBy(hypervHost),
						"universal.services.discovery.deploy.transporter",
						host
					);
					DiscoverTransporterRequest discoverTransporterRequest =
						new DiscoverTransporterRequest()
							.setTransporterHost(transporterHost)
							.setProxyTransporterHost(proxyTransporter)
							.setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.NONE);
					// Reattached after deploying so the state check reads what deployment wrote;
					// any state other than OK fails the setup and the new transporter is
					// destroyed.
					transporterService.deployAndDiscover(discoverTransporterRequest);
					transporterWasDeployed = true;
					transporterHost        = gr.reattach(transporterHost);
					if (!transporterHost.getState().equals(Stateful.STATE.OK)) {
						throw new TransporterServiceException(
							Lang.get("universal.services.discovery.deploy.transporter.inaccessible")
						);
					}
				}
				else {
					AddUniversalTransporterRequest addUniversalTransporterRequest
						= constructAddUniversalTransporterRequest(hypervHost, host);
					// Capability settings from the item are copied only when a physical agent is
					// being taken over.
					if (physicalAgentDetected) {
						addUniversalTransporterRequest
							.setAllowRepositoryManagementCapability(di.getAllowRepositoryManagementCapability())
							.setAllowVmwarevSphereCapability(di.getAllowVmwarevsphereCapability());
					}
					EditTransporterResponse response
						= universalTransporterService.add(addUniversalTransporterRequest);
					transporterHost       = response.getTransporterHost();
					transporterWasCreated = true;

					// Physical agents are upgraded under a transporter lock; other installs get
					// the key injected and are upgraded if outdated.
					if (physicalAgentDetected) {
						upgradePhysicalAgentToUniversalTransporter(pl, transporterHost, proxyTransporter);
					}
					else {
						DiscoverTransporterRequest discoverTransporterRequest = new DiscoverTransporterRequest()
							.setTransporterHost(transporterHost)
							.setProxyTransporterHost(proxyTransporter)
							.setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.MUST_UPGRADE_OUTDATED);
						transporterService.injectKeyAndDiscover(discoverTransporterRequest);
					}
				}
			}
			else {
				// Failures while updating a registered transporter are logged and swallowed, so
				// they do not fail host discovery; lock failures also log a skip warning.
				try {
					physicalAgentDetected = DeployUtils.isPhysicalTransporter(transporterHost.getRuntimeInfo().getVersion());
					UpdateUniversalTransporterRequest request
						= createUpdateUniversalTransporterRequest(hypervHost, host, transporterHost, proxyTransporter);
					if (physicalAgentDetected) {
						request
							.setAllowRepositoryManagementCapability(di.getAllowRepositoryManagementCapability())
							.setAllowVmwarevSphereCapability(di.getAllowVmwarevsphereCapability());
					}
					EditTransporterResponse response = universalTransporterService.update(request);
					transporterHost = response.getTransporterHost();
					if (physicalAgentDetected) {
						upgradePhysicalAgentToUniversalTransporter(pl, transporterHost, proxyTransporter);
					}
				} catch (Exception e) {
					alerter.error(e);
					Throwable cause = ExceptionUtils.getRootCause(e);
					if (cause instanceof LockServiceException) {
						// TODO: this could be error ? - DI may be updated successfully despite the agent is
						// deploying by somebody else or agent is deleted and deploy is pending
						alerter.l7warn(
							Options.prefixedBy(hypervHost),
							"hyperv.services.discovery.setup.transporter.skip"
						);
					}
				}
			}
		} catch (Throwable t) {
			// Example: an add that succeeds followed by a failed upgrade removes the record
			// without destroy; a deploy whose transporter is not OK removes and destroys it.
			// Removal errors are ignored so the original failure is what is thrown.
			if (transporterWasCreated) {
				try {
					transporterService.remove(
						new RemoveTransporterRequest()
							.setInstance(transporterHost)
							.setDestroy(transporterWasDeployed)
							.setDestroyDeployIsPending(false)
					);
				} catch (TransporterServiceException ex) {
					// nothing we can do
				}
			}

			throw new HypervDiscoveryServiceException(t);
		} finally {
			// Released only if detection actually obtained the host lock.
			if (deployLock != null) {
				lockService.unlock(deployLock);
			}
		}
	}

	/**
	 * Takes an exclusive upgrade lock on the transporter and upgrades the physical agent in place.
	 * Any result other than SUCCEEDED fails; on success it rediscovers without upgrading and
	 * raises warning EventError338 on the transporter. The lock is released in finally.
	 */
	private void upgradePhysicalAgentToUniversalTransporter(
		ProgressListener        pl,
		TransporterHost         transporterHost,
		TransporterHost         proxyTransporter
	) throws Exception {
		LockResult lock  = null;
		try {
			lock = lockService.lock(LockRequest.exclusive(
				transporterHost,
				LockOwner.create("hyperv.services.discovery.item.lock.discovery"),
				true,
				LockingConstants.LOCK_REASON.UPGRADE_TRANSPORTER
			));

			// Checked before any upgrade step runs.
			LockUtils.assertLocked(lock);

			UpgradeTransporterRequest upgradeRequest = new UpgradeTransporterRequest()
				.setTransporterHost(transporterHost)
				.setProgressListener(pl)
				.setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.MUST_UPGRADE_OUTDATED)
				.setProxyTransporterHost(proxyTransporter);

			UpgradeTransporterResponse upgradeResponse
				= universalTransporterServiceIntegration.upgrade(upgradeRequest);
			// Any result other than SUCCEEDED fails, which lets configureTransporter's cleanup
			// remove the newly added record.
			if (!upgradeResponse.getResult().equals(UpgradeTransporterResponse.RESULT.SUCCEEDED)) {
				throw new TransporterServiceException(
					Lang.get("universal.services.discovery.upgrade.agent.failed")
				);
			}

			DiscoverTransporterRequest discoverRequest = new DiscoverTransporterRequest()
				.setTransporterHost(transporterHost)
				.setProxyTransporterHost(proxyTransporter)
				.setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.NONE);
			transporterService.discover(discoverRequest);
			alerter.alarmWarning(EventConstants.SOURCE.TRANSPORTER,new EventError338(transporterHost));
		} finally {
			if (lock != null)lockService.unlock(lock);
		}
	}

	/**
	 * Binds the deploy request to the Hyper-V host and its address, named after the host, with the
	 * shared defaults.
	 */
	private DeployUniversalTransporterRequest constructUniversalTransporterRequest(
		HypervHost hypervHost,
		String host) {
		DeployUniversalTransporterRequest request = new DeployUniversalTransporterRequest();
		request.setHypervHost(hypervHost).setHost(host).setName(hypervHost.getName());
		fillDefaultData(request);
		return request;
	}

	private AddUniversalTransporterRequest constructAddUniversalTransporterRequest(
		HypervHost hypervHost,
		String host) {
		AddUniversalTransporterRequest request = new AddUniversalTransporterRequest();
		request.setHypervHost(hypervHost).setHost(host).setName(hypervHost.getName());
		fillDefaultData(request);
		return request;
	}

	/**
	 * Shared defaults for deploy and add requests: ports, data port range and load factor from the
	 * common constants, and a description containing the branded application name. Modification is
	 * prevented, the transporter is neither firewalled nor local, and logging is automatic.
	 */
	private void fillDefaultData(AddTransporterRequest request) {
		Integer port = CommonConstants.DEFAULT_TRANSPORTER_PORT;
		Integer rangeStart = CommonConstants.DEFAULT_TRANSPORTER_RANGE_START;
		Integer rangeEnd = CommonConstants.DEFAULT_TRANSPORTER_RANGE_END;
		Integer maxLoad = CommonConstants.DEFAULT_LOAD_FACTOR;

		String applicationName = BrandingResolver.getApplicationName();

		request
			.setDescription(
				Lang.get(
					"universal.services.discovery.transporter.injected.description",
					applicationName
				)
			)
			.setLoadFactor(maxLoad)
			.setAdditionalLoadFactor(0)
			.setLoggingLevel(TransporterHost.LOGGING_LEVEL.AUTO)
			.setPreventModification(true)
			.setFirewalled(false)
			.setLocal(false)
			.setPort(port)
			.setDataPortRangeStart(rangeStart)
			.setDataPortRangeEnd(rangeEnd);
	}

	/**
	 * Copies the existing transporter's name, description, load, logging, ports and proxy role, so
	 * only the host binding, type UNIVERSAL, fixed flags and proxy transporter are set anew.
	 */
	private UpdateUniversalTransporterRequest createUpdateUniversalTransporterRequest(
		HypervHost hypervHost,
		String host,
		TransporterHost transporterHost,
		TransporterHost proxyTransporterHost) {
		UpdateUniversalTransporterRequest request = new UpdateUniversalTransporterRequest();
		request
			.setHypervHost(hypervHost)
			.setHost(host)
			.setName(transporterHost.getName())
			.setDescription(transporterHost.getDescription())
			.setLoadFactor(transporterHost.getLoadFactor())
			.setAdditionalLoadFactor(transporterHost.getAdditionalLoadFactor())
			.setLoggingLevel(transporterHost.getLoggingLevel())
			.setPreventModification(true)
			.setFirewalled(false)
			.setLocal(false)
			.setPort(transporterHost.getPort())
			.setDataPortRangeStart(transporterHost.getDataPortRangeStart())
			.setDataPortRangeEnd(transporterHost.getDataPortRangeEnd())
			.setProxyTransporter(transporterHost.getIsProxyTransporter())
			.setType(TransporterHost.TYPE.UNIVERSAL)
			.setProxyTransporterHost(proxyTransporterHost);
		// The id makes the service update the existing transporter instead of creating one.
		request.setId(transporterHost.getId());

		return request;
	}

	/**
	 * Any failure is rethrown wrapped, which configureTransporter's outer catch wraps again.
	 */
	private void updateTransporterAddressesFromHost(HypervHost host, TransporterHost transporterHost)
		throws HypervDiscoveryServiceException {
		try {
			String hostNameOrIp = getHostNameOrIp(host);
			transporterHostService.setAddress(transporterHost, hostNameOrIp);
		} catch (Exception e) {
			throw new HypervDiscoveryServiceException(e);
		}
	}

	/**
	 * Reattaches inside a read closure so the host's current name or IP is read from the session,
	 * not from a detached copy.
	 */
	private String getHostNameOrIp(final HypervHost hypervHost) throws Exception{
		return gr.readAndReturn(new ExecuteAndReturnClosure() {
			@Override
			public <T> T execute() {
				HypervHost localHost = gr.reattach(hypervHost);
				return (T)localHost.getHostNameOrIp();
			}
		});
	}

	/**
	 * Configures WinRM on a host over SMB: checks the C$ share, creates a work folder, uploads the
	 * configuration scripts and the install runner, runs the script for the chosen mode, and
	 * checks both exit results. Errors become HypervDiscoveryServiceException when the share was
	 * reachable or the cause is an authentication or unknown-host error, and
	 * CannotConnectToNetworkShareException otherwise. The work folder is deleted on every path
	 * once set.
	 */
	private void configureHypervHost(HypervDiscoveryItem di, String host)
		throws HypervDiscoveryServiceException, CannotConnectToNetworkShareException {
		String configBaseFolderSmb                    = null;
		boolean networkShareAccessible                = false;
		// UNC form used only in the share error; access itself goes through the smb URLs.
		String sharePath                              = MessageFormat.format("\\\\{0}\\C$", host);
		SmbDeploymentService deploymentService = new SmbDeploymentServiceImpl();
		try {
			alerter.l7info(
				Options.prefixedBy(di),
				"hyperv.services.discovery.setup.host",
				host, di.getPort()
			);
			// The port alone picks HTTPS or HTTP scripts and the matching not-supported exit code.
			boolean httpsMode = (di.getPort() == 5986 );
			String smbPath = MessageFormat.format("smb://{0}/C$/", host);
			HostInfo hostInfo = new HostInfo(host, di.getUsername(), di.getPassword());
			hostInfo.setTransporterHostProxyInfoDto( HypervUtils.getTransporterHostProxyInfoDtoByDi(gr, di) );

			networkShareAccessible = deploymentService.checkFile(new CheckFileRequest(hostInfo, smbPath));

			if (!networkShareAccessible) {
				// Thrown inside the try, so the catch sees an inaccessible share and, unless the
				// cause is authentication or unknown host, rethrows a fresh share exception for
				// the same path.
				throw new CannotConnectToNetworkShareException(sharePath);
			}

			// Set before the folder is created, so the finally block attempts deletion even if
			// creation fails.
			configBaseFolderSmb = MessageFormat.format("smb://{0}/C$/exampleco_hyperv/", host);
			deploymentService.createFolder(new CreateFolderRequest(hostInfo, configBaseFolderSmb));

			for (String fileName : HypervConstants.WINRM_CONFIG_SCRIPTS) {
				String path = configBaseFolderSmb + fileName;
				// Each script comes from the classpath under "hyperv/" and its stream is closed
				// after upload.
				try (InputStream inputStream = StreamUtils.getResourceAsStream("hyperv/" + fileName)) {
					deploymentService.uploadFile(new UploadFileRequest(hostInfo, path, inputStream, null));
				}
			}

			// Execution stub
			InstallRunnerService installRunnerService = new InstallRunnerService(
				alerter.getLogger(),
				alerterDump.getLogger(),
				deploymentService,
				new WindowsServiceControlImpl(alerter.getLogger(), alerterDump.getLogger())
			);

			try {
				// The runner is deleted in the inner finally whether the script succeeds or not.
				installRunnerService.uploadInstallRunner(hostInfo, configBaseFolderSmb, null);
				// scripts were uploaded to the configuration folder on drive C
				String scriptName = httpsMode ?
					( di.getSkipHttpsListenerConfig() ? "c:\\exampleco_hyperv\\winrmconfig_https_skipHttpsListenerConfig.bat" : "c:\\exampleco_hyperv\\winrmconfig_https.bat" ) :
					"c:\\exampleco_hyperv\\winrmconfig_http.bat";
				// Three scripts: HTTPS with or without HTTPS listener setup depending on the
				// item's skip flag, or HTTP.
				RunScriptRequest runScriptRequest = new RunScriptRequest(VersionService.getProductVersion().getProductName())
					.setScriptName(scriptName)
					.setTimeout(RUN_SCRIPT_TIMEOUT)
					.setHostInfo(hostInfo)
					.setTargetPath(configBaseFolderSmb);
				RunScriptResponse response = installRunnerService.runScript(runScriptRequest);

				ExitCodeInfo exitCodeInfo = response.getExitCodeInfo();

				// A runner result other than SUCCESS fails before the script's own exit code is
				// read.
				if (exitCodeInfo.getResult() != ExitCodeInfo.RESULT.SUCCESS) {
					throw new HypervDiscoveryServiceException(
						Lang.get(
							"hyperv.services.discovery.configure.host.failed1",
							String.valueOf(exitCodeInfo.getResult())
						)
					);
				}
				if (exitCodeInfo.getScriptExitCode() != 0) {
					// Example: in HTTPS mode exit 5 becomes a wrong-version error, while exit 1
					// fails with a message containing "1"; in HTTP mode exit 1 is the
					// wrong-version code.
					int notSupportedExitCode = httpsMode ? 5 : 1;
					if (exitCodeInfo.getScriptExitCode() == notSupportedExitCode) {
						throw new WrongHypervHostVersionException();
					}
					throw new HypervDiscoveryServiceException(
						Lang.get(
							"hyperv.services.discovery.configure.host.failed2",
							String.valueOf(exitCodeInfo.getScriptExitCode())
						)
					);
				}
			} finally {
				installRunnerService.deleteInstallRunner(hostInfo, configBaseFolderSmb);
			}
		} catch (Throwable t) {
			Throwable rootCause = Utils.getRootCause(t);
			// Once the share was reached every error is wrapped, so a wrong-version error from the
			// script still reaches handleFailure as its root cause.
			if ((networkShareAccessible
				|| SmbUtils.isNotAuthorizedException(rootCause)
				|| SmbUtils.isUnknownHostException(rootCause))) {
				throw new HypervDiscoveryServiceException(t);
			} else {
				alerter.error(t);
				throw new CannotConnectToNetworkShareException(sharePath);
			}
		} finally {
			// Cleanup errors are ignored so they cannot mask the outcome above.
			if (configBaseFolderSmb != null) {
				try {
					HostInfo hostInfo = new HostInfo(host, di.getUsername(), di.getPassword());
					deploymentService.deleteFolder(new DeleteFolderRequest(hostInfo, configBaseFolderSmb));
				} catch (Throwable t1) {
					//silently ignore
				}
			}
		}
	}

	/**
	 * Maps the uniqueness result: nothing found is accepted only for a new item; a match always
	 * passes; a duplicate is a changed host for an existing item and a duplicate error naming the
	 * existing item for a new one. Any other result throws FeatureNotSupportedException.
	 */
	private void checkUniqueness(
		HypervDiscoveryItem di,
		boolean isNew,
		boolean isClusterMode,
		HypervService hypervService
	) throws DifferentHypervHostException, DuplicateHypervHostException, HypervException, HypervDiscoveryServiceException {
		UniquenessAssessmentResult result = hypervUniquenessDetector.isHostOrClusterUnique(hypervService, di, isClusterMode);

		switch (result.getResult()) {
			case NOTHING_FOUND:
				if (!isNew) {
					throw new DifferentHypervHostException();
				}
				break;
			case MATCH_FOUND:
				break;
			case DUPLICATE_FOUND:
				if (!isNew) {
					throw new DifferentHypervHostException();
				} else {
					throw new DuplicateHypervHostException(result.getExistingDi());
				}
			default:
				throw new FeatureNotSupportedException();
		}
	}

	/**
	 * Each virtual switch is discovered independently; a failure is logged and the next switch
	 * continues.
	 */
	private void discoverNetworks(RefreshContext context) throws HypervException {
		HypervNetworkService hypervNetworkService = new HypervNetworkService(context.getHypervService().getConnection());
		List<Msvm_VirtualEthernetSwitchSettingData> networks = hypervNetworkService
			.listVirtualEthernetSwitchSettingData();

		for (Msvm_VirtualEthernetSwitchSettingData network : networks) {
			try {
				NetworkDiscoveryRequest request = new NetworkDiscoveryRequest()
					.setNetwork(network)
					.setRefreshContext(context);

				networkService.discover(request);
			} catch (Throwable t) {
				alerter.error(t);
			}
		}
	}

	/**
	 * Discovers each VM in its own task, at most vmThreadCount at once, with progress tracked by a
	 * shared completion counter. Per-VM failures are logged and do not stop the others; the method
	 * returns only after all tasks finish.
	 */
	private void discoverVms(final ProgressListener pl, Integer vmThreadCount, RefreshContext context) throws HypervException, InterruptedException {
		List<Msvm_ComputerSystem> vmList = context.getHypervService()
			.getHypervVirtualMachineService()
			.listVirtualMachines();

		final int total = vmList.size();

		final AtomicInteger counter = new AtomicInteger(0);

		Map<String, Msvm_MemorySettingData> memorySettingDataMap = null;
		Map<String, CIM_EthernetPortAllocationSettingData> ethernetPortAllocationSettingDataMap = null;

		// One context instance is shared by every VM task of this host.
		VmDiscoveryContext vmDiscoveryContext = new VmDiscoveryContext(memorySettingDataMap, ethernetPortAllocationSettingDataMap);

		Semaphore vmDiscoverySemaphore = new Semaphore(vmThreadCount);
		for (final Msvm_ComputerSystem computerSystem : vmList) {
			vmDiscoverySemaphore.acquire();

			String taskName = Lang.get(
				"hyperv.services.discovery.vm.parallel.task",
				computerSystem.getElementName()
			);

			taskExecutorService.queue(taskName, BasicAccountInfo.create(), factory -> {
				try {
					// Each task duplicates the service so the VM's queries run on their own
					// connection; if duplication fails, the VM keeps the connection it was listed
					// with.
					try {
						//thread safety
						HypervService hypervServiceCopy = context.getHypervService().duplicate();
						computerSystem.setConnection(hypervServiceCopy.getConnection());
					} catch (Throwable t) {
						alerter.error(t);
					}

					VmDiscoveryRequest request = new VmDiscoveryRequest(
						context.getDiscoveryItem(),
						context.getHost(),
						computerSystem,
						context.getTimestamp(),
						vmDiscoveryContext
					);
					try {

						VirtualMachine vm = virtualMachineService.discover(request);
						//TODO vm may be null
						virtualMachineService.discoverSavepoints(vm, computerSystem);
						virtualMachineService.updateIsReplicaFlag(vm);
					} catch (Throwable t) {
						alerter.error(t);
					}
				} finally {
					vmDiscoverySemaphore.release();
				}
				// Counted after the permit is released. Example: 40 VMs, the 10th completion
				// reports 25, which pl maps into its 15–80 span; tasks exist only for a non-empty
				// list, so total is never zero here.
				int progress = 100 * counter.incrementAndGet() / total;
				pl.report(progress);
			});
		}

		// Taking all permits waits for every VM task to release its permit before the permits are
		// returned.
		vmDiscoverySemaphore.acquire(vmThreadCount);
		vmDiscoverySemaphore.release(vmThreadCount);
	}

	/**
	 * Fails with a localized error if the connection reports no physical host; otherwise host
	 * discovery runs with the shared context.
	 */
	private HypervHost discoverHost(RefreshContext context) throws HypervDiscoveryServiceException, HypervException {
		Msvm_ComputerSystem physicalHost = context.getHypervService().getHypervHostService().getHost();

		if (physicalHost == null) {
			throw new HypervDiscoveryServiceException(Lang.get("hyperv.services.discovery.no.host1"));
		}

		HostDiscoveryRequest request = new HostDiscoveryRequest()
			.setComputerSystem(physicalHost)
			.setRefreshContext(context);

		return hostService.discover(request);
	}

	/**
	 * Logs the removal map before and after filtering, then removes what remains; any error is
	 * logged rather than propagated.
	 */
	private void removeInaccessibleItems(
		HypervDiscoveryItem di,
		Map<HasTypeId, Set<Long>> plannedForRemoval
	) {
		try {
			if (!plannedForRemoval.isEmpty()) {
				alerter.l7info(
					Options.prefixedBy(di),
					"hyperv.services.discovery.removal.dump1",
					new SerializationUtils.PrettyPrintingMap(plannedForRemoval).toString()
				);
			}

			// The map is logged again afterwards, showing what the filter left for removal.
			filterRemoveListOperation.run(plannedForRemoval);

			if (!plannedForRemoval.isEmpty()) {
				alerter.l7info(
					Options.prefixedBy(di),
					"hyperv.services.discovery.removal.dump2",
					new SerializationUtils.PrettyPrintingMap(plannedForRemoval).toString()
				);
			}

			removeNotFoundItemsOperation.run(di, plannedForRemoval);
		} catch (Throwable t) {
			alerter.error(t);
		}
	}

}
