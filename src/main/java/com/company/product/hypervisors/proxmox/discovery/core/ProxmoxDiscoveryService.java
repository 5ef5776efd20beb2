/*
 * Exposes Proxmox discovery as a Spring service in which most public methods hand the work to an
 * injected operation or service bean and wrap failures in ProxmoxDiscoveryServiceException. For
 * requests that report isAsync, the work is queued on TaskExecutorService under a localized task
 * name together with the caller's basic account info, and the outcome reaches the caller only
 * through the request's success or failure callback. Through ConfigurationInfoIntegration it
 * reports whether anything is configured, plus counts of discovery items, backups and replication
 * jobs. The single-VM and host refreshes reattach the entity through GenericResolver after the
 * operation, so callers receive a current instance.
 */
package com.company.product.hypervisors.proxmox.discovery.core;

import com.company.product.api.plugin.plugins.proxmox.job.backup.ProxmoxMetadata;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.proxmox.discovery.core.call.AccountSavepointsRequest;
import com.company.product.hypervisors.proxmox.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.proxmox.discovery.core.call.AccountVirtualMachineResponse;
import com.company.product.hypervisors.proxmox.discovery.core.call.CreateProxmoxDiscoveryItemRequest;
import com.company.product.hypervisors.proxmox.discovery.core.call.DestroyVirtualMachineRequest;
import com.company.product.hypervisors.proxmox.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.proxmox.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.proxmox.discovery.core.call.RefreshProxmoxHostRequest;
import com.company.product.hypervisors.proxmox.discovery.core.call.RefreshVirtualMachineRequest;
import com.company.product.hypervisors.proxmox.discovery.core.call.RefreshVirtualMachinesRequest;
import com.company.product.hypervisors.proxmox.discovery.core.call.UpdateProxmoxDiscoveryItemRequest;
import com.company.product.hypervisors.proxmox.discovery.core.dao.ProxmoxDiscoveryDao;
import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxDiscoveryServiceException;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.discovery.core.operations.AccountSavepointOperation;
import com.company.product.hypervisors.proxmox.discovery.core.operations.AccountVirtualMachineOperation;
import com.company.product.hypervisors.proxmox.discovery.core.operations.ChangeVmPowerStateOperation;
import com.company.product.hypervisors.proxmox.discovery.core.operations.DestroyVirtualMachineOperation;
import com.company.product.hypervisors.proxmox.discovery.core.operations.GetVirtualMachinesOperation;
import com.company.product.hypervisors.proxmox.discovery.core.operations.ManageDiscoveryItemOperation;
import com.company.product.hypervisors.proxmox.discovery.core.operations.RefreshAllDiscoveryItemsOperation;
import com.company.product.hypervisors.proxmox.discovery.core.operations.RefreshDiscoveryItemOperation;
import com.company.product.hypervisors.proxmox.discovery.core.operations.RefreshProxmoxHostOperation;
import com.company.product.hypervisors.proxmox.discovery.core.operations.RefreshStorageOperation;
import com.company.product.hypervisors.proxmox.discovery.core.operations.RefreshVirtualMachineOperation;
import com.company.product.hypervisors.proxmox.discovery.core.operations.RefreshVmPowerStateOperation;
import com.company.product.hypervisors.proxmox.discovery.core.operations.RemoveDiscoveryItemOperation;
import com.company.product.hypervisors.proxmox.discovery.core.operations.SnapshotOperation;
import com.company.product.hypervisors.proxmox.discovery.core.services.host.HostService;
import com.company.product.hypervisors.proxmox.discovery.core.services.vm.VirtualMachineService;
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
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.savepoint.core.call.CreateSavepointMetadataRequest;
import com.company.product.services.util.configuration.integration.ConfigurationInfoIntegration;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ProxmoxDiscoveryService implements ConfigurationInfoIntegration {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private HostService hostService;

    @Autowired
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;

    @Autowired
    private RefreshStorageOperation refreshStorageOperation;

    @Autowired
    private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;

    @Autowired
    private RefreshAllDiscoveryItemsOperation refreshAllDiscoveryItemsOperation;

    @Autowired
    private RefreshVirtualMachineOperation refreshVirtualMachineOperation;

    @Autowired
    private DestroyVirtualMachineOperation destroyVirtualMachineOperation;

    @Autowired
    private ManageDiscoveryItemOperation manageDiscoveryItemOperation;

    @Autowired
    private VirtualMachineService virtualMachineService;

    @Autowired
    private BackupObjectService backupObjectService;

    @Autowired
    private JobService jobService;

    @Autowired
    private RefreshProxmoxHostOperation refreshProxmoxHostOperation;

    @Autowired
    private ChangeVmPowerStateOperation changeVmPowerStateOperation;

    @Autowired
    private RefreshVmPowerStateOperation refreshVmPowerStateOperation;

    @Autowired
    private SnapshotOperation snapshotOperation;

    @Autowired
    private GetVirtualMachinesOperation getVirtualMachinesOperation;

    @Autowired
    private ProxmoxDiscoveryDao proxmoxDiscoveryDao;

    @Autowired
    private AccountVirtualMachineOperation accountVirtualMachineOperation;

    @Autowired
    private AccountSavepointOperation accountSavepointOperation;



    /**
     * The getDiscoveryItemCount call is a self-call that bypasses the proxy, so it runs inside
     * this method's own read-only transaction; the result is true once at least one discovery item
     * exists.
     */
    @Override
    @Transactional(readOnly = true)
    public boolean isConfigured() {
        return getDiscoveryItemCount() > 0;
    }

    // CRUD

    public ProxmoxDiscoveryItem create(CreateProxmoxDiscoveryItemRequest request) throws ProxmoxDiscoveryServiceException {
        // Any Throwable, including Errors, is wrapped, so callers only ever see
        // ProxmoxDiscoveryServiceException from create and update.
        try {
            return manageDiscoveryItemOperation.create(request);
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    public ProxmoxDiscoveryItem update(UpdateProxmoxDiscoveryItemRequest request) throws ProxmoxDiscoveryServiceException {
        try {
            return manageDiscoveryItemOperation.update(request);
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    /**
     * The rollback comes first; if it throws, the tenant state change is skipped and the failure
     * is wrapped.
     */
    public void rollback(ProxmoxDiscoveryItem di) throws ProxmoxDiscoveryServiceException {
        try {
            manageDiscoveryItemOperation.rollback(di);
            manageDiscoveryItemOperation.changeStateForDIsInTenant(di, false, false, null);
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    /**
     * Exceptions from canRemove and from remove pass through unwrapped as
     * HypervisorDiscoveryServiceException, and remove here does not call canRemove itself.
     */
    public OperationCheckResponse canRemove(ProxmoxDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        return removeDiscoveryItemOperation.canRun(di);
    }

    public void remove(ProxmoxDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        removeDiscoveryItemOperation.run(di);
    }

    /**
     * Only Exception is caught, so Errors from the storage refresh escape unwrapped, unlike the
     * Throwable handling in create and update.
     */
    public Storage refresh(Storage storage) throws ProxmoxDiscoveryServiceException {
        try {
            return refreshStorageOperation.run(storage);
        } catch (Exception e) {
            throw new ProxmoxDiscoveryServiceException(e);
        }
    }

    /**
     * The batch form returns nothing and reattaches no entity; callers must reload the VMs
     * themselves to see refreshed state.
     */
    public void refresh(Collection<VirtualMachine> virtualMachines, StopListener stopListener) throws ProxmoxDiscoveryServiceException {
        try {
            refreshVirtualMachineOperation.run(new RefreshVirtualMachinesRequest(virtualMachines, stopListener));
        } catch (Exception e) {
            throw new ProxmoxDiscoveryServiceException(e);
        }
    }

    /**
     * The operation works on the passed entity, and the reattached instance from the resolver is
     * what gets returned, so callers should use the return value rather than their original
     * reference.
     */
    public VirtualMachine refresh(VirtualMachine virtualMachine, StopListener stopListener) throws ProxmoxDiscoveryServiceException {
        try {
            refreshVirtualMachineOperation.run(new RefreshVirtualMachineRequest(virtualMachine, stopListener));
            return gr.reattach(virtualMachine);
        } catch (Exception e) {
            throw new ProxmoxDiscoveryServiceException(e);
        }
    }

    public boolean exists(VirtualMachine virtualMachine) throws ProxmoxDiscoveryServiceException {
        try {
            return virtualMachineService.exists(virtualMachine);
        } catch (Exception e) {
            throw new ProxmoxDiscoveryServiceException(e);
        }
    }

    public boolean isRunning(VirtualMachine virtualMachine) throws ProxmoxDiscoveryServiceException {
        try {
            return virtualMachineService.isRunning(virtualMachine);
        } catch (Exception e) {
            throw new ProxmoxDiscoveryServiceException(e);
        }
    }

    /**
     * No wrapping happens here; failures propagate exactly as the operation throws them.
     */
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws ProxmoxDiscoveryServiceException {
        refreshAllDiscoveryItemsOperation.refreshOrphanedDiscoveryItems(reason);
    }

    /**
     * In async mode this returns null straight after queueing, and the response is never handed
     * back; success() or failure(t) on the request signals completion. In sync mode the
     * operation's response is returned, and failures are wrapped.
     */
    public AccountVirtualMachineResponse accountVirtualMachine(AccountVirtualMachineRequest request) throws ProxmoxDiscoveryServiceException {
        try {
            if (request.isAsync()) {
                // Failures inside the queued closure are caught and routed to request.failure, so
                // they never reach this method's outer catch; that catch only sees errors from
                // queueing itself or from the sync path.
                enqueue("proxmox.services.inventory.task.vm.create.name", (taskProgressLoggerFactory) ->  {
                    try {
                        accountVirtualMachineOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
                return null;
            } else {
                return accountVirtualMachineOperation.run(request);
            }
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    /**
     * This follows the same async or sync split as accountVirtualMachine, but returns nothing in
     * either mode.
     */
    public void accountSavepoints(AccountSavepointsRequest request) throws ProxmoxDiscoveryServiceException {
        try {
            if (request.isAsync()) {
                enqueue("proxmox.services.inventory.task.sp.create.name", (taskProgressLoggerFactory) ->  {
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
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    /**
     * In async mode, the request's callbacks are the only way to learn whether the discovery
     * refresh succeeded.
     */
    public void refresh(RefreshDiscoveryItemRequest request) throws ProxmoxDiscoveryServiceException {
        try {
            if (request.isAsync()) {
                enqueue("proxmox.services.inventory.task.discovery", (taskProgressLoggerFactory) ->  {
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
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    /**
     * The refreshAll and destroyVirtualMachine methods repeat the same queue-or-run pattern, each
     * with its own task name key.
     */
    public void refreshAll(RefreshAllDiscoveryItemsRequest request) throws ProxmoxDiscoveryServiceException {
        try {
            if (request.isAsync()) {
                enqueue("proxmox.services.inventory.task.discovery.all", (taskProgressLoggerFactory) ->  {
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
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    public void destroyVirtualMachine(DestroyVirtualMachineRequest request) throws ProxmoxDiscoveryServiceException {
        try {
            if (request.isAsync()) {
                enqueue("proxmox.services.inventory.task.vm.destroy", (taskProgressLoggerFactory) ->  {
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
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    /**
     * Failures are rethrown as unchecked RuntimeException, since this method declares no checked
     * exceptions.
     */
    @Override
    public long getBackupCount() {
        try {
            return backupObjectService.getCountByHvType(CommonConstants.HvType.PROXMOX);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The count comes from the DAO inside a read-only transaction when called through the proxy.
     */
    @Override
    @Transactional(readOnly = true)
    public long getDiscoveryItemCount() {
        return proxmoxDiscoveryDao.getDiscoveredItemCount();
    }

    /**
     * This delegates to the job service with the REPLICATION job type and the Proxmox hypervisor
     * type, wrapping any failure in RuntimeException.
     */
    @Override
    public long getReplicaCount() {
        try {
            return jobService.getCountByJobTypeHvTypeAndNotEmptyTargetVid(Job.TYPE.REPLICATION, CommonConstants.HvType.PROXMOX);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * As with the single-VM refresh, the reattached host is returned instead of the argument.
     */
    public ProxmoxHost refresh(ProxmoxHost proxmoxHost) throws ProxmoxDiscoveryServiceException {
        try {
            refreshProxmoxHostOperation.run(new RefreshProxmoxHostRequest(proxmoxHost));
            return gr.reattach(proxmoxHost);
        } catch (Exception e) {
            throw new ProxmoxDiscoveryServiceException(e);
        }
    }

    /**
     * The task's display name is the localized text for the key, and BasicAccountInfo.create()
     * runs on the calling thread at queue time, so the queued work carries the caller's account
     * info.
     */
    private void enqueue(String taskNameKey, TaskClosure closure) {
        taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.create(), closure);
    }

    /**
     * All reads happen inside one gr.read block. The response's list is set only after every
     * discovery item has been visited, so an exception partway through leaves the response
     * unreturned and wrapped.
     */
    public CollectSupportInformationForHostsResponse collectSupportInformationForHosts() throws ProxmoxDiscoveryServiceException {
        try {
            CollectSupportInformationForHostsResponse response = new CollectSupportInformationForHostsResponse();

            gr.read(() -> {
                List<HostInfo> hostInfoList = new ArrayList<>();
                // Each non-pending discovery item contributes one HostInfo per host it owns; e.g.
                // two items, one still pending creation and the other with three hosts, give a
                // list of three entries.
                List<ProxmoxDiscoveryItem> allDi = gr.getAll(ProxmoxDiscoveryItem.class);
                for (ProxmoxDiscoveryItem di : allDi) {
                    // Don't return the host if their DI is pending
                    if (di.getStateInfo().getChangeStatus().createIsPending()) {
                        continue;
                    }
                    List<ProxmoxHost> hosts = hostService.getByDiscoveryItem(di);
                    for (ProxmoxHost host : hosts) {
                        HostInfo hostInfo = new HostInfo();
                        // The HostInfo is added to the list before its fields are filled, which
                        // works because the list holds this same object that the following setters
                        // update.
                        hostInfoList.add(hostInfo);

                        int vmCount = virtualMachineService.countByHost(host);
                        hostInfo.setVmCount(vmCount);

                        hostInfo.setHwVersion(host.getVersion())
                                .setSocketCount(host.getSocketCount());
                    }
                }
                response.setHostInfoList(hostInfoList);
            });

            return response;
        } catch (Exception e) {
            throw new ProxmoxDiscoveryServiceException(e);
        }
    }

    /**
     * There is no try block here, so whatever the operation throws reaches the caller unchanged.
     */
    public void changeVmPowerState(ChangeVmPowerStateRequest request) throws ProxmoxDiscoveryServiceException {
        changeVmPowerStateOperation.run(request);
    }

    /**
     * Only Exception is wrapped, so Errors from the power-state refresh propagate as they are.
     */
    public void refreshVmPowerState(VirtualMachine vm) throws ProxmoxDiscoveryServiceException {
        try {
            refreshVmPowerStateOperation.run(vm);
        } catch (Exception e) {
            throw new ProxmoxDiscoveryServiceException(e);
        }
    }

    /**
     * The snapshot action, the VM listing and the metadata collection below are pure pass-throughs
     * with no wrapping or reattaching.
     */
    public DoVmSnapshotActionResponse doVmSnapshotAction(DoVmSnapshotActionRequest request) throws ProxmoxDiscoveryServiceException {
        return snapshotOperation.run(request);
    }

    public List<VirtualMachine> getVirtualMachines(GetVirtualMachinesRequest request) throws ProxmoxDiscoveryServiceException {
        return getVirtualMachinesOperation.run(request);
    }

    public ProxmoxMetadata collectVmMetadata(CreateSavepointMetadataRequest vmMetadataRequest) throws ProxmoxDiscoveryServiceException {
        return virtualMachineService.collectVmMetadata(vmMetadataRequest);
    }
}
