/*
 * Runs a site recovery action over its realtime-replication objects by starting one thread per
 * object and waiting for all of them before building a single response. run() first stores the
 * job's network mapping vid list on the job options and builds a shared progress calculator from
 * the object ids. Then, for each object, it creates an item execution record in RUNNING state and
 * a thread that fills in the item request through setActionRequestInfo and hands it to
 * runSiteRecoveryActionItem. Each thread reports its own finish state and event, and on failure
 * adds a verdict to a shared synchronized list. After every started thread has ended, the
 * collected verdicts raise one failback or failover alarm, and the result comes from
 * handleFailedAction or handleActionItemResults.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.SiteRecoveryActionUtils;
import com.company.product.services.job.management.core.SiteRecoveryActionService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunnerService;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction.progress.ProgressCalculator;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.RunSiteRecoveryActionItem;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.call.GetSiteRecoveryActionItemActionsResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SiteRecoveryActionItemRunStrategy;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionRun;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.AlarmSr10;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.AlarmSr7;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.SiteRecoveryActionItemProcessingSkippedEvent;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.SiteRecoveryActionItemProcessingStartedEvent;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.SiteRecoveryActionItemProcessingStoppedEvent;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.SiteRecoveryActionItemProcessingSucceededEvent;
import com.company.product.services.job.siteRecoveryActionExecution.SiteRecoveryActionItemExecutionService;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionItemExecution;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RunnerThreadManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup from the Spring container a fresh instance, so the runner
 * thread counter below is not shared between separate action runs.
 */
