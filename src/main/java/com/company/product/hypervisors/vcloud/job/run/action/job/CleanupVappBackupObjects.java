/*
 * Rolls back the partial output of a backup job over vApps: when a vApp or one of its VMs did not
 * succeed, the backup output already written for the succeeded members of that vApp is removed and
 * the vApp's steps are re-marked. postRun validates the job and may skip the run, and runInternal
 * classifies step outcomes by source vid. collectSourcesNeedToCleanup then chooses what to roll
 * back, and cleanupBackupObject removes savepoints or backup objects. Last, updateStepsState runs
 * in a finally block to re-mark steps and raise alarms. Whether a source is a vApp is decided by
 * VcloudJobUtils.isVapp on its source vid.
 */
package com.company.product.hypervisors.vcloud.job.run.action.job;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.job.run.action.jobObject.events.EventJoex132;
import com.company.product.hypervisors.vcloud.job.run.action.jobObject.events.EventJoex133;
import com.company.product.hypervisors.vcloud.util.VcloudJobUtils;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.RemoveBackupObjectRequest;
import com.company.product.services.backup.core.call.RemoveSavepointsRequest;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.JobExecutionStepServiceException;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.ChildJobObject;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(CleanupVappBackupObjects.BEAN_NAME)
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class CleanupVappBackupObjects extends AbstractJobAction implements SupportsPostRun {
    public static final String BEAN_NAME = "CleanupVappBackupObjects";

    @Autowired
    private JobExecutionStepService jobExecutionStepService;
    @Autowired
    private BackupService backupService;
    @Autowired
    private BackupObjectService backupObjectService;
    @Autowired
    private EventRenderingService eventRenderingService;

    /**
     * The set handed to assertSupportedJob in postRun; it holds only BACKUP.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP);

    @Override
    public RunJobActionResponse postRun(RunJobActionRequest request) {
        try {
            JobRunContext jobRunContext = request.getContext();
            Job job = gr.reattach(jobRunContext.getJob());
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            List<? extends SourceObject> sourceObjects = this.jobService.getSourceObjectsIncludeChildren(job);
            // When VcloudJobUtils.areAllSourceObjectsVm returns true the action is skipped before
            // any step is read, so no backup object or step is touched.
            if (VcloudJobUtils.areAllSourceObjectsVm(sourceObjects)) {
                return RunJobActionResponse.skipped();
            }
            return runInternal(jobRunContext, job, sourceObjects);
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.failed(t);
        }
    }

    /**
     * Returns succeeded once the cleanup loop and step update finish; a run with nothing to clean
     * also counts as success, and any throwable is wrapped for postRun.
     */
    private RunJobActionResponse runInternal (
            final JobRunContext jobRunContext,
            final Job job,
            final List<? extends SourceObject> sourceObjects
    ) throws JobRunnerException {
        try {
            JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());
            List<JobExecutionStep> jobExecutionSteps = this.jobExecutionStepService.getByJobExecution(jobExecution);
            List<String> failedSourceVids = new ArrayList<>();
            List<String> succeededSourceVids = new ArrayList<>();
            // examine all sources state after run
            for (JobExecutionStep jobExecutionStep : jobExecutionSteps) {
                // Every non-succeeded state, such as stopped, is treated as failed when choosing
                // what to clean.
                if (jobExecutionStep.isSucceeded()) {
                    succeededSourceVids.add(jobExecutionStep.getSourceVid());
                } else {
                    failedSourceVids.add(jobExecutionStep.getSourceVid());
                }
            }
            // Keyed by source vid, so a VM reached from both its failed vApp and a failed sibling
            // is rolled back once.
            Map<String, SourceObject> sourcesToClean = collectSourcesNeedToCleanup(failedSourceVids, succeededSourceVids, sourceObjects);
            if (sourcesToClean.size() > 0) {
                // first step: cleanup what we succeeded to backup
                try {
                    for (Map.Entry<String, SourceObject> entry : sourcesToClean.entrySet()) {
                        SourceObject so = entry.getValue();
                        // The target vid points at the source's backup object; a null lookup skips
                        // removal, yet the source still counts in updateStepsState.
                        BackupObject backupObject = InventoryUtils.get(gr, so.getTargetVid());
                        if (backupObject != null) {
                            cleanupBackupObject(so, backupObject);
                        }
                    }
                } finally {
                    // In finally so step states and alarms reflect whatever cleanup was done even
                    // if a removal throws; the exception then continues to the catch below.
                    updateStepsState(sourcesToClean, jobExecutionSteps, job);
                }
            }
            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            throw new JobRunnerException(t);
        }
    }

    /**
     * With savepoints [s1, s2] only s2, the last in the list, is removed and the backup object
     * stays. With [s1], an empty list or a null list, the target vid is cleared and saved before
     * the whole object is removed with destroy set to true.
     */
    private void cleanupBackupObject(SourceObject sourceObject, BackupObject backupObject)
            throws BackupObjectServiceException, BackupServiceException {
        List<Savepoint> savepoints = this.backupObjectService.getSavepoints(backupObject);
        if (savepoints != null && savepoints.size() > 1) { // remove only the last savepoint, keeping the backup object
            RemoveSavepointsRequest removeSpRequest = new RemoveSavepointsRequest(
                    BackupObject.REMOVE_ACTION.VAPP_CLEAN_UP
            ).setBo(backupObject
            ).setSpList(CollectionUtils.arl(savepoints.get(savepoints.size() - 1)));
            this.backupService.removeBackupObjectSavepoints(removeSpRequest);
        } else {
            // unlink the backup object from the source object before removing it
            sourceObject.setTargetVid(null);
            gr.save(sourceObject);
            // remove backup object
            RemoveBackupObjectRequest removeBoRequest = new RemoveBackupObjectRequest(
                    BackupObject.REMOVE_ACTION.VAPP_CLEAN_UP
            ).setBo(backupObject).setDestroy(true);
            this.backupService.removeBackupObject(removeBoRequest);
        }
    }

    /**
     * Each cleaned source is mapped to a vApp vid and that vApp's children: a vApp maps to itself,
     * a ChildJobObject to its parent, and other sources are ignored. Then each step whose source
     * vid is a mapped vApp has its succeeded child steps re-marked and may raise an alarm.
     */
    private void updateStepsState(Map<String, SourceObject> sourcesToClean, List<JobExecutionStep> jobExecutionSteps, Job job)
            throws JobExecutionStepServiceException {
        Map<String, List<? extends SourceObject>> sourcesVappToVmsMap = new HashMap<>();
        for (Map.Entry<String, SourceObject> entry : sourcesToClean.entrySet()) {
            SourceObject so = entry.getValue();
            // a vApp source maps to its own children
            if (VcloudJobUtils.isVapp(so.getSourceVid())) {
                // The first entry per vApp vid is kept; a vApp and its VMs resolve to the same
                // key.
                if (!sourcesVappToVmsMap.containsKey(so.getSourceVid())) {
                    sourcesVappToVmsMap.put(so.getSourceVid(), so.getChildren());
                }
            } else if (so instanceof ChildJobObject) {
                // a VM of a vApp: map its parent vApp to the parent's children
                SourceObject parent = ((ChildJobObject) so).getParentJobObject();
                if (!sourcesVappToVmsMap.containsKey(parent.getSourceVid())) {
                    sourcesVappToVmsMap.put(parent.getSourceVid(), parent.getChildren());
                }
            }
        }
        // An empty map means no step changes and no alarm.
        if (sourcesVappToVmsMap.size() > 0) {
            for (JobExecutionStep jobExecutionStep : jobExecutionSteps) {
                if (sourcesVappToVmsMap.containsKey(jobExecutionStep.getSourceVid())) {
                    // A fresh list of at most one succeeded step per child, so adding the vApp
                    // step below affects only this iteration.
                    List<JobExecutionStep> stepsToUpdate = collectChildSucceededSteps(sourcesVappToVmsMap.get(jobExecutionStep.getSourceVid()), jobExecutionSteps);
                    // we are here because we want to update steps for some of vApp
                    if (!jobExecutionStep.isSucceeded() && !jobExecutionStep.isFailed()) {
                        // The vApp step's own state, for example STOPPED, is copied to its
                        // succeeded children; the vApp step itself is not re-marked on this
                        // branch.
                        this.jobExecutionStepService.markStepsByState(stepsToUpdate, jobExecutionStep.getState());
                    } else {
                        // vApp step succeeded or failed: mark it and its succeeded children as failed
                        stepsToUpdate.add(jobExecutionStep);
                        this.jobExecutionStepService.markStepsByState(stepsToUpdate, JobExecutionStep.STATE.FAILED);
                    }
                    // Always true on the other branch because the vApp step was added; here it is
                    // false only when no child had succeeded, and then no alarm is raised.
                    if (stepsToUpdate.size() > 0) {
                        // The step's source vid is loaded as a Vapp to name it in the event.
                        Vapp vApp = InventoryUtils.get(gr, jobExecutionStep.getSourceVid());
                        // The state is read after the marking: FAILED raises the error event
                        // EventJoex133, STOPPED the warning event EventJoex132 with the job name,
                        // and any other state raises nothing.
                        if (jobExecutionStep.getState() == JobExecutionStep.STATE.FAILED) {
                            alerter.alarmError(EventConstants.SOURCE.JOB, new EventJoex133(job,
                                    vApp,
                                    this.eventRenderingService.describe(getActivityType(), job.getHvType(), null)
                            ));
                        } else if (jobExecutionStep.getState() == JobExecutionStep.STATE.STOPPED) {
                            alerter.alarmWarning(EventConstants.SOURCE.JOB, new EventJoex132(job,
                                    vApp,
                                    job.getName(),
                                    this.eventRenderingService.describe(getActivityType(), job.getHvType(), null)
                            ));
                        }
                    }
                }
            }
        }
    }

    /**
     * For each child, adds the first succeeded step sharing its source vid and stops scanning for
     * that child; a null or empty child list yields an empty list.
     */
    private List<JobExecutionStep> collectChildSucceededSteps(List<? extends SourceObject> sourceObjects,
                                                              List<JobExecutionStep> jobExecutionSteps) {
        List<JobExecutionStep> childSucceededSteps = new ArrayList<>();
        if (sourceObjects != null && sourceObjects.size() > 0) {
            for (SourceObject so : sourceObjects) {
                for (JobExecutionStep jobExecutionStep : jobExecutionSteps) {
                    if (jobExecutionStep.getSourceVid().equals(so.getSourceVid()) && jobExecutionStep.isSucceeded()) {
                        childSucceededSteps.add(jobExecutionStep);
                        break;
                    }
                }
            }
        }
        return childSucceededSteps;
    }

    /**
     * A failed vApp adds its succeeded children, and a failed VM that is a ChildJobObject adds its
     * succeeded siblings plus its parent when the parent's step succeeded. Other failed sources
     * and childless vApps add nothing. Example: vApp A succeeds, VM V1 succeeds and VM V2 fails,
     * which gives {V1, A}; updateStepsState then marks V1 and A as FAILED.
     */
    private Map<String, SourceObject> collectSourcesNeedToCleanup(
            List<String> sourceVidsFailed,
            List<String> sourceVidsSucceeded,
            List<? extends SourceObject> sourceObjects
    ) {
        Map<String, SourceObject> cleanupItems = new HashMap<>();
        List<SourceObject> sourceObjectsFailed = new ArrayList<>();
        for (String failedSoVid : sourceVidsFailed) {
            for (SourceObject so : sourceObjects) {
                if (so.getSourceVid().equals(failedSoVid)) {
                    sourceObjectsFailed.add(so);
                    // Only the first source object with a given vid is taken.
                    break;
                }
            }
        }
        // check that we have to run cleanup actions
        if (sourceObjectsFailed.size() > 0) {
            for (SourceObject failedSo : sourceObjectsFailed) {
                if (VcloudJobUtils.isVapp(failedSo.getSourceVid())) {
                    // A failed vApp with a null or empty child list leaves nothing to roll back.
                    if (failedSo.getChildren() != null && failedSo.getChildren().size() > 0) {
                        for (SourceObject childSo : failedSo.getChildren()) {
                            if (sourceVidsSucceeded.contains(childSo.getSourceVid())) {
                                if (!cleanupItems.containsKey(childSo.getSourceVid())) {
                                    cleanupItems.put(childSo.getSourceVid(), childSo);
                                }
                            }
                        }
                    }
                } else {
                    if (failedSo instanceof ChildJobObject) {
                        SourceObject parent = ((ChildJobObject) failedSo).getParentJobObject();
                        for (SourceObject childSo : parent.getChildren()) {
                            if (sourceVidsSucceeded.contains(childSo.getSourceVid())) {
                                if (!cleanupItems.containsKey(childSo.getSourceVid())) {
                                    cleanupItems.put(childSo.getSourceVid(), childSo);
                                }
                            }
                        }
                        // The parent joins the cleanup only when its own step succeeded; a failed
                        // parent is handled by its own vid in the outer loop.
                        if (sourceVidsSucceeded.contains(parent.getSourceVid())) {
                            if (!cleanupItems.containsKey(parent.getSourceVid())) {
                                cleanupItems.put(parent.getSourceVid(), parent);
                            }
                        }
                    }
                }
            }
        }
        return cleanupItems;
    }

    /**
     * The weight comes from a shared constant and does not depend on the run context.
     */
    @Override
    public int getPostRunWeight(JobRunContext jobRunContext) {
        return CommonConstants.CLEANUP_BACKUP_OBJECTS_ACTION_WEIGHT;
    }
}
