/*
 * Acts as the single entry point for VMware discovery work, handing each request to an injected
 * operation or service bean and turning most failures into VmwareDiscoveryServiceException or
 * HypervisorDiscoveryServiceException. Refresh, account and destroy requests marked async are
 * wrapped in a closure and queued on the TaskExecutorService; the closure reports the outcome
 * through the request's success or failure callbacks instead of to the caller. When the master
 * tenant is enabled, a periodic task is scheduled that logs out idle VMware sessions. Bean
 * destruction runs the same logout with a shorter lifetime. The class also supplies configuration
 * counters (backups, discovery items, replicas, clusters) and collects per-host support data
 * inside a read block of the GenericResolver.
 */
package com.company.product.hypervisors.vmware.discovery.core;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.vmware.inventory.model.VirtualMachineNodeDto;
import com.company.product.api.plugin.plugins.vmware.job.backup.VmMetadata;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.call.AccountSavepointsRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.AccountVirtualMachineResponse;
import com.company.product.hypervisors.vmware.discovery.core.call.CreateVmwareDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.DestroyVirtualMachineRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.RefreshEsxHostRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.RefreshVirtualMachineRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.RefreshVirtualMachinesRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.UpdateVmwareDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.operations.AccountSavepointOperation;
import com.company.product.hypervisors.vmware.discovery.core.operations.AccountVirtualMachineOperation;
import com.company.product.hypervisors.vmware.discovery.core.operations.ChangeVmPowerStateOperation;
import com.company.product.hypervisors.vmware.discovery.core.operations.DestroyVirtualMachineOperation;
import com.company.product.hypervisors.vmware.discovery.core.operations.GetVirtualMachinesOperation;
import com.company.product.hypervisors.vmware.discovery.core.operations.ManageDiscoveryItemOperation;
import com.company.product.hypervisors.vmware.discovery.core.operations.RefreshAllDiscoveryItemsOperation;
import com.company.product.hypervisors.vmware.discovery.core.operations.RefreshDiscoveryItemOperation;
import com.company.product.hypervisors.vmware.discovery.core.operations.RefreshEsxHostOperation;
import com.company.product.hypervisors.vmware.discovery.core.operations.RefreshStorageOperation;
import com.company.product.hypervisors.vmware.discovery.core.operations.RefreshVirtualMachineOperation;
import com.company.product.hypervisors.vmware.discovery.core.operations.RefreshVirtualMachinesOperation;
import com.company.product.hypervisors.vmware.discovery.core.operations.RefreshVmPowerStateOperation;
import com.company.product.hypervisors.vmware.discovery.core.operations.RemoveDiscoveryItemOperation;
import com.company.product.hypervisors.vmware.discovery.core.operations.SnapshotOperation;
import com.company.product.hypervisors.vmware.discovery.core.services.ClusterService;
import com.company.product.hypervisors.vmware.discovery.core.services.DatacenterService;
import com.company.product.hypervisors.vmware.discovery.core.services.VirtualCenterService;
import com.company.product.hypervisors.vmware.discovery.core.services.VmwareDiscoveryItemService;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxHostService;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.ClusterServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VirtualMachineServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VmwareDiscoveryServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.ChangeVmPowerStateRequest;
import com.company.product.services.hypervisor.core.call.CollectSupportInformationForHostsResponse;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionRequest;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionResponse;
import com.company.product.services.hypervisor.core.call.GetVirtualMachinesRequest;
import com.company.product.services.hypervisor.core.dto.HostInfo;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.facade.InventoryNodeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils.RealtimeReplicationJobService;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.savepoint.core.call.CreateSavepointMetadataRequest;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.RemoveTransporterRequest;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.TransporterHostServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.configuration.integration.ConfigurationInfoIntegration;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.vmware.vim.idle.VimLoginService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring bean behind a class-based scoped proxy, so injected callers hold a proxy subclass and not
 * the instance itself; it answers both the ConfigurationInfoIntegration counters and the
 * TenantLifecycleAware enable hook.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class VmwareDiscoveryService implements ConfigurationInfoIntegration, TenantLifecycleAware {

    /**
     * Discovery-specific alerter, used here only by getClusterCount to report a failed cluster
     * count before it falls back to zero.
     */
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    /**
     * Resolver used to reattach entities after a refresh, and to run the read block with getAll in
     * collectSupportInformationForHosts.
     */
    @Autowired
    private GenericResolver gr;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;

    @Autowired
    private RefreshAllDiscoveryItemsOperation refreshAllDiscoveryItemsOperation;

    @Autowired
    private AccountSavepointOperation accountSavepointOperation;

    @Autowired
    private AccountVirtualMachineOperation accountVirtualMachineOperation;

    @Autowired
    private RefreshVirtualMachineOperation refreshVirtualMachineOperation;

    @Autowired
    private RefreshVirtualMachinesOperation refreshVirtualMachinesOperation;

    @Autowired
    private DestroyVirtualMachineOperation destroyVirtualMachineOperation;

    @Autowired
    private RefreshStorageOperation refreshStorageOperation;

    @Autowired
    private VirtualMachineService virtualMachineService;

    @Autowired
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;

    @Autowired
    private ManageDiscoveryItemOperation manageDiscoveryItemOperation;

    @Autowired
    private BackupObjectService backupObjectService;

    @Autowired
    private JobService jobService;

    @Autowired
    private RefreshEsxHostOperation refreshEsxHostOperation;

    @Autowired
    private EsxHostService esxHostService;

    @Autowired
    private DatacenterService datacenterService;

    @Autowired
    private VirtualCenterService virtualCenterService;

    @Autowired
    private ChangeVmPowerStateOperation changeVmPowerStateOperation;

    @Autowired
    private RefreshVmPowerStateOperation refreshVmPowerStateOperation;

    @Autowired
    private SnapshotOperation snapshotOperation;

    @Autowired
    private GetVirtualMachinesOperation getVirtualMachinesOperation;

    @Autowired
    private VmwareDiscoveryItemService vmwareDiscoveryItemService;

    @Autowired
    private TransporterService transporterService;

    @Autowired
    private InventoryNodeService inventoryNodeService;

    @Autowired
    private RealtimeReplicationJobService realtimeReplicationJobService;

    @Autowired
    private ClusterService clusterService;

    /**
     * Generated once when the class loads, so every tenantEnable call within one JVM passes the
     * same schedule id; a restart produces a new id.
     */
    private static final String PERIODIC_SCHEDULE_UUID = UUID.randomUUID().toString();

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        // The cleanup calls a static method of VimLoginService, so a single schedule owned by the
        // master tenant covers it; enabling any other tenant schedules nothing.
        if(request.isMasterTenant()){
            String name = Lang.get("vmware.services.inventory.task.session.close");
            // Queued under the master system account as a silent periodical schedule that fires
            // every RATE_VI_SESSION_AUTO_CLOSE seconds; the closure ignores its factory argument
            // and only runs the session sweep.
            taskExecutorService.queueUnique(
                    name,
                    BasicAccountInfo.createMasterSystem(),
                    Schedule.createPeriodical(PERIODIC_SCHEDULE_UUID, name, ScheduleConstants.EveryType.SECOND, VmwareConstants.RATE_VI_SESSION_AUTO_CLOSE, null).beSilent(),
                    factory -> processOpenViUserSessions());
        }
    }

    /**
     * Logs out ViSessions that have not been used for 5 minutes.
     */
    private void processOpenViUserSessions() {
        // Runs on the task executor at each period tick and touches no tenant or discovery state,
        // only the login service's session list.
        VimLoginService.logoutOlderThan(VmwareConstants.VI_SESSION_TTL); // 5 minute lifetime
    }

    /**
     * Logs out ViSessions older than 5 seconds on shutdown.
     */
    @PreDestroy
    private void onDestroy(){
        // Called by Spring when the bean is destroyed at context shutdown, using the shutdown
        // lifetime instead of the periodic VI_SESSION_TTL.
        VimLoginService.logoutOlderThan(VmwareConstants.VI_SESSION_TTL_ON_SHUTDOWN); // allow just 5 seconds live time to logout the sessions
    }

    @Override
    @Transactional(readOnly = true)
    public boolean isConfigured() {
        // True as soon as at least one discovery item is counted; the count runs inside the
        // read-only transaction declared on this method.
        return getDiscoveryItemCount() > 0;
    }

    /**
     * Any Throwable, Errors included, is wrapped, so callers of create and update see only the one
     * checked exception type.
     */
    public VmwareDiscoveryItem create(CreateVmwareDiscoveryItemRequest request) throws VmwareDiscoveryServiceException {
        try{
            return manageDiscoveryItemOperation.create(request);
        }catch(Throwable t){throw new VmwareDiscoveryServiceException(t);}
    }

    public VmwareDiscoveryItem update(UpdateVmwareDiscoveryItemRequest request) throws VmwareDiscoveryServiceException {
        try{
            return manageDiscoveryItemOperation.update(request);
        }catch(Throwable t){throw new VmwareDiscoveryServiceException(t);}
    }

    /**
     * Rollback of the item runs first and the tenant-wide state change second; the two false flags
     * and the null are passed to changeStateForDIsInTenant as they stand, and a failure in either
     * step is wrapped.
     */
    public void rollback(VmwareDiscoveryItem di) throws VmwareDiscoveryServiceException {
        // Rollback all elements of tenant
        try{
            manageDiscoveryItemOperation.rollback(di);
            manageDiscoveryItemOperation.changeStateForDIsInTenant(di, false, false, null);
        }catch(Throwable t){throw new VmwareDiscoveryServiceException(t);}
    }

    /**
     * Only asks the remove operation whether it may run and changes nothing; remove below does not
     * call this check itself.
     */
    public OperationCheckResponse canRemove(VmwareDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        try{
            return removeDiscoveryItemOperation.canRun(di);
        }catch(Throwable t){throw new HypervisorDiscoveryServiceException(t);}
    }

    /**
     * Teardown order matters: transporters of the item's VMs are removed first, then the IO filter
     * daemon transporters, and the discovery item last, because getVmAgentsByDi finds the agents
     * through VM inventory nodes listed under the item's id.
     */
    public void remove(VmwareDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        try{
            List<TransporterHost> vmAgents = getVmAgentsByDi(di);

            // Each removal is synchronous and uses setDestroy(false); if one throws, the loop
            // stops and the discovery item is not removed.
            for (TransporterHost host : vmAgents) {
                RemoveTransporterRequest removeTransporterRequest = new RemoveTransporterRequest().setInstance(host).setDestroy(false);
                removeTransporterRequest.setAsync(false);
                transporterService.remove(removeTransporterRequest);
            }

            // The IO filter daemon transporters come from the real-time replication job service
            // and are removed the same way as the VM agents.
            List<TransporterHost> ioFilterDaemonTransporters = realtimeReplicationJobService.getVmwareIoFilterDaemonTransporters(di);
            for (TransporterHost ioFilterDaemonHost : ioFilterDaemonTransporters) {
                RemoveTransporterRequest removeTransporterRequest = new RemoveTransporterRequest().setInstance(ioFilterDaemonHost).setDestroy(false);
                removeTransporterRequest.setAsync(false);
                transporterService.remove(removeTransporterRequest);
            }

            // Only the three listed exception types are wrapped here; any other runtime exception
            // leaves the method unwrapped.
            removeDiscoveryItemOperation.run(di);
        }catch(TransporterServiceException | HypervisorDiscoveryServiceException | TransporterHostServiceException e){throw new HypervisorDiscoveryServiceException(e);}
    }

    /**
     * Returns a new mutable list of transporter hosts bound to the VMs under the item. A null item
     * or an item without an id gives an empty list with no lookup; for example, an item with three
     * VM nodes of which two have a transporter yields two entries.
     */
    @Transactional(readOnly = true)
    public List<TransporterHost> getVmAgentsByDi(VmwareDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        List<TransporterHost> result = new ArrayList<>();
        //shorthand syntax - check for item to not be null and to have id
        if (di == null || di.getId() == null) {
            return result;
        }
        ApiConstants.VMWARE_TYPE nodeType = ApiConstants.VMWARE_TYPE.VMWARE_DISCOVERY_ITEM;
        Long id = di.getId();
        try {
            // VM inventory nodes are listed by the VMWARE_DISCOVERY_ITEM type name and the item's
            // id, so only VMs under this item are checked.
            List<InventoryNode> lst = inventoryNodeService.listVirtualMachine(nodeType.toString(), id);
            for (InventoryNode inventoryNode : lst) {
                // The cast expects every listed node to be a VirtualMachineNodeDto; any other node
                // type raises ClassCastException, which the catch below wraps.
                String vid = ((VirtualMachineNodeDto) inventoryNode).getVid();
                TransporterHost th = transporterService.getByVmVid(vid);
                // VMs without a transporter return null and are skipped rather than added as null
                // entries.
                if (th != null) {
                    result.add(th);
                }
            }
            return result;
        }catch (Throwable t){throw new HypervisorDiscoveryServiceException(t);}
    }

    /**
     * Returns whatever the storage operation returns; checked and runtime exceptions are wrapped,
     * while Errors pass through.
     */
    public Storage refresh(Storage storage) throws VmwareDiscoveryServiceException {
        try{
            return refreshStorageOperation.run(storage);
        }catch(Exception e){throw new VmwareDiscoveryServiceException(e);}
    }

    /**
     * After the operation runs, the value returned by gr.reattach is given back, so callers should
     * use the returned VM rather than the argument.
     */
    public VirtualMachine refresh(VirtualMachine vm, StopListener stopListener) throws VmwareDiscoveryServiceException {
        try{
            refreshVirtualMachineOperation.run(new RefreshVirtualMachineRequest(vm, stopListener));
            return gr.reattach(vm);
        }catch(Exception e){throw new VmwareDiscoveryServiceException(e);}
    }

    /**
     * The list variant runs one batch request and returns nothing, so no VM is reattached for the
     * caller.
     */
    public void refresh(List<VirtualMachine> virtualMachines, StopListener stopListener) throws VmwareDiscoveryServiceException {
        try{
            refreshVirtualMachinesOperation.run(new RefreshVirtualMachinesRequest(virtualMachines, stopListener));
        }catch(Exception e){throw new VmwareDiscoveryServiceException(e);}
    }

    /**
     * Not wrapped in a try block: exceptions from the operation propagate exactly as thrown.
     */
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON stateChangeReason) throws VmwareDiscoveryServiceException {
        refreshAllDiscoveryItemsOperation.refreshOrphanedDiscoveryItems(stateChangeReason);
    }

    /**
     * Delegates to the VM service and wraps any Exception; isRunning below follows the same
     * pattern.
     */
    public boolean exists(VirtualMachine virtualMachine) throws VmwareDiscoveryServiceException {
        try{
            return virtualMachineService.exists(virtualMachine);
        }catch(Exception e){throw new VmwareDiscoveryServiceException(e);}
    }

    public boolean isRunning(VirtualMachine virtualMachine) throws VmwareDiscoveryServiceException {
        try{
            return virtualMachineService.isRunning(virtualMachine);
        }catch(Exception e){throw new VmwareDiscoveryServiceException(e);}
    }


    /**
     * When async, the method returns right after queueing, and errors inside the task go only to
     * request.failure. When sync, the operation runs on the calling thread and success or failure
     * is not called on the request; the outer catch then wraps errors from either enqueue or the
     * sync run.
     */
    public void refresh(RefreshDiscoveryItemRequest request) throws VmwareDiscoveryServiceException {
        try{
            if(request.isAsync()){
                enqueue("vmware.services.inventory.task.discovery", factory -> {
                    try{
                        refreshDiscoveryItemOperation.run(request);
                        request.success();
                    }catch(Throwable t){request.failure(t);}
                });
            }else{
                refreshDiscoveryItemOperation.run(request);
            }
        }catch(Throwable t){throw new VmwareDiscoveryServiceException(t);}
    }

    /**
     * Same async and sync split as the single refresh, but runs the refresh of all discovery items
     * under its own task name.
     */
    public void refreshAll(RefreshAllDiscoveryItemsRequest request) throws VmwareDiscoveryServiceException {
        try{
            if(request.isAsync()){
                enqueue("vmware.services.inventory.task.discovery.all", factory -> {
                    try{
                        refreshAllDiscoveryItemsOperation.run(request);
                        request.success();
                    }catch(Throwable t){request.failure(t);}
                });
            }else{
                refreshAllDiscoveryItemsOperation.run(request);
            }
        }catch(Throwable t){throw new VmwareDiscoveryServiceException(t);}
    }

    /**
     * Savepoint accounting follows the same queue-or-run split; the caller gets no result in
     * either branch.
     */
    public void accountSavepoints(AccountSavepointsRequest request) throws VmwareDiscoveryServiceException {
        try{
            if(request.isAsync()){
                enqueue("vmware.services.inventory.task.sp.create.name", factory ->{
                    try{
                        accountSavepointOperation.run(request);
                        request.success();
                    }catch(Throwable t){request.failure(t);}
                });
            }else{
                accountSavepointOperation.run(request);
            }
        }catch(Throwable t){throw new VmwareDiscoveryServiceException(t);}
    }

    /**
     * Only the sync branch returns the operation's response; the async branch returns null at
     * once, and its result is lost apart from the success or failure callback.
     */
    public AccountVirtualMachineResponse accountVirtualMachine(AccountVirtualMachineRequest request) throws VmwareDiscoveryServiceException {
        try{
            if(request.isAsync()){
                enqueue("vmware.services.inventory.task.vm.create.name", factory -> {
                    try{
                        accountVirtualMachineOperation.run(request);
                        request.success();
                    }catch(Throwable t){request.failure(t);}
                });
                return null;
            }else{
                return accountVirtualMachineOperation.run(request);
            }
        }catch(Throwable t){throw new VmwareDiscoveryServiceException(t);}
    }

    /**
     * VM destruction uses the same split; in async mode a failure reaches only request.failure and
     * is not thrown here.
     */
    public void destroyVirtualMachine(DestroyVirtualMachineRequest request) throws VmwareDiscoveryServiceException {
        try{
            if(request.isAsync()){
                enqueue("vmware.services.inventory.task.vm.destroy", factory -> {
                    try{
                        destroyVirtualMachineOperation.run(request);
                        request.success();
                    }catch(Throwable t){request.failure(t);}
                });
            }else{
                destroyVirtualMachineOperation.run(request);
            }
        }catch(Throwable t){throw new VmwareDiscoveryServiceException(t);}
    }

    /**
     * Counts backup objects of the VMware hv type; any checked exception is rethrown unchecked, so
     * this counter declares no checked exception.
     */
    @Override
    public long getBackupCount() {
        try{
            return backupObjectService.getCountByHvType(CommonConstants.HvType.VMWARE);
        }catch(Exception e){throw new RuntimeException(e);}
    }

    /**
     * Read straight from the discovery item service with no wrapping; isConfigured depends on this
     * value.
     */
    @Override
    public long getDiscoveryItemCount() {
        return vmwareDiscoveryItemService.getDiscoveredItemCount();
    }

    /**
     * Counts replication jobs for VMware that have a non-empty target vid; any Exception becomes a
     * RuntimeException.
     */
    @Override
    public long getReplicaCount() {
        try{
            return jobService.getCountByJobTypeHvTypeAndNotEmptyTargetVid(Job.TYPE.REPLICATION, CommonConstants.HvType.VMWARE);
        }catch(Exception e){throw new RuntimeException(e);}
    }

    /**
     * Same count for real-time replication jobs, but only JobServiceException is converted here;
     * other runtime exceptions pass through as they are.
     */
    @Override
    public long getRealtimeReplicaCount() {
        try{
            return jobService.getCountByJobTypeHvTypeAndNotEmptyTargetVid(Job.TYPE.REAL_TIME_REPLICATION, CommonConstants.HvType.VMWARE);
        }catch(JobServiceException e){throw new RuntimeException(e);}
    }

    /**
     * A ClusterServiceException is reported through the alerter and answered with 0, so a failed
     * count looks the same as having no clusters.
     */
    @Override
    public Integer getClusterCount() {
        try {
            return clusterService.getClusterCount();
        } catch (ClusterServiceException e) {
            alerter.error(e);
            return 0;
        }
    }

    /**
     * Same pattern as the VM refresh: run the operation, then return the reattached host rather
     * than the argument.
     */
    public EsxHost refresh(EsxHost esxHost) throws VmwareDiscoveryServiceException {
        try{
            refreshEsxHostOperation.run(new RefreshEsxHostRequest(esxHost));
            return gr.reattach(esxHost);
        }catch(Exception e){throw new VmwareDiscoveryServiceException(e);}
    }

    /**
     * Task name is resolved from the i18n key at queue time and the task runs under
     * BasicAccountInfo.create(); unlike tenantEnable it uses queue with no schedule, not
     * queueUnique.
     */
    private void enqueue(String taskNameKey, TaskClosure closure){
        taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.create(), closure);
    }

    /**
     * The response is created outside the read block and filled inside the lambda, which is why it
     * is a final local. Checked exceptions from the block are wrapped.
     */
    public CollectSupportInformationForHostsResponse collectSupportInformationForHosts() throws VmwareDiscoveryServiceException {
        try{
            final CollectSupportInformationForHostsResponse response = new CollectSupportInformationForHostsResponse();
            gr.read(() -> {
                List<HostInfo> hostInfoList = new ArrayList<>();
                List<VmwareDiscoveryItem> allDi = gr.getAll(VmwareDiscoveryItem.class);
                for (VmwareDiscoveryItem di : allDi) {
                    // Items whose creation is still pending are skipped, so half-created items
                    // contribute no hosts.
                    if(di.getStateInfo().getChangeStatus().createIsPending()){
                        continue;
                    }
                    // Hosts are taken from the item's virtual center when one exists; otherwise
                    // from a datacenter. hosts starts as an empty list, so an item with neither
                    // adds nothing.
                    final VirtualCenter vc = virtualCenterService.getWithDiscoveryItem(di);
                    Collection<EsxHost> hosts = Collections.emptyList();
                    if( vc != null ){
                        hosts = esxHostService.getByVc(vc);
                    } else {
                        List<Datacenter> datacenters = datacenterService.getWithDiscoveryItem(di);

                        if(!datacenters.isEmpty()) {
                            // Only the first datacenter is used; for example, an item with no
                            // virtual center and two datacenters reports the hosts of the first
                            // one only.
                            Datacenter dc = datacenters.get(0);
                            hosts = esxHostService.getByDatacenter(dc);
                        }
                    }
                    for (EsxHost host : hosts) {
                        // The HostInfo is added to the list before its fields are set, so the list
                        // holds the same object that the following lines fill in.
                        HostInfo hostInfo = new HostInfo();
                        hostInfoList.add(hostInfo);
                        // The pair's first value is stored as the VM count and its second as the
                        // template count; the false argument is passed as it stands.
                        final Pair<Integer, Integer> countResult = virtualMachineService.countByEsxHost(host, false);
                        hostInfo.setVmCount(countResult.getOne());
                        hostInfo.setVmTemplateCount(countResult.getTwo());
                        // The host's raw hardware version is turned into a display string through
                        // VmwareUtils before it is stored.
                        final String hwVersion = VmwareUtils.getVmwareVersionString(host.getHwVersion());
                        hostInfo.setHwVersion(hwVersion);
                        hostInfo.setSocketCount(host.getSocketCount());
                    }
                }
                // Set once after all items are processed; with no discovery items the response
                // carries an empty list.
                response.setHostInfoList(hostInfoList);
            });
            return response;
        }catch(Exception e){throw new VmwareDiscoveryServiceException(e);}
    }

    /**
     * No wrapping: the operation already declares VmwareDiscoveryServiceException, and runtime
     * exceptions pass through unchanged.
     */
    public void changeVmPowerState(ChangeVmPowerStateRequest request) throws VmwareDiscoveryServiceException {
        changeVmPowerStateOperation.run(request);
    }

    /**
     * Unlike changeVmPowerState, any Exception from the refresh is wrapped.
     */
    public void refreshVmPowerState(VirtualMachine vm) throws VmwareDiscoveryServiceException {
        try{
            refreshVmPowerStateOperation.run(vm);
        }catch(Exception e){throw new VmwareDiscoveryServiceException(e);}
    }

    /**
     * Direct pass-through to the snapshot operation, with no exception wrapping.
     */
    public DoVmSnapshotActionResponse doVmSnapshotAction(DoVmSnapshotActionRequest request) throws VmwareDiscoveryServiceException {
        return snapshotOperation.run(request);
    }

    /**
     * Direct pass-through; the request's filtering is applied by the operation, not here.
     */
    public List<VirtualMachine> getVirtualMachines(GetVirtualMachinesRequest request) throws VmwareDiscoveryServiceException {
        return getVirtualMachinesOperation.run(request);
    }

    /**
     * The only method here that throws VirtualMachineServiceException; it delegates straight to
     * the VM service with no wrapping.
     */
    public VmMetadata collectVmMetadata(CreateSavepointMetadataRequest vmMetadataRequest) throws VirtualMachineServiceException {
        return virtualMachineService.collectVmMetadata(vmMetadataRequest);
    }
}