@Component("RunSiteRecoveryRealtimeActionItems")
@Scope("prototype")
public class RunSiteRecoveryRealtimeActionItemsAction extends AbstractRunSiteRecoveryAction
        implements SupportsMainSiteRecoveryActionRun {

    /**
     * Supplies the network mapping vid list that is copied onto the job options before any item
     * starts.
     */
    @Autowired
    private SiteRecoveryActionService siteRecoveryActionService;
    /**
     * Creates the per-item execution records that each thread later moves to its finish state.
     */
    @Autowired
    private SiteRecoveryActionItemExecutionService siteRecoveryActionItemExecutionService;
    /**
     * Runs one item's work and is called once inside each item thread.
     */
    @Autowired
    RunSiteRecoveryActionItem runSiteRecoveryActionItem;
    /**
     * Supplies the item run strategy, chosen by action type, that lists the main and post run
     * actions.
     */
    @Autowired
    protected JobRunnerService jobRunnerService;
    /**
     * Describes the realtime replication activity for the hypervisor type when a failure alarm is
     * built.
     */
    @Autowired
    protected EventRenderingService eventRenderingService;

    /**
     * Counts the item threads of this run. Each thread is added before it starts and removed in
     * its own finally block, and run() waits on this counter before reading the verdicts.
     */
    private final RunnerThreadManager runnerThreadManager = new RunnerThreadManager();

    @Override
    public RunSiteRecoveryActionResponse run(RunSiteRecoveryActionRequest request) throws Exception {
        try {
            // Each action object becomes one item thread and one item execution record.
            List<? extends SourceObject> actionObjects = request.getActionRunContext().getActionObjects();
            Job job = request.getJobRunContext().getJob();
            // This is set on the job options that every item thread reads, so it must happen
            // before any thread starts.
            List<String> mappingList = siteRecoveryActionService.getNetworkMappingVidList(job);
            request.getJobRunContext().getJob().getJobOptions().setNetworkMappingVidList(mappingList);
            ProgressListener actionExecutionPl = createActionExecutionProgressListener(request);
            // These ids feed the progress calculator that each item listener reports into, so
            // overall progress spans all objects.
            Collection<Long> itemIdList = new ArrayList<>();
            for (SourceObject siteRecoveryObject : actionObjects) {
                itemIdList.add(siteRecoveryObject.getId());
            }
            ProgressCalculator progressCalculator = new ProgressCalculator(itemIdList, actionExecutionPl);
            // Test mode for every item comes from this job execution.
            JobExecution jobExecution = gr.get(JobExecution.class, request.getJobRunContext().getJobExecutionId());

            // filled concurrently by the item runner threads
            List<RunSiteRecoveryActionResponse.Verdict> verdicts = Collections.synchronizedList(new ArrayList<>());
            // Holds an exception thrown while items are still being prepared or started. Threads
            // that have already started keep running and are still waited for before this failure
            // is returned.
            Exception itemSetupFailure = null;
            try {
                for (SourceObject siteRecoveryActionObject : actionObjects) {
                    // The lookup runs before the item's thread exists, so a failure here ends the
                    // loop and no later items start.
                    VirtualMachine replicaVm = InventoryUtils.getExisting(gr, siteRecoveryActionObject.getSourceVid());
                    // The record is created as RUNNING before its thread starts, so every started
                    // item has a record for report() to finish.
                    SiteRecoveryActionItemExecution siteRecoveryActionItemExecution = siteRecoveryActionItemExecutionService.create(
                            request.getSiteRecoveryActionExecution(), siteRecoveryActionObject.getSourceVid(), replicaVm.getName(), siteRecoveryActionObject.getPosition(), SiteRecoveryActionItemExecution.STATE.RUNNING);
                    // The item listener is tied to the object id, so its progress lands in that
                    // object's share of the calculator.
                    ProgressListener actionItemExecutionPl = createActionItemExecutionProgressListener(siteRecoveryActionObject.getId(), siteRecoveryActionItemExecution, progressCalculator);
                    RunSiteRecoveryActionItemRequest siteRecoveryActionItemRequest = new RunSiteRecoveryActionItemRequest();
                    // Planned failover is always false on this path, and test mode follows the job
                    // execution.
                    siteRecoveryActionItemRequest
                            .setJobRunContext(request.getJobRunContext())
                            .setProgressListener(actionItemExecutionPl)
                            .setSiteRecoveryActionWithDetails(request.getSiteRecoveryActionWithDetails())
                            .setSiteRecoveryObject(siteRecoveryActionObject)
                            .setSiteRecoveryActionItemExecution(siteRecoveryActionItemExecution)
                            .setPlannedFailover(false)
                            .setTestMode(jobExecution.isTestSiteRecovery())
                            .setActionRunContext(request.getActionRunContext());

                    // Body of one item thread. It shares job, jobExecution, the request and the
                    // verdict list with every other item thread.
                    Runnable runnable = () -> {
                        runAsService.runAsNoException(() -> {
                            try {
                                // Job info and log prefix are set at the start of the thread and
                                // reset in the finally block, whether the item succeeds or throws.
                                alerter.setJobInfo(EventJobInfo.create(job.getId(), jobExecution.getId()));
                                alerter.setLogPrefix(Options.prefixedBy(new Identifiable[]{job, siteRecoveryActionObject}));
                                alerter.l7info("services.jobrunner.job.action.site.recovery.action.item.starting");
                                reportRunning(siteRecoveryActionItemExecution);
                                SiteRecoveryAction siteRecoveryAction = request.getSiteRecoveryActionWithDetails();

                                alerter.alarmInfo(EventConstants.SOURCE.JOB_EXECUTION, new SiteRecoveryActionItemProcessingStartedEvent(job, siteRecoveryAction, siteRecoveryActionObject, replicaVm));
                                // Start time for the duration passed to the succeeded and stopped
                                // events.
                                DateTime runStartTime = DatetimeUtils.getCurrentDatetime();

                                // The request is completed inside the thread, so the strategy
                                // lookup and the parent job object search run per item,
                                // concurrently.
                                setActionRequestInfo(request.getActionRunContext().getRealtimeReplicationJobObjects(), siteRecoveryActionItemRequest, replicaVm);

                                RunSiteRecoveryActionItemResponse response = runSiteRecoveryActionItem.run(siteRecoveryActionItemRequest);

                                // The duration is counted in whole seconds and truncated: a run of
                                // 90.7 seconds yields 90.
                                int secondSpent = Seconds.secondsBetween(runStartTime, DatetimeUtils.getCurrentDatetime()).getSeconds();
                                BasicEvent event = null;
                                SiteRecoveryActionItemExecution.STATE finishState;
                                boolean isFailed = false;
                                // Outcomes are checked in the order succeeded, stopped, skipped. A
                                // skipped item is recorded as SUCCEEDED but gets its own skipped
                                // event with no duration, and anything else counts as failed.
                                if (response.isSucceeded()) {
                                    event = new SiteRecoveryActionItemProcessingSucceededEvent(job, siteRecoveryAction, siteRecoveryActionObject, replicaVm, secondSpent);
                                    finishState = SiteRecoveryActionItemExecution.STATE.SUCCEEDED;
                                } else if (response.isStopped()) {
                                    event = new SiteRecoveryActionItemProcessingStoppedEvent(job, siteRecoveryAction, siteRecoveryActionObject, replicaVm, secondSpent);
                                    finishState = SiteRecoveryActionItemExecution.STATE.STOPPED;
                                } else if (response.isSkipped()) {
                                    event = new SiteRecoveryActionItemProcessingSkippedEvent(job, siteRecoveryAction, siteRecoveryActionObject, replicaVm);
                                    finishState = SiteRecoveryActionItemExecution.STATE.SUCCEEDED;
                                } else {
                                    // A failed item adds a verdict, made of the replica VM name
                                    // and the response reason, instead of raising a per-item
                                    // event. The verdicts are reported together after all threads
                                    // end.
                                    RunSiteRecoveryActionResponse.Verdict verdict = new RunSiteRecoveryActionResponse.Verdict(replicaVm.getName(), response.getReason());
                                    verdicts.add(verdict);
                                    finishState = SiteRecoveryActionItemExecution.STATE.FAILED;
                                    isFailed = true;
                                }
                                // The finish state is written before the event is raised. The
                                // event stays null only on the failed branch, which the check
                                // below skips.
                                report(siteRecoveryActionItemExecution, null, finishState);
                                if (!isFailed) {
                                    alerter.alarmInfo(EventConstants.SOURCE.JOB_EXECUTION, event);
                                }

                            } catch (Throwable throwable) {
                                // An exception marks the item FAILED but adds no verdict, so this
                                // item does not appear in the alarm raised after the threads
                                // finish.
                                alerter.error(throwable);
                                report(siteRecoveryActionItemExecution, null, SiteRecoveryActionItemExecution.STATE.FAILED);
                            } finally {
                                // Runs on every exit from the body, keeping the runner count in
                                // step with started threads so the wait in run() can end.
                                runnerThreadManager.removeRunner();
                                alerter.resetLogPrefix();
                                alerter.resetJobInfo();
                            }
                        }, request.getJobRunContext().getAccountInfo());
                    };
                    String itemName = siteRecoveryActionObject.getName();
                    String actionItemNameWithPosition = SiteRecoveryActionUtils.getActionItemNameWithPosition(request.getSiteRecoveryActionWithDetails(), siteRecoveryActionObject, replicaVm);
                    alerter.l7info("services.jobrunner.job.action.site.recovery.action.item.preparing", itemName, actionItemNameWithPosition);
                    Thread t = new Thread(runnable);
                    // The thread name comes from a language key. It uses the job name cut to its
                    // first 30 characters and the item name with position cut to 20, so a
                    // 45-character job name contributes only its first 30.
                    t.setName(Lang.get("services.jobrunner.job.action.site.recovery.action.thread.name", StringUtils.left(job.getName(), 30), job.getId(),StringUtils.left(actionItemNameWithPosition, 20), itemName));
                    // The thread is counted before it starts, so it cannot finish and remove
                    // itself before it has been added.
                    runnerThreadManager.addRunner();
                    t.start();
                }
            } catch (Exception e) {
                // A setup error ends the loop, but items that have already started are not
                // stopped.
                alerter.error(e);
                itemSetupFailure = e;
            }

            // Blocks until every started item thread has ended, so the verdict list is complete
            // when it is read below.
            runnerThreadManager.waitForRunners();

            // Any number of failed items raises exactly one alarm carrying all verdicts: failback
            // actions use AlarmSr10 and failover actions use AlarmSr7.
            if (verdicts.size() > 0) {
                SiteRecoveryAction siteRecoveryAction = request.getSiteRecoveryActionWithDetails();
                JobTypeDescriptor jobTypeDescriptor = eventRenderingService.describe(EventConstants.ACTIVITY.REAL_TIME_REPLICATION, siteRecoveryAction.getHvType());
                if (SiteRecoveryActionUtils.isFailbackAction(siteRecoveryAction)) {
                    alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new AlarmSr10(job, siteRecoveryAction, verdicts, jobTypeDescriptor));
                } else if (SiteRecoveryActionUtils.isFailoverAction(siteRecoveryAction)) {
                    alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new AlarmSr7(job, siteRecoveryAction, verdicts, jobTypeDescriptor));
                } else {
                    // An action that is neither failback nor failover throws here, and the outer
                    // catch turns that into a failed action response.
                    throw new FeatureNotSupportedException();
                }
            }
            // A setup failure takes precedence over item results, but it is returned only after
            // the alarm for the items that did run.
            if (itemSetupFailure != null) {
                return handleFailedAction(request, itemSetupFailure);
            }
            // Reached only when every item was started; the final result comes from the shared
            // handler.
            return handleActionItemResults(request);
        } catch (Throwable throwable) {
            alerter.error(throwable);
            return handleFailedAction(request, throwable);
        }
    }

    /**
     * Completes the item request with the main and post run actions from the strategy for the
     * action type. It also adds a context holding the item listener, the source object info and
     * the matching replication job object, which may be null.
     */
    private void setActionRequestInfo(List<JobObject> replicationJobObjects, RunSiteRecoveryActionItemRequest request, VirtualMachine replicaVm) {
        SiteRecoveryActionItemRunStrategy actionItemRunStrategy = jobRunnerService.getSiteRecoveryActionItemRunStrategy(request.getSiteRecoveryActionWithDetails().getType());
        GetSiteRecoveryActionItemActionsResponse siteRecoveryActionItemResponse = actionItemRunStrategy.getActions(request.getJobRunContext());
        request.setMainRunActions(siteRecoveryActionItemResponse.getMainRunActions());
        request.setPostRunActions(siteRecoveryActionItemResponse.getPostRunActions());
        SourceObjectInfo srcInfo = new SourceObjectInfo(request.getSiteRecoveryObject().getSourceVid(), replicaVm.getName(), request.getSiteRecoveryObject().getId(), request.getSiteRecoveryActionWithDetails().getHvType(), false);
        JobObject replicationJobObject = getParentJobObject(replicationJobObjects, request.getSiteRecoveryObject());
        RunSiteRecoveryActionItemContext runSiteRecoveryActionItemContext = new RunSiteRecoveryActionItemContext(request.getProgressListener(), srcInfo, replicationJobObject, 0, 0);
        request.setActionItemContext(runSiteRecoveryActionItemContext);
    }

    /**
     * Returns the first replication job object whose target vid equals the action object's source
     * vid. It returns null if none matches or if the search throws, for example on a null list or
     * a null target vid, and in that case passes the error to alerter.
     */
    private JobObject getParentJobObject(List<JobObject> replicationJobObjects, SourceObject actionObject){
        try {
            for (JobObject jobObject : replicationJobObjects) {
                if (jobObject.getTargetVid().equals(actionObject.getSourceVid())) {
                    return jobObject;
                }
            }
        }catch (Exception e){
            alerter.error(e);
        }
        return null;
    }
}
