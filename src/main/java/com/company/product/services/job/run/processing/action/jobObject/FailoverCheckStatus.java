/*
 * Fails a replica or real-time replica failover job object when its virtual machine is already in
 * the FAILOVER replication state, raising an error alarm before returning. After the job type
 * check, the source object is reattached through gr and the VM is loaded by its source vid. It is
 * the inverse of FailbackCheckStatus, which fails when the state is not FAILOVER. A VM in any
 * other state lets the object succeed.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.AlarmSr1;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(FailoverCheckStatus.BEAN_NAME)
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class FailoverCheckStatus extends AbstractJobObjectAction implements SupportsMainJoRun {

    public static final String BEAN_NAME = "FailoverCheckStatus";

    /**
     * Both plain and real-time replica failover jobs are accepted, while
     * FailoverCheckPowerOffReplica handles only the real-time kind.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICA_FAILOVER,
            Job.TYPE.REAL_TIME_REPLICA_FAILOVER);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {

        try {
            Job job = request.getContext().getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());

            VirtualMachine vm = (VirtualMachine) InventoryUtils.getExisting(gr, sourceObject.getSourceVid());

            // Only the FAILOVER state blocks the object; every other replication state reaches the
            // success response at the end.
            if (vm.getReplicationState() == VirtualMachine.REPLICATION_STATE.FAILOVER) {

                // Unlike the failback check, the descriptor is built for the REPLICATION activity;
                // it names the source object in both the alarm and the failure text.
                JobTypeDescriptor jobTypeDescriptor = eventRenderingService.describe(EventConstants.ACTIVITY.REPLICATION,
                        vm.getHvType());
                BasicEvent event = new AlarmSr1(job, vm, jobTypeDescriptor);
                alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
                return RunJobObjectActionResponse.failed(
                        Lang.get("event.site.recovery.action.item.processing.vm.in.failover.state",
                                jobTypeDescriptor.getSourceObject(true)));
            }
        } catch (JobRunnerException e) {
            // Only JobRunnerException becomes a failed response; other exceptions propagate to the
            // caller.
            return RunJobObjectActionResponse.failed(e);
        }
        return RunJobObjectActionResponse.succeeded();
    }

}
