/*
 * Implements the hypervisor discovery contract for Wasabi accounts. Refreshes and removal run
 * through the injected refresh and remove operations: a single refresh passes false as the second
 * argument and batch refreshes pass true, and a batch logs each account's failure to the discovery
 * alerter and moves on. Async requests are queued on the task executor under a translated task
 * name and the account returned by BasicAccountInfo.create. Everything about VMs, hosts, clusters,
 * storages, networks and snapshots either throws FeatureNotSupportedException or answers with an
 * empty, null or false value.
 */
package com.company.product.hypervisors.wasabi.discovery.core;

import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiDiscoveryItem;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiStateInfo;
import com.company.product.hypervisors.wasabi.discovery.core.operations.WasabiRefreshDiscoveryItemOperation;
import com.company.product.hypervisors.wasabi.discovery.core.operations.WasabiRemoveDiscoveryItemOperation;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.ChangeVmPowerStateRequest;
import com.company.product.services.hypervisor.core.call.CollectSupportInformationForHostsResponse;
import com.company.product.services.hypervisor.core.call.DescribeExceptionResponse;
import com.company.product.services.hypervisor.core.call.DestroyVirtualMachineRequest;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionRequest;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionResponse;
import com.company.product.services.hypervisor.core.call.GetVirtualMachinesRequest;
import com.company.product.services.hypervisor.core.call.ListTransporterHostResponse;
import com.company.product.services.hypervisor.core.call.RefreshAllRequest;
import com.company.product.services.hypervisor.core.call.RefreshRequest;
import com.company.product.services.hypervisor.core.call.RemoveDiscoveryItemRequest;
import com.company.product.services.hypervisor.core.integration.HypervisorDiscoveryIntegration;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.hypervisor.interfaces.VirtualCluster;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * The discovery of Wasabi accounts: an account holds regions and buckets, no machines, hosts or
 * storages.
 */
@Component
public class WasabiHypervisorDiscoveryIntegration implements HypervisorDiscoveryIntegration {

    @Autowired
    private GenericResolver gr;
    @Autowired
    private TaskExecutorService taskExecutorService;
    @Autowired
    private WasabiRefreshDiscoveryItemOperation refreshDiscoveryItemOperation;
    @Autowired
    private WasabiRemoveDiscoveryItemOperation removeDiscoveryItemOperation;
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    /**
     * In async mode the refresh is queued and reports through the request's success or failure.
     */
    @Override
    public void refresh(RefreshRequest request) throws HypervisorDiscoveryServiceException {
        // Unchecked cast: a discovery item of another type throws ClassCastException before
        // anything is queued.
        WasabiDiscoveryItem di = (WasabiDiscoveryItem) request.getDiscoveryItem();
        if (request.isAsync()) {
            // Returns right after queueing, so the caller learns the outcome only through
            // request.success or request.failure.
            taskExecutorService.queue(Lang.get("wasabi.services.inventory.task.discovery"), BasicAccountInfo.create(), factory -> {
                try {
                    refreshDiscoveryItemOperation.run(di, false);
                    request.success();
                } catch (Throwable t) {
                    // Catching Throwable hands Errors as well as exceptions to request.failure.
                    request.failure(t);
                }
            });
        } else {
            // In sync mode nothing is caught, so a failure of run reaches the caller as thrown.
            refreshDiscoveryItemOperation.run(di, false);
        }
    }

    /**
     * Refreshes each account; an account that fails does not stop the others.
     */
    @Override
    public void refreshAll(RefreshAllRequest request) throws HypervisorDiscoveryServiceException {
        if (request.isAsync()) {
            taskExecutorService.queue(Lang.get("wasabi.services.inventory.task.discovery.all"), BasicAccountInfo.create(), factory -> {
                // Accounts are loaded when the task runs, not when it is queued, so accounts added
                // in between are included.
                refreshEach(gr.getAll(WasabiDiscoveryItem.class));
                // success is reported after the loop even when some accounts failed; only a
                // failure in loading the accounts skips it, and request.failure is never called
                // here.
                request.success();
            });
        } else {
            // Here the accounts are loaded and refreshed on the calling thread before the method
            // returns.
            refreshEach(gr.getAll(WasabiDiscoveryItem.class));
        }
    }

    /**
     * Passes true to run, unlike a single refresh, which passes false.
     */
    private void refreshEach(Collection<WasabiDiscoveryItem> items) {
        for (WasabiDiscoveryItem di : items) {
            try {
                refreshDiscoveryItemOperation.run(di, true);
            } catch (Throwable t) {
                // Example: with accounts A, B and C and B failing, B's error is logged and C is
                // still refreshed.
                alerter.error(t);
            }
        }
    }

