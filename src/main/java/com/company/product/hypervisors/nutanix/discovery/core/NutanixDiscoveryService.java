/*
 * Gathers Nutanix discovery and inventory actions into one Spring service, which mostly passes
 * each call to a dedicated operation or service bean and wraps failures in
 * NutanixDiscoveryServiceException or HypervisorDiscoveryServiceException. Requests that report
 * isAsync are queued on the TaskExecutorService. The queued closure runs the operation and reports
 * the outcome through the request's success or failure callbacks instead of throwing. Removing a
 * discovery item first detaches the transporter agents of its virtual machines and only then
 * removes the item. The service also supplies configuration counts and builds per-cluster support
 * data inside a GenericResolver read.
 */
package com.company.product.hypervisors.nutanix.discovery.core;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.nutanix.inventory.model.VirtualMachineNodeDto;
import com.company.product.api.plugin.plugins.nutanix.job.backup.NutanixMetadata;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nutanix.discovery.core.call.AccountSavepointsRequest;
import com.company.product.hypervisors.nutanix.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.nutanix.discovery.core.call.AccountVirtualMachineResponse;
import com.company.product.hypervisors.nutanix.discovery.core.call.CreateNutanixDiscoveryItemRequest;
import com.company.product.hypervisors.nutanix.discovery.core.call.DestroyVirtualMachineRequest;
import com.company.product.hypervisors.nutanix.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.nutanix.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.nutanix.discovery.core.call.RefreshHostRequest;
import com.company.product.hypervisors.nutanix.discovery.core.call.RefreshVirtualMachineRequest;
import com.company.product.hypervisors.nutanix.discovery.core.call.UpdateNutanixDiscoveryItemRequest;
import com.company.product.hypervisors.nutanix.discovery.core.dao.NutanixDiscoveryDao;
import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixHost;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.discovery.core.operations.AccountSavepointOperation;
import com.company.product.hypervisors.nutanix.discovery.core.operations.AccountVirtualMachineOperation;
import com.company.product.hypervisors.nutanix.discovery.core.operations.DestroyVirtualMachineOperation;
import com.company.product.hypervisors.nutanix.discovery.core.operations.GetVirtualMachinesOperation;
import com.company.product.hypervisors.nutanix.discovery.core.operations.ManageDiscoveryItemOperation;
import com.company.product.hypervisors.nutanix.discovery.core.operations.ManageVmSnapshotOperation;
import com.company.product.hypervisors.nutanix.discovery.core.operations.RefreshAllDiscoveryItemsOperation;
import com.company.product.hypervisors.nutanix.discovery.core.operations.RefreshDiscoveryItemOperation;
import com.company.product.hypervisors.nutanix.discovery.core.operations.RefreshHostOperation;
import com.company.product.hypervisors.nutanix.discovery.core.operations.RefreshStorageOperation;
import com.company.product.hypervisors.nutanix.discovery.core.operations.RefreshVirtualMachineOperation;
import com.company.product.hypervisors.nutanix.discovery.core.operations.RemoveDiscoveryItemOperation;
import com.company.product.hypervisors.nutanix.discovery.core.services.ClusterService;
import com.company.product.hypervisors.nutanix.discovery.core.services.VirtualMachineService;
import com.company.product.hypervisors.nutanix.util.NutanixUtils;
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
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.savepoint.core.call.CreateSavepointMetadataRequest;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.RemoveTransporterRequest;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.configuration.integration.ConfigurationInfoIntegration;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class NutanixDiscoveryService implements ConfigurationInfoIntegration {
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;
    /**
     * This resolver reattaches entities after a refresh and runs the read block in
     * collectSupportInformationForHosts.
     */
    @Autowired
    private GenericResolver gr;
    @Autowired
    private TaskExecutorService taskExecutorService;
    @Autowired
    private BackupObjectService backupObjectService;
    @Autowired
    private JobService jobService;
    @Autowired
    private ClusterService clusterService;
    @Autowired
    private VirtualMachineService virtualMachineService;
    @Autowired
    private RefreshStorageOperation refreshStorageOperation;
    @Autowired
    private RefreshAllDiscoveryItemsOperation refreshAllDiscoveryItemsOperation;
    @Autowired
    private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;
    @Autowired
    private ManageVmSnapshotOperation manageVmSnapshotOperation;
    @Autowired
    private DestroyVirtualMachineOperation destroyVirtualMachineOperation;
    @Autowired
    private AccountSavepointOperation accountSavepointOperation;
    @Autowired
    private AccountVirtualMachineOperation accountVirtualMachineOperation;
    @Autowired
    private GetVirtualMachinesOperation getVirtualMachinesOperation;
    @Autowired
    private ManageDiscoveryItemOperation manageDiscoveryItemOperation;
    @Autowired
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;
    @Autowired
    private RefreshVirtualMachineOperation refreshVirtualMachineOperation;
    @Autowired
    private RefreshHostOperation refreshHostOperation;
    @Autowired
    private NutanixDiscoveryDao nutanixDiscoveryDao;
    /**
     * Used both to look up an agent by VM vid and to remove agents during removal of a discovery
     * item.
     */
    @Autowired
    private TransporterService transporterService;
    @Autowired
    private InventoryNodeService inventoryNodeService;

    @Override
    @Transactional(readOnly = true)
    public boolean isConfigured() {
        // The call goes to this instance rather than through the proxy, so it runs inside
        // isConfigured's own read-only transaction. Any count above zero, for example 1, means
        // configured.
        return getDiscoveryItemCount() > 0;
    }

    public NutanixDiscoveryItem create(CreateNutanixDiscoveryItemRequest request) throws NutanixDiscoveryServiceException {
        try {
            // Catches Throwable, so Errors as well as exceptions reach the caller wrapped in
            // NutanixDiscoveryServiceException. update and rollback follow the same rule.
            return manageDiscoveryItemOperation.create(request);
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    public NutanixDiscoveryItem update(UpdateNutanixDiscoveryItemRequest request) throws NutanixDiscoveryServiceException {
        try {
            return manageDiscoveryItemOperation.update(request);
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    public void rollback(NutanixDiscoveryItem di) throws NutanixDiscoveryServiceException {
        try {
            manageDiscoveryItemOperation.rollback(di);
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * Only reports whether removal may run. remove below does not call it, so the check and the
     * removal are separate steps.
     */
    public OperationCheckResponse canRemove(NutanixDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        return removeDiscoveryItemOperation.canRun(di);
    }

    public void remove (NutanixDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        try{
            // Agents are collected while the discovery item still exists, because the lookup goes
            // through inventory nodes listed under that item's id.
            List<TransporterHost> vmAgents = getVmAgentsByDi(di);
            for(TransporterHost host : vmAgents) {
                RemoveTransporterRequest removeTransporterRequest = new RemoveTransporterRequest()
                    .setInstance(host)
                    .setDestroy(false);
                // Removal is synchronous and has destroy set to false. Each agent is removed
                // before the next one starts, and a failure leaves the loop before the discovery
                // item is touched.
                removeTransporterRequest.setAsync(false);
                transporterService.remove(removeTransporterRequest);
            }
            // Runs only after every agent removal has succeeded. Runtime exceptions other than the
            // two caught types are not wrapped and propagate as thrown.
            removeDiscoveryItemOperation.run(di);
        } catch (TransporterServiceException | HypervisorDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Transactional(readOnly = true)
    public List<TransporterHost> getVmAgentsByDi(NutanixDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        List<TransporterHost> result = new ArrayList<>();
        // A null item, or one without an id, has no inventory to query, so an empty list is
        // returned.
        if (di == null || di.getId() == null) {
            return result;
        }
        String nodeType = ApiConstants.NUTANIX_TYPE.NUTANIX_DISCOVERY_ITEM.toString();
        Long id = di.getId();
        try {
            // Lists the VM nodes filed under the discovery-item node type with this item's id.
            List<InventoryNode> lst = inventoryNodeService.listVirtualMachine(nodeType, id);
            for (InventoryNode inventoryNode : lst) {
                // Every listed node is cast to VirtualMachineNodeDto. A node of another type fails
                // the cast, and the catch below wraps that failure.
                String vid = ((VirtualMachineNodeDto) inventoryNode).getVid();
                TransporterHost th = transporterService.getByVmVid(vid);
                // VMs without a transporter are skipped, so the result can be shorter than the
                // node list. For example, 3 VMs with 1 agent give a list of 1.
                if (th != null) {
                    result.add(th);
                }
            }
            return result;
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    public Storage refresh(Storage storage) throws NutanixDiscoveryServiceException {
        try {
            return refreshStorageOperation.run(storage);
        } catch (Exception e) {
            throw new NutanixDiscoveryServiceException(e);
        }
    }

    public VirtualMachine refresh(VirtualMachine virtualMachine, StopListener stopListener) throws NutanixDiscoveryServiceException {
        try {
            refreshVirtualMachineOperation.run(new RefreshVirtualMachineRequest(virtualMachine, stopListener));
            // Returns the entity produced by gr.reattach after the refresh, not the argument
            // itself, so callers should use the returned object.
            return gr.reattach(virtualMachine);
        } catch (Exception e) {
            throw new NutanixDiscoveryServiceException(e);
        }
    }

    public boolean exists (VirtualMachine virtualMachine) throws NutanixDiscoveryServiceException{
        try{
            // exists and isRunning wrap any Exception from VirtualMachineService the same way.
            return virtualMachineService.exists(virtualMachine);
        }catch (Exception e) {
            throw new NutanixDiscoveryServiceException(e);
        }
    }

    public boolean isRunning (VirtualMachine virtualMachine) throws NutanixDiscoveryServiceException{
        try{
            return virtualMachineService.isRunning(virtualMachine);
        }catch (Exception e) {
            throw new NutanixDiscoveryServiceException(e);
        }
    }

    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws NutanixDiscoveryServiceException {
        // Nothing is wrapped here, so exceptions from the operation reach the caller as thrown.
        refreshAllDiscoveryItemsOperation.refreshOrphanedDiscoveryItems(reason);
    }

    public void accountSavepoints(AccountSavepointsRequest request) throws NutanixDiscoveryServiceException {
        try {
            // On the async path, a failure of the operation goes to request.failure inside the
            // task and never reaches this caller. The outer catch only sees errors raised while
            // queuing or on the synchronous path. The methods below use the same pattern.
            if (request.isAsync()) {
                enqueue("nutanix.services.inventory.task.sp.create.name", factory -> {
                    try {
                        accountSavepointOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                accountSavepointOperation.run(request);
            }
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    public AccountVirtualMachineResponse accountVirtualMachine(AccountVirtualMachineRequest request) throws NutanixDiscoveryServiceException {
        try {
            if (request.isAsync()) {
                enqueue("nutanix.services.inventory.task.vm.create.name", factory -> {
                    try {
                        accountVirtualMachineOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
                // Async calls return null because any response is produced later inside the queued
                // task. Only the synchronous path returns the operation's response.
                return null;
            } else {
                return accountVirtualMachineOperation.run(request);
            }
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    public void refresh(RefreshDiscoveryItemRequest request) throws NutanixDiscoveryServiceException {
        try {
            if (request.isAsync()) {
                enqueue("nutanix.services.inventory.task.discovery", (factory) -> {
                    try {
                        refreshDiscoveryItemOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                refreshDiscoveryItemOperation.run(request);
            }
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    public void refreshAll(RefreshAllDiscoveryItemsRequest request) throws NutanixDiscoveryServiceException {
        try {
            if (request.isAsync()) {
                enqueue("nutanix.services.inventory.task.discovery.all", (factory) -> {
                    try {
                        refreshAllDiscoveryItemsOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                refreshAllDiscoveryItemsOperation.run(request);
            }
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    public void destroyVirtualMachine(DestroyVirtualMachineRequest request) throws NutanixDiscoveryServiceException {
        try {
            if (request.isAsync()) {
                enqueue("nutanix.services.inventory.task.vm.destroy", factory -> {
                    try {
                        destroyVirtualMachineOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                destroyVirtualMachineOperation.run(request);
            }
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    @Override
    public long getBackupCount() {
        try {
            return backupObjectService.getCountByHvType(CommonConstants.HvType.NUTANIX);
        } catch (Exception e) {
            // The method declares no checked exceptions, so a failure of the count query is
            // rethrown as RuntimeException. getReplicaCount does the same.
            throw new RuntimeException(e);
        }
    }

    @Override
    @Transactional(readOnly = true)
    public long getDiscoveryItemCount() {
        return nutanixDiscoveryDao.getDiscoveredItemCount();
    }

    @Override
    public long getReplicaCount() {
        try {
            // Passes REPLICATION and NUTANIX to JobService as the filters for the count.
            return jobService.getCountByJobTypeHvTypeAndNotEmptyTargetVid(Job.TYPE.REPLICATION, CommonConstants.HvType.NUTANIX);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public NutanixHost refresh(NutanixHost nutanixHost) throws NutanixDiscoveryServiceException {
        try {
            refreshHostOperation.run(new RefreshHostRequest(nutanixHost));
            return gr.reattach(nutanixHost);
        }catch (Exception e) {
            throw new NutanixDiscoveryServiceException(e);
        }
    }

    private void enqueue(String taskNameKey, TaskClosure closure) {
        // The task name comes from Lang.get for the given message key. BasicAccountInfo.create()
        // is evaluated on the calling thread when the task is queued, not when it runs.
        taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.create(), closure);
    }

    public CollectSupportInformationForHostsResponse collectSupportInformationForHosts() throws NutanixDiscoveryServiceException {
        try{
            CollectSupportInformationForHostsResponse response = new CollectSupportInformationForHostsResponse();
            // The whole walk runs inside gr.read. The response is filled inside the closure and
            // returned once read has returned.
            gr.read(() -> {
                List<HostInfo> hostInfoList = new ArrayList<>();
                List<NutanixDiscoveryItem> allDi = gr.getAll(NutanixDiscoveryItem.class);
                for (NutanixDiscoveryItem di : allDi) {
                    // Items whose creation is still pending are skipped and add no entries.
                    if (di.getStateInfo().getChangeStatus().createIsPending()) continue;
                    List<NutanixCluster> clusters = clusterService.getByDiscoveryItem(di);
                    for (NutanixCluster cluster :clusters) {
                        // There is one HostInfo per cluster, not per physical host. For example, a
                        // discovery item with two clusters adds two entries, each carrying that
                        // cluster's VM count and socket count.
                        HostInfo hostInfo = new HostInfo();
                        hostInfoList.add(hostInfo);
                        int vmCount = virtualMachineService.countByCluster(cluster);
                        hostInfo.setVmCount(vmCount);
                        // The hardware version is derived from the cluster's version string by
                        // NutanixUtils.extractHwVersion and stored as text through String.valueOf.
                        hostInfo.setHwVersion(String.valueOf(NutanixUtils.extractHwVersion(cluster.getVersion())))
                            .setSocketCount(cluster.getSocketCount());
                    }
                }
                response.setHostInfoList(hostInfoList);
            });
            return response;
        } catch (Exception e) {
            throw new NutanixDiscoveryServiceException(e);
        }
    }

    public void changeVmPowerState(ChangeVmPowerStateRequest request) throws NutanixDiscoveryServiceException {
        // The request's VM is cast to this package's VirtualMachine. Any other implementation
        // throws ClassCastException, which is not wrapped.
        virtualMachineService.setPowerState((VirtualMachine) request.getVirtualMachine(), request.getTargetPowerState(), request.isInitiateOnly(), request.getProgressListener());
    }

    public void refreshVmPowerState(VirtualMachine vm) throws NutanixDiscoveryServiceException {
        virtualMachineService.refreshPowerState(vm);
    }

    public DoVmSnapshotActionResponse doVmSnapshotAction(DoVmSnapshotActionRequest request) throws NutanixDiscoveryServiceException{
        // This delegate and those below it add no wrapping or async handling, so exceptions pass
        // through exactly as the called beans throw them.
        return manageVmSnapshotOperation.run(request);
    }

    public List<VirtualMachine> getVirtualMachines(GetVirtualMachinesRequest request) throws NutanixDiscoveryServiceException{
        return getVirtualMachinesOperation.run(request);
    }

    public NutanixMetadata collectVmMetadata(CreateSavepointMetadataRequest vmMetadataRequest) throws NutanixDiscoveryServiceException{
        return virtualMachineService.collectVmMetadata(vmMetadataRequest);
    }

}
