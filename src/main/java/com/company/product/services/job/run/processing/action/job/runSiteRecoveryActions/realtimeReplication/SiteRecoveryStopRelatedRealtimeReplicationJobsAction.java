/*
 * Stops the running VMware real-time replication jobs linked to a failover, then waits for them to
 * halt and raises a warning event for each source/replica pair. The run method performs three
 * steps in order under an account derived from the initiator info. First, prepareJobMappings
 * groups the context's job objects by job. Next, stopRealtimeReplicationJobs sends one stop
 * request per job, naming only its mapped source VMs. Last, handleRtrn3 polls every ten seconds
 * until every job has stopped for those VMs or the stop listener fires, calling processEventRtrn3
 * once per stopped job. Any exception that escapes these steps is logged and turned into a
 * site-recovery failure.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.realtimeReplication;

import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.call.StopJobRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtrn3;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils.RealtimeReplicationJobService;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction.AbstractRunSiteRecoveryAction;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionRun;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The aim of this action is to stop all the real time replication jobs related to the current failover job.
 */
@Component(value = SiteRecoveryStopRelatedRealtimeReplicationJobsAction.BEAN_NAME)
@Scope(value = "prototype")
public class SiteRecoveryStopRelatedRealtimeReplicationJobsAction extends AbstractRunSiteRecoveryAction implements SupportsMainSiteRecoveryActionRun {
    public final static String BEAN_NAME = "SiteRecoveryStopRelatedRealtimeReplicationJobsAction";

    @Autowired
    private JobService jobService;

    @Autowired
    private RunAsService runAsService;

    @Autowired
    private JobExecutionService jobExecutionService;

    @Autowired
    private RealtimeReplicationJobService realtimeReplicationJobService;

    @Override
    public RunSiteRecoveryActionResponse run(RunSiteRecoveryActionRequest request) {
        RunSiteRecoveryActionContext actionContext = request.getActionRunContext();
        BasicAccountInfo accountInfo = realtimeReplicationJobService
                .getAccountSystemIfUserNotExist(request.getJobRunContext().getInitiatedByInfo());
        AtomicBoolean isSuccess = new AtomicBoolean(true);

        try {
            // A JobServiceException from the stop step or an InterruptedException from the wait
            // ends the lambda early, so later jobs and steps are skipped.
            runAsService.runAsNoException(() -> {
                Map<Job, Map<String, String>> jobToSourceVidTargetVidMap = prepareJobMappings(actionContext);
                stopRealtimeReplicationJobs(jobToSourceVidTargetVidMap);
                handleRtrn3(jobToSourceVidTargetVidMap, request);
            }, accountInfo);
        } catch (Exception e) {
            alerter.error(e);
            return RunSiteRecoveryActionResponse.failedSiteRecovery();
        }

        return isSuccess.get() ? RunSiteRecoveryActionResponse.succeeded() : RunSiteRecoveryActionResponse.failedSiteRecovery();
    }

    /**
     * Keeps only job objects whose job is RUNNING, VMware and REAL_TIME_REPLICATION, grouping them
     * by Job into source vid to target vid maps. For example, objects (A, s1, t1) and (A, s2, t2)
     * become {A: {s1: t1, s2: t2}}. Grouping depends on Job equality, and a repeated source vid
     * keeps the last target. An empty list yields an empty map, so the later steps do nothing.
     */
    private Map<Job, Map<String, String>> prepareJobMappings(RunSiteRecoveryActionContext actionContext) {
        Map<Job, Map<String, String>> jobToSourceVidTargetVidMap = new HashMap<>();

        List<JobObject> realtimeReplicationJobObjects = actionContext.getRealtimeReplicationJobObjects();
        for (JobObject jobObject : realtimeReplicationJobObjects) {
            Job job = jobObject.getJob();
            if (job.getStatus() != Job.STATUS.RUNNING || job.getHvType() != CommonConstants.HvType.VMWARE || job.getType() != Job.TYPE.REAL_TIME_REPLICATION) {
                continue;
            }

            // putIfAbsent and then get makes sure one inner map is created per job and reused for
            // its later objects.
            jobToSourceVidTargetVidMap.putIfAbsent(job, new HashMap<>());
            Map<String, String> existingSourceVidTargetVidMap = jobToSourceVidTargetVidMap.get(job);
            existingSourceVidTargetVidMap.put(jobObject.getSourceVid(), jobObject.getTargetVid());
        }

        return jobToSourceVidTargetVidMap;
    }

