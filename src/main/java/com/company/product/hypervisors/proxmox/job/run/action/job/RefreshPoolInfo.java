/*
 * Job action whose main run refreshes each distinct target pool referenced by the job's objects
 * through PoolService. Pool vids are gathered once in a read closure, then each pool is looked up
 * and refreshed in turn, with the job's stop flag checked before each. A failure for one pool is
 * reported through the alerter and the loop moves on, and even a failure while collecting pools
 * ends in a succeeded response. The post-run phase is skipped and has weight 0.
 */
package com.company.product.hypervisors.proxmox.job.run.action.job;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxPool;
import com.company.product.hypervisors.proxmox.discovery.core.services.PoolService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup its own instance; BEAN_NAME holds the same string as the
 * component name, so both must change together.
 */
@Component("RefreshPoolInfo")
@Scope("prototype")
public class RefreshPoolInfo extends AbstractJobAction implements SupportsMainRun, SupportsPostRun {

    public static final String BEAN_NAME = "RefreshPoolInfo";


    @Autowired
    private PoolService poolService;

    @Override
    public RunJobActionResponse run(final RunJobActionRequest request) {
        return doRefresh(request.getContext());
    }

    @Override
    public int getRunWeight(final JobRunContext jobRunContext) {
        return CommonConstants.REFRESH_VM_POOL_ACTION_WEIGHT;
    }

    @Override
    public RunJobActionResponse postRun(final RunJobActionRequest request) {
        // Nothing happens after the main run, which is why the post-run weight is 0.
        return RunJobActionResponse.skipped();
    }

    @Override
    public int getPostRunWeight(final JobRunContext jobRunContext) {
        return 0;
    }

    private RunJobActionResponse doRefresh(final JobRunContext jobRunContext) {

        try {
            final Collection<String> poolVidList = collectUsedPools(jobRunContext.getJob());
            for (final String poolVid : poolVidList) {
                // Checked before each pool, so a stop leaves the pools already refreshed as they
                // are and the rest untouched.
                if (jobRunContext.isStopped()) {
                    return RunJobActionResponse.stopped();
                }

                try {
                    // gr and alerter come from AbstractJobAction; a vid that resolves to null is
                    // skipped without an alert.
                    final ProxmoxPool pool = InventoryUtils.get(gr, poolVid);
                    if (pool == null) {
                        continue;
                    }
                    poolService.refresh(pool);
                } catch (final Throwable t) {
                    // Catching Throwable per pool lets the loop continue to the next pool.
                    alerter.error(t);
                }
            }

            return RunJobActionResponse.succeeded();
        } catch (final Throwable t) {
            // A failure in collectUsedPools is only alerted and still reported as succeeded, so
            // pool refresh never fails the job.
            alerter.error(t);
            return RunJobActionResponse.succeeded();
        }
    }

    /**
     * Runs inside gr.readAndReturn so the job can be reattached and its objects walked; the
     * HashSet drops duplicates, so two objects on pool X give one refresh, and null vids are
     * skipped. The cast to T is unchecked and relies on the caller expecting a Collection of
     * String.
     */
    private Collection<String> collectUsedPools(final Job initialJob) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                final Job job = gr.reattach(initialJob);
                final Set<String> usedPools = new HashSet<>(5);
                for (final JobObject jo : job.getObjects()) {
                    if (jo.getTargetPoolVid() != null) {
                        usedPools.add(jo.getTargetPoolVid());
                    }
                }
                return (T) usedPools;
            }
        });

    }


}
