/*
 * Routes hypervisor discovery calls for VMs, hosts, storages, clusters and other discovery items
 * to the HypervisorDiscoveryIntegration registered for the item's hypervisor type. The type comes
 * from InventoryTypeService, and a type with no registered integration raises
 * FeatureNotSupportedException. Fleet-wide operations loop over every registered integration:
 * refresh calls and support collection report each failure through the alerter and move on, while
 * the transporter lookups wrap the first failure in HypervisorDiscoveryServiceException.
 * Refresh-all passes are serialised by a lock held in a TenantLocal, and in multitenancy mode an
 * assigned VM is refreshed in the master inventory first and then in the tenant inventory.
 */
package com.company.product.services.hypervisor.core;

import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.core.state.Alert;
import com.company.product.services.hypervisor.core.call.ChangeVmPowerStateRequest;
import com.company.product.services.hypervisor.core.call.CollectSupportInformationForHostsResponse;
import com.company.product.services.hypervisor.core.call.CollectSupportInformationForHypervisorHostsResponse;
import com.company.product.services.hypervisor.core.call.DescribeExceptionResponse;
import com.company.product.services.hypervisor.core.call.DestroyVirtualMachineRequest;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionRequest;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionResponse;
import com.company.product.services.hypervisor.core.call.GetVirtualMachinesRequest;
import com.company.product.services.hypervisor.core.call.ListTransporterHostResponse;
import com.company.product.services.hypervisor.core.call.LockSourceItemForProcessingRequest;
import com.company.product.services.hypervisor.core.call.RefreshAllRequest;
import com.company.product.services.hypervisor.core.call.RefreshRequest;
import com.company.product.services.hypervisor.core.call.RefreshSourceItemsRequest;
import com.company.product.services.hypervisor.core.call.RemoveDiscoveryItemRequest;
import com.company.product.services.hypervisor.core.call.tenant.RefreshVirtualMachineTenantRequest;
import com.company.product.services.hypervisor.core.dto.HostInfo;
import com.company.product.services.hypervisor.core.exception.HypervisorVmIsRunningException;
import com.company.product.services.hypervisor.core.integration.HypervisorDiscoveryIntegration;
import com.company.product.services.hypervisor.core.operation.LockSourceItemForProcessingOperation;
import com.company.product.services.hypervisor.core.operation.ManageStateOperation;
import com.company.product.services.hypervisor.core.operation.RefreshSourceItemOperation;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.hypervisor.interfaces.VirtualCluster;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.discovery.TenantInventoryDiscoverService;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.storagesnapshot.integration.StorageSnapshotServiceIntegration;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.call.GetVolatileObjectsRequest;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;
import com.company.product.services.util.volatiles.call.ReportObjectRemovedRequest;
import com.company.product.services.util.volatiles.dto.VolatileObjectShortInfo;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Spring singleton that also reacts to tenant lifecycle events, so that per-tenant lock state can
 * be released when a tenant is disabled.
 */
@Service
public class HypervisorDiscoveryService implements TenantLifecycleAware {

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    private LockSourceItemForProcessingOperation lockSourceItemForProcessingOperation;

    @Autowired
    private ManageStateOperation manageStateOperation;

    @Autowired
    @Qualifier("AlerterDiscovery")
    protected Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private VolatileObjectService volatileObjectService;

    @Autowired
    private TenantInventoryDiscoverService tenantInventoryDiscoverService;

    @Autowired
    private RefreshSourceItemOperation refreshSourceItemOperation;

    @Autowired
    private TaskExecutorService taskExecutorService;

    /**
     * Kinds of integration object type reported to the volatile object service; the methods here
     * only ever report GENERIC, passed as its toString() name.
     */
    public enum SERIALIZED_OBJECT_TYPE {

        PLUGIN_OBJECT,
        GENERIC,

    }

    /**
     * Lock guarding refresh-all passes; TenantLocal builds a new ReentrantLock on the first get()
     * and hands the same lock back to later calls that share the same TenantLocal scope.
     */
    private final TenantLocal<ReentrantLock> REFRESH_ALL_LOCK = new TenantLocal<ReentrantLock>() {
        @Override
        protected ReentrantLock initialValue() {
            return new ReentrantLock();
        }
    };