    /**
     * Sends one SPECIFIC stop per job limited to its mapped source vids; a JobServiceException
     * leaves the loop, so later jobs receive no stop request.
     */
    private void stopRealtimeReplicationJobs(Map<Job, Map<String, String>> jobToSourceVidTargetVidMap) throws JobServiceException {
        for (Map.Entry<Job, Map<String, String>> entry : jobToSourceVidTargetVidMap.entrySet()) {
            Job job = entry.getKey();
            Map<String, String> sourceVidTargetVidMap = entry.getValue();
            List<String> sourceVidsOfRtr = new ArrayList<>(sourceVidTargetVidMap.keySet());
            // The localized reason text takes the replication job's name as its argument.
            String reason = Lang.get("services.realtime.replication.stop.jobrunner.stop.reason", new Object[]{job.getName()});

            StopJobRequest stopJobRequest = new StopJobRequest()
                    .setJobIds(new Long[]{job.getId()})
                    .setStopType(JobRunTask.STOP_TYPE.SPECIFIC)
                    .setReason(JobRunTask.STOP_REASON.SITE_RECOVERY_FAILOVER_ACTION)
                    .setReasonDescription(reason);
            stopJobRequest.setSourceVids(sourceVidsOfRtr.toArray(new String[0]));
            jobService.stop(stopJobRequest);
        }
    }

    /**
     * Works on a copy of the key set so finished jobs can be removed while the map still serves
     * lookups. For example, with jobs A and B, if A stops in round one, A's events fire and A is
     * removed, and B is checked again ten seconds later. The sleep runs after every round,
     * including the round that empties the set. An interrupt during the sleep propagates to run.
     */
    private void handleRtrn3(Map<Job, Map<String, String>> jobToSourceVidTargetVidMap, RunSiteRecoveryActionRequest request) throws InterruptedException {
        Set<Job> runningJobs = new HashSet<>(jobToSourceVidTargetVidMap.keySet());
        while (!runningJobs.isEmpty() && !request.getStopListener().isStopped()) {
            Iterator<Job> iterator = runningJobs.iterator();
            while (iterator.hasNext()) {
                Job job = iterator.next();
                Map<String, String> sourceVidTargetVidMap = jobToSourceVidTargetVidMap.get(job);
                List<String> sourceVidsOfRtr = new ArrayList<>(sourceVidTargetVidMap.keySet());
                // A job counts as finished once it is no longer running for its own mapped source
                // vids.
                if (!jobExecutionService.isRunningNow(job, sourceVidsOfRtr)) {
                    processEventRtrn3(job, sourceVidTargetVidMap, request);
                    // Removing through the iterator avoids concurrent modification and makes sure
                    // each job's events are raised only once.
                    iterator.remove();
                }
            }
            //wait 10 sec
            Thread.sleep(10000);
        }
    }

    /**
     * For each source/replica pair, logs an info message naming both VMs and the recovery job,
     * then raises an EventRtrn3 warning under the job-execution source.
     */
    private void processEventRtrn3(Job job, Map<String, String> sourceVidTargetVidMap, RunSiteRecoveryActionRequest request) {
        for (Map.Entry<String, String> entry : sourceVidTargetVidMap.entrySet()) {
            String sourceVid = entry.getKey();
            String targetVid = entry.getValue();
            Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceVid);
            Identifiable replicaVm = InventoryUtils.getExisting(gr, targetVid);
            Job recoveryJob = gr.reattach(request.getJobRunContext().getJob());
            this.alerter.l7info("vmware.event.real.time.replication.rtrn3.text", sourceItem.getName(), replicaVm.getName(), InventoryTypeService.toVid(recoveryJob), recoveryJob.getName());
            BasicEvent event = new EventRtrn3(gr.reattach(job), recoveryJob, sourceItem, replicaVm);
            this.alerter.alarmWarning(EventConstants.SOURCE.JOB_EXECUTION, event);
        }
    }

}
