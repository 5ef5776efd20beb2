/*
 * Refreshes one VMware discovery item against its live vCenter or ESXi endpoint and writes what it
 * finds into inventory. run takes an exclusive lock, reattaches the item and refreshes its proxy
 * transporter, then hands off to doRefresh. doRefresh connects, rejects unsuitable versions,
 * editions, SSH setups and identity changes, then walks root folders, datacenters, networks,
 * datastores, host folders, resource pools and VMs. Each level stores entities and records them in
 * maps held by a DiscoveryContext so later levels can find them. After the scan, stale inventory
 * is marked and removed, ICT checks run, and the item is set OK; any failure becomes one chosen
 * alarm or alert and the item is set INACCESSIBLE. For hosts in IO-filter-enabled clusters it also
 * adds or removes a per-host IO filter daemon transporter.
 */
package com.company.product.hypervisors.vmware.discovery.core.operations;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;
import com.company.product.api.plugin.plugins.vmware.management.EsxManagementService;
import com.company.product.api.plugin.plugins.vmware.management.call.CheckSshRequest;
import com.company.product.api.plugin.plugins.vmware.management.call.CheckSshResponse;
import com.company.product.api.plugin.plugins.vmware.plugin.VmwarePlugin;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.call.DiscoveryRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.context.DatacenterContext;
import com.company.product.hypervisors.vmware.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.context.UpdateDiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.event.Esx5plusIsManagedByVcAlarm;
import com.company.product.hypervisors.vmware.discovery.core.event.FreeEsxiNotSupportedAlarm;
import com.company.product.hypervisors.vmware.discovery.core.event.FreeEsxiVersionNotSupportedAlarm;
import com.company.product.hypervisors.vmware.discovery.core.event.FreeEsxiVersionNotSupportedDirectConnectAlarm;
import com.company.product.hypervisors.vmware.discovery.core.event.SshNotEnabledAlarm;
import com.company.product.hypervisors.vmware.discovery.core.event.VmwareCannotAddViaProxyConnectAlarm;
import com.company.product.hypervisors.vmware.discovery.core.event.VmwareCannotConnectAlarm;
import com.company.product.hypervisors.vmware.discovery.core.event.VmwareCannotEditParametersAlarm;
import com.company.product.hypervisors.vmware.discovery.core.event.VmwareCannotRefreshViaProxyAlarm;
import com.company.product.hypervisors.vmware.discovery.core.event.VmwareConfirmToProceedAlarm;
import com.company.product.hypervisors.vmware.discovery.core.event.VmwareInvalidLoginAlarm;
import com.company.product.hypervisors.vmware.discovery.core.event.VmwareNoPermissionAlarm;
import com.company.product.hypervisors.vmware.discovery.core.event.VmwareVersionNotSupportedAlarm;
import com.company.product.hypervisors.vmware.discovery.core.event.VmwareWorkstationNotSupportedAlarm;
import com.company.product.hypervisors.vmware.discovery.core.merge.StandaloneEsxHostMerger;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.DatastoreCluster;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.IoFilter;
import com.company.product.hypervisors.vmware.discovery.core.model.StateInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.parse.EsxMergeInfo;
import com.company.product.hypervisors.vmware.discovery.core.parse.UniquenessAssessmentResult;
import com.company.product.hypervisors.vmware.discovery.core.parse.VmwareUniquenessDetector;
import com.company.product.hypervisors.vmware.discovery.core.services.IOFilterService;
import com.company.product.hypervisors.vmware.discovery.core.services.TagService;
import com.company.product.hypervisors.vmware.discovery.core.services.VmwareDiscoveryItemService;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.AboveSupportedVmwareHostVersionException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.BelowSupportedVmwareHostVersionException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.CompatibilitySupportedVmwareHostVersionException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.DatacenterServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.DatastoreClusterServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.DatastoreServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.DeprecatedVmwareHostVersionException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.DifferentEsxException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.DifferentVcException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.DuplicateEsxException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.DuplicateVcException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.EsxHostServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.FolderServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.FreeEsxiEditionNotSupportedException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.IOFilterServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.ResourcePoolServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.SshNotEnabledException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.TagServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VirtualCenterServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VirtualMachineServiceCommunicationException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VmwareDiscoveryItemServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VmwareDiscoveryServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VmwareUnsupportedDirectConnectException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.WorkstationVersionFoundException;
import com.company.product.hypervisors.vmware.discovery.core.services.faultTolerance.FaultToleranceService;
import com.company.product.hypervisors.vmware.transporter.core.VmwareIoFilterDaemonTransporterService;
import com.company.product.hypervisors.vmware.transporter.core.model.VmwareIoFilterDaemonInfo;
import com.company.product.hypervisors.vmware.util.IoFilterServiceUtils;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.alarmTracking.event.EventError321;
import com.company.product.services.alarmTracking.event.EventError364;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.event.EventError63;
import com.company.product.services.core.event.EventError64;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.progress.MultistepProgressListener;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.dto.DiscoveryItemEventInfo;
import com.company.product.services.hypervisor.core.event.CompatibilityModeConfirmToProceedAlarm;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdateFailedEvent;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdateStartedEvent;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdatedEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.call.RunIctOnAllJobsRequest;
import com.company.product.services.ict.call.RunIctOnMonitoringRequest;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils.RealtimeReplicationJobService;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.PluginServiceException;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.settings.VersionComparator;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.core.call.EditTransporterResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.serialization.SerializationUtils;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.ClusterIoFilterInfo;
import com.vmware.vim25.HostIoFilterInfo;
import com.vmware.vim25.IoFilterHostIssue;
import com.vmware.vim25.IoFilterQueryIssueResult;
import com.vmware.vim25.NoPermission;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.DistributedVirtualPortgroup;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.IoFilterManager;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.Network;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.StoragePod;
import com.vmware.vim25.mo.VirtualMachine;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Updates data from particular VMWare Discovery Item.
 */
@Component("VmwareRefreshDiscoveryItemOperation")
public class RefreshDiscoveryItemOperation extends AbstractVmwareDiscoveryOperation {

    @Autowired
    private VmwareUniquenessDetector vmwareUniquenessDetector;

    @Autowired
    private StandaloneEsxHostMerger standaloneEsxHostMerger;

    @Autowired
    private VmwareDiscoveryItemService vmwareDiscoveryItemService;

    @Autowired
    private LicensingService licensingService;

    @Autowired
    private IctService ictService;

    @Autowired
    private PluginService pluginService;

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    @Autowired @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * Called after the scan with the context timestamp; it returns, per inventory type, the ids
     * planned for removal that removeInaccessibleItems then filters and deletes.
     */
    @Autowired @Qualifier("VmwareMarkInventoryItemsOperation")
    private MarkInventoryItemsOperation markInventoryItemsOperation;

    @Autowired @Qualifier("VmwareRemoveNotFoundItemsOperation")
    private RemoveNotFoundItemsOperation removeNotFoundItemsOperation;

    @Autowired @Qualifier("VmwareFilterRemoveListOperation")
    private FilterRemoveListOperation filterRemoveListOperation;

    /**
     * Used only when a new item fails, to remove whatever contents were stored before the failure.
     */
    @Autowired
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;

    @Autowired
    private TagService tagService;

    @Autowired
    private IOFilterService ioFilterService;

    @Autowired
    private FaultToleranceService faultToleranceService;

    @Autowired
    private VmwareIoFilterDaemonTransporterService vmwareIoFilterDaemonTransporterService;

    @Autowired
    private RealtimeReplicationJobService realtimeReplicationJobService;

