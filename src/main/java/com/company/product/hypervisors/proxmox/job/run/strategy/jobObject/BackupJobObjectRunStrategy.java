/*
 * Builds the per-object action lists for Proxmox backup jobs. It registers itself at startup for
 * the backup job type on Proxmox. It accepts only the RUN action type. For each source object it
 * returns a main list covering repository selection, locking, preconditions, snapshot cleanup,
 * data copy, log truncation, savepoint policy and then VM verification. A second list holds three
 * of the same action objects again.
 */
package com.company.product.hypervisors.proxmox.job.run.strategy.jobObject;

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
import com.company.product.utils.CollectionUtils;

import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Component;

@Component("ProxmoxBackupJobObjectRunStrategy")
public class BackupJobObjectRunStrategy extends AbstractJobObjectRunStrategy {

    @PostConstruct
    private void init() {
        // Registers the bean fetched by beanName, not this, for the backup job type on Proxmox.
        jobRunnerService.register(Job.TYPE.BACKUP, CommonConstants.HvType.PROXMOX, (JobObjectRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public synchronized GetJobObjectActionsResponse getJobObjectActions(ACTION_TYPE actionType, SourceObject sourceObject, JobRunContext context) {

        // Any action type other than RUN is rejected with FeatureNotSupportedException, so nothing
        // is built for it.
        if (actionType != ACTION_TYPE.RUN) {
            throw new FeatureNotSupportedException("unsupported action: " + actionType);
        }
        EventConstants.ACTIVITY type = EventConstants.ACTIVITY.BACKUP;

        // These four are held in variables because the transporter, repository and data copy
        // actions go into both lists; backupLockResources is kept only in the main list.
        JobObjectAction selectAndLockTransporters = create(type, "ProxmoxSelectAndLockTransporters");
        JobObjectAction backupDataCopy = create(type, "ProxmoxBackupDataCopy");
        SupportsMainJoRun backupLockResources = create(type, "BackupLockResources");
        JobObjectAction selectTargetRepository = create(type, "SelectTargetBackupRepository");

        // The list from arlm must accept the three add calls below. Most entries use the BACKUP
        // activity, but the Exchange and SQL log truncation steps carry their own activity types.
        List<SupportsMainJoRun> runActions = CollectionUtils.arlm(
                (SupportsMainJoRun) selectTargetRepository,
                create(type, "BackupEnforcePreconditionsBeforeLock"),
                backupLockResources,
                create(type, "RefreshJobObjectResources"), 
                create(type, "ProxmoxBackupEnforcePreconditionsAfterLock"),
                create(type, "ProxmoxSelectDifferentialMode"),
                (SupportsMainJoRun) selectAndLockTransporters,
                create(type, "AllocateBandwidth"),
                create(type, "ProxmoxRemoveSourceVmTemporarySnapshots"),
                create(type, "PrepareSourceVm"),
                create(type, "PreTruncateExchangeLogs"), 
                create(type, "SelectBackupMode"),
                (SupportsMainJoRun) backupDataCopy,
                create(EventConstants.ACTIVITY.EXCHANGE_LOG_TRUNCATION, "TruncateExchangeLogs"),
                create(EventConstants.ACTIVITY.SQL_LOG_TRUNCATION, "TruncateSqlLogs"), 
                create(type, "ApplySavepointPolicyToTargetObject")
                );
        // The three VM verification steps are appended after every other step, with no check of
        // job options, and carry the VM_VERIFICATION activity.
        EventConstants.ACTIVITY typeVv = EventConstants.ACTIVITY.VM_VERIFICATION;
        runActions.add(create(typeVv, "ProxmoxLockVmVerificationResources"));
        runActions.add(create(typeVv, "ProxmoxVmVerificationDataCopy"));
        runActions.add(create(typeVv, "ProxmoxBackupVmVerification"));
        
        // The second list repeats the transporter, repository and data copy objects already in the
        // main list, in a different order.
        return new GetJobObjectActionsResponse(
                runActions, 
                CollectionUtils.arl(
                        selectAndLockTransporters,
                        selectTargetRepository,
                        backupDataCopy));
    }
}
