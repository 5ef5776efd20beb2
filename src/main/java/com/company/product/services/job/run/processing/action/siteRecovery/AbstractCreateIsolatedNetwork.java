/*
 * Base for site recovery actions that put replicas on isolated test networks. It works out, for
 * each job object, which target host needs such a network, and records a network identifier on the
 * objects of that host. createHostSet gathers the distinct hosts inside a read call, and
 * analyzeAndWriteResult stamps an identifier on the matching objects. postRun calls
 * analyzeAndWriteResult with a null identifier for every host in hostVidSet. Both paths share one
 * host rule, and subclasses decide only the original host used for failback to the original
 * location.
 */
package com.company.product.services.job.run.processing.action.siteRecovery;

import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmVirtualNic;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.SiteRecoveryActionUtils;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.networkmapping.core.model.NetworkMapping;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction.AbstractSiteRecoveryAction;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsPostSiteRecoveryActionRun;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractCreateIsolatedNetwork extends AbstractSiteRecoveryAction implements SupportsMainSiteRecoveryActionRun, SupportsPostSiteRecoveryActionRun {

    @Autowired
    protected JobService jobService;
    /**
     * The host vids that postRun walks over. While this is null or empty, postRun succeeds without
     * touching any object.
     */
    protected Set<String> hostVidSet;

    /**
     * Each target host vid appears at most once because the results go into a HashSet. Objects
     * whose replica has no isolated-network mapping give null and are left out, and an action with
     * no objects gives an empty set.
     */
    protected Set<String> createHostSet(SiteRecoveryAction siteRecoveryAction) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                Set<String> result = new HashSet<>();
                SiteRecoveryAction action = gr.reattach(siteRecoveryAction);
                // Mappings are loaded once per call and reused for every object.
                List<NetworkMapping> networkMappings = getNetworkMappings(action);
                for (SourceObject sourceObject : action.getObjects()) {
                    String targetHostVid = getTargetHostVidToCreateIsolatedNetwork(siteRecoveryAction, networkMappings, sourceObject);
                    if (targetHostVid != null) {
                        result.add(targetHostVid);
                    }
                }
                return (T) result;
            }
        });
    }

    /**
     * Gives networkIdentifier, which may be null, to every object whose computed target host
     * equals targetLuVid, and saves each such object. Objects on other hosts, or with no isolated
     * mapping, keep their value.
     */
    protected void analyzeAndWriteResult(SiteRecoveryAction siteRecoveryAction, String networkIdentifier, String targetLuVid) throws Exception {
        siteRecoveryAction = gr.reattach(siteRecoveryAction);
        List<NetworkMapping> networkMappings = getNetworkMappings(siteRecoveryAction);
        for (SourceObject sourceObject : siteRecoveryAction.getObjects()) {
            String targetHostVid = getTargetHostVidToCreateIsolatedNetwork(siteRecoveryAction, networkMappings, sourceObject);
            if (targetHostVid != null && targetHostVid.equals(targetLuVid)) {
                sourceObject.setIsolatedNetworkIdentifier(networkIdentifier);
                gr.save(sourceObject);
            }
        }
    }

    private List<NetworkMapping> getNetworkMappings(SiteRecoveryAction siteRecoveryAction) {
        // Only the mappings listed in the job options are considered.
        List<String> networkMappingVidList = siteRecoveryAction.getJob().getJobOptions().getNetworkMappingVidList();
        return InventoryUtils.get(gr, networkMappingVidList);
    }

    /**
     * Resolves the replica back to its replication source, through the realtime link for realtime
     * failover and the ordinary link otherwise, and goes on only when that source is a VM. Walking
     * the source VM's NICs in order, the first NIC whose network has an isolated-type mapping
     * decides the host. That host is the replica's host for failover, the subclass's original host
     * for failback to the original location, and the object's target LU vid for anything else.
     * Null means no isolated network applies.
     */
    private String getTargetHostVidToCreateIsolatedNetwork(SiteRecoveryAction siteRecoveryAction, List<NetworkMapping> networkMappings, SourceObject sourceObject) throws Exception {
        String targetHostVid = null;
        String sourceVid;
        //use linked realtime replica
        if (siteRecoveryAction.getType() == SiteRecoveryAction.TYPE.VMWARE_REAL_TIME_FAILOVER) {
            sourceVid = jobService.getRealtimeReplicationSourceVidFromTargetVid(sourceObject.getSourceVid());
        } else {
            sourceVid = jobService.getReplicationSourceVidFromTargetVid(sourceObject.getSourceVid());
        }
        if (sourceVid != null && InventoryTypeService.isVm(sourceVid)) {
            VirtualMachine vm = InventoryUtils.getExisting(gr, sourceVid);
            VirtualMachine replicaVm = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
            List<? extends VmVirtualNic> sourceVmNics = vm.getVirtualNics();
            for (VmVirtualNic sourceVmNic : sourceVmNics) {
                if (sourceVmNic.getNetwork() != null) {
                    String sourceNetworkVid = InventoryTypeService.toVid(sourceVmNic.getNetwork());
                    for (NetworkMapping networkMapping : networkMappings) {
                        // A network can match several mappings, and the first isolated one in list
                        // order that yields a host wins.
                        if (!sourceNetworkVid.equals(networkMapping.getSourceNetworkVid())) {
                            continue;
                        }
                        boolean isIsolatedNetwork = networkMapping.getTestNetworkType().equals(NetworkMapping.NETWORK_TYPE.ISOLATED_NETWORK);
                        if (!isIsolatedNetwork) {
                            continue;
                        }
                        // In the failover branch the mapping loop stops even when the replica's
                        // host vid is null, and the search moves on to the next NIC. The other
                        // branches keep trying later mappings.
                        if (SiteRecoveryActionUtils.isFailoverAction(siteRecoveryAction)) {
                            targetHostVid = InventoryTypeService.toVid(replicaVm.getHost());
                            break;
                        } else if (SiteRecoveryActionUtils.isFailbackToOriginalLocation(siteRecoveryAction)) {
                            targetHostVid = getOriginalHostVid(replicaVm);
                        } else {
                            targetHostVid = sourceObject.getTargetLuVid();
                        }
                        if (targetHostVid != null) {
                            break;
                        }
                    }
                    if (targetHostVid != null) {
                        return targetHostVid;
                    }
                }
            }
        }
        return targetHostVid;
    }

    protected abstract String getOriginalHostVid(VirtualMachine vm);

    @Override
    public RunSiteRecoveryActionResponse postRun(RunSiteRecoveryActionRequest request) {
        try {
            SiteRecoveryAction action = request.getSiteRecoveryActionWithDetails();
            if (hostVidSet == null || hostVidSet.isEmpty()) {
                return RunSiteRecoveryActionResponse.succeeded();
            }
            // Each host gets its own gr.write call, and an error there is only logged. One failing
            // host therefore does not stop the rest, and postRun still reports success.
            for (final String hostVid : hostVidSet) {
                try {
                    // A null identifier clears the isolated network identifier of the objects on
                    // this host.
                    gr.write(() -> analyzeAndWriteResult(action, null, hostVid));
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
            return RunSiteRecoveryActionResponse.succeeded();
        } catch (Exception e) {
            // Only errors outside the per-host loop, such as one raised while reading the action
            // with details, turn the result into a failure.
            alerter.error(e);
            return RunSiteRecoveryActionResponse.failed(e);
        }
    }
}
