/*
 * Builds the per-object action list for real-time replica failover on VMware and registers itself
 * under that job type after injection. For RUN it returns thirteen main steps and a post list
 * holding only the recovery data copy step. That step is the same instance in both lists. Any
 * other action type is rejected.
 */
package com.company.product.hypervisors.vmware.job.run.strategy.jobObject;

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

@Component("VmwareRealtimeReplicaFailoverJobObjectRunStrategy")
public class RealtimeReplicaFailoverJobObjectRunStrategy extends AbstractJobObjectRunStrategy {

    /**
     * Registers whatever the factory returns for beanName, cast to JobObjectRunStrategy; the
     * inherited fields must be injected before this hook runs.
     */
    @PostConstruct
    private void init() {
        jobRunnerService.register(Job.TYPE.REAL_TIME_REPLICA_FAILOVER, CommonConstants.HvType.VMWARE, (JobObjectRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetJobObjectActionsResponse getJobObjectActions(final ACTION_TYPE actionType, final SourceObject sourceObject, final JobRunContext context) {
        // A switch on a null enum throws NullPointerException before any case is tested, so a null
        // actionType fails differently from an unsupported one.
        switch (actionType) {
            case RUN:
                final EventConstants.ACTIVITY type = EventConstants.ACTIVITY.REAL_TIME_REPLICA_FAILOVER;
                // Kept in a local so the same instance serves as a main step and as the only post
                // step; it must implement both SupportsMainJoRun and SupportsPostJoRun.
                final JobObjectAction recoveryVmDataCopy = create(type, "VmwareRecoveryVmDataCopy");
                // The main steps lock resources and check failover status, power-off state, the
                // journal service and the reference point before the data copy. Re-IP,
                // replication-state, power and original-info steps follow after it.
                return new GetJobObjectActionsResponse(
                        CollectionUtils.arl(
                                (SupportsMainJoRun) create(type, "RecoveryVmLockResources"),
                                (SupportsMainJoRun) create(type, "RefreshJobObjectResources"),
                                (SupportsMainJoRun) create(type, "FailoverCheckStatus"),
                                (SupportsMainJoRun) create(type, "RecoveryVmEnforcePreconditionsAfterLock"),
                                (SupportsMainJoRun) create(type, "FailoverCheckPowerOffReplicate"),
                                (SupportsMainJoRun) create(type, "CheckJournalServiceAction"),
                                (SupportsMainJoRun) create(type, "HandleReferencePointReplicationAction"),
                                (SupportsMainJoRun) recoveryVmDataCopy,
                                (SupportsMainJoRun) create(type, "VmwareReIpTargetVm"),
                                (SupportsMainJoRun) create(type, "ApplyFailoverReplicationStateToTargetObject"),
                                (SupportsMainJoRun) create(type, "PowerOffSourceVm"),
                                (SupportsMainJoRun) create(type, "ManageTargetVmPowerState"),
                                (SupportsMainJoRun) create(type, "VmwareApplyOriginalInfoToTargetObject")),
                        CollectionUtils.arl(
                                (SupportsPostJoRun) recoveryVmDataCopy
                        )
                );
            // Every action type other than RUN ends here with FeatureNotSupportedException.
            default:
                throw new FeatureNotSupportedException("unsupported action");
        }
    }
}
