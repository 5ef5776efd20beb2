/*
 * A main-run job action that first collects, in one read through gr, the job's source items and a
 * de-duplicated set of hosts. It then refreshes each host, and finally the source items in one
 * request, through the discovery service. The run context's stop flag is checked before each
 * refresh, and the item refresh is also given the flag so it can check it itself. Each refresh
 * failure is only logged and the work moves on. Even an error while collecting still ends in
 * success.
 */
package com.company.product.services.job.run.processing.action.job;

import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.call.RefreshSourceItemsRequest;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Before the job objects run, refreshes from their platforms the part of the virtual
 * infrastructure the job works on: the hosts of its source items and the hosts it writes to, and
 * the source items themselves unless the strategy turned the VM refresh off. A failure is only
 * reported; the job goes on with what the inventory holds.
 */
@Component(RefreshJobVirtualInfrastructure.BEAN_NAME)
@Scope("prototype")
public class RefreshJobVirtualInfrastructure extends AbstractJobAction implements SupportsMainRun {

    public static final String BEAN_NAME = "RefreshJobVirtualInfrastructure";

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    /**
     * Set by the strategy through setSkipVmRefresh; false by default, so source items are
     * refreshed as well.
     */
    private boolean skipVmRefresh = false;

    /**
     * Returns this, so the call can be chained while the action is set up.
     */
    public RefreshJobVirtualInfrastructure setSkipVmRefresh(boolean skipVmRefresh) {
        this.skipVmRefresh = skipVmRefresh;
        return this;
    }

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        JobRunContext context = request.getContext();
        try {
            List<SourceItem> sourceItems = new ArrayList<>();
            // Keyed by host vid so each host is refreshed once; LinkedHashMap keeps the hosts in
            // the order they were first found among the job's objects.
            Map<String, VirtualHost> hosts = new LinkedHashMap<>();
            collect(context.getJob(), sourceItems, hosts);

            for (VirtualHost host : hosts.values()) {
                // Checked before every host, so a stop takes effect between two host refreshes,
                // not during one.
                if (context.isStopped()) {
                    return RunJobActionResponse.stopped();
                }
                try {
                    // A failing host is only logged, so the remaining hosts are still refreshed.
                    hypervisorDiscoveryService.refresh(host);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
            // Also skipped when no source item was found, so an empty request is never sent.
            if (!skipVmRefresh && !sourceItems.isEmpty()) {
                if (context.isStopped()) {
                    return RunJobActionResponse.stopped();
                }
                try {
                    // Passing context::isStopped lets the refresh notice a stop while it works
                    // through the items.
                    hypervisorDiscoveryService.refresh(new RefreshSourceItemsRequest(sourceItems, context::isStopped));
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // Returns success even here, so a failed refresh never stops the job, which goes on
            // with the inventory as it stands.
            return RunJobActionResponse.succeeded();
        }
    }

    /**
     * The job's source items that are still in the inventory, the hosts of its source VMs and the
     * target hosts of its objects, each host once.
     */
    private void collect(Job initialJob, Collection<SourceItem> sourceItems, Map<String, VirtualHost> hosts) throws Exception {
        // Everything is read inside one read of gr with the job reattached. The collection and map
        // are filled as side effects, and the closure just returns null.
        gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                Job job = gr.reattach(initialJob);
                for (SourceObject sourceObject : jobService.getSourceObjects(job)) {
                    // A source without a vid gives null, so it adds neither an item nor a host
                    // below.
                    Object source = sourceObject.getSourceVid() == null ? null : InventoryUtils.get(gr, sourceObject.getSourceVid());
                    if (source instanceof SourceItem) {
                        sourceItems.add((SourceItem) source);
                    }
                    // Only a source that is a VirtualMachine contributes a host; other source
                    // items add none.
                    if (source instanceof VirtualMachine && ((VirtualMachine) source).getHost() != null) {
                        VirtualHost host = ((VirtualMachine) source).getHost();
                        // Keyed by the host's own vid, so a host shared by several VMs goes in
                        // once.
                        hosts.putIfAbsent(InventoryTypeService.toVid(host), host);
                    }
                    Object target = sourceObject.getTargetLuVid() == null ? null : InventoryUtils.get(gr, sourceObject.getTargetLuVid());
                    if (target instanceof VirtualHost) {
                        // Keyed by the target's vid; when that vid is already present, for example
                        // as the host of a source VM, the first entry stays.
                        hosts.putIfAbsent(sourceObject.getTargetLuVid(), (VirtualHost) target);
                    }
                }
                return null;
            }
        });
    }
}
