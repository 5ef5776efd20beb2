/*
 * Refreshes one Nutanix discovery item by re-reading its cluster through the Nutanix REST API and
 * updating the stored inventory. The public run method takes an exclusive lock, and doRefresh then
 * does the work in a fixed order. That order is: check that exactly one cluster exists, check its
 * version and uniqueness, discover hosts, networks, storage containers and VMs, mark and remove
 * items no longer reported, run ICT on all jobs, set the item OK, then look for an onboard
 * transporter and warn if the cluster has none. A RefreshContext carries the item, the API client
 * and the start timestamp to every discovery step. Any failure is turned by handleFailure into an
 * alarm or an alert, and the item is set INACCESSIBLE.
 */
package com.company.product.hypervisors.nutanix.discovery.core.operations;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.hypervisors.nutanix.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.nutanix.discovery.core.event.EventError220;
import com.company.product.hypervisors.nutanix.discovery.core.event.NutanixCannotConnectAlarm;
import com.company.product.hypervisors.nutanix.discovery.core.event.NutanixCannotEditParametersAlarm;
import com.company.product.hypervisors.nutanix.discovery.core.event.NutanixConfirmToProceedAlarm;
import com.company.product.hypervisors.nutanix.discovery.core.event.NutanixInvalidLoginAlarm;
import com.company.product.hypervisors.nutanix.discovery.core.event.NutanixVersionNotSupportedAlarm;
import com.company.product.hypervisors.nutanix.discovery.core.exception.DifferentNutanixClusterException;
import com.company.product.hypervisors.nutanix.discovery.core.exception.DuplicateNutanixClusterException;
import com.company.product.hypervisors.nutanix.discovery.core.exception.NonSupportedNutanixClusterVersionException;
import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.exception.WrongNutanixClusterVersionException;
import com.company.product.hypervisors.nutanix.discovery.core.model.Network;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixHost;
import com.company.product.hypervisors.nutanix.discovery.core.model.StateInfo;
import com.company.product.hypervisors.nutanix.discovery.core.model.StorageContainer;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.discovery.core.operations.refresh.RefreshContext;
import com.company.product.hypervisors.nutanix.discovery.core.parse.NutanixUniquenessDetector;
import com.company.product.hypervisors.nutanix.discovery.core.parse.UniquenessAssessmentResult;
import com.company.product.hypervisors.nutanix.discovery.core.services.ClusterService;
import com.company.product.hypervisors.nutanix.discovery.core.services.HostService;
import com.company.product.hypervisors.nutanix.discovery.core.services.NetworkService;
import com.company.product.hypervisors.nutanix.discovery.core.services.NutanixDiscoveryItemService;
import com.company.product.hypervisors.nutanix.discovery.core.services.StorageContainerService;
import com.company.product.hypervisors.nutanix.discovery.core.services.VirtualMachineService;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.DiscoverClusterRequest;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.DiscoverHostRequest;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.DiscoverNetworkRequest;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.DiscoverStorageContainerRequest;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.DiscoverVmRequest;
import com.company.product.hypervisors.nutanix.transporter.core.NutanixTransporterHostService;
import com.company.product.hypervisors.nutanix.transporter.core.model.NutanixDeploymentInfo;
import com.company.product.hypervisors.nutanix.util.NutanixUtils;
import com.company.product.services.alarmTracking.event.EventError321;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.event.EventError63;
import com.company.product.services.core.event.EventError64;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.dto.DiscoveryItemEventInfo;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdateFailedEvent;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdateStartedEvent;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdatedEvent;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.call.RunIctOnAllJobsRequest;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.OsUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.serialization.SerializationUtils;

import io.swagger.client.api.ClustersApi;
import io.swagger.client.api.HostsApi;
import io.swagger.client.api.NetworksApi;
import io.swagger.client.api.StorageContainersApi;
import io.swagger.client.api.VmsApi;
import io.swagger.client.model.GetBaseEntityCollectionltgetDtoAcropolisNetworkConfigDTOgt;
import io.swagger.client.model.GetBaseEntityCollectionltgetDtoApplianceConfigurationClusterDTOgt;
import io.swagger.client.model.GetBaseEntityCollectionltgetDtoApplianceConfigurationContainerDTOgt;
import io.swagger.client.model.GetBaseEntityCollectionltgetDtoApplianceConfigurationNodeDTOgt;
import io.swagger.client.model.GetBaseEntityCollectionltgetDtoUhuraVmConfigDTOgt;
import io.swagger.client.model.GetDtoAcropolisNetworkConfigDTO;
import io.swagger.client.model.GetDtoApplianceConfigurationClusterDTO;
import io.swagger.client.model.GetDtoApplianceConfigurationContainerDTO;
import io.swagger.client.model.GetDtoApplianceConfigurationNodeDTO;
import io.swagger.client.model.GetDtoUhuraVmConfigDTO;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import nutanix.v2.ApiClient2;
import nutanix.v2.ApiException;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component("NutanixRefreshDiscoveryItemOperation")
public class RefreshDiscoveryItemOperation extends AbstractNutanixDiscoveryOperation {

