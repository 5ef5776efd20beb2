/*
 * Supplies the job runner with the per-object actions of an Oracle RMAN backup. At startup the
 * bean registers itself for backup jobs on the ORACLERMAN type. When an object runs,
 * getJobObjectActions creates the actions by bean name into two lists: a main list run in order,
 * and a post list. Only the RUN action type is handled.
 */
package com.company.product.hypervisors.oraclerman.job.run.strategy.jobObject;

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

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Component;

/**
 * Backs up an Oracle database through RMAN on its own host, registered for BACKUP on ORACLERMAN
 * beside OracleRmanBackupJobRunStrategy. RMAN keeps the backups, so there is no target repository
 * to lock and no transporter to select: the object runs its preconditions (INIT) and the data copy
 * (DATA_TRANSFER).
 */
@Component("OracleRmanBackupJobObjectRunStrategy")
public class BackupJobObjectRunStrategy extends AbstractJobObjectRunStrategy {

    @PostConstruct
    private void init() {
        // The instance registered is the one the bean factory returns for beanName.
        jobRunnerService.register(Job.TYPE.BACKUP
                , CommonConstants.HvType.ORACLERMAN
                , (JobObjectRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetJobObjectActionsResponse getJobObjectActions(ACTION_TYPE actionType, SourceObject sourceObject, JobRunContext context) {
        // Any other action type fails at once with FeatureNotSupportedException, so no actions are
        // created for it.
        if (actionType != ACTION_TYPE.RUN) {
            throw new FeatureNotSupportedException("unsupported action: " + actionType);
        }
        EventConstants.ACTIVITY type = EventConstants.ACTIVITY.BACKUP;
        // The data copy runs in both lists on the same instance.
        JobObjectAction backupDataCopy = create(type, "OracleRmanBackupDataCopy");
        // The order of the main list matters: preconditions are enforced before the data copy
        // starts. The post list holds only the data copy, which gets the post-run call after the
        // main run.
        return new GetJobObjectActionsResponse(
                CollectionUtils.arl(
                        (SupportsMainJoRun) create(type, "OracleRmanEnforcePreconditionsAfterLock")
                        , (SupportsMainJoRun) backupDataCopy
                )
                , CollectionUtils.arl(
                        (SupportsPostJoRun) backupDataCopy
                )
        );
    }
}
