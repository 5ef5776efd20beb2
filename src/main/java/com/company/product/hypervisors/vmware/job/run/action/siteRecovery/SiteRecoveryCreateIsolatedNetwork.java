/*
 * Runs one site recovery test action on VMware: for each host vid the base class collects from the
 * action, it takes the isolated network already recorded in the run's test cleanup info or creates
 * one through VmwareIsolatedNetworkService and records it there, then writes the network
 * identifier into the action's results inside a resolver write. The run is checked for a stop
 * before each host. Any failure is reported and turned into a failed response instead of
 * propagating.
 */
package com.company.product.hypervisors.vmware.job.run.action.siteRecovery;

import com.company.product.hypervisors.vmware.discovery.core.model.OriginalInfo;
import com.company.product.hypervisors.vmware.job.run.action.network.VmwareIsolatedNetworkService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.SiteRecoveryTestCleanupInfo;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractCreateIsolatedNetwork;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Creates on vSphere the isolated network of each host that the action's objects are tested on,
 * and writes its identifier into those objects, for the data copy to connect the test VMs to. A
 * host keeps one isolated network for the whole test run: one that an earlier action of the run
 * made is used again. The networks are accounted in the test cleanup info, whose cleanup takes
 * them down at the end of the test; the post run clears the identifiers.
 */
@Component("SiteRecoveryVmwareCreateIsolatedNetwork")
@Scope("prototype")
public class SiteRecoveryCreateIsolatedNetwork extends AbstractCreateIsolatedNetwork {

    @Autowired
    private VmwareIsolatedNetworkService vmwareIsolatedNetworkService;

    @Override
    public RunSiteRecoveryActionResponse run(RunSiteRecoveryActionRequest request) {
        // Everything is caught, Throwable included, so the caller always gets a response:
        // succeeded, stopped or failed.
        try {
            JobRunContext jobRunContext = request.getJobRunContext();
            SiteRecoveryAction action = request.getSiteRecoveryActionWithDetails();
            SiteRecoveryTestCleanupInfo cleanupInfo = jobRunContext.getSiteRecoveryTestCleanupInfo();

            // The set is kept in the inherited field, not in a local variable.
            hostVidSet = createHostSet(action);
            for (String hostVid : hostVidSet) {
                // A stop or an exceeded schedule end is checked before each host; hosts already
                // handled keep their networks and written results.
                if (jobRunContext.isStoppedOrScheduleEndTimeNotInLimits()) {
                    return RunSiteRecoveryActionResponse.stopped();
                }
                // Without cleanup info every host gets a new network, and nothing records it for
                // cleanup.
                String networkIdentifier = cleanupInfo == null ? null : cleanupInfo.getIsolatedNetwork(hostVid);
                if (networkIdentifier == null) {
                    Identifiable host = InventoryUtils.getExisting(gr, hostVid);
                    // The host is loaded from the inventory and passed as the target, so the
                    // service builds the network on that host alone.
                    networkIdentifier = vmwareIsolatedNetworkService.createIsolatedNetwork(host);
                    if (cleanupInfo != null) {
                        // The network is recorded right after creation, before its result is
                        // written, so the cleanup knows about it even if the write fails.
                        cleanupInfo.accountIsolatedNetwork(hostVid, networkIdentifier);
                    }
                }
                // Copied to an effectively final variable because the lambda cannot capture the
                // reassigned networkIdentifier.
                String identifier = networkIdentifier;
                // Runs inside gr.write.
                gr.write(() -> analyzeAndWriteResult(action, identifier, hostVid));
            }
            return RunSiteRecoveryActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunSiteRecoveryActionResponse.failed(t);
        }
    }

    /**
     * The host the replica's source VM ran on, as the replication recorded it; null when nothing
     * was recorded.
     */
    @Override
    protected String getOriginalHostVid(VirtualMachine vm) {
        // The VM must be the VMware model; another VirtualMachine implementation fails the cast.
        OriginalInfo originalInfo = ((com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine) vm).getOriginalInfo();
        return originalInfo == null ? null : originalInfo.getLuVid();
    }
}