    /**
     * doRefresh catches and reports its own failures and never rethrows, so this catch mainly
     * handles failures from locking, reattaching or the proxy transporter refresh.
     */
    public void run(RefreshDiscoveryItemRequest request) throws VmwareDiscoveryServiceException {

        LockResult lock = null;

        VmwareDiscoveryItem di = request.getDiscoveryItem();

        // Items for which MultiTenantUtils.isAssignedDiscoveryItem is true are left alone: no lock
        // is taken, no event is raised and the state is not changed.
        if (MultiTenantUtils.isAssignedDiscoveryItem(di)) {
            return;
        }

        // Both flags are read from the item as passed in, before any lock or reattach, so the
        // catch block can still choose the add, edit or refresh title if those steps fail.
        final boolean hasChanges = di.getStateInfo().getChangeStatus().hasChanges();
        final boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();

        try {
            // lock stays null if this call throws; the catch block relies on that to tell a lock
            // failure from a later failure.
            lock = lockExclusively(di, LockOwner.create(Lang.get("vmware.services.discovery.item.lock.discovery")), LockingConstants.LOCK_REASON.REFRESH);

            // Reattaching after the lock is held gives the later steps the persisted item rather
            // than the request's copy.
            di = gr.reattach(di);

            // The proxy transporter is refreshed before doRefresh, so a failure here stops the run
            // before any connection to the endpoint is opened.
            doRefreshProxyTransporter(di);
            doRefresh(di, request.getPreferredErrorTarget());
        }catch (Throwable t){
            // All three conditions must hold to return silently: the lock was never acquired, the
            // failure is a LockServiceException, and the request allows skipping. The finally
            // block still calls unlock with the null lock.
            if (lock == null &&
                    t instanceof LockServiceException && request.isSkipOnLockFail()){
                //skip refresh if the lock could not be acquired and the request allows skipping
                return;
            }
            try {
                // The item counts as a vCenter only if a VirtualCenter is already stored for it;
                // this picks the type name used in the messages.
                final boolean isVc = virtualCenterService.getWithDiscoveryItem(di)!=null;
                String typeName = getDiTypeName(isVc);
                // A proxy-specific alarm is used when handleRefreshProxyTransporterFailed returns
                // one; when it returns null, a generic EventError63 carrying the throwable's
                // description is used instead.
                AbstractEvent alarm = handleRefreshProxyTransporterFailed(di, typeName, t);
                if (alarm == null){
                    alarm = new EventError63(di, typeName, Utils.getDescription(t));
                }

                // The request decides whether the failure becomes a discovery alarm or an alert
                // attached to the item itself.
                if (request.getPreferredErrorTarget().isAlarm()) {
                    alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
                }else{
                    // Title choice: a pending create gives the cannot-add title, otherwise pending
                    // changes give cannot-edit, otherwise cannot-refresh.
                    String title = Lang.get(isNew ?
                            "vmware.event.di.cannot.add.title": hasChanges ?
                            "vmware.event.di.cannot.edit.title":
                            "vmware.event.di.cannot.refresh.title",
                            typeName);

                    hypervisorDiscoveryService.attachAlert(di, new Alert(0L, title, alarm.getDescription()));
                }
            }catch (Exception e){
                // A failure while reporting is only logged, so the state change and rethrow below
                // still happen.
                alerter.error(e);
            }

            // The state is changed to INACCESSIBLE only when this run holds the lock; when locking
            // failed, the item is left as it is.
            if (lock != null) {
                try {
                    vmwareDiscoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE, false);
                } catch (VmwareDiscoveryItemServiceException e) {
                    alerter.error(e);
                }
            }
            // Every failure that was not skipped is rethrown wrapped, even after it has been
            // reported.
            throw new VmwareDiscoveryServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

    /**
     * Maps the vCenter flag to the localized vCenter or ESX name used in alarm texts and titles.
     */
    private static String getDiTypeName(boolean isVc) {
        return Lang.get(isVc ?
                "name.vmware.vcenter": "name.vmware.esx");
    }

    /**
     * Matched as a substring of host issue fault messages in isRemediationRequired; a match blocks
     * IO filter discovery and daemon setup for that cluster.
     */
    private static final String REMEDIATION_REQUIRED_ERROR = "The agent's workflow is blocked until it's required solutions are re-mediated externally in vSphere Lifecycle Manager";

    /**
     * Matches the four nextStep calls made per datacenter in scanDatacenter: networks, datastores,
     * host folder, and VMs.
     */
    private static final int STEP_COUNT = 4;
    /**
     * Final progress value written once the scan and cleanup have finished.
     */
    private static final int PROGRESS_DONE = 100;

    /**
     * Perform refresh for particular Vmware Discovery Item.
     *
     * @param di  {@link VmwareDiscoveryItem} which should be refreshed.
     */
    private void doRefresh(VmwareDiscoveryItem di, AbstractRequest.ERROR_TARGET preferredErrorTarget) {
        // Start time for the duration in seconds reported by both the updated and the failed
        // event.
        final DateTime startDate = DatetimeUtils.getCurrentDatetime();
        // The existing-VirtualCenter check below sets this flag, and the product fingerprint check
        // later overwrites it. So the stored value only matters when the connection fails first
        // and handleFailure needs the type name.
        boolean inVcMode = false;
        // Stays false until the license is read; the failure path uses it to pick the free-ESXi
        // version alarm and to decide whether monitoring ICT runs.
        boolean isFreeEsxi = false;

        final boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();

        // Cleared only for a vCenter whose version is in compatibility mode or above the supported
        // range; while true, per-host version alarms are raised after the scan.
        boolean checkSupportedVersionForHost = true;
        // Kept outside the try so the finally block can log out of whatever connection was opened.
        ServiceInstance si = null;

        DiscoveryItemEventInfo discoveryItemEventInfo = new DiscoveryItemEventInfo();
        discoveryItemEventInfo.setName(di.getHost());
        discoveryItemEventInfo.setTitle(Lang.get("name.vmware"));

        try {
            alerter.setLogPrefix(Options.prefixedBy(di));

            alerter.l7info("vmware.services.discovery.starting", di.getHost(), di.getPort(), di.getUsername(), di.getId());

            // Called at the start of a refresh with true, false, and no alert; the failure path
            // calls it with false, true, and a notification alert.
            changeStateForDIsInTenant(di, true, false, null);

            final VirtualCenter existingVc = virtualCenterService.getWithDiscoveryItem(di);
            if (existingVc != null) {
                inVcMode = true;
            }

            alerter.l7info("vmware.refresh.discovery.item.operation.proxy.transporter.info", VmwareUtils.getProxyTransporter(gr, di));
            // The proxy transporter is logged first, then the connection is created; from here on
            // the finally block logs out.
            si = VmwareUtils.createServiceInstance(gr, di);

            final AboutInfo aboutInfo = si.getAboutInfo();

            // The endpoint counts as a vCenter when its lowercased product full name contains one
            // of the VC fingerprints; otherwise it is handled as a standalone ESX host.
            inVcMode = StringUtils.contains(aboutInfo.getFullName().toLowerCase(), VmwareConstants.VC_FINGERPRINTS);
            discoveryItemEventInfo.setItemType(getDiTypeName(inVcMode));
            // The started event is kept because the progress listener and the final 100 percent
            // update write progress onto it.
            Event event = alerter.eventInfo(EventConstants.SOURCE.DISCOVERY, new DiscoveryItemUpdateStartedEvent(discoveryItemEventInfo));
            vmwareDiscoveryItemService.setStatus(di, StateInfo.STATUS.UPDATING);

            // The free-license flag and the license editions are both read from the live endpoint;
            // the editions are saved on the item once the uniqueness check passes.
            isFreeEsxi = VmwareUtils.hasEsxFreeLicense(si);
            Set<String> licenseEditions = VmwareUtils.getLicenseEditions(si);

            alerter.l7info("vmware.services.discovery.host.info", aboutInfo.getFullName(), aboutInfo.getVersion(),
                    aboutInfo.getApiVersion(), aboutInfo.getOsType(), aboutInfo.getInstanceUuid(), isFreeEsxi, String.join(",", licenseEditions));

            //check host version
            final String unSupportedVersionExceptionMsg = Lang.get("vmware.services.discovery.not.supported.version", aboutInfo.getVersion(), aboutInfo.getApiVersion());
            // Version floor: a standalone free ESXi needs 5.0, anything else needs 4.1. Only two
            // components are compared, so 4.0.0 gives less than 4.1 and is rejected, while a free
            // ESXi 5.0.0 passes.
            final String minimumDeprecatedVersion = !inVcMode && isFreeEsxi ? "5.0" : "4.1";
            if (VersionComparator.compare(aboutInfo.getVersion(), minimumDeprecatedVersion, 2) < 0) {
                throw new BelowSupportedVmwareHostVersionException(unSupportedVersionExceptionMsg);
            }

            // The deprecated range is inclusive at both ends and compares two components. For
            // example, a non-free ESX at 5.1.0 is at least 4.1 and at most 5.1, so it is
            // deprecated; 6.0 is not.
            final String maximumDeprecatedVersion = getMaximumDeprecatedVersion(inVcMode, isFreeEsxi);

            final boolean isDeprecatedVersion = isDeprecatedVmwareVersion(aboutInfo.getVersion(), minimumDeprecatedVersion, maximumDeprecatedVersion);
            if (isDeprecatedVersion) {
                // A deprecated version only stops a new item that has not been confirmed; existing
                // items and confirmed new ones carry on.
                if (isNew && !di.getConfirmed()) {
                    throw new DeprecatedVmwareHostVersionException(unSupportedVersionExceptionMsg);
                }
            }

            boolean isHigherSupportedVersion = VmwareUtils.isHigherSupportedVersion(aboutInfo.getVersion(), aboutInfo.getApiVersion());
            String compatibilityVersion = VmwareUtils.getCompatibilitySupportedVersion(inVcMode, isFreeEsxi);

            boolean isCompatibilitySupported = VmwareUtils.isCompatibilitySupportedVersion(aboutInfo.getVersion(), compatibilityVersion);

            // The same confirmation rule applies to compatibility-mode and above-supported
            // versions. When both apply, the compatibility exception is thrown, because it is
            // checked first.
            if (isCompatibilitySupported || isHigherSupportedVersion) {
                if (isNew && !di.getConfirmed()) {
                    if (isCompatibilitySupported) {
                        throw new CompatibilitySupportedVmwareHostVersionException(unSupportedVersionExceptionMsg);
                    } else {
                        throw new AboveSupportedVmwareHostVersionException(unSupportedVersionExceptionMsg);
                    }
                }
            }

            // Once the version gates are passed, the flag that handleFailure sets on a
            // confirm-to-proceed failure is cleared.
            if (di.getConfirmToProceed()) {
                vmwareDiscoveryItemService.setConfirmToProceed(di, false);
            }

            // A product line id of ws is rejected here, after the version checks and before any
            // uniqueness or storage work.
            if (aboutInfo.getProductLineId() != null && "ws".equalsIgnoreCase(aboutInfo.getProductLineId())) {
                throw new WorkstationVersionFoundException();
            }

            // Mode switches can only be detected against stored data, so new items skip this
            // check.
            if (!isNew) {
                checkTargetHostModeSwitch(di, inVcMode);
            }
            // Besides throwing on a wrong identity, the result carries the datacenters and the map
            // of standalone ESX hosts to merge that the scan uses.
            UniquenessAssessmentResult result = checkUniqueness(di, inVcMode, isNew, si);

            vmwareDiscoveryItemService.setLicensedEditions(di, licenseEditions);

            // Free ESXi must be allowed by licensing and must answer an SSH check before anything
            // is stored; either failure stops the refresh with its own exception.
            if (isFreeEsxi) {
                boolean isFreeEsxEnabled = licensingService.canDo(LicensingConstants.PROPERTY.SYS_CAN_USE_VMWARE_FREE_ESX, true);
                if (!isFreeEsxEnabled) {
                    throw new FreeEsxiEditionNotSupportedException();
                }

                EsxManagementService managementService = getEsxManagementService();
                // The SSH port comes from a system setting and falls back to the common default
                // SSH port.
                int sshPort = settingsService.getIntegerValue("system.vmware.esxi.ssh.port", CommonConstants.DEFAULT_SSH_PORT);
                TransporterHostProxyInfo transporterHostProxyInfo = VmwareUtils.getTransporterHostProxyInfoByDi(gr, di);
                CheckSshRequest checkSshRequest = new CheckSshRequest()
                        .setHost(di.getHost())
                        .setSshPort(sshPort)
                        .setTransporterHostProxyInfo(transporterHostProxyInfo)
                        .setUsername(di.getUsername())
                        .setPassword(di.getPassword());
                CheckSshResponse response = managementService.checkSshSupport(checkSshRequest);
                // A failed check and a check that reports SSH as unsupported both lead to the same
                // SshNotEnabledException.
                if (!response.isSuccess() || !response.getSupported()) {
                    throw new SshNotEnabledException();
                }
            }

            VirtualCenter virtualCenter = null;
            if (inVcMode) {
                // The VirtualCenter record is stored before the scan so the top-level context and
                // the later version alarms can refer to it.
                virtualCenter = virtualCenterService.store(si, di, !isNew);

                if (isHigherSupportedVersion || isCompatibilitySupported) {
                    checkSupportedVersionForHost = false;
                }

                checkAndDisplayUnSupportedVersionProtectionAlarms(di, virtualCenter);
            }

            List<Datacenter> datacenters = result.getDatacenters();
            if (!inVcMode) {
                // The managed-by-vCenter check runs only for standalone hosts and uses the
                // datacenters from the uniqueness result.
                checkIfStandaloneIsManaged(di, aboutInfo.getVersion(), datacenters);
            }

            final DiscoveryContext topLevelContext = createTopLevelContext(di, virtualCenter);

            // One hierarchical step group is created per datacenter; for example, three
            // datacenters give 12 steps.
            final MultistepProgressListener progressListener = createProgressListener(di, event, datacenters.size());

            // A tag discovery failure is logged and the scan continues without tags.
            try {
                discoverTags(topLevelContext);
            } catch (Throwable t) {
                alerter.l7error("vmware.services.vm.discover.tag.di.failed", Utils.getRootCause(t));
            }

            Folder rootFolder = si.getRootFolder();
            ManagedEntity[] rootChildren = rootFolder.getChildEntity();
            IoFilterManager ioFilterManager = si.getIoFilterManager();

            // With a proxy transporter the IO filter manager is dropped, so the cluster IO filter
            // discovery guarded by a null check in scanHostFolder does not run.
            if (di.hasProxyTransporter()) {
                ioFilterManager = null;
            }

            // Each root child is either a folder or a datacenter; scanRootFolderItem recurses
            // through folders and gives each datacenter its own context.
            for (ManagedEntity child : rootChildren) {
                scanRootFolderItem(child, null, topLevelContext, result.getStandaloneEsxToMergeMap(), ioFilterManager, progressListener);
            }

            if (checkSupportedVersionForHost) {
                checkAndDisplayUnSupportedVersionAlarmsForHosts(di);
            }

            // The item is set OK before marking and removal; the same three alarm classes are
            // passed here and again after cleanup.
            vmwareDiscoveryItemService.setState(di, Stateful.STATE.OK, false, Esx5plusIsManagedByVcAlarm.class, EventError321.class, EventError364.class);

            // The marking uses the context timestamp, so items stamped by this scan are kept and
            // the rest come back as planned removals.
            Map<HasTypeId, Set<Long>> plannedForRemoval = markInventoryItemsOperation.run(si, di, topLevelContext.getTimestamp());

            // ICT on all jobs runs synchronously after discovery; a failure is logged and does not
            // stop removal.
            try {
                ictService.runIctOnAllJobs(RunIctOnAllJobsRequest.sync(IctService.REASON.AFTER_HYPERVISOR_DISCOVERY, CommonConstants.HvType.VMWARE));
            }catch (Throwable t){
                alerter.error(t);
            }

            // Removal runs after the job ICT, using the map returned by the marking step.
            removeInaccessibleItems(di, plannedForRemoval);

            // Monitoring ICT is skipped for free ESXi; a failure is logged and does not affect the
            // success path.
            try {
                if (!isFreeEsxi) {
                    ictService.runIctOnMonitorings(new RunIctOnMonitoringRequest(IctService.REASON.AFTER_HYPERVISOR_DISCOVERY, CommonConstants.HvType.VMWARE, false));
                }
            }catch (Throwable t){
                alerter.error(t);
            }

            alerter.updateProgressAndDescription(event, PROGRESS_DONE, null);
            // The stored type follows the mode detected on this connection, not the mode that was
            // stored before.
            vmwareDiscoveryItemService.setType(di, inVcMode ? VmwareDiscoveryItem.TYPE.VC : VmwareDiscoveryItem.TYPE.ESX);
            vmwareDiscoveryItemService.setState(di, Stateful.STATE.OK, false, Esx5plusIsManagedByVcAlarm.class, EventError321.class, EventError364.class);
            hypervisorDiscoveryService.refreshStorageDeviceMapping(di);

            final DateTime finishDate = DatetimeUtils.getCurrentDatetime();
            // Duration is whole seconds from start to finish, passed with the item and the new
            // flag.
            alerter.eventInfo(EventConstants.SOURCE.DISCOVERY, new DiscoveryItemUpdatedEvent(discoveryItemEventInfo,
                Seconds.secondsBetween(startDate, finishDate).getSeconds(), di, isNew));

            refreshTenantInventory(di);
        } catch (Throwable t) {
            alerter.error(t);

            final DateTime finishDate = DatetimeUtils.getCurrentDatetime();
            alerter.eventInfo(EventConstants.SOURCE.DISCOVERY, new DiscoveryItemUpdateFailedEvent(discoveryItemEventInfo,
                Seconds.secondsBetween(startDate, finishDate).getSeconds(), di, isNew));

            try {
                // inVcMode and isFreeEsxi hold whatever they had when the failure happened, so an
                // early connection failure reports using the stored-VirtualCenter guess.
                handleFailure(di, preferredErrorTarget, inVcMode, isFreeEsxi, t);
            }catch (Throwable t1){
                alerter.error(t1);
            }

            try {
                // The same three alarm classes are passed as on the success path while the item is
                // set INACCESSIBLE.
                vmwareDiscoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE, false, Esx5plusIsManagedByVcAlarm.class, EventError321.class, EventError364.class);
                Alert alert = new Alert(0l,
                        Lang.get("notification.mt80.title", di.getName(), getDiTypeName(Boolean.TRUE.equals(inVcMode))),
                        Lang.get("notification.mt80.text", di.getName(), getDiTypeName(Boolean.TRUE.equals(inVcMode))));
                // The tenant-side notification uses the item name and the type name in both its
                // title and its text.
                changeStateForDIsInTenant(di, false, true, alert);
                if (!isFreeEsxi) {
                    ictService.runIctOnMonitorings(new RunIctOnMonitoringRequest(IctService.REASON.AFTER_HYPERVISOR_DISCOVERY, CommonConstants.HvType.VMWARE, false));
                }
            }catch (Throwable t1){
                alerter.error(t1);
            }
        } finally {
            if (si != null) {
                // Logging out in finally closes the session on both the success and the failure
                // path.
                si.getServerConnection().logout();
            }

            alerter.resetLogPrefix();
        }
    }

