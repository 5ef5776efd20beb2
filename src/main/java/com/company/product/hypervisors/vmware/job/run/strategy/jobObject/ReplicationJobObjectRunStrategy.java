/*
 * Builds per-object action lists for VMware replication jobs and registers itself under the
 * replication job type after injection. getJobObjectActions accepts only RUN, then resolves the
 * source id through the GenericResolver. A source that resolves to a BackupObject gets the
 * from-backup list, and anything else gets the from-VM list. Both lists end with two
 * VM-verification steps. In both, transporter selection and data copy are shared instances between
 * the main and post lists. ReplicationLockResources appears twice in each main list.
 */
package com.company.product.hypervisors.vmware.job.run.strategy.jobObject;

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

@Component("VmwareReplicationJobObjectRunStrategy")
public class ReplicationJobObjectRunStrategy extends AbstractJobObjectRunStrategy {

    /**
     * Used only to resolve the source object's vid when choosing between the two action lists.
     */
    @Autowired
    protected GenericResolver gr;

    /**
     * Registers the instance the factory returns for beanName, cast to JobObjectRunStrategy.
     */
    @PostConstruct
    private void init() {
        jobRunnerService.register(Job.TYPE.REPLICATION, CommonConstants.HvType.VMWARE, (JobObjectRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetJobObjectActionsResponse getJobObjectActions(final ACTION_TYPE actionType, final SourceObject sourceObject, final JobRunContext context) {
        // null is not RUN either, so it raises FeatureNotSupportedException here.
        if (actionType != ACTION_TYPE.RUN) {
            throw new FeatureNotSupportedException("unsupported action: " + actionType);
        }
        // A null sourceObject throws NullPointerException at getSourceVid. If getExisting returned
        // null, the instanceof test below would be false and the VM list would be chosen.
        final Identifiable sourceBo = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
        if (sourceBo instanceof BackupObject) {
            return getJobObjectActionsForReplicationFromBackup(context);
        }
        return getJobObjectActionsForReplicationFromVm(context);
    }

    /**
     * Action list for replicating directly from a VM. It differs from the from-backup list by
     * adding snapshot cleanup, Exchange pre-truncation, original-info copying and the two log
     * truncation steps, and by leaving out the precondition check before locking.
     */
    private GetJobObjectActionsResponse getJobObjectActionsForReplicationFromVm(final JobRunContext context) {
        final EventConstants.ACTIVITY type = EventConstants.ACTIVITY.REPLICATION;
        final JobObjectAction selectAndLockTransporters = create(type, "VmwareSelectAndLockTransporters");
        final JobObjectAction replicationDataCopy = create(type, "VmwareReplicationDataCopy");
        // The same replicationLockResources instance is placed both first and again after the log
        // truncation steps, so the main list meets it twice.
        final SupportsMainJoRun replicationLockResources = (SupportsMainJoRun) create(type, "ReplicationLockResources");
        // The list comes from arlm because the verification steps are appended afterwards.
        // Locking, status and precondition checks come before differential mode and transporter
        // locking, and the data copy precedes original-info copying and log truncation.
        final List<SupportsMainJoRun> runActions = CollectionUtils.arlm(
                replicationLockResources,
                (SupportsMainJoRun) create(type, "RefreshJobObjectResources"),
                (SupportsMainJoRun) create(type, "ReplicationCheckStatus"),
                (SupportsMainJoRun) create(type, "VmwareReplicationEnforcePreconditionsAfterLock"),
                (SupportsMainJoRun) create(type, "VmwareSelectDifferentialMode"),
                (SupportsMainJoRun) selectAndLockTransporters,
                (SupportsMainJoRun) create(type, "AllocateBandwidth"),
                (SupportsMainJoRun) create(type, "VmwareRemoveSourceVmTemporarySnapshots"),
                (SupportsMainJoRun) create(type, "PreTruncateExchangeLogs"),
                (SupportsMainJoRun) replicationDataCopy,
                (SupportsMainJoRun) create(type, "VmwareApplyOriginalInfoToTargetObject"),
                (SupportsMainJoRun) create(EventConstants.ACTIVITY.EXCHANGE_LOG_TRUNCATION, "TruncateExchangeLogs"),
                (SupportsMainJoRun) create(EventConstants.ACTIVITY.SQL_LOG_TRUNCATION, "TruncateSqlLogs"),
                replicationLockResources,
                (SupportsMainJoRun) create(type, "ApplySavepointPolicyToTargetObject")
        );
        // Only two verification steps are appended here, locking and verification; there is no
        // license check or verification data copy as in the backup strategy.
        final EventConstants.ACTIVITY typeVv = EventConstants.ACTIVITY.VM_VERIFICATION;
        runActions.add((SupportsMainJoRun) create(typeVv, "VmwareLockVmVerificationResources"));
        runActions.add((SupportsMainJoRun) create(typeVv, "VmwareReplicationVmVerification"));
        // The post list holds the same transporter-selection and data-copy instances as the main
        // list.
        return new GetJobObjectActionsResponse(
                runActions,
                CollectionUtils.arlm(
                        (SupportsPostJoRun) selectAndLockTransporters,
                        (SupportsPostJoRun) replicationDataCopy
                )
        );
    }

    /**
     * Action list for replicating from a stored backup: preconditions are enforced before the
     * lock, then the shared lock instance, status checks, differential mode, transporters,
     * bandwidth and data copy run, and the lock instance appears a second time before the
     * savepoint policy step.
     */
    private GetJobObjectActionsResponse getJobObjectActionsForReplicationFromBackup(final JobRunContext context) {
        final EventConstants.ACTIVITY type = EventConstants.ACTIVITY.REPLICATION;
        final JobObjectAction selectAndLockTransporters = create(type, "VmwareSelectAndLockTransporters");
        final JobObjectAction replicationDataCopy = create(type, "VmwareReplicationDataCopy");
        final SupportsMainJoRun replicationLockResources = (SupportsMainJoRun) create(type, "ReplicationLockResources");
        // Built with arlm because two verification steps are added below.
        final List<SupportsMainJoRun> runActions = CollectionUtils.arlm(
                (SupportsMainJoRun) create(type, "VmwareReplicationEnforcePreconditionsBeforeLock"),
                replicationLockResources,
                (SupportsMainJoRun) create(type, "RefreshJobObjectResources"),
                (SupportsMainJoRun) create(type, "ReplicationCheckStatus"),
                (SupportsMainJoRun) create(type, "VmwareReplicationEnforcePreconditionsAfterLock"),
                (SupportsMainJoRun) create(type, "VmwareSelectDifferentialMode"),
                (SupportsMainJoRun) selectAndLockTransporters,
                (SupportsMainJoRun) create(type, "AllocateBandwidth"),
                (SupportsMainJoRun) replicationDataCopy,
                replicationLockResources,
                (SupportsMainJoRun) create(type, "ApplySavepointPolicyToTargetObject")
        );
        // These are the same two verification steps, tagged VM_VERIFICATION, that the from-VM list
        // appends.
        final EventConstants.ACTIVITY typeVv = EventConstants.ACTIVITY.VM_VERIFICATION;
        runActions.add((SupportsMainJoRun) create(typeVv, "VmwareLockVmVerificationResources"));
        runActions.add((SupportsMainJoRun) create(typeVv, "VmwareReplicationVmVerification"));
        // Post list: the shared transporter-selection and data-copy instances, in that order.
        return new GetJobObjectActionsResponse(
                runActions,
                CollectionUtils.arl(
                        (SupportsPostJoRun) selectAndLockTransporters,
                        (SupportsPostJoRun) replicationDataCopy
                )
        );
    }

}