    /**
     * Used once per successful refresh, after inventory items are marked and before they are
     * removed.
     */
    @Autowired
    private IctService ictService;

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;
    @Autowired
    private NutanixDiscoveryItemService nutanixDiscoveryItemService;

    @Autowired
    private ClusterService clusterService;

    @Autowired
    private VirtualMachineService virtualMachineService;

    @Autowired
    private HostService hostService;

    @Autowired
    private StorageContainerService storageContainerService;

    @Autowired
    private NetworkService networkService;

    /**
     * Run after content discovery with the refresh start time; returns, per item type, the ids
     * planned for removal.
     */
    @Autowired
    @Qualifier("NutanixMarkInventoryItemsOperation")
    private MarkInventoryItemsOperation markInventoryItemsOperation;

    /**
     * Filters the removal map before it is logged a second time and handed to
     * removeNotFoundItemsOperation.
     */
    @Autowired
    @Qualifier("NutanixFilterRemoveListOperation")
    private FilterRemoveListOperation filterRemoveListOperation;

    @Autowired
    @Qualifier("NutanixRemoveNotFoundItemsOperation")
    private RemoveNotFoundItemsOperation removeNotFoundItemsOperation;

    /**
     * Runs each VM discovery as a queued task, so VMs are discovered in parallel up to the
     * configured thread count.
     */
    @Autowired
    private TaskExecutorService taskExecutorService;

    /**
     * Supplies the VM discovery thread count, read on every refresh.
     */
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * Used only in handleFailure, to clear the contents of an item that failed while its creation
     * was still pending.
     */
    @Autowired
    private RemoveDiscoveryItemOperation discoveryItemRemoveOperation;

    /**
     * Decides whether the cluster seen through the API matches this item, no item, or a different
     * existing item.
     */
    @Autowired
    private NutanixUniquenessDetector nutanixUniquenessDetector;

    /**
     * Answers whether the cluster has a transporter; this drives the EventError220 warning.
     */
    @Autowired
    private NutanixTransporterHostService nutanixTransporterHostService;

	/**
	 * Supplies the local transporter examined by detectNutanixOnboardTransporter.
	 */
	@Autowired
	private TransporterService transporterService;

	@Autowired
	@Qualifier("AlerterDump")
	protected Alerter alerterDump;