    /**
     * Returns the upper bound of the deprecated range, 5.1, which isDeprecatedVmwareVersion pairs
     * with the lower bound computed in doRefresh.
     */
    String getMaximumDeprecatedVersion(boolean inVcMode, boolean isFreeEsxi) {
        return !inVcMode && isFreeEsxi ? "5.1" : "5.1";
    }

    /**
     * Inclusive range check on the first two version components. With bounds 4.1 and 5.1, 4.1.0
     * and 5.1.2 are in range and 5.5 is not.
     */
    boolean isDeprecatedVmwareVersion(String version, String minimumDeprecatedVersion, String maximumDeprecatedVersion) {
        return (VersionComparator.compare(version, minimumDeprecatedVersion, 2) >= 0) &&
                VersionComparator.compare(version, maximumDeprecatedVersion, 2) <= 0;
    }

    /**
     * New items get a plain DiscoveryContext and existing ones an UpdateDiscoveryContext.
     * scanRootFolderItem checks this type to build the matching per-datacenter context.
     */
    private DiscoveryContext createTopLevelContext(VmwareDiscoveryItem di, VirtualCenter virtualCenter) {
        final boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
        final DiscoveryContext topLevelContext;
        if (isNew) {
            topLevelContext = new DiscoveryContext(virtualCenter, di, new HashMap<>(), new HashSet<>(), new HashMap<>(), isSkipTagDiscovery(di));
        } else {
            topLevelContext = new UpdateDiscoveryContext(virtualCenter, di, new HashMap<>(), isSkipTagDiscovery(di));
        }
        return topLevelContext;
    }

