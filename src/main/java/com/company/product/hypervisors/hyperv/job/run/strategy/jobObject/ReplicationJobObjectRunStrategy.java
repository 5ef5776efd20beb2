/*
 * Builds the list of steps that a Hyper-V replication runs for one job object, and registers
 * itself with the job runner for replication jobs on Hyper-V. getJobObjectActions accepts only the
 * RUN action and looks up the job object's source in inventory. It then picks one of two step
 * plans: one when the source is a stored backup object, the other for anything else, such as a VM.
 * Both plans return main-run steps plus post-run steps. The transporter selection and data copy
 * instances are shared between the two lists.
 */
package com.company.product.hypervisors.hyperv.job.run.strategy.jobObject;

import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.inventory.core.InventoryUtils;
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

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("HypervReplicationJobObjectRunStrategy")
public class ReplicationJobObjectRunStrategy extends AbstractJobObjectRunStrategy {

    /**
     * Resolver passed to InventoryUtils to find the source object by its vid.
     */
    @Autowired
    protected GenericResolver gr;

    @PostConstruct
    private void init() {
        // Same registration as the backup strategy, but under the replication job type; runs once
        // after injection.
        jobRunnerService.register(Job.TYPE.REPLICATION, CommonConstants.HvType.HYPERV, (JobObjectRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetJobObjectActionsResponse getJobObjectActions(
            JobObjectRunStrategy.ACTION_TYPE actionType, SourceObject sourceObject, JobRunContext context) {

        // Any other action type, null included, ends in FeatureNotSupportedException before
        // inventory is read.
        if (actionType != JobObjectRunStrategy.ACTION_TYPE.RUN) {
            throw new FeatureNotSupportedException("unsupported action: " + actionType);
        }

        Identifiable sourceBo = (Identifiable) InventoryUtils.getExisting(gr, sourceObject.getSourceVid());

        // Anything that is not a BackupObject, a null result included, takes the VM plan.
        return sourceBo instanceof BackupObject
                ? getJobObjectActionsForReplicationFromBackup(context)
                : getJobObjectActionsForReplicationFromVm(context);
    }

    /**
     * Plan for replicating from a VM. It locks and refreshes, checks status and preconditions,
     * then creates target paths and selects the differential mode. Next come transporters and
     * bandwidth, source VM cleanup and preparation, the data copy, original info on the target and
     * log truncation. The savepoint policy comes last, followed by two verification steps.
     */
    private GetJobObjectActionsResponse getJobObjectActionsForReplicationFromVm(JobRunContext context) {

        EventConstants.ACTIVITY activityType = EventConstants.ACTIVITY.REPLICATION;

        JobObjectAction hypervSelectAndLockTransporters
                = create(activityType, "HypervSelectAndLockTransporters");

        JobObjectAction hypervReplicationDataCopy = create(activityType, "HypervReplicationDataCopy");

        SupportsMainJoRun replicationLockResources = (SupportsMainJoRun) create(activityType, "ReplicationLockResources");

        // replicationLockResources is added twice as the same object, at positions 1 and 16 of
        // these 17 entries, so any state it keeps from the first run is still there at the second.
        List<SupportsMainJoRun> runActions = CollectionUtils.arlm(
                replicationLockResources,
                (SupportsMainJoRun) create(activityType, "RefreshJobObjectResources"),
                (SupportsMainJoRun) create(activityType, "ReplicationCheckStatus"),
                (SupportsMainJoRun) create(activityType, "HypervReplicationEnforcePreconditionsAfterLock"),
                (SupportsMainJoRun) create(activityType, "HypervCreateTargetPaths"),
                (SupportsMainJoRun) create(activityType, "HypervSelectDifferentialMode"),
                (SupportsMainJoRun) hypervSelectAndLockTransporters,
                (SupportsMainJoRun) create(activityType, "AllocateBandwidth"),
                (SupportsMainJoRun) create(activityType, "HypervRemoveSourceVmTemporarySnapshots"),
                (SupportsMainJoRun) create(activityType, "PrepareSourceVm"),
                (SupportsMainJoRun) create(activityType, "PreTruncateExchangeLogs"),
                (SupportsMainJoRun) hypervReplicationDataCopy,
                (SupportsMainJoRun) create(activityType, "HypervApplyOriginalInfoToTargetObject"),
                (SupportsMainJoRun) create(EventConstants.ACTIVITY.EXCHANGE_LOG_TRUNCATION, "TruncateExchangeLogs"),
                (SupportsMainJoRun) create(EventConstants.ACTIVITY.SQL_LOG_TRUNCATION, "TruncateSqlLogs"),
                replicationLockResources,
                (SupportsMainJoRun) create(activityType, "ApplySavepointPolicyToTargetObject"));

        EventConstants.ACTIVITY accessVmVerificationType = EventConstants.ACTIVITY.VM_VERIFICATION;

        // Verification here has a lock step and a replication verification step, with no
        // verification data copy; the run list ends with 19 entries.
        runActions.add((SupportsMainJoRun) create(accessVmVerificationType, "HypervLockVmVerificationResources"));
        runActions.add((SupportsMainJoRun) create(accessVmVerificationType, "HypervReplicationVmVerification"));

        // Both entries must also implement SupportsPostJoRun, or the cast throws
        // ClassCastException. Unlike the backup strategy, this list has no repository selection
        // step.
        List<SupportsPostJoRun> postActions = CollectionUtils.arlm(
                (SupportsPostJoRun) hypervSelectAndLockTransporters,
                (SupportsPostJoRun) hypervReplicationDataCopy);

        return new GetJobObjectActionsResponse(runActions, postActions);
    }

    /**
     * Plan for replicating from a stored backup. It adds a precondition check before the lock. It
     * omits several steps of the VM plan: differential mode, snapshot removal, source VM
     * preparation, Exchange pre-truncation, original info and log truncation.
     */
    private GetJobObjectActionsResponse getJobObjectActionsForReplicationFromBackup(JobRunContext context) {

        EventConstants.ACTIVITY activityType = EventConstants.ACTIVITY.REPLICATION;

        JobObjectAction hypervSelectAndLockTransporters
                = create(activityType, "HypervSelectAndLockTransporters");

        JobObjectAction hypervReplicationDataCopy = create(activityType, "HypervReplicationDataCopy");

        SupportsMainJoRun replicationLockResources = (SupportsMainJoRun) create(activityType, "ReplicationLockResources");

        // The lock step again appears twice as one object, at positions 2 and 10 of 11, around the
        // transporter selection, bandwidth and data copy steps.
        List<SupportsMainJoRun> runActions = CollectionUtils.arlm(
                (SupportsMainJoRun) create(activityType, "HypervReplicationEnforcePreconditionsBeforeLock"),
                replicationLockResources,
                (SupportsMainJoRun) create(activityType, "RefreshJobObjectResources"),
                (SupportsMainJoRun) create(activityType, "ReplicationCheckStatus"),
                (SupportsMainJoRun) create(activityType, "HypervReplicationEnforcePreconditionsAfterLock"),
                (SupportsMainJoRun) create(activityType, "HypervCreateTargetPaths"),
                (SupportsMainJoRun) hypervSelectAndLockTransporters,
                (SupportsMainJoRun) create(activityType, "AllocateBandwidth"),
                (SupportsMainJoRun) hypervReplicationDataCopy,
                replicationLockResources,
                (SupportsMainJoRun) create(activityType, "ApplySavepointPolicyToTargetObject"));

        EventConstants.ACTIVITY accessVmVerificationType = EventConstants.ACTIVITY.VM_VERIFICATION;

        // The same two verification steps as the VM plan close the list, giving 13 run entries.
        runActions.add((SupportsMainJoRun) create(accessVmVerificationType, "HypervLockVmVerificationResources"));
        runActions.add((SupportsMainJoRun) create(accessVmVerificationType, "HypervReplicationVmVerification"));

        // Post-run steps match the VM plan: the transporter selection and data copy instances from
        // the run list.
        List<SupportsPostJoRun> postActions = CollectionUtils.arl(
                (SupportsPostJoRun) hypervSelectAndLockTransporters,
                (SupportsPostJoRun) hypervReplicationDataCopy);

        return new GetJobObjectActionsResponse(runActions, postActions);
    }
}
