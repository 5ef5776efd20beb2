/*
 * Applies the job's savepoint retention rules to the target objects of a backup or replication
 * run, as a step of the main job object run. run checks the job type and the stop flag, skips
 * child job objects, and calls applyPolicy for parent objects, which then covers the parent and
 * each of its children. applyPolicy only logs its own failures, so once run reaches it, run
 * reports success.
 */
package com.company.product.hypervisors.vcloud.job.run.action.jobObject;

import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.ChildJobObject;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.call.ApplySavepointPolicyRequest;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(ApplySavepointPolicyToTargetObject.BEAN_NAME)
@Scope("prototype")
public class ApplySavepointPolicyToTargetObject extends AbstractJobObjectAction implements SupportsMainJoRun {

    /**
     * Spring bean name. Prototype scope gives each lookup its own instance.
     */
    public static final String BEAN_NAME = "VcloudApplySavepointPolicyToTargetObject";
    @Autowired
    private SavepointService savepointService;
    @Autowired
    private JobService jobService;


    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP,
            Job.TYPE.REPLICATION);


    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {

        try {

            JobObjectRunContext jobObjectRunContext = request.getContext();

            Job job = jobObjectRunContext.getJob();
            // Job types other than BACKUP and REPLICATION throw here, and the catch below turns
            // that into a failed response.
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            // A stopped run skips retention entirely and logs why.
            if (isStopped()) {
                alerter.l7info("services.jobrunner.jo.action.vm.sp.check.skip.stop");
                return RunJobObjectActionResponse.skipped();
            }

            SourceObject sourceObject = jobObjectRunContext.getSourceObject();
            // Children are skipped because applyPolicy on their parent already walks every child.
            if (sourceObject instanceof ChildJobObject) {
                return RunJobObjectActionResponse.skipped();
            }

            applyPolicy(request);
            return RunJobObjectActionResponse.succeeded();

        } catch (Exception e) {
            return RunJobObjectActionResponse.failed(e);
        }
    }

    /**
     * Rejects retention modes other than RULESET, while null is accepted. It then sends one policy
     * request per source object that has a target vid, children first and the parent last, and
     * reports the retention change only if every request completed. Exceptions are logged, not
     * rethrown.
     */
    private void applyPolicy(final RunJobObjectActionRequest request) {

        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            SourceObject parentSourceObject = gr.reattach(jobObjectRunContext.getSourceObject());

            final Job job = gr.reattach(jobObjectRunContext.getJob());
            JobOptions jobOptions = job.getJobOptions();

            final JobOptions.SAVEPOINT_RETENTION_MODE savepointRetentionMode = jobOptions.getSavepointRetentionMode();
            if (savepointRetentionMode != null && !JobOptions.SAVEPOINT_RETENTION_MODE.RULESET.equals(savepointRetentionMode)) {
                throw new FeatureNotSupportedException(Lang.get("services.jobrunner.jo.action.sp.retention.not.supported", savepointRetentionMode));
            }

            List<SourceObject> sourceObjects = new ArrayList<>();
            sourceObjects.addAll(jobService.getChildrenFromParentSourceObject(parentSourceObject));
            sourceObjects.add(parentSourceObject);

            for (final SourceObject sourceObject : sourceObjects) {
                if (sourceObject.getTargetVid() != null) {
                    // The options are read from a job reattached inside the read closure rather
                    // than from the outer job instance. Each request pairs them with the target
                    // vid of the current source object.
                    ApplySavepointPolicyRequest applyRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
                        @Override
                        public <T> T execute() throws Exception {
                            Job localJob = gr.reattach(job);
                            JobOptions localJobOptions = localJob.getJobOptions();
                            return (T) new ApplySavepointPolicyRequest()
                                    .setMaxSavepointCount(localJobOptions.getMaxSavepointCount())
                                    .setKeepDayCount(localJobOptions.getKeepDayCount())
                                    .setKeepMonthCount(localJobOptions.getKeepMonthCount())
                                    .setKeepWeekCount(localJobOptions.getKeepWeekCount())
                                    .setKeepYearCount(localJobOptions.getKeepYearCount())
                                    .setKeepImmutableSavepointCount(localJobOptions.getKeepImmutableCount())
                                    .setTargetObjectVid(sourceObject.getTargetVid())
                                    .setTargetTimezoneId(localJob.resolveTimezone());
                        }
                    });
                    savepointService.applySavepointPolicy(applyRequest);
                }
            }

            request.getJobObjectRunListener().reportChangeApplied(JobRunStatistics.JOB_CHANGE_TYPE.SAVEPOINT_RETENTION);
        } catch (Throwable t) {
            alerter.error(t);
        }

    }

    /**
     * Start and finish both map to the same retention step, whatever the run counter or job type.
     */
    @Override
    public LogicalStep.STEP getStartLogicalStep(int mainRunCounter, Job.TYPE jobType) {
        return LogicalStep.STEP.APPLY_RETENTION_POLICY;
    }

    @Override
    public LogicalStep.STEP getFinishLogicalStep(Job.TYPE jobType) {
        return LogicalStep.STEP.APPLY_RETENTION_POLICY;

    }

}
