/*
 * During a failover run, stops running real-time replication jobs for the replicas being failed
 * over, then waits until those jobs stop. It gathers vids from RUN-type execution steps and
 * matches them against the target vids of each running job's objects. Each matching job gets a
 * stop request limited to the matching source vids. It then polls the job execution service,
 * raising one Rtrn3 warning per source/replica pair when a job no longer runs those vids. Polling
 * continues until no jobs remain or this run is stopped. The work runs as the initiating account,
 * or a system account from the service.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.actions;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.StopJobRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepMetadata;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepState;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtrn3;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils.RealtimeReplicationJobService;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("StopRelatedRealtimeReplicationJobsAction")
@Scope("prototype")
public class StopRelatedRealtimeReplicationJobsAction extends AbstractJobAction implements SupportsMainRun {
    public final static String BEAN_NAME = "StopRelatedRealtimeReplicationJobsAction";

    @Autowired private JobService jobService;
    @Autowired private RunAsService runAsService;
    @Autowired private JobExecutionService jobExecutionService;
    @Autowired private RealtimeReplicationJobService realtimeReplicationJobService;

    @SuppressWarnings("PMD.AvoidInstantiatingObjectsInLoops")
    @Override
    public RunJobActionResponse run(final RunJobActionRequest request) {
        // Checks for a stop before any lookup or stop request is made.
        if (request.getContext().isStopped()) {
            return RunJobActionResponse.stopped();
        }

        final JobRunContext jobRunContext = request.getContext();

        // The account that the whole block runs as, resolved from the initiator's info.
        final BasicAccountInfo accountInfo = realtimeReplicationJobService.getAccountSystemIfUserNotExist(request.getContext().getInitiatedByInfo());
        final AtomicBoolean isSuccess = new AtomicBoolean(true);
        try {
            runAsService.runAsNoException(() -> {
                // Execution step state kept in the run context, mapping job-object keys to step
                // metadata.
                ExecutionStepState executionSteps = jobRunContext.getActionState(ExecutionStepState.class);
                Map<String, ExecutionStepMetadata> jobObjectToStep = executionSteps.getJobObjectToStep();
                List<String> sourceVidsOfFailover = new ArrayList<>();

                for (String soVid : jobObjectToStep.keySet()) {
                    ExecutionStepMetadata stepMetadata = jobObjectToStep.get(soVid);
                    // Only RUN-type steps count. Their source-info vids are later matched against
                    // the target vids of replication job objects.
                    if (ExecutionStepMetadata.RUN_TYPE.RUN == stepMetadata.getRunType()) {
                        sourceVidsOfFailover.add(stepMetadata.getSrcInfo().getVid());
                    }
                }
                // With no RUN steps, nothing is stopped and the block returns. The action then
                // succeeds unless the run was stopped.
                if (sourceVidsOfFailover.isEmpty()) {
                    return;
                }

                List<Job> realtimeReplicationIsRunningJobs = jobService.getRealtimeReplicationIsRunningJobs();
                Map<Job, Map<String, String>> jobToSourceVidTargetVidMap = new HashMap<>();
                for (Job job : realtimeReplicationIsRunningJobs) {
                    job = gr.reattach(job);
                    // A localized stop reason that includes the replication job's name.
                    String reason = Lang.get("services.realtime.replication.stop.jobrunner.stop.reason", job.getName());
                    List<JobObject> jobObjects = getJobObjects(job);
                    // Example: the failover vids are [R1] and the job's objects are S1→R1 and
                    // S2→R2. The map becomes {S1: R1}, so only S1 is stopped. Jobs with an empty
                    // map are neither stopped nor polled.
                    Map<String, String> sourceVidTargetVidMapOfRtr = getSourceVidTargetVidMapOfRtr(sourceVidsOfFailover, jobObjects);
                    if (!sourceVidTargetVidMapOfRtr.isEmpty()) {
                        ArrayList<String> sourceVidsOfRtr = new ArrayList<>(sourceVidTargetVidMapOfRtr.keySet());
                        jobToSourceVidTargetVidMap.put(job, sourceVidTargetVidMapOfRtr);

                        // SPECIFIC stop type together with the source vids limits the stop to the
                        // matched objects, not the whole job.
                        StopJobRequest stopJobRequest =  new StopJobRequest().setJobIds(new Long[]{job.getId()})
                                .setStopType(JobRunTask.STOP_TYPE.SPECIFIC);
                        stopJobRequest.setSourceVids(sourceVidsOfRtr.toArray(new String[0]));
                        stopJobRequest.setReason(JobRunTask.STOP_REASON.REAL_TIME_FAILOVER_ACTION).setReasonDescription(reason);
                        jobService.stop(stopJobRequest);
                    }
                }

                // keySet is a live view of the map, so iterator.remove below also drops the job's
                // map entry. The outer loop ends when every job has been removed.
                Set<Job> runningJobs = jobToSourceVidTargetVidMap.keySet();

                // A stop of this run also ends polling, and then the check after the block returns
                // stopped.
                while (!runningJobs.isEmpty() && !request.getContext().isStopped()) {
                    Iterator<Job> iterator = runningJobs.iterator();
                    while (iterator.hasNext()) {
                        Job job = iterator.next();
                        Map<String, String> sourceVidTargetVidMap = jobToSourceVidTargetVidMap.get(job);
                        List<String> sourceVidsOfRtr = new ArrayList<>(sourceVidTargetVidMap.keySet());

                        // A false result means the job no longer runs for these source vids. Its
                        // pairs are then reported and the job stops being polled.
                        boolean jobIsRunning = jobExecutionService.isRunningNow(job, sourceVidsOfRtr);
                        if (!jobIsRunning) {
                            for (Map.Entry<String, String> sourceVidTargetVidEntry : sourceVidTargetVidMap.entrySet()) {
                                // Source item and replica VM are looked up by the map's key and
                                // value vids, and their names go into the message and event.
                                Identifiable sourceItem = (Identifiable) InventoryUtils.getExisting(gr, sourceVidTargetVidEntry.getKey());
                                Identifiable replicaVm = (Identifiable) InventoryUtils.getExisting(gr, sourceVidTargetVidEntry.getValue());
                                // The recovery job is this failover job, reattached; its vid and
                                // name appear in the message.
                                Job recoveryJob = gr.reattach(request.getContext().getJob());
                                alerter.l7info("vmware.event.real.time.replication.rtrn3.text", sourceItem.getName(), replicaVm.getName(), InventoryTypeService.toVid(recoveryJob), recoveryJob.getName());
                                BasicEvent event = new EventRtrn3(gr.reattach(job), recoveryJob, sourceItem, replicaVm);
                                alerter.alarmWarning(EventConstants.SOURCE.JOB_EXECUTION, event);
                            }
                            // Removing the job right after reporting makes each pair's warning
                            // fire only once.
                            iterator.remove();
                        }

                    }
                    // poll the stopping jobs every 10 seconds
                    Thread.sleep(10000L);
                }
            }, accountInfo);

        } catch (final Exception e) {
            // Any exception reaching this point fails the action after being logged.
            alerter.error(e);
            return RunJobActionResponse.failed();
        }

        // A stop takes precedence over success, even when polling ended early because of it.
        if (request.getContext().isStopped()) {
            return RunJobActionResponse.stopped();
        }

        // isSuccess starts true, so this returns succeeded unless the flag has been cleared.
        if (isSuccess.get()) {
            return RunJobActionResponse.succeeded();
        }

        return RunJobActionResponse.failed();
    }

    /**
     * Matches by target vid and keys the result by source vid. If two objects share a source vid,
     * the later one overwrites the earlier.
     */
    private Map<String, String> getSourceVidTargetVidMapOfRtr(List<String> sourceVidsOfFailover, List<JobObject> jobObjects) {
        Map<String, String> sourceVidTargetVidMap = new HashMap<>();

        for (JobObject jobObject : jobObjects) {
            if (sourceVidsOfFailover.contains(jobObject.getTargetVid())) {
                sourceVidTargetVidMap.put(jobObject.getSourceVid(), jobObject.getTargetVid());
            }
        }
        return sourceVidTargetVidMap;
    }

    /**
     * Reads the job's objects inside gr.readAndReturn, reattaching the job within that read so the
     * object list is loaded there; both casts are unchecked.
     */
    private List<JobObject> getJobObjects(final Job item) throws Exception {
        return (List<JobObject>) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                Job itemInfo = gr.reattach(item);
                return (T) gr.reattach(itemInfo.getObjects());
            }
        });
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        // Zero weight; the context argument is ignored.
        return 0;
    }
}