    /**
     * After an import every account is refreshed, otherwise those a stop left updating.
     */
    @Override
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws HypervisorDiscoveryServiceException {
        try {
            // Example: reason IMPORT refreshes every account; any other reason loads, through the
            // stateInfo alias, only the accounts whose stateInfo.status is one of the intermediate
            // states.
            refreshEach(MultitenancyConstants.STATE_CHANGE_REASON.IMPORT.equals(reason)
                    ? gr.getAll(WasabiDiscoveryItem.class)
                    : gr.getMultipleByAttribute(WasabiDiscoveryItem.class, Restriction.withAlias("stateInfo"), "stateInfo.status",
                            WasabiStateInfo.STATUS.getIntermediateStates()));
        } catch (Throwable t) {
            // Only failures outside the per-account refreshes, such as the query failing, arrive
            // here, because refreshEach catches each refresh.
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Override
    public Storage refresh(Storage storage) throws HypervisorDiscoveryServiceException {
        // Rejected, like the other VM, host, cluster, network and snapshot operations below that
        // throw FeatureNotSupportedException.
        throw new FeatureNotSupportedException();
    }

    @Override
    public VirtualMachine refresh(VirtualMachine virtualMachine, StopListener stopListener) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    /**
     * Buckets are refreshed with their account.
     */
    @Override
    public void refresh(Collection<SourceItem> collection, StopListener stopListener) throws HypervisorDiscoveryServiceException {
    }

    @Override
    public boolean exists(VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
        // Returns false for any machine, since an account holds none.
        return false;
    }

    @Override
    public boolean isRunning(SourceItem sourceItem) throws HypervisorDiscoveryServiceException {
        // Returns false for any source item, null included.
        return false;
    }

    @Override
    public OperationCheckResponse canRemove(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        // The removal check is the remove operation's own, and remove below runs that same
        // operation.
        return removeDiscoveryItemOperation.canRun(discoveryItem);
    }

    @Override
    public OperationCheckResponse canRemoveDependentTransporters(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        // Builds a response from an empty list, null and true for every item, without looking up
        // any transporter.
        return new OperationCheckResponse(Collections.emptyList(), null, true);
    }

    @Override
    public ListTransporterHostResponse getDependentAssignedTransporters(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        // Rejected rather than answered with an empty list, unlike getVirtualMachines.
        throw new FeatureNotSupportedException();
    }

    @Override
    public void remove(RemoveDiscoveryItemRequest request) throws HypervisorDiscoveryServiceException {
        // Cast unchecked like refresh; the removal always runs synchronously on the calling
        // thread.
        removeDiscoveryItemOperation.run((WasabiDiscoveryItem) request.getDiscoveryItem());
    }

    @Override
    public void destroyVirtualMachine(DestroyVirtualMachineRequest request) throws HypervisorDiscoveryServiceException {
        // Rejected, as there are no machines to destroy.
        throw new FeatureNotSupportedException();
    }

    @Override
    public DescribeExceptionResponse describeException(Throwable cause) {
        // Returns null for every cause, so callers get no Wasabi-specific description and have to
        // handle null.
        return null;
    }

    @Override
    public VirtualHost refresh(VirtualHost virtualHost) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public String getDiFromVirtualHost(VirtualHost host) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public Collection<? extends VirtualHost> getClusterContents(VirtualCluster virtualCluster) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public void changeVmPowerState(ChangeVmPowerStateRequest request) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public void refreshVmPowerState(VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public CollectSupportInformationForHostsResponse collectSupportInformationForHosts() throws HypervisorDiscoveryServiceException {
        // An empty host list rather than null, so collecting support data adds nothing for Wasabi.
        return new CollectSupportInformationForHostsResponse().setHostInfoList(Collections.emptyList());
    }

    @Override
    public DoVmSnapshotActionResponse doVmSnapshotAction(DoVmSnapshotActionRequest request) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public List<VirtualMachine> getVirtualMachines(GetVirtualMachinesRequest request) throws HypervisorDiscoveryServiceException {
        // An empty list for any request, null included; the request is not read.
        return Collections.emptyList();
    }

    @Override
    public void destroyNetwork(Identifiable targetLu, String networkUuid) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public HostInfo getHostInfoByVid(String vid) throws HypervisorDiscoveryServiceException {
        // Returns null for any vid.
        return null;
    }

    @Override
    public boolean isUsedAsTemporaryVm(String vmName, String vmId) {
        // Returns false for any name and id.
        return false;
    }

    @Override
    public boolean isUsedAsTemporaryStorage(String storageName, String storageId) {
        // Returns false for any name and id, as for temporary VMs.
        return false;
    }

    /**
     * Does nothing; no storage device mapping is kept for Wasabi.
     */
    @Override
    public void refreshStorageDeviceMapping(DiscoveryItem discoveryItem) {
    }
}
