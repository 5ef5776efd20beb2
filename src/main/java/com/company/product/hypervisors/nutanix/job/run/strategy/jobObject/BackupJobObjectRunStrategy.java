/*
 * Defines the per-VM action sequence for Nutanix backup jobs. At startup it registers itself with
 * the job runner for the BACKUP type and the Nutanix hypervisor. When asked for RUN actions, it
 * builds the main-run list in a fixed order: repository choice, locking and preconditions,
 * differential mode, transporter choice, snapshot cleanup, data copy, log truncation and savepoint
 * policy. It also builds a post-run list. Three action instances appear in both lists, so state
 * they gather during the main run is there for their post-run step.
 */
package com.company.product.hypervisors.nutanix.job.run.strategy.jobObject;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.GetJobObjectActionsResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Component;

@Component(value = "NutanixBackupJobObjectRunStrategy")

public class BackupJobObjectRunStrategy extends AbstractJobObjectRunStrategy {
    /**
     * Registers the bean the factory holds under beanName rather than this, for the BACKUP type on
     * Nutanix only.
     */
    @PostConstruct
    private void init() {
        jobRunnerService.register(Job.TYPE.BACKUP, CommonConstants.HvType.NUTANIX,
                (JobObjectRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetJobObjectActionsResponse getJobObjectActions(JobObjectRunStrategy.ACTION_TYPE actionType, SourceObject sourceObject, JobRunContext jobRunContext) {
        // Only RUN is built; any other action type throws FeatureNotSupportedException instead of
        // returning an empty response.
        if (actionType != JobObjectRunStrategy.ACTION_TYPE.RUN) {
            throw new FeatureNotSupportedException("unsupported action: " + actionType);
        }

        EventConstants.ACTIVITY activity = EventConstants.ACTIVITY.BACKUP;

        // These three actions are created once and kept in variables because the same instances
        // are placed in both the main and the post lists.
        JobObjectAction selectAndLockTransportersAction = create(activity, "NutanixSelectAndLockTransporters");
        JobObjectAction dataCopyAction = create(activity, "NutanixBackupDataCopy");
        SupportsMainJoRun backupLockResourcesAction = (SupportsMainJoRun) create(activity, "BackupLockResources");

        JobObjectAction selectTargetRepositoryAction = create(activity, "SelectTargetBackupRepository");

        // The actions are kept in the listed order: the target repository is chosen first, the
        // resources are locked between the two precondition checks and refreshed after, and the
        // differential mode is chosen before transporters are selected and data is copied.
        List<SupportsMainJoRun> runActions = CollectionUtils.arlm(
                (SupportsMainJoRun) selectTargetRepositoryAction,
                (SupportsMainJoRun) create(activity, "BackupEnforcePreconditionsBeforeLock"),
                backupLockResourcesAction,
                (SupportsMainJoRun) create(activity, "RefreshJobObjectResources"),
                (SupportsMainJoRun) create(activity, "NutanixBackupEnforcePreconditionsAfterLock"),
                (SupportsMainJoRun) create(activity, "NutanixSelectDifferentialMode"),
                (SupportsMainJoRun) selectAndLockTransportersAction,
                (SupportsMainJoRun) create(activity, "AllocateBandwidth"),
                (SupportsMainJoRun) create(activity, "NutanixRemoveSourceVmTemporarySnapshots"),
                (SupportsMainJoRun) create(activity, "PrepareSourceVm"),
                (SupportsMainJoRun) create(activity, "PreTruncateExchangeLogs"),
                (SupportsMainJoRun) create(activity, "SelectBackupMode"),
                (SupportsMainJoRun) dataCopyAction,
                (SupportsMainJoRun) create( EventConstants.ACTIVITY.EXCHANGE_LOG_TRUNCATION,"TruncateExchangeLogs"),
                (SupportsMainJoRun) create( EventConstants.ACTIVITY.SQL_LOG_TRUNCATION,"TruncateSqlLogs"),
                (SupportsMainJoRun) create(activity, "ApplySavepointPolicyToTargetObject")
        );

        // The post list repeats the transporter, repository and data copy instances from the main
        // list, cast to SupportsPostJoRun. These three classes must therefore implement both
        // interfaces, or the cast fails at runtime.
        return new GetJobObjectActionsResponse(
                runActions,
                CollectionUtils.arl((SupportsPostJoRun) selectAndLockTransportersAction,
                        (SupportsPostJoRun) selectTargetRepositoryAction,
                        (SupportsPostJoRun) dataCopyAction)
        );
    }

}
