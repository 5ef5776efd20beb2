/*
 * Runs the site recovery actions attached to a job as one phase of a job run and writes an
 * execution record for each action. The main run splits the actions by mode: a test run skips
 * production-mode actions and any other run skips testing-mode ones. Only the actions that remain
 * feed the progress calculator and the background progress updater. Each planned action is locked,
 * recorded as running, and sent by its type to a strategy bean, either inline or on its own
 * thread, which is tracked by a shared runner counter. The loop then waits for those threads,
 * undoes recorded state on test runs, and maps the last action response to the job action's
 * result.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions;

import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.AttachBackupRepositoryRequest;
import com.company.product.services.backup.core.call.DetachBackupRepositoryRequest;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.call.ChangeVmPowerStateRequest;
import com.company.product.services.hypervisor.core.call.DestroyVirtualMachineRequest;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionRequest;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.SiteRecoveryActionUtils;
import com.company.product.services.job.management.core.SiteRecoveryActionService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.SiteRecoveryTestCleanupInfo;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils.RealtimeReplicationJobService;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.SkipSiteRecoveryActionItemsRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.progress.ProgressCalculator;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.progress.ProgressUpdater;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction.AbstractRunSiteRecoveryAction;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction.RunSiteRecoveryAction;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction.RunSiteRecoveryAttachRepoAction;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction.RunSiteRecoveryCheckConditionAction;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction.RunSiteRecoveryDetachRepoAction;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction.RunSiteRecoveryRealtimeAction;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction.RunSiteRecoveryRunJobsAction;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction.RunSiteRecoveryRunScriptAction;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction.RunSiteRecoverySendEmailAction;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction.RunSiteRecoveryStartVmAction;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction.RunSiteRecoveryStopJobsAction;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction.RunSiteRecoveryStopVmAction;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction.RunSiteRecoveryWaitAction;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.skipSiteRecoveryActionItems.AbstractSkipSiteRecoveryActionItems;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.skipSiteRecoveryActionItems.SkipSiteRecoveryAttachDetachRepoActionItems;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.skipSiteRecoveryActionItems.SkipSiteRecoveryFailbackActionItems;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.skipSiteRecoveryActionItems.SkipSiteRecoveryFailoverActionItems;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.skipSiteRecoveryActionItems.SkipSiteRecoveryRunStopJobsActionItems;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.skipSiteRecoveryActionItems.SkipSiteRecoveryStartStopVmActionItems;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.util.RunSiteRecoveryActionUtils;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.SiteRecoveryActionProcessingFailedEvent;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.SiteRecoveryActionProcessingStartedEvent;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.SiteRecoveryActionProcessingStoppedEvent;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.SiteRecoveryActionProcessingSucceededEvent;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.services.job.siteRecoveryActionExecution.SiteRecoveryActionExecutionService;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionExecution;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes the container build a new instance on each lookup, so the mutable fields
 * below (runner count, progress calculator and updater) belong to whichever run obtained this
 * instance.
 */
@Component(RunSiteRecoveryActions.BEAN_NAME)
@Scope("prototype")
public class RunSiteRecoveryActions extends AbstractJobAction implements SupportsMainRun, SupportsPostRun {


    /**
     * Name the component is registered under, used by the annotation above so callers can look the
     * bean up by this string.
     */
    public static final String BEAN_NAME = "RunSiteRecoveryActions";

    @Autowired
    private RunAsService runAsService;

    @Autowired
    private SiteRecoveryActionService siteRecoveryActionService;

    @Autowired
    private SiteRecoveryActionExecutionService siteRecoveryActionExecutionService;

    /**
     * Strategy beans for the action types. getRunSiteRecoveryActionStrategy picks one per action
     * from its type, and each receives a fully built RunSiteRecoveryActionRequest.
     */
    @Autowired
    private RunSiteRecoveryWaitAction runSiteRecoveryWaitAction;

    @Autowired
    private RunSiteRecoveryRunJobsAction runSiteRecoveryRunJobsAction;

    @Autowired
    private RunSiteRecoveryStopJobsAction runSiteRecoveryStopJobsAction;

    @Autowired
    private RunSiteRecoveryAttachRepoAction runSiteRecoveryAttachRepoAction;

    @Autowired
    private RunSiteRecoveryDetachRepoAction runSiteRecoveryDetachRepoAction;

    /**
     * Skip strategies, chosen by getSkipSiteRecoveryActionItemsStrategy when an action's mode
     * excludes it from this run. They get the SKIPPED execution record and the action with
     * details.
     */
    @Autowired
    private SkipSiteRecoveryRunStopJobsActionItems skipSiteRecoveryRunStopJobsActionItems;

    @Autowired
    private SkipSiteRecoveryAttachDetachRepoActionItems skipSiteRecoveryAttachDetachRepoActionItems;

    @Autowired
    private RunSiteRecoverySendEmailAction runSiteRecoverySendEmailAction;

    @Autowired
    private RunSiteRecoveryStartVmAction runSiteRecoveryStartVmAction;

    @Autowired
    private RunSiteRecoveryStopVmAction runSiteRecoveryStopVmAction;

    @Autowired
    private RunSiteRecoveryCheckConditionAction runSiteRecoveryCheckConditionAction;

    @Autowired
    private SkipSiteRecoveryStartStopVmActionItems skipSiteRecoveryStartStopVmActionItems;

