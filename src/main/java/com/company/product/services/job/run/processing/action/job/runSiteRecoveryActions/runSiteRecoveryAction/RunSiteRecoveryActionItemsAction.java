/*
 * Runs one site recovery action by giving each of its action objects a worker thread of its own,
 * then combining their outcomes into a single response. run first refuses a failback to the
 * original location when any replica was replicated from a backup object. It then stores the job's
 * network mapping list. For every object it creates a RUNNING item execution record, a progress
 * listener that feeds a shared ProgressCalculator, and an item request that setActionRequestInfo
 * completes. Worker threads append failure verdicts to a synchronized list; after all runners
 * finish, the verdicts are raised as one aggregate alarm and the final response is built.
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
import com.company.product.services.job.management.core.JobService;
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
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.AlarmSr22;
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
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives every injection point its own instance, so the runner thread counter in
 * runnerThreadManager is not shared between separate users of this bean.
 */
@Component("RunSiteRecoveryActionItems")
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class RunSiteRecoveryActionItemsAction extends AbstractRunSiteRecoveryAction implements
        SupportsMainSiteRecoveryActionRun {

    /**
     * Supplies the network mapping vid list that is copied into the job options before any item
     * starts.
     */
    @Autowired
    private SiteRecoveryActionService siteRecoveryActionService;

    /**
     * Creates the per-item execution record in RUNNING state, which each worker thread later moves
     * to its finish state.
     */
    @Autowired
    private SiteRecoveryActionItemExecutionService siteRecoveryActionItemExecutionService;

    /**
     * A single instance runs every item, and it is called concurrently from all worker threads
     * launched by run.
     */
    @Autowired
    RunSiteRecoveryActionItem runSiteRecoveryActionItem;

    /**
     * Looked up once per item to get the run strategy matching the action type.
     */
    @Autowired
    protected JobRunnerService jobRunnerService;

    /**
     * Describes the replication job type for the hypervisor type; used only when building the
     * aggregate failure alarm.
     */
    @Autowired
    protected EventRenderingService eventRenderingService;

    /**
     * Answers whether a replica VM was replicated from a backup object, which blocks a failback to
     * the original location.
     */
    @Autowired
    private JobService jobService;

    /**
     * Counts live worker threads: addRunner before each start, removeRunner in each thread's
     * finally block, and waitForRunners blocks run until the count drains.
     */
    private final RunnerThreadManager runnerThreadManager = new RunnerThreadManager();

    /**
     * Returns a failed response instead of throwing for any Throwable caught in the body, logging
     * it first. There are three outcomes. A blocked failback yields handleFailedAction with the
     * AlarmSr22 event. A setup exception while launching items yields handleFailedAction with that
     * exception once the threads already started have finished. Otherwise handleActionItemResults
     * builds the response. Item failures do not change which path is taken; they only produce the
     * aggregate alarm.
     */
    @Override
    public RunSiteRecoveryActionResponse run(RunSiteRecoveryActionRequest request) throws Exception {
        RunSiteRecoveryActionResponse response;

        try {
            List<? extends SourceObject> actionObjects = request.getActionRunContext().getActionObjects();
            Job job = request.getJobRunContext().getJob();

            // Checked for every object before anything is created, so a single backup-replicated
            // replica aborts the whole action while no item execution records or threads exist
            // yet.
            if (SiteRecoveryActionUtils.isFailbackToOriginalLocation(request.getSiteRecoveryActionWithDetails())) {
                for (SourceObject siteRecoveryActionObject : actionObjects) {
                    VirtualMachine replicaVm = InventoryUtils.getExisting(gr, siteRecoveryActionObject.getSourceVid());

                    boolean isReplicatedFromBackupObject = this.jobService.isReplicatedFromBackupObject(replicaVm);

                    if (isReplicatedFromBackupObject) {
                        BasicEvent event = new AlarmSr22(job, request.getSiteRecoveryActionWithDetails());
                        alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
                        response = handleFailedAction(request, event);
                        return response;
                    }
                }
            }

            // Stored on the job options before any thread starts, so every item request, which
            // shares the same job run context, sees the mapping list.
            List<String> mappingList = this.siteRecoveryActionService.getNetworkMappingVidList(job);
            request.getJobRunContext().getJob().getJobOptions().setNetworkMappingVidList(mappingList);

            ProgressListener actionExecutionPl = createActionExecutionProgressListener(request);
            // The ids registered with ProgressCalculator are the same ids later passed to each
            // item listener, which lets the calculator combine per-item progress into the
            // action-level listener.
            Collection<Long> itemIdList = new ArrayList<>();
            for (SourceObject siteRecoveryObject : actionObjects) {
                itemIdList.add(siteRecoveryObject.getId());
            }
            ProgressCalculator progressCalculator = new ProgressCalculator(itemIdList, actionExecutionPl);

            // Read once, so the planned-failover and test-mode flags are the same for every item
            // request.
            JobExecution jobExecution = gr.get(
                    JobExecution.class, request.getJobRunContext().getJobExecutionId()
            );

            // Synchronized because worker threads add verdicts concurrently; the list is read only
            // after waitForRunners, when all writers have finished.
            List<RunSiteRecoveryActionResponse.Verdict> verdicts = Collections.synchronizedList(new ArrayList<>());
            // Holds the exception that ends the launching loop. Later objects then get no record
            // and no thread, yet threads already started still run to completion.
            Exception itemSetupFailure = null;
            try {
                for (SourceObject siteRecoveryActionObject : actionObjects) {
                    VirtualMachine replicaVm = InventoryUtils.getExisting(gr, siteRecoveryActionObject.getSourceVid());
                    // Records the object's position together with the replica name, the same name
                    // a failure verdict for this item will carry.
                    SiteRecoveryActionItemExecution siteRecoveryActionItemExecution = siteRecoveryActionItemExecutionService.create(
                            request.getSiteRecoveryActionExecution(),
                            siteRecoveryActionObject.getSourceVid(), replicaVm.getName(),
                            siteRecoveryActionObject.getPosition(), SiteRecoveryActionItemExecution.STATE.RUNNING
                    );

                    ProgressListener actionItemExecutionPl = createActionItemExecutionProgressListener(
                            siteRecoveryActionObject.getId(), siteRecoveryActionItemExecution, progressCalculator
                    );

                    final RunSiteRecoveryActionItemRequest siteRecoveryActionItemRequest = new RunSiteRecoveryActionItemRequest();
                    siteRecoveryActionItemRequest
                            .setJobRunContext(request.getJobRunContext())
                            .setProgressListener(actionItemExecutionPl)
                            .setSiteRecoveryActionWithDetails(request.getSiteRecoveryActionWithDetails())
                            .setSiteRecoveryObject(siteRecoveryActionObject)
                            .setSiteRecoveryActionItemExecution(siteRecoveryActionItemExecution)
                            .setPlannedFailover(jobExecution.isPlannedFailover())
                            .setTestMode(jobExecution.isTestSiteRecovery())
                            .setActionRunContext(request.getActionRunContext());

                    // Read on the launching thread and handed to the worker, which sets it on
                    // alerter at start and resets it in finally, so events raised from the worker
                    // carry the parent job information.
                    final EventJobInfo parentJobInfo = alerter.getJobInfo();
                    // Runs under the job run context's account info; the inner catch already turns
                    // any Throwable from the item into a FAILED record.
                    Runnable runnable = () -> runAsService.runAsNoException(() -> {
                        try {
                            alerter.setJobInfo(parentJobInfo);
                            alerter.setLogPrefix(Options.prefixedBy(new Identifiable[]{job, siteRecoveryActionObject}));
                            alerter.l7info("services.jobrunner.job.action.site.recovery.action.item.starting");

                            //set initial progress status
                            reportRunning(siteRecoveryActionItemExecution);

                            //start processing
                            SiteRecoveryAction siteRecoveryActionForEvents = request.getSiteRecoveryActionWithDetails();
                            alerter.alarmInfo(
                                    EventConstants.SOURCE.JOB_EXECUTION,
                                    new SiteRecoveryActionItemProcessingStartedEvent(
                                            job, siteRecoveryActionForEvents, siteRecoveryActionObject, replicaVm
                                    )
                            );

                            // The duration is taken in whole seconds through
                            // Seconds.secondsBetween, so a run of 1.9 seconds reports 1 and a run
                            // under one second reports 0.
                            DateTime runStartTime = DatetimeUtils.getCurrentDatetime();

                            // Fills in the main and post-run actions and the item context on the
                            // request just before running, inside the worker thread.
                            setActionRequestInfo(request.getActionRunContext().getReplicationJobObjects(), siteRecoveryActionItemRequest, replicaVm);

                            RunSiteRecoveryActionItemResponse itemResponse = runSiteRecoveryActionItem.run(siteRecoveryActionItemRequest);

                            int secondSpent = Seconds.secondsBetween(
                                    runStartTime, DatetimeUtils.getCurrentDatetime()
                            ).getSeconds();

                            BasicEvent itemEvent = null;
                            SiteRecoveryActionItemExecution.STATE finishState;
                            boolean isFailed = false;
                            // Checks run in order: succeeded, then stopped, then skipped; anything
                            // else counts as failed and uses the response's reason.
                            if (itemResponse.isSucceeded()) {
                                itemEvent = new SiteRecoveryActionItemProcessingSucceededEvent(
                                        job, siteRecoveryActionForEvents, siteRecoveryActionObject, replicaVm, secondSpent
                                );
                                finishState = SiteRecoveryActionItemExecution.STATE.SUCCEEDED;
                            } else if (itemResponse.isStopped()) {
                                itemEvent = new SiteRecoveryActionItemProcessingStoppedEvent(
                                        job, siteRecoveryActionForEvents, siteRecoveryActionObject, replicaVm, secondSpent
                                );
                                finishState = SiteRecoveryActionItemExecution.STATE.STOPPED;
                            } else if (itemResponse.isSkipped()) {
                                // A skipped item still ends in SUCCEEDED state; only its event
                                // differs from a success.
                                itemEvent = new SiteRecoveryActionItemProcessingSkippedEvent(
                                        job, siteRecoveryActionForEvents, siteRecoveryActionObject, replicaVm
                                );
                                finishState = SiteRecoveryActionItemExecution.STATE.SUCCEEDED;
                            } else {
                                RunSiteRecoveryActionResponse.Verdict verdict = new RunSiteRecoveryActionResponse.Verdict(
                                        replicaVm.getName(), itemResponse.getReason()
                                );
                                // A failed item gets no per-item event; its replica name and
                                // reason go into the verdict list for the aggregate alarm raised
                                // after all threads end.
                                verdicts.add(verdict);
                                finishState = SiteRecoveryActionItemExecution.STATE.FAILED;
                                isFailed = true;
                            }

                            // The record reaches its finish state before the per-item event is
                            // raised.
                            report(siteRecoveryActionItemExecution, null, finishState);

                            if (!isFailed) {
                                alerter.alarmInfo(EventConstants.SOURCE.JOB_EXECUTION, itemEvent);
                            }

                        } catch (Throwable t) {
                            // A thrown error marks the record FAILED but adds no verdict, so it
                            // does not appear in the aggregate alarm.
                            alerter.error(t);
                            report(siteRecoveryActionItemExecution, null, SiteRecoveryActionItemExecution.STATE.FAILED);
                        } finally {
                            // Placed in finally so the runner count drops even when the item
                            // throws; without this, waitForRunners would not return.
                            runnerThreadManager.removeRunner();
                            alerter.resetLogPrefix();
                            alerter.resetJobInfo();
                        }
                    }, request.getJobRunContext().getAccountInfo());

                    String itemName = siteRecoveryActionObject.getName();
                    // Built on the launching thread and used both for the preparing log line and
                    // for the thread name.
                    String actionItemNameWithPosition = SiteRecoveryActionUtils.getActionItemNameWithPosition(
                            request.getSiteRecoveryActionWithDetails(), siteRecoveryActionObject, replicaVm);
                    alerter.l7info(
                            "services.jobrunner.job.action.site.recovery.action.item.preparing", itemName, actionItemNameWithPosition
                    );
                    Thread t = new Thread(runnable);
                    // The job name is cut to 30 characters and the item name with position to 20;
                    // for example, a 45-character job name keeps only its first 30 characters.
                    t.setName(
                            Lang.get(
                                    "services.jobrunner.job.action.site.recovery.action.thread.name",
                                    StringUtils.left(job.getName(), 30),
                                    job.getId(),
                                    StringUtils.left(actionItemNameWithPosition, 20),
                                    itemName
                            )
                    );
                    // Must come before start so the counter already includes this thread if it
                    // finishes at once; the reverse order could let removeRunner run first.
                    runnerThreadManager.addRunner();
                    t.start();
                }
            } catch (Exception e) {
                alerter.error(e);
                itemSetupFailure = e;
            }

            // Reached on both the normal path and the setup-failure path, so no worker is still
            // writing verdicts or records afterwards.
            runnerThreadManager.waitForRunners();

            // Raised once for all failed items; the alarm class depends on whether the action is a
            // failback or a failover.
            if (verdicts.size() > 0) {
                SiteRecoveryAction siteRecoveryAction = request.getSiteRecoveryActionWithDetails();

                JobTypeDescriptor jobTypeDescriptor = eventRenderingService.describe(
                        EventConstants.ACTIVITY.REPLICATION, siteRecoveryAction.getHvType()
                );

                if (SiteRecoveryActionUtils.isFailbackAction(siteRecoveryAction)) {
                    alerter.alarmError(
                            EventConstants.SOURCE.JOB_EXECUTION,
                            new AlarmSr10(job, siteRecoveryAction, verdicts, jobTypeDescriptor)
                    );
                } else if (SiteRecoveryActionUtils.isFailoverAction(siteRecoveryAction)) {
                    alerter.alarmError(
                            EventConstants.SOURCE.JOB_EXECUTION,
                            new AlarmSr7(job, siteRecoveryAction, verdicts, jobTypeDescriptor)
                    );
                } else {
                    // Thrown for any other action type; the outer catch converts it into a failed
                    // response.
                    throw new FeatureNotSupportedException();
                }
            }

            // Checked after the verdict alarm, so failures from threads that had already started
            // are still reported before the setup failure decides the response.
            if (itemSetupFailure != null) {
                return handleFailedAction(request, itemSetupFailure);
            }
            response = handleActionItemResults(request);
        } catch (Throwable t) {
            alerter.error(t);
            response = handleFailedAction(request, t);
        }

        return response;
    }

    /**
     * Picks the run strategy by action type and copies its main and post-run action lists into the
     * request. It then builds the item context from the request's progress listener, a
     * SourceObjectInfo for the replica, and the replication job object whose target matches the
     * item's source. That job object is null when no match is found.
     */
    private void setActionRequestInfo(List<JobObject> replicationJobObjects, RunSiteRecoveryActionItemRequest request, VirtualMachine replicaVm) {

        SiteRecoveryActionItemRunStrategy actionItemRunStrategy = jobRunnerService
                .getSiteRecoveryActionItemRunStrategy(request.getSiteRecoveryActionWithDetails().getType());

        GetSiteRecoveryActionItemActionsResponse siteRecoveryActionItemResponse =
                actionItemRunStrategy.getActions(request.getJobRunContext());

        request.setMainRunActions(siteRecoveryActionItemResponse.getMainRunActions());
        request.setPostRunActions(siteRecoveryActionItemResponse.getPostRunActions());

        SourceObjectInfo srcInfo = new SourceObjectInfo(request.getSiteRecoveryObject().getSourceVid(),
                replicaVm.getName(),
                request.getSiteRecoveryObject().getId(),
                request.getSiteRecoveryActionWithDetails().getHvType(),
                false);

        JobObject replicationJobObject = getParentJobObject(replicationJobObjects, request.getSiteRecoveryObject());
        RunSiteRecoveryActionItemContext runSiteRecoveryActionItemContext = new RunSiteRecoveryActionItemContext(
                request.getProgressListener(), srcInfo, replicationJobObject, 0, 0
        );
        request.setActionItemContext(runSiteRecoveryActionItemContext);
    }

    // finds the replication job object whose target is the source of the given action object
    private JobObject getParentJobObject(List<JobObject> replicationJobObjects, SourceObject actionObject) {
        // The first match wins when several job objects share the target vid, and an empty list
        // gives null. Any exception during the scan, such as one from a null target vid, is logged
        // and also yields null.
        try {
            for (JobObject jobObject : replicationJobObjects) {
                if (jobObject.getTargetVid().equals(actionObject.getSourceVid())) {
                    return jobObject;
                }
            }
            return null;
        } catch (Exception e) {
            alerter.error(e);
            return null;
        }
    }

}