    /**
     * Outcome table: NOTHING_FOUND is fine for a new item but means a different endpoint for an
     * existing one. MATCH_FOUND always passes. DUPLICATE_FOUND gives a Duplicate exception
     * carrying the existing item for a new item, and a Different exception otherwise; any other
     * result is unsupported.
     */
    private UniquenessAssessmentResult checkUniqueness(VmwareDiscoveryItem di, Boolean inVcMode, boolean isNew, ServiceInstance si) throws RemoteException, EsxHostServiceException, VirtualCenterServiceException, DifferentVcException, DifferentEsxException, DuplicateVcException, DuplicateEsxException {

        final UniquenessAssessmentResult result = vmwareUniquenessDetector.isVcOrEsxUnique(si, di);

        switch (result.getResult()) {
            case NOTHING_FOUND:
                if (!isNew) {
                    if (inVcMode) {
                        throw new DifferentVcException();
                    } else {
                        throw new DifferentEsxException();
                    }
                }
                break;
            case MATCH_FOUND:
                //ok
                break;
            case DUPLICATE_FOUND:
                if (inVcMode) {
                    if (!isNew) {
                        throw new DifferentVcException();
                    } else {
                        throw new DuplicateVcException(result.getExistingDi());
                    }
                } else {
                    if (!isNew) {
                        throw new DifferentEsxException();
                    } else {
                        throw new DuplicateEsxException(result.getExistingDi());
                    }
                }
            default:
                throw new FeatureNotSupportedException();
        }
        return result;
    }

    /**
     * A new plugin instance, logging through the operation's alerters, is created on each call and
     * only its ESX management service is returned.
     */
    private EsxManagementService getEsxManagementService() throws PluginServiceException {
        PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
        VmwarePlugin plugin = (VmwarePlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.VMWARE, pluginLogService);
        return plugin.getEsxManagementService();
    }

    /**
     * Classifies the throwable with a fixed order of checks where the first match wins, picks one
     * alarm by a second fixed order, then either raises it or attaches it as an alert. It also
     * sets the confirm flag for confirm-to-proceed cases and strips the contents of a new item.
     */
    void handleFailure(VmwareDiscoveryItem di, AbstractRequest.ERROR_TARGET preferredErrorTarget, Boolean inVcMode, Boolean isUsingFreeEsxi, Throwable t) {
        boolean isDuplicate = false;
        boolean isDifferent = false;
        boolean isWrongVersion = false;
        boolean isWorkstation = false;
        boolean sshNotEnabled = false;
        boolean isInvalidLogin = false;
        boolean isFreeEsxiNotSupported = false;
        boolean isConfirmToProceed = false;
        boolean isFreeEsxiNotSupportedDirectConnect = false;
        boolean isNoPermission = false;
        boolean isRefreshViaProxy = false;

        // Used to trim the trailing three dots from the two proxy message literals, so the check
        // matches the message text without them; for example, the read message becomes "Read
        // operation wasn't successfull".
        final int ELLIPSIS_LENGTH = 3;
        
        // Both flags come from the item's change status and drive the title choice and the cleanup
        // of new items.
        final boolean hasChanges = di.getStateInfo().getChangeStatus().hasChanges();
        final boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();

        VmwareDiscoveryItem existingDi = null;
        // Too low a version needs a version alarm, while above-supported, deprecated and
        // compatibility versions can be confirmed by the user instead.
        if (t instanceof BelowSupportedVmwareHostVersionException) {
            isWrongVersion = true;
        }else
        if ((t instanceof AboveSupportedVmwareHostVersionException)
                || (t instanceof DeprecatedVmwareHostVersionException)
                || (t instanceof CompatibilitySupportedVmwareHostVersionException)) {
            isConfirmToProceed = true;
        }else
        if (t instanceof FreeEsxiEditionNotSupportedException) {
            isFreeEsxiNotSupported = true;
        }else
        if (t instanceof VmwareUnsupportedDirectConnectException) {
            isFreeEsxiNotSupportedDirectConnect = true;
        }else
        if (t instanceof WorkstationVersionFoundException) {
            isWorkstation = true;
        }else
        if (t instanceof SshNotEnabledException) {
            sshNotEnabled = true;
        }else
        if (VmwareUtils.isNotAuthorizedException(t)) {
            isInvalidLogin = true;
        }else
        if (t instanceof DuplicateVcException || t instanceof DuplicateEsxException) {
            isDuplicate = true;
            // The existing item is taken from whichever duplicate exception was thrown, so the
            // alarm can name it.
            existingDi = t instanceof DuplicateVcException ?
                    ((DuplicateVcException) t).getExistingDi(): ((DuplicateEsxException) t).getExistingDi();
        }else
        if (t instanceof NoPermission) {
            isNoPermission = true;
        }else
        if (t instanceof RemoteException){
            String error = Utils.getDescription(t);
            if (error.contains("Error during establishing proxy connection happened...".substring(0, "Error during establishing proxy connection happened...".length() - ELLIPSIS_LENGTH)) ||
            error.contains("Read operation wasn't successfull...".substring(0, "Read operation wasn't successfull...".length() - ELLIPSIS_LENGTH))){
                isRefreshViaProxy = true;
            }
        }

        final boolean isVc;
        // A null mode means the caller did not know it, so the stored VirtualCenter decides; if
        // that lookup fails, the error is logged and the item is treated as ESX.
        if (inVcMode != null) {
            isVc = inVcMode;
        }else{
            VirtualCenter vc = null;
            try {
                vc = virtualCenterService.getWithDiscoveryItem(di);
            } catch (VirtualCenterServiceException e) {
                alerter.error(e);
            }

            isVc = vc != null;
        }

        // Different-endpoint exceptions only count for existing items; for new items they fall
        // through to the generic alarm.
        if (!isNew && ((t instanceof DifferentEsxException) || (t instanceof DifferentVcException))){
            isDifferent = true;
        }

        final String typeName = getDiTypeName(isVc);

        // Confirm-to-proceed alarms keep their own title rather than the add, edit or refresh
        // title.
        boolean preserveTitle = false;

        // The order of checks sets the priority. For example, a free-ESXi edition failure is
        // reported as such even if a connection problem also appears in the cause.
        AbstractEvent alarm;
        if (isFreeEsxiNotSupported) {
            alarm = new FreeEsxiNotSupportedAlarm(di, typeName);
        }else
        if (isFreeEsxiNotSupportedDirectConnect) {
            alarm = new FreeEsxiVersionNotSupportedDirectConnectAlarm(di, typeName);
        }else
        if (sshNotEnabled) {
            alarm = new SshNotEnabledAlarm(di, typeName);
        }else
        if (isWorkstation) {
            alarm = new VmwareWorkstationNotSupportedAlarm(di, typeName);
        }else
        if (isWrongVersion) {
            // Too low a version gets the free-ESXi alarm when the free license was detected, and
            // the general unsupported-version alarm otherwise.
            if (isUsingFreeEsxi) {
                alarm = new FreeEsxiVersionNotSupportedAlarm(di, typeName);
            } else {
                alarm = new VmwareVersionNotSupportedAlarm(di, typeName);
            }
        }else
        if (isConfirmToProceed) {
            if (t instanceof CompatibilitySupportedVmwareHostVersionException) {
                // The compatibility alarm names the compatibility version, computed again from the
                // resolved mode and the free flag.
                alarm = new CompatibilityModeConfirmToProceedAlarm(di, VmwareUtils.getCompatibilitySupportedVersion(isVc, isUsingFreeEsxi));
            }else{
                alarm = new VmwareConfirmToProceedAlarm(di, typeName);
            }
            preserveTitle = true;
        }else
        if (isInvalidLogin) {
            alarm = new VmwareInvalidLoginAlarm(di, typeName);
        }else
        if (isDifferent) {
            alarm = new VmwareCannotEditParametersAlarm(di, typeName);
        }else
        if (isDuplicate) {
            alarm = new EventError64(di, typeName, existingDi);
        }else
        if (isNoPermission) {
            alarm = new VmwareNoPermissionAlarm(di, typeName);
        }else
        if (isRefreshViaProxy){
            alarm = new VmwareCannotRefreshViaProxyAlarm(di, typeName);
        }else
        if (Utils.isConnectionException(t) || VmwareUtils.isServiceUnavailableException(t)) {
            alarm = new VmwareCannotConnectAlarm(di, typeName);
        }else{
            String errorDescription = Utils.getDescription(t);
            // Fallback: a description containing any of the proxy utility's socket error fragments
            // names the item's proxy transporter. "Could not open channel" gets a localized
            // reason, and anything else carries the raw description.
            if (com.nakivo.proxy.utils.Utils.PROXY_CONNECTION_SOCKET_ERRORS.stream().filter(item -> errorDescription.contains(item)).count() > 0) {
                TransporterHost proxyTransporter = VmwareUtils.getProxyTransporter(gr, di);
                alarm = new VmwareCannotAddViaProxyConnectAlarm(di, proxyTransporter, typeName);
            }else
            if (errorDescription.contains("Could not open channel")) {
                alarm = new EventError63(di, typeName, Lang.get("notification.error119.text.reason"));
            }else {
                alarm = new EventError63(di, typeName, Utils.getDescription(t));
            }
        }

        try{
            // Confirm-to-proceed cases always become an item alert, even when an alarm is
            // preferred, so the user sees the question on the item.
            if (preferredErrorTarget.isAlarm() && !isConfirmToProceed){
                alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
            }else{
                String title = alarm.getTitle();
                if (!preserveTitle) {
                    // Same title rule as in run: pending create, else pending changes, else
                    // refresh.
                    title = Lang.get(isNew ?
                            "vmware.event.di.cannot.add.title" : hasChanges ?
                            "vmware.event.di.cannot.edit.title" :
                            "vmware.event.di.cannot.refresh.title",
                            typeName);
                }
                hypervisorDiscoveryService.attachAlert(di,
                        new Alert(alarm.getErrorCode(), title, alarm.getDescription()));
            }
            if (isConfirmToProceed) {
                // Sets the flag that doRefresh clears once a later attempt passes the version
                // gates.
                vmwareDiscoveryItemService.setConfirmToProceed(di, true);
            }
            if (isNew) {
                // A new item that failed keeps no partially discovered contents.
                removeDiscoveryItemOperation.removeDiscoveryItemContents(di);
            }
        } catch (Exception e) {
            alerter.error(e);
        }
    }