    /**
     * Dropping the value frees the lock object, and the next get() builds a fresh unlocked one.
     */
    @Override
    public void tenantDisable(TenantLifecycleRequest request) throws Exception {
        REFRESH_ALL_LOCK.remove();
    }

    /**
     * Refresh all integrations which need to remove orphaned discovery items.
     */
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) {
        // Each integration is tried on its own; a Throwable from one is only alerted, so the
        // remaining integrations still run and the caller never sees an exception.
        IntegrationHolder<HypervisorDiscoveryIntegration> integrations = integrationLocatorService.getIntegrations(HypervisorDiscoveryIntegration.class);
        for (HypervisorDiscoveryIntegration integration : integrations.getIntegrations()) {
            try {
                integration.refreshOrphanedDiscoveryItems(reason);
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    public void refresh(RefreshRequest request) throws HypervisorDiscoveryServiceException {
        getIntegration(request.getDiscoveryItem()).refresh(request);
    }

    /**
     * Async requests are queued as a task under the system account and this method returns at
     * once; otherwise the pass runs on the caller's thread and returns when it ends.
     */
    public void refreshAll(final RefreshAllRequest request) {
        if (request.isAsync()) {
            taskExecutorService.queue(Lang.get("services.discovery.refresh.all.task"), BasicAccountInfo.createSystem(), factory -> doRefreshAll(request));
        } else {
            doRefreshAll(request);
        }
    }

    /**
     * Does the work behind refreshAll, either on the caller's thread or inside the queued task.
     */
    private void doRefreshAll(final RefreshAllRequest request) {
        ReentrantLock lock = REFRESH_ALL_LOCK.get();
        // tryLock does not wait: if a pass already holds this lock the request is dropped
        // silently, so two overlapping calls result in a single pass.
        if (!lock.tryLock()) {
            return;
        }
        try {
            // The integrations get a copy with async cleared rather than the caller's request, so
            // the caller's object is left unchanged.
            RefreshAllRequest serviceRequest = request.copyTo(new RefreshAllRequest());
            serviceRequest.setAsync(false);

            IntegrationHolder<HypervisorDiscoveryIntegration> integrations = integrationLocatorService.getIntegrations(HypervisorDiscoveryIntegration.class);
            for (HypervisorDiscoveryIntegration integration : integrations.getIntegrations()) {
                try {
                    // Only HypervisorDiscoveryServiceException is alerted and skipped; any other
                    // exception ends the loop and reaches the caller or task, but the finally
                    // block still releases the lock.
                    integration.refreshAll(serviceRequest);
                } catch (HypervisorDiscoveryServiceException e) {
                    alerter.error(e);
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns the refreshed VM; in the multitenancy branch it returns null instead of throwing
     * when anything fails, after alerting the error.
     */
    public VirtualMachine refresh(final VirtualMachine virtualMachine, final StopListener stopListener) throws HypervisorDiscoveryServiceException {
        final HypervisorDiscoveryIntegration integration = getIntegration(virtualMachine);

        // Grab Typeinfo to access the HVTYPE later!
        final TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromInstance(virtualMachine);

        // If the VM is assigned to a tenant, refresh both the master and the tenant inventory
        if (MultitenancyInfoService.isMultitenancyModeEnabled() && MultiTenantUtils.isAssignedVirtualMachine(virtualMachine)) {
            try {
                // Locate the VM in the master inventory
                String vid = ((CanAssignToTenant)virtualMachine).getMasterTenantVid();
                Class clazz = InventoryTypeService.getTypeInfoFromVid(vid).getClazz();
                Long id = InventoryTypeService.getIdFromVid(vid);
                // Captured before runAsMasterSystem so the tenant refresh request names the tenant
                // that made this call.
                String tenantUuid = MultitenancyInfoService.getTenantIdentifier();

                // Refresh both Master and Tenant inventory!
                new RunAsClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        // Refresh Master
                        VirtualMachine vm = (VirtualMachine) gr.get(clazz, id);
                        // The master copy must be refreshed first, since the tenant refresh that
                        // follows is addressed by the master vid.
                        integration.refresh(vm, stopListener);

                        // Refresh Tenant
                        tenantInventoryDiscoverService.refreshVm(new RefreshVirtualMachineTenantRequest()
                                .setMasterVidVm(vid)
                                .setTenantUuid(tenantUuid)
                                .setHvType(typeInfo.getHvType())
                        );
                        return null;
                    }
                }.runAsMasterSystem();
                // The closure's own result is null; the caller gets its tenant-side VM reattached
                // instead of the master instance loaded inside the closure.
                return gr.reattach(virtualMachine);
            } catch (Throwable t) {
                alerter.error(t);
                return null;
            }
        }
        // Everything else regular!
        else {
            return integration.refresh(virtualMachine, stopListener);
        }
    }

    public List<String> getIpAddresses(final VirtualMachine virtualMachine) throws Exception {
        // The reattach and initialize run inside the resolver's read closure, and forcing the IP
        // address collection to load there lets the returned list be used after the read ends.
        return (List<String>) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                VirtualMachine vmInner = gr.reattach(virtualMachine);
                gr.initialize(vmInner.getIpAddresses());
                return (T) vmInner.getIpAddresses();
            }
        });
    }

    /**
     * Source item refreshes go to a dedicated operation rather than being resolved to an
     * integration here.
     */
    public void refresh(RefreshSourceItemsRequest request) throws HypervisorDiscoveryServiceException {
        refreshSourceItemOperation.refresh(request);
    }

    public Storage refresh(Storage storage) throws HypervisorDiscoveryServiceException {
        return getIntegration(storage).refresh(storage);
    }

    public VirtualHost refresh(VirtualHost host) throws HypervisorDiscoveryServiceException {
        return getIntegration(host).refresh(host);
    }

    public String getDiVidFromHost(VirtualHost host) throws HypervisorDiscoveryServiceException {
        return getIntegration(host).getDiFromVirtualHost(host);
    }

    public boolean exists(VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
        return getIntegration(virtualMachine).exists(virtualMachine);
    }

    public boolean isRunning(VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
        return getIntegration(virtualMachine).isRunning(virtualMachine);
    }

    public OperationCheckResponse canRemove(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        return getIntegration(discoveryItem).canRemove(discoveryItem);
    }

    public OperationCheckResponse canRemoveDependentTransporters(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        return getIntegration(discoveryItem).canRemoveDependentTransporters(discoveryItem);
    }

    public ListTransporterHostResponse getAssignedTransporters(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        return getIntegration(discoveryItem).getDependentAssignedTransporters(discoveryItem);
    }

    public void remove(RemoveDiscoveryItemRequest request) throws HypervisorDiscoveryServiceException {
        getIntegration(request.getDiscoveryItem()).remove(request);
    }

    /**
     * Throws HypervisorVmIsRunningException before any destroy is attempted if the integration
     * reports the VM as running.
     */
    public void destroyVirtualMachine(DestroyVirtualMachineRequest request) throws HypervisorDiscoveryServiceException, HypervisorVmIsRunningException {
        SourceItem sourceItem = request.getVirtualMachine();
        HypervisorDiscoveryIntegration integration = getIntegration(sourceItem);

        // Check if the VM is running and throw HypervisorVmIsRunningException if it is
        boolean isRunning = false;

        // If the running check itself fails, the error is only alerted and isRunning stays false,
        // so the destroy still goes ahead.
        try {
            isRunning = integration.isRunning(sourceItem);
        } catch (HypervisorDiscoveryServiceException t) {
            alerter.error(t);
        }

        if (isRunning) {
            // The message comes from the localised key with the VM name as its argument.
            throw new HypervisorVmIsRunningException(Lang.get("services.discovery.destroy.running", (Object) sourceItem.getName()));
        }
        integration.destroyVirtualMachine(request);
    }

    /**
     * Lets the integration for the related item's hypervisor type turn a failure into its own
     * description.
     */
    public DescribeExceptionResponse describeException(Identifiable relatedItem, Throwable cause) {
        return getIntegration(relatedItem).describeException(cause);
    }

    /**
     * Alert and progress updates go through ManageStateOperation and do not depend on the item's
     * hypervisor type.
     */
    public void attachAlert(DiscoveryItem discoveryItem, Alert alert) throws HypervisorDiscoveryServiceException {
        manageStateOperation.attachAlert(discoveryItem, alert);
    }

    public void setProgress(DiscoveryItem discoveryItem, Integer progress) throws HypervisorDiscoveryServiceException {
        manageStateOperation.setProgress(discoveryItem, progress);
    }

    public LockContainer lockSourceItemForProcessing(LockSourceItemForProcessingRequest request) throws HypervisorDiscoveryServiceException {
        return lockSourceItemForProcessingOperation.run(request);
    }

    public Collection<? extends VirtualHost> getClusterContents(VirtualCluster virtualCluster) throws HypervisorDiscoveryServiceException {
        return getIntegration(virtualCluster).getClusterContents(virtualCluster);
    }

    public void changeVmPowerState(ChangeVmPowerStateRequest request) throws HypervisorDiscoveryServiceException {
        // The power change itself propagates its exceptions; only the follow-up state refresh
        // below is best effort.
        getIntegration(request.getVirtualMachine()).changeVmPowerState(request);

        // Update power state silently
        try {
            // A refresh failure is alerted and swallowed, so a successful power change is never
            // reported as failed; no proxy transporter is passed.
            refreshVmPowerState(request.getVirtualMachine(), null);
        } catch (Exception e) {
            alerter.error(e);
        }
    }

    public void refreshVmPowerState(VirtualMachine virtualMachine, TransporterHost proxyTransporter) throws HypervisorDiscoveryServiceException {
        getIntegration(virtualMachine).refreshVmPowerState(virtualMachine);
    }

    /**
     * Builds a map from hypervisor type to host info list; a type whose integration throws is
     * alerted and has no entry, so the map may hold fewer keys than there are integrations.
     */
    public CollectSupportInformationForHypervisorHostsResponse collectSupportInformationForHypervisorHosts() {
        IntegrationHolder<HypervisorDiscoveryIntegration> integrations = integrationLocatorService.getIntegrations(HypervisorDiscoveryIntegration.class);
        Map<CommonConstants.HvType, List<HostInfo>> hypervisorToHostMap = new HashMap<>();
        for (Object hvType : integrations.getIntegrationKeys()) {
            try {
                // Integration keys are handed out as Object and cast to HvType both for the lookup
                // and as the map key.
                CollectSupportInformationForHostsResponse response = integrations.get((CommonConstants.HvType) hvType).collectSupportInformationForHosts();
                hypervisorToHostMap.put((CommonConstants.HvType) hvType, response.getHostInfoList());
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
        return new CollectSupportInformationForHypervisorHostsResponse(hypervisorToHostMap);
    }

    /**
     * Reads the accessibility flag from a reattached copy inside a resolver read; any failure,
     * including one in the read itself, is rethrown as HypervisorDiscoveryServiceException.
     */
    public boolean isAccessible(final VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
        try {
            return (Boolean) gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    VirtualMachine localVirtualMachine = gr.reattach(virtualMachine);
                    Boolean isAccessible = localVirtualMachine.isAccessible();
                    return (T) isAccessible;
                }
            });
        } catch (Exception e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    public DoVmSnapshotActionResponse doSnapshotAction(DoVmSnapshotActionRequest request) throws HypervisorDiscoveryServiceException {
        return getIntegration(request.getVirtualMachine()).doVmSnapshotAction(request);
    }

    public List<VirtualMachine> getVirtualMachines(GetVirtualMachinesRequest request) throws HypervisorDiscoveryServiceException {
        // Resolved directly by the HvType in the request, because there is no single item to
        // derive the type from.
        return getIntegration(request.getHvType()).getVirtualMachines(request);
    }

    /**
     * The integration is chosen from targetLu's type and also receives targetLu with the network
     * UUID.
     */
    public void destroyNetwork(Identifiable targetLu, String networkUuid) throws HypervisorDiscoveryServiceException {
        getIntegration(targetLu).destroyNetwork(targetLu, networkUuid);
    }

    /**
     * Maps any inventory object to its integration through its TypeInfo's HvType.
     */
    private HypervisorDiscoveryIntegration getIntegration(Object source) {
        TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromInstance(source);
        return getIntegration(typeInfo.getHvType());
    }

    /**
     * Looks the type up in the holder freshly on every call and throws
     * FeatureNotSupportedException when no integration is registered for it.
     */
    private HypervisorDiscoveryIntegration getIntegration(CommonConstants.HvType hvType) {
        HypervisorDiscoveryIntegration integration = integrationLocatorService.getIntegrations(HypervisorDiscoveryIntegration.class).get(hvType);
        if (integration == null) {
            throw new FeatureNotSupportedException("source type not supported");
        }
        return integration;
    }

    /**
     * Reports a volatile object for the given VM
     * @param virtualMachine is a VM
     * @throws VolatileObjectServiceException
     */
    public void createVirtualMachineVolatileObject(VirtualMachine virtualMachine) throws VolatileObjectServiceException {
        // The VM is reported as a GENERIC object keyed by its database id in string form, with its
        // inventory type, hypervisor type and name.
        ReportObjectCreatedRequest createRequest = new ReportObjectCreatedRequest()
                .setHvType(virtualMachine.getHvType())
                .setIntegrationObjectType(SERIALIZED_OBJECT_TYPE.GENERIC.toString())
                .setObjectType(InventoryTypeService.getTypeInfo(virtualMachine).getType())
                .setObjectIdentifier(virtualMachine.getId().toString())
                .setObjectName(virtualMachine.getName());
        volatileObjectService.create(createRequest);
    }

    /**
     * Reports the removal of the volatile object for the given VM
     * @param virtualMachine is a VM
     * @throws VolatileObjectServiceException
     */
    public void reportRemovalVirtualMachineVolatileObject(VirtualMachine virtualMachine) throws VolatileObjectServiceException {
        // Carries the same type and identifier fields as the create request, so the removal
        // matches the object reported by createVirtualMachineVolatileObject; no name is sent.
        ReportObjectRemovedRequest removeRequest = new ReportObjectRemovedRequest()
                .setHvType(virtualMachine.getHvType())
                .setIntegrationObjectType(SERIALIZED_OBJECT_TYPE.GENERIC.toString())
                .setObjectType(InventoryTypeService.getTypeInfo(virtualMachine).getType())
                .setObjectIdentifier(virtualMachine.getId().toString());
        volatileObjectService.reportRemoval(removeRequest);
    }

    public boolean isUsedInHotAdd(VirtualMachine vm, VmVirtualDisk vd) {
        // The disk's inventory type is the object type searched for among the VM's volatile
        // objects.
        HasTypeId diskType = InventoryTypeService.getTypeInfoFromInstance(vd).getType();
        return isUsedInHotAdd(vm, diskType, vd.getDiskIdentifier());
    }

    /**
     * Request check if the VmVirtualDisk is in use in a Hot add process
     */
    private boolean isUsedInHotAdd(VirtualMachine vm, HasTypeId diskType, String diskIdentifier) {
        // A VM with no id has not been persisted, so it can have no volatile objects and the
        // answer is false without any lookup.
        if (vm.getId() == null) {
            return false;
        }

        boolean isUsedInHotAdd = false;
        try {
            // Queries volatile objects whose parent is this VM, identified by its plugin
            // identifier, limited to the single disk type passed in.
            GetVolatileObjectsRequest request = new GetVolatileObjectsRequest()
                    .setParent(vm)
                    .setParentIdentifier(vm.getPluginIdentifier())
                    .setObjectTypes(CollectionUtils.arl(diskType));
            List<VolatileObjectShortInfo> voList = volatileObjectService.getParentVolatileObjectInfo(request);
            // Any returned entry counts as in use: for example, one matching object gives true and
            // an empty list gives false.
            isUsedInHotAdd = !voList.isEmpty();
        } catch (VolatileObjectServiceException e) {
            alerter.error(e);
        }

        return isUsedInHotAdd;
    }

    /**
     * Returns if the VM is used as a Temporary VM in the platform
     * @param hvType
     * @param vmName
     * @param vmId
     * @return Flag if VM is used as temporary VM
     */
    public boolean isUsedAsTemporaryVm(CommonConstants.HvType hvType, String vmName, String vmId) {
        // Both lookups ask the integration for the given hypervisor type, and an unregistered type
        // throws FeatureNotSupportedException like the other delegating methods.
        return getIntegration(hvType).isUsedAsTemporaryVm(vmName, vmId);
    }

    /**
     * Returns if the storage is used as a Temporary Storage in the platform
     * @param hvType
     * @param storageName
     * @param storageId
     * @return Flag if storage is used as temporary storage
     */
    public boolean isUsedAsTemporaryStorage(CommonConstants.HvType hvType, String storageName, String storageId) {
        return getIntegration(hvType).isUsedAsTemporaryStorage(storageName, storageId);
    }

    /**
     * Uses the StorageSnapshotServiceIntegration for the item's hypervisor type; every failure,
     * including a missing integration for that type, is alerted and not thrown.
     */
    public void refreshStorageDeviceMapping(DiscoveryItem discoveryItem) {
        try {
            TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromInstance(discoveryItem);
            StorageSnapshotServiceIntegration integration = integrationLocatorService.getIntegrations(StorageSnapshotServiceIntegration.class).get(typeInfo.getHvType());
            integration.scanMapping(discoveryItem);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Mirrors refreshStorageDeviceMapping, calling removeMapping with the same best-effort error
     * handling.
     */
    public void removeStorageDeviceMapping(DiscoveryItem discoveryItem) {
        try {
            TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromInstance(discoveryItem);
            StorageSnapshotServiceIntegration integration = integrationLocatorService.getIntegrations(StorageSnapshotServiceIntegration.class).get(typeInfo.getHvType());
            integration.removeMapping(discoveryItem);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Gathers items from every integration only when the transporter is flagged as a proxy; a
     * non-proxy transporter gives an empty list without querying any integration.
     */
    public List<DiscoveryItem> getDiscoveryItemsViaProxyTransporter(TransporterHost th) throws HypervisorDiscoveryServiceException {
        try {
            List<DiscoveryItem> discoveryItems = new ArrayList<>();
            if (th.getIsProxyTransporter()) {
                IntegrationHolder<HypervisorDiscoveryIntegration> integrationHolder = integrationLocatorService.getIntegrations(HypervisorDiscoveryIntegration.class);
                for (HypervisorDiscoveryIntegration integration : integrationHolder.getIntegrations()) {
                    // Unlike the refresh loops, a failure in any integration aborts the whole
                    // collection and is wrapped in HypervisorDiscoveryServiceException, so partial
                    // results are never returned.
                    discoveryItems.addAll(integration.getDiscoveryItemsViaProxyTransporter(th));
                }
            }
            return discoveryItems;
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    /**
     * Adds up each integration's count; for example, integrations reporting 3 and 2 items give 5,
     * and a non-proxy transporter gives 0.
     */
    public int getDiscoveryItemsViaProxyTransporterCount(TransporterHost th) throws HypervisorDiscoveryServiceException {
        try {
            int count = 0;
            if (th.getIsProxyTransporter()) {
                IntegrationHolder<HypervisorDiscoveryIntegration> integrationHolder = integrationLocatorService.getIntegrations(HypervisorDiscoveryIntegration.class);
                for (HypervisorDiscoveryIntegration integration : integrationHolder.getIntegrations()) {
                    count += integration.countDiscoveryItemsViaProxyTransporter(th);
                }
            }
            return count;
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    /**
     * Not restricted to proxy transporters, so every integration is asked for the items that use
     * this transporter; the first failure aborts the call and is wrapped.
     */
    public List<DiscoveryItem> getDiscoveryItemsUsingTransporter(TransporterHost th) throws HypervisorDiscoveryServiceException {
        try {
            List<DiscoveryItem> discoveryItems = new ArrayList<>();

            IntegrationHolder<HypervisorDiscoveryIntegration> integrationHolder = integrationLocatorService.getIntegrations(HypervisorDiscoveryIntegration.class);
            for (HypervisorDiscoveryIntegration integration : integrationHolder.getIntegrations()) {
                discoveryItems.addAll(integration.getDiscoveryItemsUsingTransporter(th));
            }

            return discoveryItems;
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }
}