    /**
     * Refreshes Nutanix Discovery Item and discovers all its elements, detects changed and removed elements.
     *
     * @param request refresh discovery item request
     */
    public void run(RefreshDiscoveryItemRequest request) throws NutanixDiscoveryServiceException {
        // Stays null until the lock is granted, so the catch block can tell a locking failure from
        // a later one.
        LockResult lock = null;
        NutanixDiscoveryItem di = request.getDiscoveryItem();
        // Both flags are read from the item as passed in, before locking, and only pick the alert
        // title if the catch block runs.
        boolean hasChanges = di.getStateInfo().getChangeStatus().hasChanges();
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
        try {
            // If this call throws, lock is still null; with skipOnLockFail set, that case ends
            // quietly.
            lock =
                lockExclusively(
                    di,
                    LockOwner.create(
                        Lang.get("nutanix.services.discovery.item.lock.discovery")
                    ),
                    LockingConstants.LOCK_REASON.REFRESH
                );
            // From here on, the item returned by gr.reattach is used, including in the error
            // handling below.
            di = gr.reattach(di);
            // doRefresh catches its own failures and reports them itself, so this catch mostly
            // sees failures from locking or reattaching.
            doRefresh(di, request.getPreferredErrorTarget());
        } catch (Throwable t) {
            // Skipping needs all three conditions: no lock was granted, the failure is a
            // LockServiceException, and the request allows skipping. The finally block still runs
            // and calls unlock with a null lock.
            if (lock == null && t instanceof LockServiceException && request.isSkipOnLockFail()) {
                //that's ok, let someone else do this refresh (and avoid alerting exceptions)
                return;
            }
            try {
                // A generic EventError63 built from the description of the failure; it is not
                // classified the way handleFailure does it.
                AbstractEvent alarm = new EventError63(di, getDiTypeName(), Utils.getDescription(t));
                // The request chooses the channel: a discovery alarm, or an alert attached to the
                // item itself.
                if (request.getPreferredErrorTarget().isAlarm()) {
                    alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
                } else {
                    // The title is chosen by status on entry: create pending gives the add title;
                    // otherwise pending changes give the edit title; otherwise the refresh title.
                    // For example, an existing item with no pending changes gets the refresh
                    // title.
                    String title = Lang.get(
                            isNew ? "nutanix.event.di.cannot.add.title"
                                    : hasChanges ? "nutanix.event.di.cannot.edit.title" : "nutanix.event.di.cannot.refresh.title");
                    hypervisorDiscoveryService.attachAlert(
                        di, new Alert(0L, title, alarm.getDescription())
                    );
                }
            } catch (Exception e) {
                // Reporting failures are only logged so that the original failure can still be
                // rethrown below.
                alerter.error(e);
            }
            // The item is marked INACCESSIBLE only when the lock was held, that is, when the
            // failure happened after locking.
            if (lock != null) {
                try {
                    nutanixDiscoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE, false);
                } catch (NutanixDiscoveryServiceException e) {
                    alerter.error(e);
                }
            }
            // Every failure that is not skipped reaches the caller wrapped in this service
            // exception.
            throw new NutanixDiscoveryServiceException(t);
        } finally {
            // Runs on every exit path, including the quiet return when locking is skipped.
            lockService.unlock(lock);
        }
    }

    /**
     * Localized item-type name used in events and in the EventError63 and EventError64 alarms.
     */
    private static String getDiTypeName() {
        return Lang.get("name.nutanix.di");
    }

    private void doRefresh(NutanixDiscoveryItem di, AbstractRequest.ERROR_TARGET preferredErrorTarget) {

        // One timestamp serves three purposes: the duration in the updated or failed event, the
        // RefreshContext timestamp, and the cutoff given to the marking step.
        DateTime startDate = DatetimeUtils.getCurrentDatetime();
        // True while the item's creation is pending; this changes the version, uniqueness and
        // host-failure rules below.
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();

        // The same event info object backs the started, updated and failed events of this refresh.
        DiscoveryItemEventInfo discoveryItemEventInfo = new DiscoveryItemEventInfo();
        discoveryItemEventInfo.setItemType(getDiTypeName())
                .setName(di.getHost())
                .setTitle(Lang.get("name.nutanix"));

        try {
            alerter.l7info(Options.prefixedBy(di), "nutanix.services.discovery.starting", di.getHost(), di.getPort(), di.getUsername());
            Event event = alerter.eventInfo(
                EventConstants.SOURCE.DISCOVERY,
                new DiscoveryItemUpdateStartedEvent(discoveryItemEventInfo)
            );

            // Marks the item as updating for the duration of the refresh.
            nutanixDiscoveryItemService.setStatus(di, StateInfo.STATUS.UPDATING);

            // Progress is reported against the started event: 10 after the checks, 10–90 during
            // content discovery, 90 and 100 at the end.
            ProgressListener pl = getProgressListener(event, di);

            // One API client is shared by every API object created in this refresh and is carried
            // in the RefreshContext.
            ApiClient2 apiClient = NutanixUtils.createApiClient(di);

            // cluster discovery
            ClustersApi clustersApi = new ClustersApi(apiClient);
            // Fetch clusters (up to 999 entities)
            GetBaseEntityCollectionltgetDtoApplianceConfigurationClusterDTOgt getClustersResponse = clustersApi.getClusters(NutanixConstants.MAX_ITEMS_TO_READ, null, null, null, null, null, null);

            // Exactly one cluster is required. A null or empty list fails with the empty-clusters
            // message, and two or more clusters fail with the not-single-cluster message.
            if (getClustersResponse.getEntities() == null || getClustersResponse.getEntities().isEmpty()) {
                throw new NutanixDiscoveryServiceException("nutanix.services.discovery.empty.clusters");
            } else if (getClustersResponse.getEntities().size() != 1) {
                throw new NutanixDiscoveryServiceException("nutanix.services.discovery.not.single.cluster");
            }

            GetDtoApplianceConfigurationClusterDTO nutanixCluster = getClustersResponse.getEntities().get(0);
            alerter.l7info(
                Options.prefixedBy(di), "nutanix.services.discovery.cluster.found",
                nutanixCluster.getUuid(),
                nutanixCluster.getName(),
                nutanixCluster.getClusterArch(),
                nutanixCluster.getVersion(),
                nutanixCluster.getFullVersion(),
                nutanixCluster.getNccVersion(),
                CollectionUtils.toString(nutanixCluster.getHypervisorTypes())
            );
            // A version below the minimum fails both new and existing items; handleFailure maps
            // this to NutanixVersionNotSupportedAlarm.
            if (NutanixUtils.isBelowMinimumSupportedVersion(nutanixCluster.getVersion())) {
                throw new WrongNutanixClusterVersionException();
            }
            // A version that is above the minimum but not fully supported is checked only while
            // creation is pending. If the user has not confirmed, the refresh fails and
            // handleFailure sets the confirm-to-proceed flag. Once confirmed, a flag still set is
            // cleared and discovery goes on.
            if (isNew && !NutanixUtils.isSupportedVersion(nutanixCluster.getVersion())) {
                if (!di.getConfirmed()) {
                    throw new NonSupportedNutanixClusterVersionException();
                } else if (di.getConfirmToProceed()) {
                    nutanixDiscoveryItemService.setConfirmToProceed(di, false);
                }
            }

            // Runs before any content is written, so a duplicate or replaced cluster stops the
            // refresh before the inventory changes.
            checkUniqueness(di, nutanixCluster, isNew);
            pl.report(10);
            // The content-discovery call below gets a listener spanning 10 to 90, so its 0–100
            // reports map into that range of the overall progress.
            RefreshContext refreshContext = new RefreshContext(di, apiClient, startDate);

            // discover cluster content
            discoverClusterContents(di, refreshContext, isNew, pl.withSpan(10, 90), nutanixCluster);
            // Content discovery is done. Marking next receives the start date and returns, per
            // item type, the ids planned for removal.
            pl.report(90);

            // mark inaccessible
            Map<HasTypeId, Set<Long>> plannedForRemoval = markInventoryItemsOperation.run(di, apiClient, startDate);

            // ICT runs between marking and removal. Its failures are only logged and do not stop
            // the refresh.
            try {
                ictService.runIctOnAllJobs(
                    RunIctOnAllJobsRequest.sync(IctService.REASON.AFTER_HYPERVISOR_DISCOVERY, CommonConstants.HvType.NUTANIX)
                );
            } catch (Throwable t) {
                alerter.error(t);
            }

            // remove inaccessible
            removeInaccessibleItems(di, plannedForRemoval);

            // setState returns the item, and that returned item is used for the transporter steps
            // and the updated event. EventError220 and EventError321 are passed along with the OK
            // state.
            pl.report(100);
            di = nutanixDiscoveryItemService.setState(
                di, Stateful.STATE.OK, false, EventError220.class, EventError321.class
            );

			// This runs only after the item is OK and content is discovered, because it searches
			// the discovered VMs. Its own failures are caught and logged inside it.
			detectNutanixOnboardTransporter(di);

            // Unlike the step above, a failure here propagates to the catch below, which marks the
            // item INACCESSIBLE.
            warnIfNoTransporter(di);

            // secondsBetween counts whole seconds, so a refresh that took 150.9 seconds reports
            // 150.
            DateTime finishDate = DatetimeUtils.getCurrentDatetime();
            alerter.eventInfo(
                    EventConstants.SOURCE.DISCOVERY,
                    new DiscoveryItemUpdatedEvent(
                        discoveryItemEventInfo, Seconds.secondsBetween(startDate, finishDate).getSeconds(), di, isNew
                    )
            );
        } catch (Throwable t) {

            // A failed refresh is logged, reported as a failed event, classified by handleFailure,
            // and finally marked INACCESSIBLE.
            alerter.error(t);
            alerter.eventInfo(EventConstants.SOURCE.DISCOVERY,
                    new DiscoveryItemUpdateFailedEvent(
                        discoveryItemEventInfo, Seconds.secondsBetween(startDate, DatetimeUtils.getCurrentDatetime()).getSeconds(), di, isNew
                    )
            );

            // handleFailure and setState each run in their own try block, so a failure in one does
            // not skip the other.
            try {
                handleFailure(di, preferredErrorTarget, t);
            } catch (Throwable t1) {
                alerter.error(t1);
            }

            try {
                nutanixDiscoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE, false);
            } catch (Throwable t1) {
                alerter.error(t1);
            }
        }
    }

    /**
     * The steps run in order: cluster, hosts, networks, storage containers, socket and core
     * counts, VMs, then the version protection alarms. Any failure from one step aborts the rest
     * and is wrapped as a service exception.
     */
    private void discoverClusterContents(DiscoveryItem di, RefreshContext refreshContext, boolean isNew, ProgressListener pl, GetDtoApplianceConfigurationClusterDTO nutanixCluster) throws NutanixDiscoveryServiceException {
        try {
            NutanixCluster cluster = clusterService.discover(new DiscoverClusterRequest(refreshContext, nutanixCluster));

            discoverHosts(isNew, refreshContext);
            discoverNetworks(refreshContext);
            discoverStorageContainers(refreshContext);
            // Runs after host discovery, on the cluster returned by the first step.
            clusterService.updateSocketAndCoreCountForCluster(cluster);
            // The value is unboxed when the VM semaphore is created, so the setting must be
            // present and positive; zero would block at the first acquire.
            Integer vmThreadCount = settingsService.getIntegerValue("system.nutanix.discovery.vm.thread.count");
            discoverVms(refreshContext, pl, vmThreadCount);
            checkAndDisplayUnSupportedVersionProtectionAlarms(di, cluster);
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * Each host is discovered on its own, and a failure of one host does not stop the others. The
     * first failure is kept so it can be rethrown when creation cannot succeed.
     */
    private void discoverHosts(boolean isNew, RefreshContext refreshContext) throws Throwable {
        NutanixDiscoveryItem di = refreshContext.getDiscoveryItem();
        HostsApi hostsApi = new HostsApi(refreshContext.getApiClient());

        GetBaseEntityCollectionltgetDtoApplianceConfigurationNodeDTOgt getHostsResponse = hostsApi.getHosts(NutanixConstants.MAX_ITEMS_TO_READ, null, null, null, null, null, null);
        List<GetDtoApplianceConfigurationNodeDTO> hostList = getHostsResponse.getEntities();
        if (hostList != null && !hostList.isEmpty()) {
            Throwable firstFoundException = null;
            int failed = 0;
            for (GetDtoApplianceConfigurationNodeDTO nutanixHost : hostList) {
                try {
                    hostService.discover(new DiscoverHostRequest(refreshContext, nutanixHost));
                } catch (Throwable t) {
                    alerter.error(t);
                    if (firstFoundException == null) {
                        firstFoundException = t;
                    }
                    failed++;

                    // if the failed host is already known by its uuid, mark it as inaccessible
                    try {
                        // A host whose discovery failed is looked up by its API uuid, so an
                        // already known host can still be flagged inaccessible.
                        List<NutanixHost> candidates = hostService.getByUuid(di, nutanixHost.getUuid());
                        // Zero or several matches make the target ambiguous, so only the count is
                        // logged and no record is changed.
                        if (candidates.size() == 1) { // exactly one matching record
                            hostService.markInaccessible(candidates.get(0), refreshContext.getTimestamp());
                        } else {
                            alerter.l7info(Options.prefixedBy(di), "nutanix.services.discovery.host.discovery.problem.skip", nutanixHost.getName(), candidates.size());
                        }
                    } catch (NutanixDiscoveryServiceException e1) {
                        alerter.error(e1);
                    }
                }
            }
            // A failure is rethrown only for a new item, and only when every host failed. For
            // example, with 3 hosts and 3 failures the first failure is thrown; with 2 failures,
            // or on a refresh, discovery continues.
            if (isNew) {
                if (failed == hostList.size()) {
                    if (firstFoundException != null) {
                        throw firstFoundException;
                    }
                }
            }
        } else {
            // An empty or missing host list is only a warning and does not fail the refresh.
            alerter.l7warn(Options.prefixedBy(di), "nutanix.services.discovery.no.hosts");
        }
    }

    /**
     * Per-network failures are logged and skipped. Only the API call itself, through ApiException,
     * can fail this step.
     */
    private void discoverNetworks(RefreshContext context) throws ApiException {
        NetworksApi networksApi = new NetworksApi(context.getApiClient());
        GetBaseEntityCollectionltgetDtoAcropolisNetworkConfigDTOgt getNetworksResponse = networksApi.getNetworks(true);
        List<GetDtoAcropolisNetworkConfigDTO> networkList = getNetworksResponse.getEntities();
        if (networkList != null && !networkList.isEmpty()) {
            for (GetDtoAcropolisNetworkConfigDTO network : networkList) {
                try {
                    DiscoverNetworkRequest request = new DiscoverNetworkRequest(context, network);
                    networkService.discover(request);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        } else {
            // An empty or missing network list only logs a warning.
            alerter.l7warn(Options.prefixedBy(context.getDiscoveryItem()), "nutanix.services.discovery.no.networks");
        }
    }

    /**
     * Same pattern as networks: each container is discovered independently, and only the list call
     * can fail the step.
     */
    private void discoverStorageContainers(RefreshContext context) throws ApiException {
        StorageContainersApi storageContainersApi = new StorageContainersApi(context.getApiClient());
        GetBaseEntityCollectionltgetDtoApplianceConfigurationContainerDTOgt getStorageContainersResponse = storageContainersApi.getContainers(NutanixConstants.MAX_ITEMS_TO_READ, null, null, null, null, null, null);
        List<GetDtoApplianceConfigurationContainerDTO> storageContainerList = getStorageContainersResponse.getEntities();
        if (storageContainerList != null && !storageContainerList.isEmpty()) {
            for (GetDtoApplianceConfigurationContainerDTO storageContainer : storageContainerList) {
                try {
                    DiscoverStorageContainerRequest request = new DiscoverStorageContainerRequest(context, storageContainer);
                    storageContainerService.discover(request);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        } else {
            // An empty or missing container list only logs a warning.
            alerter.l7warn(Options.prefixedBy(context.getDiscoveryItem()), "nutanix.services.discovery.no.storage.containers");
        }
    }

    /**
     * VMs are discovered in parallel on the task executor, at most vmThreadCount at a time. This
     * method blocks until every queued task has released its permit.
     */
    private void discoverVms(RefreshContext context, ProgressListener pl, Integer vmThreadCount) throws InterruptedException, ApiException {

        VmsApi vmsApi = new VmsApi(context.getApiClient());
        GetBaseEntityCollectionltgetDtoUhuraVmConfigDTOgt getVmsResponse = vmsApi.getVMs(null, null, null,
            null, null, false, false);
        List<GetDtoUhuraVmConfigDTO> vmList = getVmsResponse.getEntities();

        if (vmList != null && !vmList.isEmpty()) {

            // total is the divisor for progress, and counter counts finished tasks across threads.
            int total = vmList.size();
            AtomicInteger counter = new AtomicInteger(0);

            // limits the number of vms discovered in parallel
            Semaphore vmDiscoverySemaphore = new Semaphore(vmThreadCount);

            for (GetDtoUhuraVmConfigDTO nutanixVm : vmList) {
                // Taken before queuing, so once vmThreadCount tasks are in flight the loop waits
                // here until one finishes.
                vmDiscoverySemaphore.acquire();
                String taskName = Lang.get("nutanix.services.discovery.vm.parallel.task", nutanixVm.getName());
                // The task uses only the shared context, the VM DTO and local final objects, so no
                // state is shared between tasks beyond the counter and the semaphore.
                taskExecutorService.queue(taskName, BasicAccountInfo.create(), (factory) -> {
                    try {
                        DiscoverVmRequest request = new DiscoverVmRequest(context, nutanixVm, true);
                        VirtualMachine vm = virtualMachineService.discover(request);
                        // Savepoints are read only for a VM whose discovery returned; a failure in
                        // either call is logged, and that VM is skipped.
                        virtualMachineService.discoverSavepoints(vm, context.getApiClient());
                    } catch (Throwable t) {
                        alerter.error(t);
                    } finally {
                        // The permit is returned whether discovery succeeded or failed, so the
                        // final wait cannot hang on a failed VM.
                        vmDiscoverySemaphore.release();
                    }
                    // Multiplying before dividing keeps integer precision; with total 8, the third
                    // finished task reports 300 / 8 = 37.
                    int progress = 100 * counter.incrementAndGet() / total;
                    pl.report(progress);
                });

            }
            // wait until all queued tasks have finished
            vmDiscoverySemaphore.acquire(vmThreadCount);
            // The permits are returned right away, so the count is back at vmThreadCount. The
            // semaphore is local and is not used after this.
            vmDiscoverySemaphore.release(vmThreadCount);
        } else {
            // An empty or missing VM list only logs a warning.
            alerter.l7warn(Options.prefixedBy(context.getDiscoveryItem()), "nutanix.services.discovery.no.vms");
        }
    }

    /**
     * Handle failure encountered at operation execution. Tries to determine reason of error
     * and attach proper alert / raise an alarm to notify administrator.
     * <p>
     * Nutanix-specific.
     *
     * @param di                   discovery item to process
     * @param preferredErrorTarget preferred target for error reporting (alarm or alert)
     * @param originalException    original exception
     */
    private void handleFailure(NutanixDiscoveryItem di, AbstractRequest.ERROR_TARGET preferredErrorTarget, Throwable originalException) {

        // Each flag maps to one alarm type. At most one of the four root-cause flags is set,
        // because they are tested in an else-if chain.
        boolean isDuplicate = false;
        boolean isDifferent = false;
        boolean isWrongVersion = false;
        boolean isInvalidLogin = false;
        boolean isConfirmToProceed = false;

        // Read again here from the item, because handleFailure runs after the item may have been
        // updated during the refresh.
        boolean hasChanges = di.getStateInfo().getChangeStatus().hasChanges();
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();

        NutanixDiscoveryItem existingDi = null;

        // Classification uses the innermost cause, so the wrapping done by discoverClusterContents
        // and other steps does not hide it.
        Throwable rootCause = Utils.getRootCause(originalException);
        if (rootCause instanceof WrongNutanixClusterVersionException) {
            isWrongVersion = true;
        } else if (rootCause instanceof NonSupportedNutanixClusterVersionException) {
            isConfirmToProceed = true;
        } else if (NutanixUtils.isNotAuthorizedException(rootCause)) {
            isInvalidLogin = true;
        } else if (rootCause instanceof DuplicateNutanixClusterException) {
            isDuplicate = true;
            // The conflicting item is taken from the exception so that EventError64 can name it.
            existingDi = ((DuplicateNutanixClusterException) rootCause).getExistingDi();
        }

        // A different cluster is only considered for an existing item; checkUniqueness raises it
        // only on refresh.
        if (!isNew) {
            if (rootCause instanceof DifferentNutanixClusterException) {
                isDifferent = true;
            }
        }
        // The order of the checks sets the priority. For example, a
        // DuplicateNutanixClusterException on a new item yields EventError64, and an unrecognised
        // failure that is not a connection error falls through to EventError63.
        AbstractEvent alarm;
        if (isWrongVersion) {
            alarm = new NutanixVersionNotSupportedAlarm(di);
        } else if (isConfirmToProceed) {
            alarm = new NutanixConfirmToProceedAlarm(di);
        } else if (isInvalidLogin) {
            alarm = new NutanixInvalidLoginAlarm(di);
        } else if (isDifferent) {
            alarm = new NutanixCannotEditParametersAlarm(di);
        } else if (isDuplicate) {
            alarm = new EventError64(di, getDiTypeName(), existingDi);
        } else if (Utils.isConnectionException(rootCause)) {
            alarm = new NutanixCannotConnectAlarm(di);
        } else {
            alarm = new EventError63(di, getDiTypeName(), Utils.getDescription(rootCause));
        }
        try {
            // Confirm-to-proceed is always shown as an alert on the item and never as an alarm,
            // whatever target the request prefers.
            if (preferredErrorTarget.isAlarm() && !isConfirmToProceed) {
                alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
            } else {
                String title = Lang.get(
                        isNew ? "nutanix.event.di.cannot.add.title" : hasChanges ? "nutanix.event.di.cannot.edit.title" : "nutanix.event.di.cannot.refresh.title");
                hypervisorDiscoveryService.attachAlert(di, new Alert(0L, title, alarm.getDescription()));
            }
            // The flag set here is cleared by doRefresh on a later run once the item is confirmed.
            if (isConfirmToProceed) {
                nutanixDiscoveryItemService.setConfirmToProceed(di, true);
            }
            // A new item that failed has its discovered contents removed. These steps share one
            // try block, so if attaching the alert throws, they are skipped.
            if (isNew) {
                discoveryItemRemoveOperation.removeDiscoveryItemContents(di);
            }
        } catch (Exception e) {
            alerter.error(e);
        }
    }

    /**
     * Check uniqueness of a discovery item and cluster of this discovery item (in case of refresh).
     *
     * @param di             discovery item to process
     * @param nutanixCluster cluster reported by the Nutanix API
     * @param isNew          true if el is new, else false (refresh)
     * @throws DuplicateNutanixClusterException   in case cluster is duplicate
     * @throws DifferentNutanixClusterException   in case cluster is different from expected (known at refresh stage, should not occur at the first stage - discovery item creation)
     * @throws NutanixDiscoveryServiceException in case the uniqueness check fails
     */
    private void checkUniqueness(NutanixDiscoveryItem di,
                                 GetDtoApplianceConfigurationClusterDTO nutanixCluster,
                                 boolean isNew
    ) throws DifferentNutanixClusterException, DuplicateNutanixClusterException, NutanixDiscoveryServiceException {
        // look for existing clusters matching this one
        UniquenessAssessmentResult result = nutanixUniquenessDetector.isClusterUnique(nutanixCluster, di);
        // Decision table. NOTHING_FOUND is fine for a new item but on a refresh means the cluster
        // changed. MATCH_FOUND is always fine. DUPLICATE_FOUND rejects a new item as a duplicate
        // and an existing item as a replaced cluster.
        switch (result.getResult()) {
            // nothing found - ok (in case of creation) or this cluster has been changed (if refresh this should not occur)
            case NOTHING_FOUND:
                // On a refresh, the item should already match its own cluster, so finding nothing
                // means the endpoint now serves another cluster.
                if (!isNew) {
                    throw new DifferentNutanixClusterException();
                }
                // in case of creation this is ok
                break;
            // match same item - ok
            case MATCH_FOUND:
                break;
            // duplicate
            case DUPLICATE_FOUND:
                if (isNew) {
                    // The existing item is carried in the exception for handleFailure to report.
                    throw new DuplicateNutanixClusterException(result.getExistingDi());
                } else {
                    // cluster replaced with a different one
                    throw new DifferentNutanixClusterException();
                }
            // Any other assessment value fails the refresh.
            default:
                throw new FeatureNotSupportedException();
        }
    }

    /**
     * Removes items planned for removal. The list is filtered first, then the remaining items are removed.
     * The list is logged before and after filtering.
     *
     * @param di                 DiscoveryItem to process
     * @param plannedForRemoval  items planned for removal
     */
    private void removeInaccessibleItems(NutanixDiscoveryItem di, Map<HasTypeId, Set<Long>> plannedForRemoval) {
        // Any failure during filtering or removal is only logged, and the refresh still goes on to
        // set the item OK.
        try {
            // The map is logged only when it has entries, once before filtering and once after it.
            if (!plannedForRemoval.isEmpty()) {
                alerter.l7info(Options.prefixedBy(di), "nutanix.services.discovery.removal.dump1", new SerializationUtils.PrettyPrintingMap(plannedForRemoval).toString());
            }
            // The same map object is logged and passed to removal afterwards; no new map is taken
            // from this call.
            filterRemoveListOperation.run(plannedForRemoval);

            if (!plannedForRemoval.isEmpty()) {
                alerter.l7info(Options.prefixedBy(di), "nutanix.services.discovery.removal.dump2", new SerializationUtils.PrettyPrintingMap(plannedForRemoval).toString());
            }
            removeNotFoundItemsOperation.run(di, plannedForRemoval);

        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * The warning is raised once per transporter absence. The stored flag stops it from repeating
     * on later refreshes until a transporter is seen again.
     */
    private void warnIfNoTransporter(NutanixDiscoveryItem di) throws NutanixDiscoveryServiceException {
        if (!nutanixTransporterHostService.hasTransporterInCluster(di)) {
            if (!di.getHasNoTransporterAlarmShowed()) {
                alerter.alarmWarning(EventConstants.SOURCE.DISCOVERY, new EventError220(di, di.getName()));
                nutanixDiscoveryItemService.setHasNoTransporterAlarmShowed(di, true);
            }
        } else {
            // When a transporter exists, old EventError220 alarms are cleared and the flag is
            // reset, so a later absence raises a fresh warning.
            alerter.clearAlarmsForItem(di, EventError220.class);
            nutanixDiscoveryItemService.setHasNoTransporterAlarmShowed(di, false);
        }
    }

	/**
	 * Turns the local transporter into a Nutanix-type transporter when one of this item's VMs has
	 * one of its IP addresses. All work runs inside gr.write, and any exception is logged rather
	 * than failing the refresh.
	 */
	private void detectNutanixOnboardTransporter(NutanixDiscoveryItem di) {
		try {
			gr.write(() -> {
				alerter.l7info(Options.prefixedBy(di), "nutanix.services.transporter.detect.onboard.start", di.getName());

				// check if local transporter have configuration required to act like Nutanix
				TransporterHost onBoardTransporter = transporterService.getLocalTransporter();
				// The checks run in order, and each logs its own skip message and stops: no local
				// transporter or no addresses, already Nutanix type, Windows runtime, then an OS
				// name without ubuntu.
				if (onBoardTransporter == null || CollectionUtils.isNullOrEmpty(onBoardTransporter.getIpAddresses())) {
					alerter.l7info(
							Options.prefixedBy(di),
							"nutanix.services.transporter.detect.onboard.skip1",
							di.getName()
					);
					return;
				}

				if (onBoardTransporter.getType() == TransporterHost.TYPE.NUTANIX) {
					alerter.l7info(
							Options.prefixedBy(di),
							"nutanix.services.transporter.detect.onboard.skip2",
							di.getName()
					);
					return;
				}

				// Runtime info may be absent; in that case the Windows check is passed, and the
				// OS-name check below decides.
				if ((onBoardTransporter.getRuntimeInfo() != null && onBoardTransporter.getRuntimeInfo().isWindows())) {
					alerter.l7info(
							Options.prefixedBy(di),
							"nutanix.services.transporter.detect.onboard.skip4",
							di.getName()
					);
					return;
				}

				// The match ignores case and accepts the text anywhere in the OS name.
				if (!StringUtils.containsIgnoreCase(OsUtils.getOsName(), "ubuntu")) {
					alerter.l7info(
							Options.prefixedBy(di),
							"nutanix.services.transporter.detect.onboard.skip5",
							di.getName()
					);
					return;
				}

				// Addresses are compared as text, so each InetAddress is turned into its
				// host-address string first.
				HashSet<String> onBoardTransporterIpAddress = new HashSet<>();
				for (InetAddress address : onBoardTransporter.getIpAddresses()) {
					onBoardTransporterIpAddress.add(address.getHostAddress());
				}

				// check if there is any vm in discovery item which have ip address similar to onboard transporter ip address
				List<VirtualMachine> virtualMachines = virtualMachineService.getByDiscoveryItem(di);
				for (VirtualMachine vm : virtualMachines) {
					// Each VM returned by gr.reattach is the one used for its addresses, NICs and
					// disks below.
					vm = gr.reattach(vm);
					for (String vmIpAddresses : vm.getIpAddresses()) {
						// Null and empty VM addresses are ignored, and the first VM with a
						// matching address wins.
						if (vmIpAddresses != null &&
								!vmIpAddresses.isEmpty() &&
								onBoardTransporterIpAddress.contains(vmIpAddresses)
								) {
							// With no cluster on the item, the method returns without setting
							// anything and without logging a message.
							List<NutanixCluster> nutanixClusters = clusterService.getByDiscoveryItem(di);
							if (CollectionUtils.isNullOrEmpty(nutanixClusters)) {
								// discovery item doesn't contain any clusters
								return;
							}
							// Only the first cluster returned is used.
							NutanixCluster cluster = nutanixClusters.get(0);
							StorageContainer storageContainer = null;
							Network network = null;

							// get storage container and network used for onboard vm
							if (!vm.getVirtualNics().isEmpty()) {
								// The network comes from the first virtual NIC and the container
								// from the first virtual disk; each stays null if the VM has none.
								network = vm.getVirtualNics().get(0).getNetwork();
							}
							if (!vm.getVirtualDisks().isEmpty()) {
								storageContainer = vm.getVirtualDisks().get(0).getStorageContainer();
							}

							// create nutanix deployment info
							NutanixDeploymentInfo deploymentInfo = new NutanixDeploymentInfo();
							// Only the cluster, storage container, network and matched IP address
							// carry values; the IP, subnet, gateway and DNS settings are left
							// null.
							deploymentInfo.setCluster(cluster)
									.setStorageContainer(storageContainer)
									.setNetwork(network)
									.setIpConfigurationMode(null)
									.setIpAddress(vmIpAddresses)
									.setSubnetMask(null)
									.setDefaultGateway(null)
									.setDnsConfigurationMode(null)
									.setPrimaryDns(null)
									.setSecondaryDns(null)
							;
							deploymentInfo.setVm(vm);

							// switch the transporter to the Nutanix type
							onBoardTransporter.setNutanixDeploymentInfo(deploymentInfo).setType(TransporterHost.TYPE.NUTANIX);
							// The edit changes are applied after the deployment info and the type
							// are set, and before the transporter is saved.
							onBoardTransporter.applyEditChanges();

							// persist the transporter
							gr.save(onBoardTransporter);

							alerter.l7info(
									Options.prefixedBy(di),
									"nutanix.services.transporter.detect.onboard.success",
									vm.getName()
							);
							// Stops after the first match, so at most one VM is linked.
							return;
						}
					}
				}

				// Reached only when no VM address matched any transporter address.
				alerter.l7info(
						Options.prefixedBy(di),
						"nutanix.services.transporter.detect.onboard.skip3",
						di.getName()
				);
			});
		} catch (Exception ex) {
			alerter.error(ex);
		}
	}
}