    /**
     * Runs only for hosts at version 5.0 or higher. It expects at least one datacenter and one
     * host-folder child, and inspects the first host of the first compute resource. A managed host
     * raises the warning once and returns; every other path clears the warning and the flag.
     */
    private void checkIfStandaloneIsManaged(VmwareDiscoveryItem di, String version,
        List<Datacenter> datacenters) throws RemoteException, VmwareDiscoveryItemServiceException {
        if (VersionComparator.compare(version, "5.0") >= 0) {
            alerter.l7info("vmware.services.discovery.standalone.check");
            Datacenter singleDatacenter = datacenters.get(0);
            ManagedEntity cr = singleDatacenter.getHostFolder().getChildEntity()[0];
            if (cr instanceof ComputeResource) {
                HostSystem[] hosts = ((ComputeResource) cr).getHosts();
                if (hosts != null && hosts.length > 0) {

                    if (VmwareUtils.isManagedEsx(hosts[0])) {
                        alerter.l7info("vmware.services.discovery.standalone.check.done", hosts[0].getSummary().getManagementServerIp());
                        // The warning is raised only when the stored flag is still false, so
                        // repeated refreshes of a managed host do not repeat it.
                        if (!di.getEsx5plusIsManagedByVcAlarmShown()) {
                            updateEsx5plusIsManagedByVcAlarmShown(di, true);
                        }
                        return;
                    }
                } else {
                    alerter.l7info("vmware.services.discovery.standalone.esx.check");
                }
            } else {
                alerter.l7info("vmware.services.discovery.standalone.esx.check");
            }
        }
        updateEsx5plusIsManagedByVcAlarmShown(di, false);
    }

    /**
     * true raises the managed-by-vCenter warning and false clears that alarm for the item; in both
     * cases the flag is then persisted.
     */
    private void updateEsx5plusIsManagedByVcAlarmShown(VmwareDiscoveryItem di,
                                                       boolean esx5plusIsManagedByVcAlarmShown) throws VmwareDiscoveryItemServiceException {
        if (esx5plusIsManagedByVcAlarmShown) {
            alerter.alarmWarning(EventConstants.SOURCE.DISCOVERY, new Esx5plusIsManagedByVcAlarm(di));
        }else{
            alerter.clearAlarmsForItem(di, Esx5plusIsManagedByVcAlarm.class);
        }
        vmwareDiscoveryItemService.setEsx5plusIsManagedByVcAlarmShown(di, esx5plusIsManagedByVcAlarmShown);
    }

    /**
     * Compares the stored shape with the detected mode. Datacenters stored without a VirtualCenter
     * mean the item was an ESX host, so vCenter mode now is an error; a VirtualCenter stored
     * without datacenters fails in ESX mode. Other combinations pass.
     */
    private void checkTargetHostModeSwitch(VmwareDiscoveryItem di, boolean inVcMode)
        throws VirtualCenterServiceException, DatacenterServiceException, DifferentVcException, DifferentEsxException {
        VirtualCenter vc = virtualCenterService.getWithDiscoveryItem(di);
        List<com.company.product.hypervisors.vmware.discovery.core.model.Datacenter> datacenters = datacenterService.getWithDiscoveryItem(di);

        if (vc == null && !datacenters.isEmpty()) {
            if (inVcMode) {
                throw new DifferentEsxException();
            }
        }
        if (vc != null && datacenters.isEmpty()) {
            if (!inVcMode) {
                throw new DifferentVcException();
            }
        }
    }

    /**
     * Folders are stored with the DATACENTER folder type and recursed into; any other root child
     * is cast to Datacenter. Each datacenter gets a fresh context with new maps sized 20. It
     * shares the found-host set, the tags, the standalone merge map, the skip flag and the
     * timestamp with the parent context.
     */
    @SuppressWarnings("unchecked")
    private void scanRootFolderItem(ManagedEntity me, com.company.product.hypervisors.vmware.discovery.core.model.Folder parent, DiscoveryContext context,
                                    Map<String, EsxMergeInfo> standaloneEsxToMergeMap, IoFilterManager ioFilterManager,
                                    MultistepProgressListener progressListener)
        throws FolderServiceException, RemoteException, VmwareDiscoveryServiceException {

        boolean isUpdating = context instanceof UpdateDiscoveryContext;

        if (me instanceof Folder) {
            Folder vmwareFolder = (Folder) me;
            com.company.product.hypervisors.vmware.discovery.core.model.Folder folder = folderService.store(context, parent, vmwareFolder, VmwareConstants.FOLDER_TYPE.DATACENTER);
            // Folders are keyed by managed object reference value, which the host and VM folder
            // scans also use to skip folders already stored.
            context.getFolders().put(vmwareFolder.getMOR().getVal(), folder);

            for (ManagedEntity child : vmwareFolder.getChildEntity()) {
                scanRootFolderItem(child, folder, context, standaloneEsxToMergeMap, ioFilterManager, progressListener);
            }
        } else {
            Datacenter datacenter = (Datacenter) me;
            DiscoveryContext localContext = isUpdating ?
                    new UpdateDiscoveryContext(null, context.getVirtualCenter(), context.getDi(),
                            new HashMap<>(20), new HashMap<>(20), new HashMap<>(20),
                            context.getFoundEsxHosts(), new HashMap<>(20), new HashMap<>(20),
                            new HashMap<>(20), new HashMap<>(20),
                            context.getTags(), standaloneEsxToMergeMap, context.isSkipTagDiscovery(), context.getTimestamp()):
                    new DiscoveryContext(null, context.getVirtualCenter(), context.getDi(),
                            new HashMap<>(20), new HashMap<>(20), new HashMap<>(20),
                            context.getFoundEsxHosts(), new HashMap<>(20), new HashMap<>(20),
                            new HashMap<>(20), new HashMap<>(20),
                            standaloneEsxToMergeMap, context.getTags(), context.isSkipTagDiscovery(), context.getTimestamp());

            scanDatacenter(localContext, parent, datacenter, ioFilterManager, progressListener);
        }
    }

    /**
     * Order matters: the datacenter is stored and set on the context first. Networks and
     * datastores then enter the context maps, and the host folder scan collects resource pool VMs
     * before processVms needs them. Any failure wraps into one discovery exception for the whole
     * datacenter.
     */
    @SuppressWarnings({"unchecked", "MagicNumber"})
    private void scanDatacenter(DiscoveryContext context, com.company.product.hypervisors.vmware.discovery.core.model.Folder parent, Datacenter vmwareDatacenter, IoFilterManager ioFilterManager,
                                MultistepProgressListener progressListener)
        throws VmwareDiscoveryServiceException {
        try {

            // Holds the VMs found under resource pools for this datacenter only; processVms merges
            // them with the folder search.
            DatacenterContext datacenterContext = new DatacenterContext();

            com.company.product.hypervisors.vmware.discovery.core.model.Datacenter datacenter = datacenterService.store(context, parent, vmwareDatacenter);

            context.setDatacenter(datacenter);

            Network[] vmwareNetworks = vmwareDatacenter.getNetworks();

            // Every network is stored and mapped by reference value; distributed port groups are
            // only logged in addition.
            for (Network vmwareNetwork : vmwareNetworks) {
                if (vmwareNetwork instanceof DistributedVirtualPortgroup) {
                    alerter.l7info("vmware.services.discovery.vds.found", vmwareNetwork.getName());
                }
                com.company.product.hypervisors.vmware.discovery.core.model.Network network = networkService.store(context, vmwareNetwork);
                context.getNetworks().put(vmwareNetwork.getMOR().getVal(), network);
            }
            progressListener.nextStep();

            Folder datastoreFolder = vmwareDatacenter.getDatastoreFolder();
            scanDatastoreFolder(context, datastoreFolder);
            progressListener.nextStep();

            ManagedEntity[] hostFolderChildren = vmwareDatacenter.getHostFolder().getChildEntity();
            scanHostFolder(null, hostFolderChildren, context, datacenterContext, ioFilterManager);
            progressListener.nextStep();

            ManagedEntity[] vmFolderChildren = vmwareDatacenter.getVmFolder().getChildEntity();
            scanVmFolder(null, vmFolderChildren, context);

            // The search walks the whole VM folder tree, so VMs in nested folders are found here
            // even though scanVmFolder skips them.
            ManagedEntity[] vms = new InventoryNavigator(vmwareDatacenter.getVmFolder()).searchManagedEntities("VirtualMachine");

            processVms(vms, datacenterContext.getResourcePoolVms(), context, progressListener);
            progressListener.nextStep();

        } catch (Throwable t) {
            throw new VmwareDiscoveryServiceException(t);
        }
    }