    @Autowired
    private RunSiteRecoveryRunScriptAction runSiteRecoveryRunScriptAction;

    @Autowired
    private SkipSiteRecoveryFailoverActionItems skipSiteRecoveryFailoverActionItems;

    @Autowired
    private SkipSiteRecoveryFailbackActionItems skipSiteRecoveryFailbackActionItems;

    /**
     * One bean serves both the failover and the failback types of every platform variant.
     */
    @Autowired
    private RunSiteRecoveryAction runSiteRecoveryAction;

    /**
     * Grants an exclusive RUN lock on each action before it runs and releases it once the action
     * ends.
     */
    @Autowired
    private LockService lockService;

    /**
     * Used only by test cleanup, to re-attach or detach repositories back to their recorded state.
     */
    @Autowired
    private BackupService backupService;

    /**
     * Used by test cleanup to change power state, revert and remove snapshots, and destroy VMs and
     * isolated networks.
     */
    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    /**
     * Handles only the real-time failover action type.
     */
    @Autowired
    private RunSiteRecoveryRealtimeAction runSiteRecoveryRealtimeAction;

    /**
     * Called at the end of test cleanup with the real-time replication maps collected in the
     * cleanup info.
     */
    @Autowired
    private RealtimeReplicationJobService realtimeReplicationJobService;


    /**
     * Monitor for every change to liveRunners, which happens both on the loop thread and on the
     * action worker threads.
     */
    private final Object LOCK = new Object();
    /**
     * Number of asynchronously started actions still running. It is incremented before each worker
     * thread starts and decremented in that worker's finally block, so it drops back to zero once
     * every worker has ended, whether it succeeded or threw.
     */
    private int liveRunners = 0;

    /**
     * Built in run() from the planned actions only and passed into every action request, so
     * skipped actions never count toward progress.
     */
    private ProgressCalculator progressCalculator;

    /** Lock owner used when locking site recovery actions for a run */
    private static final LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("Site recovery action run");

    /**
     * Started in run() and interrupted in run()'s finally block. The post-loop wait also changes
     * its update interval while async actions finish.
     */
    private ProgressUpdater progressUpdater;

