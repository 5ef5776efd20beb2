/*
 * Registers itself as the Proxmox handler for replication jobs and builds the per-object action
 * lists for a RUN request. The source object's id is resolved through the inventory, and the
 * result picks one of two plans: replicating from a stored backup or from a source VM. Both plans
 * lock resources, select transporters, allocate bandwidth, copy data, run the same lock action a
 * second time, apply the savepoint policy and then append two VM verification actions. The VM plan
 * also adds differential-mode selection, snapshot removal, original-info and log truncation steps.
 * Other action types are rejected.
 */
package com.company.product.hypervisors.proxmox.job.run.strategy.jobObject;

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

@Component("ProxmoxReplicationJobObjectRunStrategy")
public class ReplicationJobObjectRunStrategy extends AbstractJobObjectRunStrategy {

    /**
     * Resolver passed to InventoryUtils.getExisting to load the object behind the job object's
     * source id.
     */
    @Autowired
    protected GenericResolver gr;

    /**
     * Runs after injection so jobRunnerService and beanFactory are set; the bean fetched by its
     * own name is registered for REPLICATION on Proxmox, cast because getBean returns Object.
     */
    @PostConstruct
    private void init() {
        jobRunnerService.register(Job.TYPE.REPLICATION, CommonConstants.HvType.PROXMOX,
                (JobObjectRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetJobObjectActionsResponse getJobObjectActions(ACTION_TYPE actionType,
                                                           SourceObject sourceObject,
                                                           JobRunContext context) {
        // Checked before any inventory lookup, so an unsupported type fails without touching the
        // source object; the message carries the rejected type.
        if (actionType != ACTION_TYPE.RUN)
            throw new FeatureNotSupportedException("unsupported action: " + actionType);

        // The cast fails with ClassCastException if the lookup returns an object that is not
        // Identifiable.
        Identifiable sourceBo = (Identifiable) InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
        // A BackupObject source selects the backup plan; any other Identifiable, and also a null
        // result because instanceof is false for null, falls through to the VM plan.
        if (sourceBo instanceof BackupObject)
            return getJobObjectActionsForReplicationFromBackup(context);

        return getJobObjectActionsForReplicationFromVm(context);
    }

    /**
     * Actions for replicating from a source VM, followed by the VM verification actions.
     */
    private GetJobObjectActionsResponse getJobObjectActionsForReplicationFromVm(JobRunContext context) {
        // REPLICATION is the activity for most actions here; the log truncation and verification
        // steps use their own activity types.
        final EventConstants.ACTIVITY type = EventConstants.ACTIVITY.REPLICATION;
        // Held in variables because the same instances go into both the main and post lists, so
        // the post phase works on the objects that ran in the main phase.
        final JobObjectAction selectAndLockTransporters = create(type, "ProxmoxSelectAndLockTransporters");
        final JobObjectAction replicationDataCopy = create(type, "ProxmoxReplicationDataCopy");

        // Kept in a variable so the one instance can be listed twice, before the data copy and
        // again after it.
        final SupportsMainJoRun replicationLockResources = (SupportsMainJoRun) create(type, "ReplicationLockResources");
        // Unlike the backup plan, this list has no before-lock precondition step and starts with
        // the lock; it is appended to below, so it must accept add.
        List<SupportsMainJoRun> runActions = CollectionUtils.arlm(
                // Main Run Actions.
                replicationLockResources
                , (SupportsMainJoRun) create(type, "RefreshJobObjectResources")
                , (SupportsMainJoRun) create(type, "ReplicationCheckStatus")
                , (SupportsMainJoRun) create(type, "ProxmoxReplicationEnforcePreconditionsAfterLock")
                , (SupportsMainJoRun) create(type, "ProxmoxSelectDifferentialMode")
                , (SupportsMainJoRun) selectAndLockTransporters
                , (SupportsMainJoRun) create(type, "AllocateBandwidth")
                , (SupportsMainJoRun) create(type, "ProxmoxRemoveSourceVmTemporarySnapshots")
                , (SupportsMainJoRun) create(type, "PreTruncateExchangeLogs")
                , (SupportsMainJoRun) replicationDataCopy
                , (SupportsMainJoRun) create(type, "ProxmoxApplyOriginalInfoToTargetObject")
                , (SupportsMainJoRun) create(EventConstants.ACTIVITY.EXCHANGE_LOG_TRUNCATION, "TruncateExchangeLogs")
                , (SupportsMainJoRun) create(EventConstants.ACTIVITY.SQL_LOG_TRUNCATION, "TruncateSqlLogs")
                // the same lock action runs again after the data copy
                , replicationLockResources
                , (SupportsMainJoRun) create(type, "ApplySavepointPolicyToTargetObject")
        );
        // VM verification run actions
        final EventConstants.ACTIVITY vmVerificationType = EventConstants.ACTIVITY.VM_VERIFICATION;
        // Appended after the savepoint policy step, so verification runs last in the main phase:
        // lock first, then verify.
        runActions.add((SupportsMainJoRun) create(vmVerificationType,
                "ProxmoxLockVmVerificationResources"));
        runActions.add((SupportsMainJoRun) create(vmVerificationType,
                "ProxmoxReplicationVmVerification"));
        // Post actions keep their main-list order, transporter selection before the data copy.
        return new GetJobObjectActionsResponse(
                runActions
                , CollectionUtils.arlm(
                (SupportsPostJoRun) selectAndLockTransporters
                , (SupportsPostJoRun) replicationDataCopy
        )
        );
    }

    /**
     * Actions for replicating from a backup object, followed by the VM verification actions.
     */
    private GetJobObjectActionsResponse getJobObjectActionsForReplicationFromBackup(JobRunContext context) {
        // Uses the same activity type and shared-instance pattern as the VM plan, without the
        // differential-mode, snapshot, original-info and log truncation steps.
        final EventConstants.ACTIVITY type = EventConstants.ACTIVITY.REPLICATION;
        final JobObjectAction selectAndLockTransporters = create(type, "ProxmoxSelectAndLockTransporters");
        final JobObjectAction replicationDataCopy = create(type, "ProxmoxReplicationDataCopy");
        final SupportsMainJoRun replicationLockResources = (SupportsMainJoRun) create(type, "ReplicationLockResources");
        // Starts with a precondition check before the first lock; runActions is appended to below,
        // so it must accept add.
        List<SupportsMainJoRun> runActions = CollectionUtils.arlm(
                (SupportsMainJoRun) create(type, "ProxmoxReplicationEnforcePreconditionsBeforeLock")
                , replicationLockResources
                , (SupportsMainJoRun) create(type, "RefreshJobObjectResources")
                , (SupportsMainJoRun) create(type, "ReplicationCheckStatus")
                , (SupportsMainJoRun) create(type, "ProxmoxReplicationEnforcePreconditionsAfterLock")
                , (SupportsMainJoRun) selectAndLockTransporters
                , (SupportsMainJoRun) create(type, "AllocateBandwidth")
                , (SupportsMainJoRun) replicationDataCopy
                // the same lock action runs again after the data copy
                , replicationLockResources
                , (SupportsMainJoRun) create(type, "ApplySavepointPolicyToTargetObject")
        );

        // VM verification run actions
        final EventConstants.ACTIVITY vmVerificationType = EventConstants.ACTIVITY.VM_VERIFICATION;
        runActions.add((SupportsMainJoRun) create(vmVerificationType,
                "ProxmoxLockVmVerificationResources"));
        runActions.add((SupportsMainJoRun) create(vmVerificationType,
                "ProxmoxReplicationVmVerification"));
        // The post list matches the VM plan's: transporter selection, then the data copy.
        return new GetJobObjectActionsResponse(
                runActions
                , CollectionUtils.arl(
                (SupportsPostJoRun) selectAndLockTransporters
                , (SupportsPostJoRun) replicationDataCopy
        )
        );
    }
}