    /**
     * Recurses through folders and storage pods. Datastores directly inside a pod get that pod's
     * cluster as parent, looked up from the map filled just before the recursive call. A datastore
     * whose store call returns null is not mapped, and unknown children are only logged.
     */
    private void scanDatastoreFolder(DiscoveryContext context, Folder datastoreFolder) throws RemoteException, DatastoreServiceException, DatastoreClusterServiceException {
        DatastoreCluster parentDatastoreCluster = null;
        if (datastoreFolder instanceof StoragePod) {
            parentDatastoreCluster = context.getDatastoreClusters().get(datastoreFolder.getMOR().getVal());
        }
        for (ManagedEntity me : datastoreFolder.getChildEntity()) {
            if (me instanceof Datastore) {
                com.company.product.hypervisors.vmware.discovery.core.model.Datastore datastore = datastoreService.store(context, parentDatastoreCluster, (Datastore) me);
                if (datastore != null) {
                    context.getDatastores().put(me.getMOR().getVal(), datastore);
                }
            } else if (me instanceof StoragePod) {
                DatastoreCluster datastoreCluster = datastoreClusterService.store(context, (StoragePod) me);
                // The cluster must be in the map before recursing, because the recursive call
                // looks it up by the pod's reference value.
                context.getDatastoreClusters().put(datastoreCluster.getMorId(), datastoreCluster);
                scanDatastoreFolder(context, (StoragePod) me);
            } else if (me instanceof Folder) {
                scanDatastoreFolder(context, (Folder) me);
            } else {
                alerter.l7warn("vmware.services.discovery.unknown.storage.found", me.getName(), me.getMOR().getVal(),
                    me.getMOR().getType(), me.getClass());
            }
        }
    }