    /**
     * Entry point for the main run phase. It loads the job execution to learn the run type, sorts
     * the job's actions into skipped and planned by mode, starts progress reporting, and then
     * hands the full ordered list to runSiteRecoveryActions. Any exception is logged and returned
     * as a failed response. The finally block interrupts the progress updater whether the run
     * succeeded, failed or threw.
     */
    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        try {
            JobRunContext context = request.getContext();
            Job job = context.getJob();

            JobExecution jobExecution = gr.get(JobExecution.class, context.getJobExecutionId());
            JobExecution.SITE_RECOVERY_RUN_TYPE siteRecoveryRunType = jobExecution.getSiteRecoveryRunType();
            // Only the TEST run type counts as a test. Any other value, including null, takes the
            // non-test path because equals on the constant returns false.
            boolean isTest = JobExecution.SITE_RECOVERY_RUN_TYPE.TEST.equals(siteRecoveryRunType);

            // Actions of the opposite mode are skipped: a test run skips PRODUCTION actions, a
            // non-test run skips TESTING actions. Every action whose mode differs from the skipped
            // one, including a null mode, is planned.
            SiteRecoveryAction.ACTION_MODE skippedActionMode = isTest ? SiteRecoveryAction.ACTION_MODE.PRODUCTION
                            : SiteRecoveryAction.ACTION_MODE.TESTING;

            // The loop in runSiteRecoveryActions walks this list by index, so the order returned
            // here is the order in which actions run or are skipped.
            List<SiteRecoveryAction> allSiteRecoveryActions = siteRecoveryActionService.getByJob(job);
            List<SiteRecoveryAction> skippedSiteRecoveryActions = new LinkedList<>();
            List<SiteRecoveryAction> plannedSiteRecoveryActions = new LinkedList<>();
            for (SiteRecoveryAction siteRecoveryAction : allSiteRecoveryActions) {
                // Because equals is called on the constant, an action with a null mode goes to the
                // planned list instead of throwing.
                if (skippedActionMode.equals(siteRecoveryAction.getActionMode())) {
                    skippedSiteRecoveryActions.add(siteRecoveryAction);
                } else {
                    plannedSiteRecoveryActions.add(siteRecoveryAction);
                }
            }

            ProgressListener progressListener = request.getJobRunListener().getProgressListener();
            // Progress counts planned actions only. For example, with five actions of which two
            // are skipped, the calculator is built from three.
            progressCalculator = new ProgressCalculator(plannedSiteRecoveryActions);
            // The updater gets the calculator, the listener, the stats dump timeout as its
            // interval, and the run-as service together with the run's account info.
            progressUpdater = new ProgressUpdater(progressCalculator, progressListener, CommonConstants.TIMEOUT_DUMP_STATS, runAsService, request.getContext().getAccountInfo());
            progressUpdater.start();

            // The progress listener is passed on as the StopListener that every action request
            // carries. The full list is passed so that skipped actions still get their SKIPPED
            // record in sequence.
            return runSiteRecoveryActions(context, jobExecution, allSiteRecoveryActions,
                            skippedSiteRecoveryActions, progressListener);
        } catch (Exception e) {
            alerter.error(e);
            return RunJobActionResponse.failed(e);
        } finally {
            // The null check covers an exception thrown before the updater was assigned.
            if (progressUpdater != null) {
                progressUpdater.interrupt();
            }
        }
    }

    /**
     * Fixed weight, the same for every run context.
     */
    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        return CommonConstants.RUN_SITE_RECOVERY_ACTIONS_ACTION_WEIGHT;
    }

    /**
     * Walks the full action list with an explicit index so that an action's response can move
     * execution to another action by uuid. Each pass checks three things in order: past the last
     * index means success; a stop or an expired schedule window means stopped; otherwise the
     * current action is skipped or run. After the loop it waits for async runners, cleans up test
     * runs, and maps the last response to a job response.
     */
    private RunJobActionResponse runSiteRecoveryActions(JobRunContext context, JobExecution jobExecution,
                    List<SiteRecoveryAction> allSiteRecoveryActions, List<SiteRecoveryAction> skippedSiteRecoveryActions,
                    StopListener stopListener) {
        // Fresh cleanup info for each run. cleanupTestRun later reads whatever state has been
        // recorded into it on this context.
        context.setSiteRecoveryTestCleanupInfo(new SiteRecoveryTestCleanupInfo());

        // Lookup for jump targets by uuid. If two actions share a uuid, the later one in the list
        // wins.
        Map<String, SiteRecoveryAction> uuidToSiteRecoveryActionMap = new HashMap<>(allSiteRecoveryActions.size());
        for (SiteRecoveryAction siteRecoveryAction : allSiteRecoveryActions) {
            uuidToSiteRecoveryActionMap.put(siteRecoveryAction.getUuid(), siteRecoveryAction);
        }

        // With an empty list lastActionIndex is -1, so the first check ends the loop at once as
        // succeeded.
        int currentActionIndex = 0;
        int lastActionIndex = allSiteRecoveryActions.size() - 1;
        RunSiteRecoveryActionResponse runSiteRecoveryActionResponse;
        while (true) {
            if (currentActionIndex > lastActionIndex) {
                runSiteRecoveryActionResponse = RunSiteRecoveryActionResponse.succeeded();
                break;
            }
            // Checked before every action, skipped ones included, so a stop or the end of the
            // schedule window takes effect between actions.
            if (context.isStoppedOrScheduleEndTimeNotInLimits()) {
                runSiteRecoveryActionResponse = RunSiteRecoveryActionResponse.stopped();
                break;
            }
            SiteRecoveryAction currentSiteRecoveryAction = allSiteRecoveryActions.get(currentActionIndex);
            // Skipping does not touch the lock, the progress calculator or the response, so the
            // response from the last run action is kept for the final mapping.
            if (skippedSiteRecoveryActions.contains(currentSiteRecoveryAction)) {
                skipSiteRecoveryAction(jobExecution, currentSiteRecoveryAction);
                currentActionIndex++;
                continue;
            }
            // An async action returns succeeded as soon as its thread starts, so its real outcome
            // never steers this loop.
            runSiteRecoveryActionResponse = runSiteRecoveryAction(context, jobExecution, currentSiteRecoveryAction, stopListener);
            // Stops when the action reports that recovery finished or failed, or when it did not
            // succeed and its error mode is not CONTINUE. A failed action whose mode is CONTINUE
            // moves on to the next one.
            if (runSiteRecoveryActionResponse.isSiteRecoveryFinished() || runSiteRecoveryActionResponse.isSiteRecoveryFailed() ||
                            !shouldContinueNextAction(runSiteRecoveryActionResponse, currentSiteRecoveryAction)) {
                break;
            } else if (runSiteRecoveryActionResponse.isJumpToSpecificAction()) {
                // The target's position comes from indexOf on the full list. For example, a
                // response naming the action at index 1 while the loop is at index 4 resumes from
                // index 1, so jumps can go backwards and run actions again.
                SiteRecoveryAction specificSiteRecoveryAction = uuidToSiteRecoveryActionMap.get(runSiteRecoveryActionResponse.getSpecificActionUuid());
                currentActionIndex = allSiteRecoveryActions.indexOf(specificSiteRecoveryAction);
            } else {
                currentActionIndex++;
            }
        } // while

        // Wait for the actions started asynchronously to finish
        if (liveRunners > 0) {
            int sleptWithoutDumpingStats = 0;
            // The fast dump rate applies when a single runner remains, the normal rate otherwise.
            int dumpStatsRate = liveRunners == 1 ? CommonConstants.TIMEOUT_DUMP_FAST_STATS : CommonConstants.TIMEOUT_DUMP_STATS;
            while (liveRunners != 0) {
                // Sleeps in shorter steps once the run is stopped or only one runner is left, so
                // the end of the wait is noticed sooner.
                int sleepTime = context.isStopped() || liveRunners == 1 ? CommonConstants.TIMEOUT_WAIT_FAST_STEPS : CommonConstants.TIMEOUT_WAIT_STEPS;
                
                // Once the accumulated sleep reaches the current dump rate, the counter resets,
                // the updater's interval is set to that rate, and the rate is recomputed from how
                // many runners are still live.
                if (sleptWithoutDumpingStats >= dumpStatsRate) {
                    sleptWithoutDumpingStats = 0;
                    progressUpdater.setUpdateInterval(dumpStatsRate);
                    dumpStatsRate = liveRunners == 1 ? CommonConstants.TIMEOUT_DUMP_FAST_STATS : CommonConstants.TIMEOUT_DUMP_STATS;
                }
                try {
                    Thread.sleep(sleepTime);
                    sleptWithoutDumpingStats += sleepTime;
                } catch (InterruptedException ignore) {
                    break;
                }
            }
        }


        // Uses the execution's own test flag. Cleanup runs after the wait ends, whatever the
        // loop's outcome was.
        if (jobExecution.isTestSiteRecovery()) {
            cleanupTestRun(context);
        }

        // Stopped maps to stopped. A finished recovery or a success maps to succeeded. Every other
        // outcome becomes failed, carrying the response's reason.
        if (runSiteRecoveryActionResponse.isStopped()) {
            return RunJobActionResponse.stopped();
        } else if (runSiteRecoveryActionResponse.isSiteRecoveryFinished() || runSiteRecoveryActionResponse.isSucceeded()) {
            return RunJobActionResponse.succeeded();
        } else if (runSiteRecoveryActionResponse.isSiteRecoveryFailed()) {
            return RunJobActionResponse.failed(runSiteRecoveryActionResponse.getReason());
        }
        return RunJobActionResponse.failed(runSiteRecoveryActionResponse.getReason());
    }

    /**
     * Undoes a test run in a fixed order: repository attach state, then VM state, then source
     * object state, then destroying the VMs and isolated networks listed for removal, and finally
     * the real-time replication follow-up. Each of the five local helpers catches errors per item,
     * so one bad entry does not stop the rest from being reverted.
     */
    private void cleanupTestRun(JobRunContext jobRunContext) {
        alerter.l7info("services.jobrunner.job.action.site.recovery.test.cleanup.start");

        SiteRecoveryTestCleanupInfo siteRecoveryTestCleanupInfo = jobRunContext.getSiteRecoveryTestCleanupInfo();

        // Reads every map recorded during the run up front. Each helper only acts on the keys
        // present in its own maps.
        Set<String> allVmVid = siteRecoveryTestCleanupInfo.getAllVmVid();
        Map<String, Boolean> vmVidTargetPowerStateMap = siteRecoveryTestCleanupInfo.getVmVidTargetPowerStateMap();
        Map<String, VirtualMachine.REPLICATION_STATE> vmVidTargetReplicationStateMap = siteRecoveryTestCleanupInfo.getVmVidTargetReplicationStateMap();
        Map<String, String> vmVidProtectiveSnapshotMap = siteRecoveryTestCleanupInfo.getVmVidProtectiveSnapshotMap();

        Set<String> allSourceObjectVid = siteRecoveryTestCleanupInfo.getAllSourceObjectVid();
        Map<String, byte[]> sourceObjectVidCustomStateMap = siteRecoveryTestCleanupInfo.getSourceObjectVidCustomStateMap();
        Map<String, String> sourceObjectVidTargetVidMap = siteRecoveryTestCleanupInfo.getSourceObjectVidTargetVidMap();

        Map<String, Boolean> brVidTargetAttachStateMap = siteRecoveryTestCleanupInfo.getBrVidTargetAttachStateMap();

        List<String> destroyVmVidList = siteRecoveryTestCleanupInfo.getDestroyVmVidList();
        Map<String, String> hostVidIsolatedNetworkUuidMap = siteRecoveryTestCleanupInfo.getHostVidIsolatedNetworkUuidMap();

        Map<String, Job> rtrJobUpdatedMap = siteRecoveryTestCleanupInfo.getVmVidRtrJobUpdatedMap();
        Map<JobObject, List<String>> rtrJobObjectMap = siteRecoveryTestCleanupInfo.getVmVidRtrJobObjectMap();

        // Repository attach state is restored before VMs and source objects are reverted.
        revertBrAttachState(brVidTargetAttachStateMap);
        revertVmState(allVmVid, vmVidTargetPowerStateMap, vmVidTargetReplicationStateMap, vmVidProtectiveSnapshotMap);
        revertSourceObjectState(allSourceObjectVid, sourceObjectVidCustomStateMap, sourceObjectVidTargetVidMap);
        destroyVms(destroyVmVidList);
        destroyIsolatedNetworks(hostVidIsolatedNetworkUuidMap);
        // The job object map goes to the journal attach and failover cleanup call before the
        // updated job map is handed on.
        realtimeReplicationJobService.attachJournalFilesAndCleanupRtrFailover(rtrJobObjectMap);
        realtimeReplicationJobService.updatedRtrJob(rtrJobUpdatedMap);

        alerter.l7info("services.jobrunner.job.action.site.recovery.test.cleanup.finished");
    }

    /**
     * Each key is a host vid and its value is the uuid of the network to destroy on it. A failure
     * for one host is logged and the loop moves on to the next.
     */
    private void destroyIsolatedNetworks(Map<String, String> hostVidIsolatedNetworkUuidMap) {
        for (String hostVid : hostVidIsolatedNetworkUuidMap.keySet()) {
            try {
                // The host inventory object is resolved first, and its name is used in the start
                // and finish messages.
                Identifiable targetLu = InventoryUtils.getExisting(gr, hostVid);
                String networkUuid = hostVidIsolatedNetworkUuidMap.get(hostVid);
                alerter.l7info("services.jobrunner.job.action.site.recovery.test.cleanup.isolated.network.destroy.start",
                                networkUuid, targetLu.getName());
                hypervisorDiscoveryService.destroyNetwork(targetLu, networkUuid);
                alerter.l7info("services.jobrunner.job.action.site.recovery.test.cleanup.isolated.network.destroy.finished",
                                networkUuid, targetLu.getName());
            } catch (Exception e) {
                alerter.error(e);
            }
        }
    }

    /**
     * VMs that are no longer found are passed over silently. Each one that is found is powered
     * off, destroyed and then reported as a removed volatile object, with errors logged per VM.
     */
    private void destroyVms(List<String> destroyVmVidList) {
        for (String vmVid : destroyVmVidList) {
            try {
                VirtualMachine vm = InventoryUtils.get(gr, vmVid);
                if (vm != null) {
                    alerter.l7info("services.jobrunner.job.action.site.recovery.test.cleanup.vm.destroy.start", vm.getName());
                    // Power is switched off before the destroy request is sent.
                    hypervisorDiscoveryService.changeVmPowerState(new ChangeVmPowerStateRequest(vm, false));
                    hypervisorDiscoveryService.destroyVirtualMachine(new DestroyVirtualMachineRequest(vm));
                    hypervisorDiscoveryService.reportRemovalVirtualMachineVolatileObject(vm);
                    alerter.l7info("services.jobrunner.job.action.site.recovery.test.cleanup.vm.destroy.finished", vm.getName());
                }
            } catch (Exception e) {
                alerter.error(e);
            }
        }
    }

    /**
     * Writes back the saved custom state and target vid only when the source object's key is in
     * the matching map. An object listed in neither map is still saved unchanged.
     */
    private void revertSourceObjectState(Set<String> allSourceObjectVid, Map<String, byte[]> sourceObjectVidCustomStateMap,
                    Map<String, String> sourceObjectVidTargetVidMap) {
        for (String sourceObjectVid : allSourceObjectVid) {
            try {
                alerter.l7info("services.jobrunner.job.action.site.recovery.test.cleanup.source.object.revert.start",
                                sourceObjectVid);
                // Resolved through InventoryUtils.getExisting. An exception raised for one object
                // is logged, and the loop continues with the next.
                SourceObject sourceObject = InventoryUtils.getExisting(gr, sourceObjectVid);
                if (sourceObjectVidCustomStateMap.containsKey(sourceObjectVid)) {
                    sourceObject.setCustomState(sourceObjectVidCustomStateMap.get(sourceObjectVid));
                }
                if (sourceObjectVidTargetVidMap.containsKey(sourceObjectVid)) {
                    sourceObject.setTargetVid(sourceObjectVidTargetVidMap.get(sourceObjectVid));
                }
                gr.save(sourceObject);
                alerter.l7info("services.jobrunner.job.action.site.recovery.test.cleanup.source.object.revert.finished",
                                sourceObjectVid);
            } catch (Exception e) {
                alerter.error(e);
            }
        }

    }

    /**
     * For each VM with a recorded protective snapshot: power it off if on, revert to the snapshot,
     * destroy it and report its removal, then power back on only when no target power state is
     * recorded. Replication state and power state are restored afterward, in that order, when they
     * were recorded.
     */
    private void revertVmState(Set<String> allVmVid, Map<String, Boolean> vmVidTargetPowerStateMap,
                    Map<String, VirtualMachine.REPLICATION_STATE> vmVidTargetReplicationStateMap, Map<String, String> vmVidProtectiveSnapshotMap) {
        for (String vmVid : allVmVid) {
            try {
                VirtualMachine vm = InventoryUtils.getExisting(gr, vmVid);
                alerter.l7info("services.jobrunner.job.action.site.recovery.test.cleanup.vm.revert.start", vm.getName());

                if (vmVidProtectiveSnapshotMap.containsKey(vmVid)) {
                    String protectiveSnapshot = vmVidProtectiveSnapshotMap.get(vmVid);
                    alerter.l7info("services.jobrunner.job.action.site.recovery.test.cleanup.vm.revert.snapshot", vm.getName(),
                                    protectiveSnapshot);

                    // The power state is captured before the revert, because the revert and the
                    // power-off change it.
                    boolean isPowerOn = vm.getPowerState() == VmSummaryProvider.POWER_STATE.ON;
                    if (isPowerOn) {
                        hypervisorDiscoveryService.changeVmPowerState(new ChangeVmPowerStateRequest(vm, false));
                    }
                    hypervisorDiscoveryService.doSnapshotAction(
                                    new DoVmSnapshotActionRequest(DoVmSnapshotActionRequest.SNAPSHOT_ACTION.REVERT, vm, protectiveSnapshot));
                    hypervisorDiscoveryService.doSnapshotAction(
                                    new DoVmSnapshotActionRequest(DoVmSnapshotActionRequest.SNAPSHOT_ACTION.DESTROY, vm, protectiveSnapshot));
                    hypervisorDiscoveryService.doSnapshotAction(
                                    new DoVmSnapshotActionRequest(DoVmSnapshotActionRequest.SNAPSHOT_ACTION.REPORT_VOLATILE_OBJECT_REMOVAL, vm, protectiveSnapshot));
                    // Example: a VM that was on, with a snapshot and no power entry, goes off,
                    // revert, destroy, report, on. With a power entry, the last step is left to
                    // the power-state block below.
                    if (isPowerOn && !vmVidTargetPowerStateMap.containsKey(vmVid)) {
                        hypervisorDiscoveryService.changeVmPowerState(new ChangeVmPowerStateRequest(vm, true));
                    }
                }
                if (vmVidTargetReplicationStateMap.containsKey(vmVid)) {
                    alerter.l7info("services.jobrunner.job.action.site.recovery.test.cleanup.vm.revert.replication.state", vm.getName(),
                                    vmVidTargetReplicationStateMap.get(vmVid));
                    // Replication state is stored through a save, not through a hypervisor call.
                    vm.setReplicationState(vmVidTargetReplicationStateMap.get(vmVid));
                    gr.save(vm);
                }
                if (vmVidTargetPowerStateMap.containsKey(vmVid)) {
                    Boolean powerOn = vmVidTargetPowerStateMap.get(vmVid);
                    alerter.l7info("services.jobrunner.job.action.site.recovery.test.cleanup.vm.revert.power.state", vm.getName(),
                                    powerOn ? VmSummaryProvider.POWER_STATE.ON : VmSummaryProvider.POWER_STATE.OFF);
                    // Example: an entry of false sends a power-off request and logs OFF; true
                    // sends power-on and logs ON.
                    hypervisorDiscoveryService.changeVmPowerState(new ChangeVmPowerStateRequest(vm, powerOn));
                }
                alerter.l7info("services.jobrunner.job.action.site.recovery.test.cleanup.vm.revert.finished", vm.getName());
            } catch (Exception e) {
                alerter.error(e);
            }
        }
    }

    /**
     * A value of true means re-attach and false means detach. Both requests carry the SYSTEM
     * initiator and the async flag, and a failure for one repository is logged before moving on.
     */
    private void revertBrAttachState(Map<String, Boolean> brVidTargetAttachStateMap) {
        for (String brVid : brVidTargetAttachStateMap.keySet()) {
            Boolean attach = brVidTargetAttachStateMap.get(brVid);
            try {
                BackupRepository br = InventoryUtils.getExisting(gr, brVid);
                if (attach) {
                    alerter.l7info("services.jobrunner.job.action.site.recovery.test.cleanup.br.attach", br.getName());
                    AttachBackupRepositoryRequest attachRequest = (AttachBackupRepositoryRequest) new AttachBackupRepositoryRequest()
                                    .setBr(br).setInitiator(AbstractRequest.INITIATOR.SYSTEM);
                    attachRequest.setAsync(true);
                    backupService.attach(attachRequest);
                } else {
                    alerter.l7info("services.jobrunner.job.action.site.recovery.test.cleanup.br.detach", br.getName());
                    // Detach is sent with the AUTO reason, set together with the repository, the
                    // async flag and the initiator.
                    DetachBackupRepositoryRequest detachRequest = (DetachBackupRepositoryRequest) new DetachBackupRepositoryRequest()
                                    .setDetachReason(StateInfo.DETACH_REASON.AUTO).setBr(br).setAsync(true)
                                    .setInitiator(AbstractRequest.INITIATOR.SYSTEM);
                    backupService.detach(detachRequest);
                }
            } catch (Exception e) {
                alerter.error(e);
            }
        }
    }

    /**
     * A succeeded response always continues. A failed one continues only when the action's error
     * mode is CONTINUE; for example, a failure under any other mode returns false and ends the
     * loop.
     */
    private boolean shouldContinueNextAction(RunSiteRecoveryActionResponse runSiteRecoveryActionResponse,
                    SiteRecoveryAction siteRecoveryAction) {
        return runSiteRecoveryActionResponse.isSucceeded() ||
                        siteRecoveryAction.getErrorHandlingMode().equals(SiteRecoveryAction.ERROR_HANDLING_MODE.CONTINUE);
    }

    /**
     * Takes an exclusive RUN lock on the action, writes a RUNNING execution record, and then runs
     * the action on a new thread or inline. The lock is released if setup fails, in the worker's
     * finally block, or after the inline run. Any throwable is logged and returned as a failed
     * response, so the loop can apply the action's error-handling mode.
     */
    private RunSiteRecoveryActionResponse runSiteRecoveryAction(JobRunContext context, JobExecution jobExecution,
                    SiteRecoveryAction siteRecoveryAction, StopListener stopListener) {
        try {
            // Each run action is locked with the shared owner and the RUN reason.
            LockResult lock = lockService.lock(LockRequest.exclusive(siteRecoveryAction, DEFAULT_LOCK_OWNER, true, LockingConstants.LOCK_REASON.RUN));
            if (lock.notGranted()) {
                // The first reason in the lock status is turned into localized text, or the n/a
                // text if there are no reasons. The action then fails without an execution record.
                Collection<LockingConstants.LOCK_REASON> lockReasons = lockService.getLockedStatus(siteRecoveryAction).getLockReasons();
                String lockReason = Lang.get(!lockReasons.isEmpty() ? "common.lock.reason.activity." + lockReasons.iterator().next().getValue() :
                                "common.na");
                return RunSiteRecoveryActionResponse.failed(
                                Lang.get("services.jobrunner.job.action.site.recovery.action.cannot.lock", lockReason));
            }
            boolean runAsync;
            SiteRecoveryActionExecution siteRecoveryActionExecution;
            // On failure here the lock is released before rethrowing, so a failed record creation
            // does not leave the action locked. The outer catch turns the throwable into a failed
            // response.
            try {
                runAsync = RunSiteRecoveryActionUtils.shouldRunAsync(siteRecoveryAction);
                siteRecoveryActionExecution =
                                siteRecoveryActionExecutionService.create(jobExecution, siteRecoveryAction, SiteRecoveryActionExecution.STATE.RUNNING);
            } catch (Throwable t) {
                lockService.unlock(lock);
                throw t;
            }

            RunSiteRecoveryActionResponse response;
            if (runAsync) {
                // The job, account and parent job info are read on the loop thread. The worker
                // applies them to its own alerter context and resets that context on exit.
                Job job = context.getJob();
                BasicAccountInfo accountInfo = context.getAccountInfo();
                EventJobInfo parentJobInfo = alerter.getJobInfo();
                // runAsNoException runs the body under the run's account info.
                Runnable runnable = () -> runAsService.runAsNoException(() -> {
                    try {
                        alerter.setJobInfo(parentJobInfo);
                        alerter.setLogPrefix(Options.prefixedBy(job, siteRecoveryAction));

                        alerter.l7info("services.jobrunner.job.action.site.recovery.action.starting");
                        runSiteRecoveryActionSync(context, siteRecoveryActionExecution, siteRecoveryAction, stopListener);
                    } catch (Throwable t) {
                        alerter.error(t);
                    } finally {
                        // The decrement sits in finally so it happens even when the action throws.
                        // That keeps the wait loop in runSiteRecoveryActions from waiting on a
                        // runner that has already ended.
                        synchronized (LOCK) {
                            liveRunners--;
                        }
                        alerter.resetLogPrefix();
                        alerter.resetJobInfo();
                        lockService.unlock(lock);
                    }
                }, accountInfo);

                String actionNameWithPosition = SiteRecoveryActionUtils.getActionNameWithPosition(siteRecoveryAction);
                alerter.l7info("services.jobrunner.job.action.site.recovery.action.preparing", actionNameWithPosition);
                // The thread name is localized text built from the job name cut to 30 characters,
                // the job id, and the action name with position cut to 20.
                Thread t = new Thread(runnable);
                t.setName(Lang.get("services.jobrunner.job.action.site.recovery.action.thread.name",
                                StringUtils.left(job.getName(), 30), job.getId(),
                                StringUtils.left(actionNameWithPosition, 20)));
                // Counted before start. If the increment came after start, the worker could finish
                // and decrement first, and the wait loop could see zero while an action was still
                // pending.
                synchronized (LOCK) {
                    liveRunners++;
                }
                t.start();
                // Returned as succeeded as soon as the thread is started. The worker reports its
                // real outcome only through events and logs.
                response = RunSiteRecoveryActionResponse.succeeded();
            } else {
                try {
                    response = runSiteRecoveryActionSync(context, siteRecoveryActionExecution, siteRecoveryAction, stopListener);
                } finally {
                    // The inline path releases the lock whether the action returns or throws.
                    lockService.unlock(lock);
                }
            }
            return response;
        } catch (Throwable t) {
            alerter.error(t);
            return RunSiteRecoveryActionResponse.failed(t);
        }
    }

    /**
     * Runs one action on the current thread, which is either the loop thread or a worker. It
     * raises a started event, loads details, builds the request, dispatches by type, and then
     * raises a succeeded, stopped or failed event with the whole seconds spent. An exception from
     * the strategy propagates to the caller without an end event.
     */
    private RunSiteRecoveryActionResponse runSiteRecoveryActionSync(JobRunContext context,
                    SiteRecoveryActionExecution siteRecoveryActionExecution, SiteRecoveryAction siteRecoveryAction,
                    StopListener stopListener) throws Exception {
        DateTime runStartTime = DatetimeUtils.getCurrentDatetime();
        alerter.alarmInfo(EventConstants.SOURCE.JOB_EXECUTION, new SiteRecoveryActionProcessingStartedEvent(context.getJob(), siteRecoveryAction));

        // The request carries the action with its details loaded, while the events use the action
        // object passed in.
        SiteRecoveryAction siteRecoveryActionWithDetails = siteRecoveryActionService.getWithDetails(siteRecoveryAction);
        RunSiteRecoveryActionRequest request = new RunSiteRecoveryActionRequest().setJobRunContext(context)
                        .setStopListener(stopListener).setProgressCalculator(progressCalculator)
                        .setSiteRecoveryActionExecution(siteRecoveryActionExecution)
                        .setSiteRecoveryActionWithDetails(siteRecoveryActionWithDetails)
                        .setActionRunContext(new RunSiteRecoveryActionContext());

        AbstractRunSiteRecoveryAction runSiteRecoveryAction = getRunSiteRecoveryActionStrategy(siteRecoveryAction);
        alerter.l7info("services.jobrunner.job.action.site.recovery.action.starting.dump",
                        siteRecoveryActionWithDetails.toString(), siteRecoveryActionWithDetails.getDetails().toString());

        RunSiteRecoveryActionResponse response = runSiteRecoveryAction.run(request);

        // Joda's secondsBetween truncates to whole seconds; for example, 59.9 seconds is reported
        // as 59.
        int secondSpent = Seconds.secondsBetween(runStartTime, DatetimeUtils.getCurrentDatetime()).getSeconds();

        BasicEvent event;
        // Both a finished recovery and a failed recovery count as processed successfully for this
        // event. Only a stop or any other failure gets a different event.
        if (response.isSucceeded() || response.isSiteRecoveryFinished() || response.isSiteRecoveryFailed()) {
            event = new SiteRecoveryActionProcessingSucceededEvent(context.getJob(), siteRecoveryAction, secondSpent);
        } else if (response.isStopped()) {
            event = new SiteRecoveryActionProcessingStoppedEvent(context.getJob(), siteRecoveryAction, secondSpent);
        } else {
            if (response.getEvent() != null) {
                // If the response carries a detailed error event, it is raised as an error before
                // the generic failed event.
                alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, response.getEvent());
            }
            event = new SiteRecoveryActionProcessingFailedEvent(context.getJob(), siteRecoveryAction, response.getReason(),
                            secondSpent);
        }
        alerter.alarmInfo(EventConstants.SOURCE.JOB_EXECUTION, event);

        return response;
    }

    /**
     * Failover and failback types share one bean. An unknown type throws
     * FeatureNotSupportedException: inline, runSiteRecoveryAction turns it into a failed response,
     * while on a worker thread it is only logged.
     */
    private AbstractRunSiteRecoveryAction getRunSiteRecoveryActionStrategy(SiteRecoveryAction siteRecoveryAction) {
        switch (siteRecoveryAction.getType()) {
            case WAIT:
                return runSiteRecoveryWaitAction;
            case RUN_JOB:
                return runSiteRecoveryRunJobsAction;
            case STOP_JOB:
                return runSiteRecoveryStopJobsAction;
            case ATTACH_REPOSITORY:
                return runSiteRecoveryAttachRepoAction;
            case DETACH_REPOSITORY:
                return runSiteRecoveryDetachRepoAction;
            case SEND_EMAIL:
                return runSiteRecoverySendEmailAction;
            case VMWARE_START_VM:
            case HYPERV_START_VM:
            case AWS_START_INSTANCE:
                return runSiteRecoveryStartVmAction;
            case VMWARE_STOP_VM:
            case HYPERV_STOP_VM:
            case AWS_STOP_INSTANCE:
                return runSiteRecoveryStopVmAction;
            case CHECK_CONDITION:
                return runSiteRecoveryCheckConditionAction;
            case RUN_SCRIPT:
                return runSiteRecoveryRunScriptAction;
            case AWS_FAILOVER:
            case VMWARE_FAILOVER:
            case HYPERV_FAILOVER:
                return runSiteRecoveryAction;
            case AWS_FAILBACK:
            case VMWARE_FAILBACK:
            case HYPERV_FAILBACK:
                return runSiteRecoveryAction;
            case VMWARE_REAL_TIME_FAILOVER:
                return runSiteRecoveryRealtimeAction;

            default:
                throw new FeatureNotSupportedException(
                                "Unsupported run site recovery action: " + siteRecoveryAction.getType());
        }
    }

    /**
     * Writes a SKIPPED execution record, then passes the action with its details to a
     * type-specific skip strategy if one exists. Errors are logged and swallowed, so skipping
     * never ends the loop.
     */
    private void skipSiteRecoveryAction(JobExecution jobExecution, SiteRecoveryAction siteRecoveryAction) {
        try {
            SiteRecoveryActionExecution siteRecoveryActionExecution =
                            siteRecoveryActionExecutionService.create(jobExecution, siteRecoveryAction, SiteRecoveryActionExecution.STATE.SKIPPED);
            AbstractSkipSiteRecoveryActionItems skipSiteRecoveryActionItems = getSkipSiteRecoveryActionItemsStrategy(siteRecoveryAction);
            // For types without a skip strategy, the SKIPPED execution record is the only effect.
            if (skipSiteRecoveryActionItems != null) {
                SiteRecoveryAction siteRecoveryActionWithDetails = siteRecoveryActionService.getWithDetails(siteRecoveryAction);
                SkipSiteRecoveryActionItemsRequest request = new SkipSiteRecoveryActionItemsRequest().setSiteRecoveryActionExecution(siteRecoveryActionExecution)
                                .setSiteRecoveryActionWithDetails(siteRecoveryActionWithDetails);
                skipSiteRecoveryActionItems.run(request);
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Every type without a case here returns null, for example WAIT, SEND_EMAIL, CHECK_CONDITION,
     * RUN_SCRIPT and real-time failover.
     */
    private AbstractSkipSiteRecoveryActionItems getSkipSiteRecoveryActionItemsStrategy(SiteRecoveryAction siteRecoveryAction) {
        switch (siteRecoveryAction.getType()) {
            case RUN_JOB:
            case STOP_JOB:
                return skipSiteRecoveryRunStopJobsActionItems;
            case ATTACH_REPOSITORY:
            case DETACH_REPOSITORY:
                return skipSiteRecoveryAttachDetachRepoActionItems;
            case VMWARE_START_VM:
            case HYPERV_START_VM:
            case AWS_START_INSTANCE:
            case VMWARE_STOP_VM:
            case HYPERV_STOP_VM:
            case AWS_STOP_INSTANCE:
                return skipSiteRecoveryStartStopVmActionItems;
            case AWS_FAILOVER:
            case VMWARE_FAILOVER:
            case HYPERV_FAILOVER:
                return skipSiteRecoveryFailoverActionItems;
            case AWS_FAILBACK:
            case VMWARE_FAILBACK:
            case HYPERV_FAILBACK:
                return skipSiteRecoveryFailbackActionItems;
            default:
                break;
        }
        return null;
    }

    /**
     * The post-run phase does no work and always reports success.
     */
    @Override
    public RunJobActionResponse postRun(RunJobActionRequest request) {
        return RunJobActionResponse.succeeded();
    }

    /**
     * Fixed weight of 1 for the post-run phase, the same for every context.
     */
    @Override
    public int getPostRunWeight(JobRunContext jobRunContext) {
        return 1;
    }

}
