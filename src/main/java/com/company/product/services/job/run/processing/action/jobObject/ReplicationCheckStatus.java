/*
 * Stops a replication job object when its replica machine is already in failover state. The run
 * reads the job and source object from the request context. If the source object has no target id,
 * it skips. Otherwise it loads the replica and checks its replication state. A replica in FAILOVER
 * raises an error alarm that names the source item and returns a failed response; any other state
 * succeeds. A JobRunnerException thrown inside the run becomes a failed response carrying that
 * exception.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.AlarmSr3;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Checking whether the replicated target is not in a failover state.
 */
@Component(ReplicationCheckStatus.BEAN_NAME)
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class ReplicationCheckStatus extends AbstractJobObjectAction implements SupportsMainJoRun {

	public static final String BEAN_NAME = "ReplicationCheckStatus";
	/**
	 * Only REPLICATION jobs pass the assertSupportedJob check in run.
	 */
	private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils
			.set(new Job.TYPE[]{Job.TYPE.REPLICATION});

	@Override
	public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
		try {
			Job job = request.getContext().getJob();
			assertSupportedJob(job, SUPPORTED_JOB_TYPE);
			
			// The reattached source object supplies both the target id checked here and the source
			// id used for the alarm.
			SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());
			// Without a target id there is no replica to inspect, so the step is skipped rather
			// than failed.
			if (sourceObject.getTargetVid() == null) {
				return RunJobObjectActionResponse.skipped();
			}
			
			VirtualMachine replicaVm = InventoryUtils.getExisting(gr, sourceObject.getTargetVid());
			
			// Only the FAILOVER state blocks the run; every other replication state falls through
			// to succeeded.
			if (replicaVm.getReplicationState() == VirtualMachine.REPLICATION_STATE.FAILOVER) {
				// replica is failovered so do not let any replication be performed
				Identifiable sourceItem = InventoryUtils.getExisting(
						gr, sourceObject.getSourceVid());
				
				BasicEvent event;
				// The alarm's source label depends on the source item: a virtual machine gets it
				// from the replication job type descriptor for its hypervisor type, and any other
				// item gets the localized text for the common.backup key.
				if (sourceItem instanceof VirtualMachine) {
					JobTypeDescriptor jobTypeDescriptor = eventRenderingService.describe(
							EventConstants.ACTIVITY.REPLICATION, ((VirtualMachine) sourceItem).getHvType());				
					event = new AlarmSr3(job, sourceItem, replicaVm, jobTypeDescriptor.getSourceObject(false));
				} else {
					event = new AlarmSr3(job, sourceItem, replicaVm, 
							Lang.get("common.backup"));
				}

				alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
				
				// This failure carries no exception, unlike the catch branch below.
				return RunJobObjectActionResponse.failed();
			}
			
			return RunJobObjectActionResponse.succeeded();
		} catch (JobRunnerException e) {
			return RunJobObjectActionResponse.failed(e);
		} 
	}
}
