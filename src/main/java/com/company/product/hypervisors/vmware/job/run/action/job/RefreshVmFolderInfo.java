/*
 * Works in two steps. First, a read closure collects the distinct target VM folder vids of the
 * job. Then, outside that closure, each vid is resolved in the inventory and any Folder found is
 * handed to the folder service, one at a time with a stop check before each. Two catch levels keep
 * errors from ending the run: the inner one per folder, and the outer one around collecting the
 * vids.
 */
package com.company.product.hypervisors.vmware.job.run.action.job;

import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.services.FolderService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Refreshes the vCenter VM folders that the job's objects are recovered into, so the name and
 * condition of each target folder are current before the VMs are created in it. A folder that
 * cannot be reached is saved with the condition the failure resolves to.
 */
@Component(RefreshVmFolderInfo.BEAN_NAME)
@Scope("prototype")
public class RefreshVmFolderInfo extends AbstractJobAction implements SupportsMainRun {

    /**
     * Unlike the other VMware action beans shown, this name has no Vmware prefix and equals the
     * class name.
     */
    public static final String BEAN_NAME = "RefreshVmFolderInfo";

    @Autowired
    private FolderService folderService;

    /**
     * Always reports success unless stopped: a failure on one folder, or while collecting the
     * folders, is alerted and the run goes on.
     */
    @Override
    public RunJobActionResponse run(final RunJobActionRequest request) {
        final JobRunContext jobRunContext = request.getContext();
        try {
            // The vids are collected once, before the loop. If collecting throws, the outer catch
            // alerts, no folder is refreshed, and succeeded is still returned.
            for (final String folderVid : collectUsedFolders(jobRunContext.getJob())) {
                if (jobRunContext.isStopped()) {
                    return RunJobActionResponse.stopped();
                }
                try {
                    final Object folder = InventoryUtils.get(gr, folderVid);
                    // Targets no longer in the inventory, or that are not VM folders, are skipped.
                    if (folder instanceof Folder) {
                        folderService.refreshVmFolder((Folder) folder);
                    }
                } catch (final Throwable t) {
                    alerter.error(t);
                }
            }
        } catch (final Throwable t) {
            alerter.error(t);
        }
        return RunJobActionResponse.succeeded();
    }

    /**
     * The target VM folders of the job's objects, each once; objects without one are ignored.
     */
    private Collection<String> collectUsedFolders(final Job initialJob) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                final Job job = gr.reattach(initialJob);
                // A set is used so that ten objects sharing one folder cause a single refresh;
                // HashSet iteration fixes no order among the folders.
                final Set<String> usedFolders = new HashSet<>(5);
                for (final JobObject jo : job.getObjects()) {
                    if (jo.getTargetVmFolderVid() != null) {
                        usedFolders.add(jo.getTargetVmFolderVid());
                    }
                }
                // This is an unchecked cast through the generic execute signature; the caller
                // receives the set as a Collection<String>.
                return (T) usedFolders;
            }
        });
    }
}