    /**
     * parent is null at the top, a Cluster while scanning a cluster's hosts, and a model Folder
     * inside host subfolders. Clusters and folders already in the context maps are skipped, so an
     * entity reached twice is stored once.
     */
    private void scanHostFolder(Object parent, ManagedEntity[] entities, DiscoveryContext context,
                                DatacenterContext datacenterContext, IoFilterManager ioFilterManager)
        throws VmwareDiscoveryServiceException {
        try {
            for (ManagedEntity child : entities) {
                String childMor = child.getMOR().getVal();
                boolean isRemediationRequired = false;
                // ClusterComputeResource is tested before ComputeResource because a cluster is
                // also a ComputeResource and must not be handled as a single host.
                if (child instanceof ClusterComputeResource) {
                    if (!context.getClusters().containsKey(childMor)) {
                        Cluster c = clusterService.store(context,
                            parent instanceof com.company.product.hypervisors.vmware.discovery.core.model.Folder ? (com.company.product.hypervisors.vmware.discovery.core.model.Folder) parent : null,
                            (ClusterComputeResource) child);

                        // Cluster IO filter info is read only when a manager is present. A read
                        // error is logged and treated as no info, and the IO filter is stored only
                        // when no remediation is pending.
                        if (ioFilterManager != null) {
                            try {
                                ClusterIoFilterInfo clusterIoFilterInfo = null;
                                try {
                                    clusterIoFilterInfo = IoFilterServiceUtils.getClusterIoFilterInfo(ioFilterManager, (ClusterComputeResource) child);
                                }catch (Exception e){
                                    alerter.error(e);
                                }
                                if (clusterIoFilterInfo != null) {
                                    isRemediationRequired = isRemediationRequired((ClusterComputeResource) child, ioFilterManager);
                                    if (!isRemediationRequired){
                                        discoverIoFilter(context, clusterIoFilterInfo, c);
                                    }
                                }
                            } catch (Throwable t) {
                                alerter.error(t);
                            }
                        }

                        // The cluster is mapped before its hosts are scanned, so hosts and pools
                        // can refer to it as a parent.
                        context.getClusters().put(childMor, c);

                        HostSystem[] childHosts = ((ClusterComputeResource) child).getHosts();
                        if (childHosts != null && childHosts.length > 0) {
                            scanHostFolder(c, childHosts, context, datacenterContext, ioFilterManager);
                        }
                        // Only the children of the cluster's root pool are processed, with the
                        // cluster as parent; the root pool itself is not stored.
                        ResourcePool[] childPools = ((ClusterComputeResource) child).getResourcePool().getResourcePools();
                        if (childPools != null && childPools.length > 0) {
                            processPools(childPools, c, null, null, context, datacenterContext);
                        }
                    }
                } else if (child instanceof ComputeResource || child instanceof HostSystem) {
                    HostSystem hostSystem = null;
                    if (child instanceof HostSystem) {
                        hostSystem = (HostSystem) child;
                    } else {
                        // A standalone compute resource is represented by its first host; one with
                        // no hosts is skipped.
                        HostSystem[] hosts = ((ComputeResource) child).getHosts();
                        if (hosts != null && hosts.length > 0) {
                            hostSystem = hosts[0];
                        }
                    }

                    if (hostSystem != null) {
                        String hostSystemMor = hostSystem.getMOR().getVal();
                        // Hosts listed for merging go to the merger instead of being stored. They
                        // skip the daemon transporter handling and are not added to the host maps
                        // in this method.
                        if (context.shouldStandaloneEsxBeMerged(hostSystemMor)) {
                            standaloneEsxHostMerger.merge(
                                    context.getEsxHostsToMerge().get(hostSystemMor),
                                    parent instanceof Cluster ? (Cluster) parent : null,
                                    parent instanceof com.company.product.hypervisors.vmware.discovery.core.model.Folder ? (com.company.product.hypervisors.vmware.discovery.core.model.Folder) parent : null, context);
                        } else {
                            EsxHost host = esxHostService.store(context,
                                    parent instanceof Cluster ? (Cluster) parent : null,
                                    parent instanceof com.company.product.hypervisors.vmware.discovery.core.model.Folder ? (com.company.product.hypervisors.vmware.discovery.core.model.Folder) parent : null, hostSystem);
                            if (host != null) {
                                // A transporter is returned only when a daemon transporter was
                                // added or found for a clustered host. It is then discovered
                                // asynchronously, skipped on lock failure, and upgraded if it is
                                // outdated.
                                TransporterHost transporterHost = handleAddRemoveTransporterIoFilterDaemon(hostSystem, host, ioFilterManager);
                                if (transporterHost != null) {
                                    DiscoverTransporterRequest discoverRequest = new DiscoverTransporterRequest()
                                            .setTransporterHost(transporterHost)
                                            .setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.MUST_UPGRADE_OUTDATED);
                                    discoverRequest.setAsync(true).setSkipOnLockFail(true)
                                            .setInitiator(AbstractRequest.INITIATOR.USER);
                                    discoverRequest.setUseKeyForTransporter(transporterService.isPresharedKeyEnabled());
                                    discoverRequest.setAcceptAllCertificateForTransporter(transporterService.isAllowAnyCertificate());
                                    transporterService.discover(discoverRequest);
                                }

                                context.getEsxHosts().put(hostSystemMor, host);
                                // The found-host set is shared across datacenter contexts, so it
                                // collects host ids from the whole item.
                                context.getFoundEsxHosts().add(host.getId());
                                // Only standalone compute resources have their pools processed
                                // here, with the host as parent; clustered hosts reached as
                                // HostSystem have no pools to process.
                                if (child instanceof ComputeResource) {
                                    ResourcePool[] pools = ((ComputeResource) child).getResourcePool().getResourcePools();
                                    processPools(pools, null, host, null, context, datacenterContext);
                                }
                            }
                        }
                    }
                } else if (child instanceof com.vmware.vim25.mo.Folder) {
                    // Host subfolders are stored with the HOST folder type and recursed into with
                    // the new folder as parent.
                    if (!context.getFolders().containsKey(childMor)) {
                        com.company.product.hypervisors.vmware.discovery.core.model.Folder f = folderService.store(context,
                                parent instanceof com.company.product.hypervisors.vmware.discovery.core.model.Folder ? (com.company.product.hypervisors.vmware.discovery.core.model.Folder) parent : null,
                                (com.vmware.vim25.mo.Folder) child, VmwareConstants.FOLDER_TYPE.HOST);
                        context.getFolders().put(childMor, f);
                        ManagedEntity[] childFolders = ((com.vmware.vim25.mo.Folder) child).getChildEntity();
                        if (childFolders != null && childFolders.length > 0) {
                            scanHostFolder(f, childFolders, context, datacenterContext, ioFilterManager);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            throw new VmwareDiscoveryServiceException(t);
        }
    }

    /**
     * Acts only on hosts whose parent is a cluster. Without cluster IO filter info, any existing
     * daemon transporter is removed and null is returned. With info and no pending remediation,
     * the daemon record and transporter are ensured, versioned and saved, and the transporter is
     * returned for discovery.
     */
    private TransporterHost handleAddRemoveTransporterIoFilterDaemon(HostSystem vmwareHost, EsxHost esxHost,
                                                                     IoFilterManager ioFilterManager) throws Exception {
        TransporterHost transporterHost = null;
        if (vmwareHost.getParent() instanceof ClusterComputeResource) {
            ClusterIoFilterInfo clusterIoFilterInfo = null;
            try {
                clusterIoFilterInfo = IoFilterServiceUtils.getClusterIoFilterInfo(ioFilterManager, (ClusterComputeResource) vmwareHost.getParent());
            }catch (Exception e){
                alerter.error(e);
            }
            // No info, for example because the read failed, is handled the same as IO filters
            // being absent from the cluster.
            if (clusterIoFilterInfo == null){
                //remove if it exists
                alerter.l7info("service.realtime.replication.setting.up.rtr.remove.transporter", esxHost.getName());
                transporterHost = vmwareIoFilterDaemonTransporterService.getIoFilterDaemonTransporter(esxHost);
                if (transporterHost != null){
                    if (MultitenancyInfoService.isMultitenancyModeEnabled() &&
                            MultitenancyInfoService.isMasterTenant()){
                        TransporterHost finalTransporterHost = transporterHost;
                        // Tenant UUIDs are read inside a read closure, because the tenants
                        // collection of the reattached transporter is loaded there.
                        List<String> tenantUuids = (List<String>) gr.readAndReturn(new ExecuteAndReturnClosure() {
                            @Override
                            public <T> T execute() {
                                List<String> tenantUuids = gr.reattach(finalTransporterHost).getTenants().stream().map(item -> item.getUuid()).collect(Collectors.toList());
                                return (T) tenantUuids;
                            }
                        });
                        // Tenant copies are removed before the master transporter, because each
                        // tenant lookup uses the master transporter's VID.
                        for (String tenantUuid:tenantUuids) {
                            removeTransporterHostInTenant(tenantUuid, transporterHost);
                        }
                        removeTransporterHostInMaster(transporterHost);
                    }else{
                        removeTransporterHostInMaster(transporterHost);
                    }

                    return null;
                }
            }else{
                // A failed remediation check is logged and the add path continues; only a
                // confirmed remediation stops it.
                try {
                    boolean isRemediationRequired = isRemediationRequired((ClusterComputeResource) vmwareHost.getParent(), ioFilterManager);
                    if (isRemediationRequired) {
                        return null;
                    }
                }catch (Throwable t){
                    alerter.error(t);
                }
                //add
                alerter.l7info("service.realtime.replication.setting.up.rtr.add.transporter", esxHost.getName());

                VmwareIoFilterDaemonInfo ioFilterDaemonInfo = new VmwareIoFilterDaemonInfo();
                // One daemon info row per ESX host, looked up by the esxHost attribute; a row is
                // created only when none exists.
                VmwareIoFilterDaemonInfo esxHostExist = 
                        gr.getSingleByAttribute(VmwareIoFilterDaemonInfo.class, null, "esxHost", esxHost);
                if (esxHostExist == null){
                    ioFilterDaemonInfo.setEsxHost(esxHost);
                    ioFilterDaemonInfo.setCluster(esxHost.getCluster());
                    ioFilterDaemonInfo = gr.save(ioFilterDaemonInfo);
                }else{
                    ioFilterDaemonInfo = esxHostExist;
                    ioFilterDaemonInfo.setCluster(esxHostExist.getCluster());
                    gr.save(ioFilterDaemonInfo);
                }

                transporterHost = vmwareIoFilterDaemonTransporterService.getIoFilterDaemonTransporter(esxHost);
                // A transporter is added only when the host has none; the daemon info is linked
                // only on the newly added transporter.
                if (transporterHost == null) {
                    EditTransporterResponse response = vmwareIoFilterDaemonTransporterService.addIoFilterDaemon(esxHost, transporterHost);
                    transporterHost = response.getTransporterHost();
                    transporterHost.setVmwareIoFilterDaemonInfo(ioFilterDaemonInfo);
                }

                // The host config and its IO filter list may be absent, in which case the version
                // is left unchanged.
                HostIoFilterInfo[] ioFilterInfos = vmwareHost.getConfig() != null && vmwareHost.getConfig().getIoFilterInfo() != null ?
                        vmwareHost.getConfig().getIoFilterInfo() : null;
                if (ioFilterInfos != null){
                    for (HostIoFilterInfo ioFilterInfo: ioFilterInfos) {
                        // The version is taken from the first filter whose lowercased name
                        // contains either of the two fragments, converted by the IO filter service
                        // from the filter id.
                        if (ioFilterInfo.getName().toLowerCase().contains("nakfilter") ||
                                ioFilterInfo.getName().toLowerCase().contains("nbrfilter")){
                            transporterHost.getRuntimeInfo().setVersion(ioFilterService.getExtractFullVersion(ioFilterInfo.getId()));
                            break;
                        }
                    }
                }

                gr.save(transporterHost);
                alerter.l7info("service.realtime.replication.setting.up.rtr.added.transporter", esxHost.getName(), transporterHost.getRuntimeInfo().getVersion());

                // update transporter preShared key
                try {
                    // A pre-shared key refresh failure is logged and the local tenant handling
                    // still runs.
                    realtimeReplicationJobService.refreshTransporterToUpdatePreSharedKey(transporterHost);
                }catch (Exception e){
                    alerter.error(e);
                }

                realtimeReplicationJobService.handleAddTransporterIoFilterInLocalTenant(esxHost, transporterHost, clusterIoFilterInfo);
            }
        }
        return transporterHost;
    }

    /**
     * The daemon info is unlinked from the transporter before it is removed, and then the
     * transporter itself is removed.
     */
    private void removeTransporterHostInMaster(TransporterHost transporterHost) {
        VmwareIoFilterDaemonInfo vmwareIofilterMaster = transporterHost.getVmwareIoFilterDaemonInfo();
        if (vmwareIofilterMaster != null){
            transporterHost.setVmwareIoFilterDaemonInfo(null);
            gr.remove(vmwareIofilterMaster);
        }
        gr.remove(transporterHost);
        alerter.l7info("service.realtime.replication.setting.up.rtr.removed.transporter", transporterHost.getHost());
    }

    /**
     * First drops the master transporter from the tenant's list of transporter hosts. Then,
     * running as system in that tenant, it removes the local transporter whose masterTenantVid
     * equals the master's VID, together with its daemon info.
     */
    private void removeTransporterHostInTenant(String tenantUuid, TransporterHost transporterHost) throws Exception {
        String masterTransporterHostVid = InventoryTypeService.toVid(transporterHost);
        removeTransporterInTenantTable(tenantUuid, masterTransporterHostVid);
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                return (T) gr.writeAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() {
                        TransporterHost localTransporter = gr.getSingleByAttribute(TransporterHost.class,
                                null, "masterTenantVid", masterTransporterHostVid);
                        if (localTransporter != null) {
                            VmwareIoFilterDaemonInfo localVmwareIofilter = localTransporter.getVmwareIoFilterDaemonInfo();
                            if (localVmwareIofilter != null){
                                localTransporter.setVmwareIoFilterDaemonInfo(null);
                                gr.remove(localVmwareIofilter);
                            }
                            alerter.l7info("service.realtime.replication.setting.up.rtr.removed.transporter.local",
                                    localTransporter.getHost(), tenantUuid);
                            gr.remove(localTransporter);
                        }
                        return null;
                    }
                });
            }
        }.runAsSystem(tenantUuid);
    }

    /**
     * The tenant's transporter list is read in a new read transaction and copied; calling size()
     * loads the collection before the copy. The master transporter's id is filtered out and the
     * tenant saved. Errors are logged, not rethrown.
     */
    private void removeTransporterInTenantTable(String tenantUuid, String masterTransporterHostVid) throws Exception {

        try {

            Tenant tenant = gr.getSingleByAttribute(Tenant.class, null, "uuid", tenantUuid);
            if (tenant != null) {
                List<TransporterHost> transporterHosts = (List<TransporterHost>) gr.readAndReturnInNew(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() {
                        Tenant attachedTenant = gr.reattach(tenant);
                        // A tenant with no collection gets an empty list, so the filter below
                        // leaves it empty.
                        if (attachedTenant.getTransporterHosts() == null){
                            return (T) new ArrayList<>();
                        }
                        attachedTenant.getTransporterHosts().size();
                        return (T) new ArrayList<>(attachedTenant.getTransporterHosts());
                    }
                });
                List<TransporterHost> transporterHostsNew = new ArrayList<>();
                if (transporterHosts != null && !transporterHosts.isEmpty()) {
                    for (TransporterHost transporterHost : transporterHosts) {
                        // The id taken from the VID is compared with each local entry's id; every
                        // entry that does not match is kept.
                        if (!Objects.equals(InventoryTypeService.getIdFromVid(masterTransporterHostVid), transporterHost.getId())) {
                            transporterHostsNew.add(transporterHost);
                        }
                    }
                }
                tenant.setTransporterHosts(transporterHostsNew);
                gr.save(tenant);
            }
        }catch (Throwable e){
            alerter.error(e);
        }
    }

    /**
     * Only an install or upgrade operation with host issues is examined. Each host's first issue
     * fault message is logged, and the first message containing the remediation text returns true.
     */
    private boolean isRemediationRequired(ClusterComputeResource clusterComputeResource, IoFilterManager ioFilterManager) throws RemoteException {
        boolean isRemediationRequired = false;
        IoFilterQueryIssueResult issueResult = IoFilterServiceUtils.queryIoFilterIssues(ioFilterManager, clusterComputeResource);
        if (issueResult != null && issueResult.getHostIssue() != null && issueResult.getHostIssue().length > 0 &&
                ("install".equalsIgnoreCase(issueResult.opType) || "upgrade".equalsIgnoreCase(issueResult.opType))){
                IoFilterHostIssue[] hostIssue = issueResult.getHostIssue();
                for (IoFilterHostIssue ioFilterHostIssue: hostIssue) {
                    alerter.l7info("service.realtime.replication.fresh.find.host", ioFilterHostIssue.getHost().getVal());
                    String messageError = ioFilterHostIssue.getIssue()[0].getFault().getFaultMessage()[0].getMessage();
                    alerter.error(messageError);
                    if (messageError.contains(REMEDIATION_REQUIRED_ERROR)) {
                        isRemediationRequired = true;
                        alerter.l7info("service.realtime.replication.fresh.is.remediation.required", ioFilterHostIssue.getHost().getVal());
                        break;
                    }
                }
        }
        return isRemediationRequired;
    }

    /**
     * Stores the cluster's IO filter info against the model cluster through the IO filter service.
     */
    private IoFilter discoverIoFilter(DiscoveryContext context, ClusterIoFilterInfo clusterIoFilterInfo, Cluster cluster) throws IOFilterServiceException {
        return ioFilterService.store(context, clusterIoFilterInfo, cluster);
    }

    /**
     * Only builds the VM folder tree with the VM folder type; the VMs in it are handled by
     * processVms through the inventory search.
     */
    private void scanVmFolder(Object parent, ManagedEntity[] entities, DiscoveryContext context)
        throws VmwareDiscoveryServiceException {
        try {
            for (ManagedEntity child : entities) {
                String childMor = child.getMOR().getVal();
                if (child instanceof VirtualMachine) {
                    //virtual machines are processed separately
                } else if (child instanceof com.vmware.vim25.mo.Folder) {
                    if (!context.getFolders().containsKey(childMor)) {
                        com.company.product.hypervisors.vmware.discovery.core.model.Folder f = folderService.store(context,
                                parent instanceof com.company.product.hypervisors.vmware.discovery.core.model.Folder ? (com.company.product.hypervisors.vmware.discovery.core.model.Folder) parent : null,
                                (com.vmware.vim25.mo.Folder) child, VmwareConstants.FOLDER_TYPE.VM);
                        context.getFolders().put(childMor, f);
                        ManagedEntity[] childFolders = ((com.vmware.vim25.mo.Folder) child).getChildEntity();
                        if (childFolders != null && childFolders.length > 0) {
                            scanVmFolder(f, childFolders, context);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            throw new VmwareDiscoveryServiceException(t);
        }
    }

    /**
     * A stored pool has exactly one parent: a host, a cluster, or the enclosing pool, since nested
     * calls pass only the parent pool. When the store call returns null, that pool's subpools and
     * VMs are not processed.
     */
    private void processPools(ResourcePool[] pools, Cluster parentCluster, EsxHost parentEsxHost,
                              com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool parentResourcePool,
                              DiscoveryContext context, DatacenterContext datacenterContext) throws ResourcePoolServiceException, RemoteException {
        if (pools == null) {
            return;
        }

        for (ResourcePool vmwareResourcePool : pools) {
            com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool rpool = resourcePoolService.
                    store(context, parentEsxHost, parentCluster, parentResourcePool, vmwareResourcePool);
            if (rpool != null) {
                context.getResourcePools().put(vmwareResourcePool.getMOR().getVal(), rpool);

                processPools(vmwareResourcePool.getResourcePools(), null, null, rpool, context, datacenterContext);

                VirtualMachine[] vmList = vmwareResourcePool.getVMs();

                for (VirtualMachine vm : vmList) {
                    // VMs are keyed by reference value, which lets processVms drop the same VM
                    // from the folder search results.
                    datacenterContext.getResourcePoolVms().put(vm.getMOR().getVal(), vm);
                }
            }
        }
    }

    /**
     * Tags are skipped with a log line when the context says so, and skipped without a log line
     * for standalone contexts.
     */
    private void discoverTags(DiscoveryContext context) throws TagServiceException {
        if (context.isSkipTagDiscovery()){
            alerter.l7info("vmware.services.discovery.tag.skip");
        }else
        if (!context.isStandalone()){
            tagService.discoverTags(context);
        }
    }

    /**
     * The VM list is the folder search results minus pool VMs, followed by all pool VMs, so each
     * VM appears once. A communication failure aborts the datacenter, while other per-VM failures
     * are logged and skipped.
     */
    private void processVms(ManagedEntity[] vmFolderChildren, Map<String, VirtualMachine> resourcePoolVms,
                            DiscoveryContext context, MultistepProgressListener progressListener)
        throws VmwareDiscoveryServiceException {

        try {
            List<VirtualMachine> vmList = new ArrayList<VirtualMachine>(vmFolderChildren.length + resourcePoolVms.size());

            for (ManagedEntity vm : vmFolderChildren) {
                if (vm instanceof VirtualMachine && !resourcePoolVms.containsKey(vm.getMOR().getVal())) {
                    vmList.add((VirtualMachine) vm);
                }
            }
            vmList.addAll(resourcePoolVms.values());

            // Step progress is set before each VM is counted; for 4 VMs the increment is 25 and
            // the values written are 0, 25, 50 and 75. With no VMs the loop does not run.
            final double INCREMENT = 100.0 / vmList.size();
            Map<com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine, VirtualMachine> discoveredVmMap = new HashMap<>();
            alerter.l7info("vmware.services.discovery.vm.scan.info", vmList.size());
            for (int i = 0; i < vmList.size(); i++) {
                try {
                    VirtualMachine vmwareVm = vmList.get(i);
                    DiscoveryRequest request = new DiscoveryRequest(vmwareVm, context);
                    com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine vm = virtualMachineService.discover(request);
                    if (vm != null) {
                        virtualMachineService.discoverSavepoints(vm, vmwareVm);
                        vm = virtualMachineService.updateIsReplicaFlag(vm);
                        discoveredVmMap.put(vm, vmwareVm);
                    }
                }catch (VirtualMachineServiceCommunicationException t) {
                    throw t;
                } catch (Throwable t) {
                    alerter.error(t);
                }

                progressListener.setStepProgress(i * INCREMENT);
            }
            // Tags and fault tolerance config are discovered once, over all VMs discovered in this
            // datacenter.
            virtualMachineService.discoverTags(discoveredVmMap, context);
            faultToleranceService.discoverFtConfig(discoveredVmMap);
        }catch (Throwable t) {
            throw new VmwareDiscoveryServiceException(t);
        }
    }

    /**
     * The planned removals are logged, filtered by filterRemoveListOperation on the same map,
     * logged again, then removed. Any failure is logged and does not fail the refresh.
     */
    private void removeInaccessibleItems(VmwareDiscoveryItem di, Map<HasTypeId, Set<Long>> plannedForRemoval) {
        try {
            if (!plannedForRemoval.isEmpty()) {
                alerter.l7info("vmware.services.discovery.removal.dump1", new SerializationUtils.PrettyPrintingMap(plannedForRemoval).toString());
            }

            filterRemoveListOperation.run(plannedForRemoval);

            if (!plannedForRemoval.isEmpty()) {
                alerter.l7info("vmware.services.discovery.removal.dump2", new SerializationUtils.PrettyPrintingMap(plannedForRemoval).toString());
            }

            removeNotFoundItemsOperation.run(di, plannedForRemoval);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }


    /**
     * Reloads every stored ESX host of the item and raises its version protection alarms; any
     * failure stops the loop and is logged.
     */
    private void checkAndDisplayUnSupportedVersionAlarmsForHosts(VmwareDiscoveryItem di) {
        try {
            final List<EsxHost> esxHosts = esxHostService.getByDi(di);

            for (EsxHost esxHost : esxHosts) {
                checkAndDisplayUnSupportedVersionProtectionAlarms(di, esxHost);
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Progress writes update both the started event and the stored progress inside one write; a
     * failed write is logged, so progress problems never stop discovery. The total is STEP_COUNT
     * times the datacenter count.
     */
    private MultistepProgressListener createProgressListener(VmwareDiscoveryItem di, Event event, int stepCount) {
        final StateInfo stateInfo = di.getStateInfo();
        return new MultistepProgressListener(){
                public void writeProgress(int progress) {
                    try {
                        gr.write(() -> {
                            alerter.updateProgressAndDescription(event, progress, null);
                            vmwareDiscoveryItemService.updateProgress(stateInfo, progress);
                        });
                    } catch (Throwable t) {
                        alerter.error(t);
                    }
                }
        }.startHierarchicalProgress(STEP_COUNT * stepCount);
    }
}
