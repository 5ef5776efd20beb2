/*
 * Marks the virtual machine found by the source object's vid as being in the FAILOVER replication
 * state and saves it, for replica failover and real-time replica failover jobs only. The source
 * object is reattached through gr first so its vid is read from a current instance.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Apply repliction failover state to target object - for replica failover jobs only.
 */
@Component(ApplyFailoverReplicationStateToTargetObject.BEAN_NAME)
@Scope("prototype")
public class ApplyFailoverReplicationStateToTargetObject extends AbstractJobObjectAction
    implements SupportsMainJoRun {

  public static final String BEAN_NAME = "ApplyFailoverReplicationStateToTargetObject";

  private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils
      .set(Job.TYPE.REPLICA_FAILOVER, Job.TYPE.REAL_TIME_REPLICA_FAILOVER);

  @Override
  public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
    try {
      Job job = request.getContext().getJob();
      assertSupportedJob(job, SUPPORTED_JOB_TYPE);

      SourceObject sourceObject =
          gr.reattach(request.getContext().getSourceObject());

      VirtualMachine vm = InventoryUtils.get(gr, sourceObject.getSourceVid());
      // An unknown vid ends the action as failed, without a reason or retry flag.
      if (vm == null) {
        return RunJobObjectActionResponse.failed();
      }

      vm.setReplicationState(VirtualMachine.REPLICATION_STATE.FAILOVER);
      gr.save(vm);
      return RunJobObjectActionResponse.succeeded();
    } catch (JobRunnerException e) {
      return RunJobObjectActionResponse.failed(e);
    }
  }
}
