/*
 * Fails a failback job object when the virtual machine behind it is not in the FAILOVER
 * replication state, raising an error alarm before returning. After the job type check, the source
 * object is reattached through gr and the VM is loaded by its source vid. The check is the inverse
 * of FailoverCheckStatus, which fails when the VM is already in that state. The prototype scope
 * gives each lookup of the bean name its own instance.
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
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.AlarmSr2;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(FailbackCheckStatus.BEAN_NAME)
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class FailbackCheckStatus extends AbstractJobObjectAction implements SupportsMainJoRun {

    public static final String BEAN_NAME = "FailbackCheckStatus";

    /**
     * Only REPLICA_FAILBACK jobs are accepted by this action.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICA_FAILBACK);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            Job job = request.getContext().getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            // The source object from the context goes through gr.reattach before its source vid is
            // used for the VM lookup.
            SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());

            VirtualMachine vm = (VirtualMachine) InventoryUtils.getExisting(gr, sourceObject.getSourceVid());

            // Any replication state other than FAILOVER makes the object fail; a VM in FAILOVER
            // falls through to the success response at the end.
            if (vm.getReplicationState() != VirtualMachine.REPLICATION_STATE.FAILOVER) {

                // The descriptor is built for the FAILBACK activity and the VM's hypervisor type,
                // and it feeds both the alarm and the source-object wording in the failure
                // message.
                JobTypeDescriptor jobTypeDescriptor = eventRenderingService.describe(EventConstants.ACTIVITY.FAILBACK,
                        vm.getHvType());
                BasicEvent event = new AlarmSr2(job, vm, jobTypeDescriptor);
                alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
                return RunJobObjectActionResponse
                        .failed(Lang.get("event.job.object.processing.vm.not.in.failover.state",
                                jobTypeDescriptor.getSourceObject(true)));
            }
        } catch (JobRunnerException e) {
            // Only JobRunnerException is turned into a failed response here; other runtime
            // exceptions leave the method.
            return RunJobObjectActionResponse.failed(e);
        }
        return RunJobObjectActionResponse.succeeded();
    }

}
