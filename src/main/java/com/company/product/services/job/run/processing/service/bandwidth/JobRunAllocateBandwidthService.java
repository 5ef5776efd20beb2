/*
 * As a Spring singleton, the service keeps one allocation map shared by every job run. run
 * registers an allocation and computes its limit; runCleanupAfterMainRun and stop remove it. Rules
 * are read fresh on each run call and the limit is computed only then, so nothing here revises a
 * limit already given when other allocations start or end.
 */
package com.company.product.services.job.run.processing.service.bandwidth;

import com.company.product.services.bandwidth.core.model.BandwidthThrottlingRule;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.jobObject.bandwidth.BandwidthAllocationState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.util.ScheduleUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Shares the bandwidth that the throttling rules allow among the job objects that copy data. A
 * rule is in force when it is active, or waits on a schedule that is on now; a global rule covers
 * every job, a per-job rule the jobs it targets. Each job object holds one allocation, under a
 * request uuid, from the start of its copy until its cleanup or stop; its limit (bits per second)
 * is the smallest share that a rule in force gives it, the rule's limit split evenly among the
 * allocations the rule covers. The limit is kept in the job object's context as
 * BandwidthAllocationState; with no rule in force the job object copies unthrottled.
 */
@Service
public class JobRunAllocateBandwidthService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    /**
     * The live allocations: request uuid to the vid of the job it copies for.
     */
    private final Map<String, String> allocations = new LinkedHashMap<>();

    /**
     * The same job object of the same run always gets the same uuid, so its cleanup finds the
     * allocation of its run.
     */
    public static String createRequestUuid(JobRunContext jobRunContext, JobObjectRunContext jobObjectRunContext) {
        // Joins the execution id and the source vid with a colon, so execution 42 gives "42:"
        // followed by the source object's vid.
        return jobRunContext.getJobExecutionId() + ":" + InventoryTypeService.toVid(jobObjectRunContext.getSourceObject());
    }

    public RunJobObjectActionResponse run(RunJobObjectActionRequest request, String requestUuid) {
        try {
            JobObjectRunContext context = request.getContext();
            String jobVid = InventoryTypeService.toVid(context.getJob());
            // Rules are read before the allocation is registered, so a failed read leaves nothing
            // behind.
            List<BandwidthThrottlingRule> rules = getRulesInForce();
            synchronized (allocations) {
                // Registered before the limit is computed, so this allocation counts in its own
                // share. A repeated uuid replaces its entry instead of adding a second one.
                allocations.put(requestUuid, jobVid);
            }
            Long limit = getLimit(rules, jobVid);
            // With no rule covering the job, any state left from an earlier attempt is removed and
            // the copy runs unthrottled. The allocation still stays in the map until cleanup or
            // stop.
            if (limit == null) {
                context.removeActionState(BandwidthAllocationState.class);
                return RunJobObjectActionResponse.skipped();
            }
            context.addActionState(new BandwidthAllocationState(limit));
            alerter.l7info("services.jobrunner.jo.action.bandwidth.allocated", limit);
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            release(requestUuid);
            return RunJobObjectActionResponse.failed(t);
        }
    }

    public RunJobObjectActionResponse runCleanupAfterMainRun(RunJobObjectActionRequest request, String requestUuid) {
        // With a null uuid there is nothing to look up, so it skips without touching the context.
        if (requestUuid == null) {
            return RunJobObjectActionResponse.skipped();
        }
        // Released first and then the state removed, so the job object neither counts in shares
        // nor carries a limit.
        release(requestUuid);
        request.getContext().removeActionState(BandwidthAllocationState.class);
        return RunJobObjectActionResponse.succeeded();
    }

    /**
     * Releases only; unlike cleanup, it leaves the action state in the context.
     */
    public void stop(String requestUuid) {
        if (requestUuid != null) {
            release(requestUuid);
        }
    }

    private void release(String requestUuid) {
        synchronized (allocations) {
            allocations.remove(requestUuid);
        }
    }

    /**
     * The smallest share that a rule covering the job gives one allocation; null when no rule
     * covers the job.
     */
    private Long getLimit(List<BandwidthThrottlingRule> rules, String jobVid) {
        Long limit = null;
        // Counting under the lock gives a consistent set of allocations while other job objects
        // register or release.
        synchronized (allocations) {
            for (BandwidthThrottlingRule rule : rules) {
                if (!covers(rule, jobVid)) {
                    continue;
                }
                // Counts every live allocation the rule covers, this one included. A global rule
                // of 100000000 bits per second with three live allocations gives 33333333; a
                // per-job rule of 50000000 covering only this job gives 50000000, so the limit is
                // 33333333.
                int sharing = 0;
                for (String allocationJobVid : allocations.values()) {
                    if (covers(rule, allocationJobVid)) {
                        sharing++;
                    }
                }
                // Integer division truncates; Math.max keeps a zero count from dividing by zero.
                long share = rule.getLimitBitsPerSecond() / Math.max(1, sharing);
                if (limit == null || share < limit) {
                    limit = share;
                }
            }
        }
        return limit;
    }

    /**
     * A global rule covers every job whatever its target vids; any other type covers only the vids
     * it lists.
     */
    private static boolean covers(BandwidthThrottlingRule rule, String jobVid) {
        return rule.getType() == BandwidthThrottlingRule.TYPE.GLOBAL || rule.getTargetVids().contains(jobVid);
    }

    private List<BandwidthThrottlingRule> getRulesInForce() throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() throws Exception {
                List<BandwidthThrottlingRule> inForce = new ArrayList<>();
                for (BandwidthThrottlingRule rule : gr.getAll(BandwidthThrottlingRule.class)) {
                    // Active rules always count. A rule waiting on a schedule counts only with a
                    // schedule set that is on now; every other state is left out.
                    boolean active = rule.getState() == BandwidthThrottlingRule.STATE.ACTIVE
                            || (rule.getState() == BandwidthThrottlingRule.STATE.WAITING_ON_SCHEDULE && rule.getSchedule() != null
                            && ScheduleUtils.isOnSchedule(rule.getSchedule()));
                    if (active) {
                        // Called only for its side effect: it touches the target vids inside the
                        // read, before covers() uses them afterwards.
                        rule.getTargetVids().size();
                        inForce.add(rule);
                    }
                }
                return (T) inForce;
            }
        });
    }
}
