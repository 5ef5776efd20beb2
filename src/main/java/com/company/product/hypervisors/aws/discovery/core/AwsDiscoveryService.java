/*
 * Spring service that fronts AWS discovery: most public methods hand the work to one injected
 * operation or service bean and rewrap its failures as AwsDiscoveryServiceException or
 * HypervisorDiscoveryServiceException. Refresh, destroy and accounting requests either run on the
 * calling thread or, when the request says it is async, are queued through the shared enqueue
 * helper on the task executor, where the outcome is reported back through the request's success or
 * failure callbacks. Removing a discovery item first looks up the transporter hosts attached to
 * its instances through the inventory and removes them, and only then removes the item itself. It
 * also implements ConfigurationInfoIntegration by reporting discovery item, backup and replica
 * counts.
 */
package com.company.product.hypervisors.aws.discovery.core;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.aws.inventory.model.Ec2InstanceNodeDto;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.aws.discovery.core.call.AccountAmiRequest;
import com.company.product.hypervisors.aws.discovery.core.call.AccountAmiResponse;
import com.company.product.hypervisors.aws.discovery.core.call.AccountInstanceRequest;
import com.company.product.hypervisors.aws.discovery.core.call.AccountInstanceResponse;
import com.company.product.hypervisors.aws.discovery.core.call.AccountSavepointsRequest;
import com.company.product.hypervisors.aws.discovery.core.call.CreateAwsDiscoveryItemRequest;
import com.company.product.hypervisors.aws.discovery.core.call.DestroyAmiRequest;
import com.company.product.hypervisors.aws.discovery.core.call.DestroyInstanceRequest;
import com.company.product.hypervisors.aws.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.aws.discovery.core.call.RefreshAmiRequest;
import com.company.product.hypervisors.aws.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.aws.discovery.core.call.RefreshInstanceRequest;
import com.company.product.hypervisors.aws.discovery.core.call.UpdateAwsDiscoveryItemRequest;
import com.company.product.hypervisors.aws.discovery.core.dao.AwsDiscoveryDao;
import com.company.product.hypervisors.aws.discovery.core.exception.AwsDiscoveryServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.operations.AccountAmiOperation;
import com.company.product.hypervisors.aws.discovery.core.operations.AccountInstanceOperation;
import com.company.product.hypervisors.aws.discovery.core.operations.AccountSavepointOperation;
import com.company.product.hypervisors.aws.discovery.core.operations.ChangeInstancePowerStateOperation;
import com.company.product.hypervisors.aws.discovery.core.operations.DestroyAmiOperation;
import com.company.product.hypervisors.aws.discovery.core.operations.DestroyInstanceOperation;
import com.company.product.hypervisors.aws.discovery.core.operations.GetEc2InstancesOperation;
import com.company.product.hypervisors.aws.discovery.core.operations.ManageDiscoveryItemOperation;
import com.company.product.hypervisors.aws.discovery.core.operations.RefreshAllDiscoveryItemsOperation;
import com.company.product.hypervisors.aws.discovery.core.operations.RefreshAmiOperation;
import com.company.product.hypervisors.aws.discovery.core.operations.RefreshDiscoveryItemOperation;
import com.company.product.hypervisors.aws.discovery.core.operations.RefreshInstanceOperation;
import com.company.product.hypervisors.aws.discovery.core.operations.RefreshInstancePowerStateOperation;
import com.company.product.hypervisors.aws.discovery.core.operations.RemoveDiscoveryItemOperation;
import com.company.product.hypervisors.aws.discovery.core.operations.RemoveDiscoveryItemRegionCheckOperation;
import com.company.product.hypervisors.aws.discovery.core.services.AmiService;
import com.company.product.hypervisors.aws.discovery.core.services.Ec2InstanceService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.ChangeVmPowerStateRequest;
import com.company.product.services.hypervisor.core.call.GetVirtualMachinesRequest;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.facade.InventoryNodeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.RemoveTransporterRequest;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.configuration.integration.ConfigurationInfoIntegration;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class AwsDiscoveryService implements ConfigurationInfoIntegration {
    /**
     * Resolver used to reattach refreshed instances and AMIs before returning them, and to look up
     * an inventory object by vid in getAwsAccountName.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Executor behind enqueue; every asynchronous request path goes through it.
     */
    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private ManageDiscoveryItemOperation manageDiscoveryItemOperation;

    @Autowired
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;

    @Autowired
    private RefreshAllDiscoveryItemsOperation refreshAllDiscoveryItemsOperation;

    @Autowired
    private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;

    @Autowired
    private AccountInstanceOperation accountInstanceOperation;

    @Autowired
    private RefreshInstanceOperation refreshInstanceOperation;

    @Autowired
    private AccountAmiOperation accountAmiOperation;

    @Autowired
    private RefreshAmiOperation refreshAmiOperation;

    @Autowired
    private AccountSavepointOperation accountSavepointOperation;

    @Autowired
    private DestroyInstanceOperation destroyInstanceOperation;

    @Autowired
    private DestroyAmiOperation destroyAmiOperation;

    @Autowired
    private Ec2InstanceService ec2InstanceService;

    @Autowired
    private BackupObjectService backupObjectService;

    @Autowired
    private JobService jobService;

    @Autowired
    private ChangeInstancePowerStateOperation changeInstancePowerStateOperation;

    @Autowired
    private AmiService amiService;

    @Autowired
    private RefreshInstancePowerStateOperation refreshInstancePowerStateOperation;

    @Autowired
    private GetEc2InstancesOperation getEc2InstancesOperation;

    @Autowired
    private RemoveDiscoveryItemRegionCheckOperation removeDiscoveryItemRegionCheckOperation;

    @Autowired
    private AwsDiscoveryDao awsDiscoveryDao;

    /**
     * Used in remove to detach transporter hosts and in getVmAgentsByDi to find the host for a
     * given VM vid.
     */
    @Autowired
    private TransporterService transporterService;

    /**
     * Supplies the VM nodes listed under a discovery item, from which getVmAgentsByDi reads the
     * instance vids.
     */
    @Autowired
    private InventoryNodeService inventoryNodeService;


    @Override
    @Transactional(readOnly = true)
    public boolean isConfigured() {
        return getDiscoveryItemCount() > 0;
    }

    /**
     * Catching Throwable means even Errors from the operation reach the caller as
     * AwsDiscoveryServiceException; update and rollback below use the same wrapping.
     */
    public AwsDiscoveryItem create(CreateAwsDiscoveryItemRequest request) throws AwsDiscoveryServiceException {
        try {
            return manageDiscoveryItemOperation.create(request);
        } catch (Throwable t) {
            throw new AwsDiscoveryServiceException(t);
        }
    }

    public AwsDiscoveryItem update(UpdateAwsDiscoveryItemRequest request) throws AwsDiscoveryServiceException {
        try {
            return manageDiscoveryItemOperation.update(request);
        } catch (Throwable t) {
            throw new AwsDiscoveryServiceException(t);
        }
    }

    public void rollback(AwsDiscoveryItem di) throws AwsDiscoveryServiceException {
        try {
            manageDiscoveryItemOperation.rollback(di);
        } catch (Throwable t) {
            throw new AwsDiscoveryServiceException(t);
        }
    }

    /**
     * Unlike most methods here, the check's result and exceptions pass through unchanged.
     */
    public OperationCheckResponse canRemove(AwsDiscoveryItem di) throws HypervisorDiscoveryServiceException {
       return removeDiscoveryItemOperation.canRun(di);
    }

    /**
     * Region removal is checked by its own operation, which returns the same
     * OperationCheckResponse type as the item check.
     */
    public OperationCheckResponse canRemove(Region region) throws HypervisorDiscoveryServiceException {
        return removeDiscoveryItemRegionCheckOperation.run(region);
    }

    /**
     * Transporter hosts are removed before the discovery item, and each removal is forced
     * synchronous so it finishes before the next one starts. If one host fails to remove, the
     * hosts already removed stay removed and the discovery item is not touched. Only
     * TransporterServiceException and HypervisorDiscoveryServiceException are rewrapped; runtime
     * exceptions propagate as they are.
     */
    public void remove(AwsDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        try {
            final List<TransporterHost> vmAgents = getVmAgentsByDi(di);
            for (TransporterHost host : vmAgents) {
                // setDestroy(false) is passed for every host, so the removal request does not ask
                // for the host to be destroyed.
                final RemoveTransporterRequest removeTransporterRequest = new RemoveTransporterRequest().setInstance(host).setDestroy(false);
                removeTransporterRequest.setAsync(false);
                transporterService.remove(removeTransporterRequest);
            }
            removeDiscoveryItemOperation.run(di);
        } catch (TransporterServiceException | HypervisorDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Transactional(readOnly = true)
    public List<TransporterHost> getVmAgentsByDi(AwsDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        final List<TransporterHost> result = new ArrayList<>();
        // A null item or one without an id yields an empty list, so remove then goes straight to
        // removing the discovery item.
        if (di == null || di.getId() == null) {
            return result;
        }

        final String nodeType = ApiConstants.AWS_TYPE.AWS_DISCOVERY_ITEM.toString();
        final Long id = di.getId();

        try {
            // Nodes are listed by the discovery item node type together with the item id, which
            // selects the VMs beneath that item.
            final List<InventoryNode> lst = inventoryNodeService.listVirtualMachine(nodeType, id);

            for (InventoryNode inventoryNode : lst) {
                // Each node is cast to Ec2InstanceNodeDto to read its vid; a node of another type
                // raises ClassCastException, which the catch below wraps.
                final String vid = ((Ec2InstanceNodeDto) inventoryNode).getVid();
                final TransporterHost th = transporterService.getByVmVid(vid);
                // VMs with no transporter host are skipped, so the list can be shorter than the
                // node list or empty.
                if (th != null) {
                    result.add(th);
                }
            }

            return result;
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws AwsDiscoveryServiceException {
        // Delegated without wrapping, so the operation's exceptions reach the caller directly.
        refreshAllDiscoveryItemsOperation.refreshOrphanedDiscoveryItems(reason);
    }

    public boolean exists(Ec2Instance instance) throws AwsDiscoveryServiceException {
        try {
            // Any Exception from the instance service is wrapped; the same pattern applies to
            // isRunning and to exists for AMIs.
            return ec2InstanceService.exists(instance);
        } catch (Exception e) {
            throw new AwsDiscoveryServiceException(e);
        }
    }

    public boolean isRunning(Ec2Instance instance) throws AwsDiscoveryServiceException {
        try {
            return ec2InstanceService.isRunning(instance);
        } catch (Exception e) {
            throw new AwsDiscoveryServiceException(e);
        }
    }

    public VirtualMachine refresh(Ec2Instance instance, StopListener stopListener) throws AwsDiscoveryServiceException {
        try {
            // The refresh runs first, and the caller's instance is then reattached through the
            // resolver and returned as a VirtualMachine, so the returned object can differ from
            // the argument.
            refreshInstanceOperation.run(new RefreshInstanceRequest(instance, stopListener));
            return (VirtualMachine) gr.reattach(instance);
        } catch (Exception e) {
            throw new AwsDiscoveryServiceException(e);
        }
    }

    public boolean exists(Ami ami) throws AwsDiscoveryServiceException {
        try {
            return amiService.exists(ami);
        } catch (Exception e) {
            throw new AwsDiscoveryServiceException(e);
        }
    }

    public VirtualMachine refresh(Ami ami, StopListener stopListener) throws AwsDiscoveryServiceException {
        try {
            // Same two steps as the instance refresh, run through the AMI operation instead.
            refreshAmiOperation.run(new RefreshAmiRequest(ami, stopListener));
            return (VirtualMachine) gr.reattach(ami);
        } catch (Exception e) {
            throw new AwsDiscoveryServiceException(e);
        }
    }

    public void refresh(RefreshDiscoveryItemRequest request) throws AwsDiscoveryServiceException {
        try {
            // On the async path the method returns once the task is queued, and failures inside
            // the task go only to request.failure, never to this caller. The outer catch therefore
            // covers only enqueue failures or the synchronous run. success and failure are called
            // only on the queued path.
            if (request.isAsync()) {
                enqueue("aws.services.inventory.task.discovery", factory -> {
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
            throw new AwsDiscoveryServiceException(t);
        }
    }

    /**
     * Same dispatch as refresh, applied to all discovery items under a separate task name.
     */
    public void refreshAll(RefreshAllDiscoveryItemsRequest request) throws AwsDiscoveryServiceException {
        try {
            if (request.isAsync()) {
                enqueue("aws.services.inventory.task.discovery.all", factory -> {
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
            throw new AwsDiscoveryServiceException(t);
        }
    }

    /**
     * Dispatches like refresh, but with destroyInstanceOperation under its own task name.
     */
    public void destroyInstance(DestroyInstanceRequest request) throws AwsDiscoveryServiceException {
        try {
            if (request.isAsync()) {
                enqueue("aws.services.inventory.task.instance.destroy", factory -> {
                    try {
                        destroyInstanceOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                destroyInstanceOperation.run(request);
            }
        } catch (Throwable t) {
            throw new AwsDiscoveryServiceException(t);
        }
    }

    public AccountInstanceResponse accountInstance(AccountInstanceRequest request) throws AwsDiscoveryServiceException {
        try {
            if (request.isAsync()) {
                enqueue("aws.services.inventory.task.account.instance", factory -> {
                    try {
                        accountInstanceOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
                // A queued request has no result yet, so the caller gets null and must rely on the
                // request callbacks.
                return null;
            } else {
                // Only the synchronous path returns the operation's AccountInstanceResponse.
                return accountInstanceOperation.run(request);
            }
        } catch (Throwable t) {
            throw new AwsDiscoveryServiceException(t);
        }
    }

    /**
     * Dispatches like destroyInstance, with destroyAmiOperation under its own task name.
     */
    public void destroyAmi(DestroyAmiRequest request) throws AwsDiscoveryServiceException {
        try {
            if (request.isAsync()) {
                enqueue("aws.services.inventory.task.ami.destroy", factory -> {
                    try {
                        destroyAmiOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                destroyAmiOperation.run(request);
            }
        } catch (Throwable t) {
            throw new AwsDiscoveryServiceException(t);
        }
    }

    /**
     * As with accountInstance, an async request returns null and only the synchronous run returns
     * an AccountAmiResponse.
     */
    public AccountAmiResponse accountAmi(AccountAmiRequest request) throws AwsDiscoveryServiceException {
        try {
            if (request.isAsync()) {
                enqueue("aws.services.inventory.task.account.instance", factory -> {
                    try {
                        accountAmiOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
                return null;
            } else {
                return accountAmiOperation.run(request);
            }
        } catch (Throwable t) {
            throw new AwsDiscoveryServiceException(t);
        }
    }

    /**
     * Same pattern again; there is no response object, so an async caller learns the outcome only
     * through the callbacks.
     */
    public void accountSavepoints(AccountSavepointsRequest request) throws AwsDiscoveryServiceException {
        try {
            if (request.isAsync()) {
                enqueue("aws.services.inventory.task.account.savepoints", factory -> {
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
            throw new AwsDiscoveryServiceException(t);
        }
    }

    @Override
    public long getBackupCount() {
        // Any exception from the backup count is rethrown as an unchecked RuntimeException, so the
        // method declares no checked exception; getReplicaCount does the same.
        try {
            return backupObjectService.getCountByHvType(CommonConstants.HvType.AWS);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    @Transactional(readOnly = true)
    public long getDiscoveryItemCount() {
        return awsDiscoveryDao.getDiscoveredItemCount();
    }

    @Override
    public long getReplicaCount() {
        try {
            // Counts replication jobs of the AWS hypervisor type whose target vid is not empty.
            return jobService.getCountByJobTypeHvTypeAndNotEmptyTargetVid(Job.TYPE.REPLICATION, CommonConstants.HvType.AWS);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The task name shown by the executor is the localized text for the key, and the account info
     * is created at enqueue time on the caller's thread, before the closure runs.
     */
    private void enqueue(String taskNameKey, TaskClosure closure) {
        taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.create(), closure);
    }

    /**
     * Resolves a vid to the name of the discovery item that owns it. Instances climb two parent
     * levels in the hierarchy, while regions and AMIs read their discovery item directly. An
     * unknown vid, a backup repository or a backup object gives an empty string, and any other
     * type throws FeatureNotSupportedException. For example, a region vid returns that region's
     * discovery item name, while a BackupObject vid returns "".
     */
    public String getAwsAccountName(String vid) {
        Identifiable identifiable = (Identifiable) InventoryUtils.get(gr, vid);
        String result;
        if (identifiable == null) {
            result = "";
        } else if (identifiable instanceof Ec2Instance) {
            // This cast chain needs the instance's parent and grandparent to be set; the
            // grandparent's name is the result.
            result = ((Identifiable) ((Hierarchical) identifiable).getParent().getParent()).getName();
        } else if (identifiable instanceof Region) {
            result = ((Region) identifiable).getDiscoveryItem().getName();
        } else if (identifiable instanceof Ami) {
            result = ((Ami) identifiable).getDiscoveryItem().getName();
        } else if (identifiable instanceof BackupRepository || identifiable instanceof BackupObject) {
            result = "";
        } else {
            throw new FeatureNotSupportedException("unsupported source: "+vid);
        }
        return result;
    }

    public int getTotalNumberOfDiscoveredEc2Instances() throws AwsDiscoveryServiceException {
        try {
            // Catches Throwable and wraps it like the other delegating methods.
            return ec2InstanceService.getDiscoveredInstanceCount();
        } catch (Throwable t) {
            throw new AwsDiscoveryServiceException(t);
        }
    }

    public void changeVmPowerState(ChangeVmPowerStateRequest request) throws AwsDiscoveryServiceException {
        // AMIs are rejected before any operation runs; the operation's own exceptions are not
        // wrapped here.
        if (request.getVirtualMachine() instanceof Ami) {
            throw new FeatureNotSupportedException("Ami is not supported");
        }
        changeInstancePowerStateOperation.run(request);
    }

    public void refreshInstancePowerState(Ec2Instance instance) throws AwsDiscoveryServiceException {
        try {
            // Any Exception from the operation is rewrapped as AwsDiscoveryServiceException.
            refreshInstancePowerStateOperation.run(instance);
        } catch (Exception e) {
            throw new AwsDiscoveryServiceException(e);
        }
    }

    public List<Ec2Instance> getEc2Instances(GetVirtualMachinesRequest request) throws AwsDiscoveryServiceException {
        // Passed straight through; the request filters are applied inside the operation, not here.
        return getEc2InstancesOperation.run(request);
    }
}
