/*
 * Base class for services that finish a VM recovery data copy. After a copy run,
 * analyzeTargetObject asks the subclass whether the plugin's last job state means recovery
 * finished. If it did and the run was not stopped, the source object's target vid is persisted and
 * the matching inventory item is returned as the recovered VM. The class also builds recovery
 * event descriptors and raises error alarms for the job-execution source. Subclasses reach the
 * injected collaborators through protected fields.
 */
package com.company.product.services.job.run.processing.service.dataCopy;

import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.interfaces.JobAware;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.JobOperationUtilityService;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.volatiles.VolatileObjectService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractRecoveryVmService {

  /**
   * Collaborators are injected by Spring and exposed to subclasses; the alerter is the one
   * qualified "AlerterJobs".
   */
  @Autowired
  protected GenericResolver gr;
  @Autowired
  @Qualifier("AlerterJobs")
  protected Alerter alerter;
  @Autowired
  protected RunAsService runAsService;
  @Autowired
  protected LockService lockService;
  @Autowired
  protected VolatileObjectService volatileObjectService;
  @Autowired
  protected DataCopyProcessingService dataCopyProcessingService;
  @Autowired
  protected IntegrationLocatorService integrationLocatorService;
  @Autowired
  protected SavepointService savepointService;
  @Autowired
  protected EventRenderingService eventRenderingService;
  @Autowired
  protected JobOperationUtilityService jobOperationUtilityService;

  /**
   * Returns null in three cases: the response carries no last plugin job state, the subclass
   * reports recovery as not finished, or the run was stopped. Otherwise it writes the target vid
   * and looks the VM up by that vid. Any Throwable, including Errors, comes back as a
   * JobRunnerException.
   */
  public VirtualMachine analyzeTargetObject(RunDataCopyResponse runDataCopyResponse,
                                            SourceObject sourceObject,
                                            SourceObjectInfo sourceInfo,
                                            boolean wasStopped) throws JobRunnerException {
    JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
    if (lastJobState != null && isVmRecoveryFinishedJobStateInfo(lastJobState) && !wasStopped) {
      try {
        // The source object is reattached before its source vid is read.
        sourceObject = gr.reattach(sourceObject);
        // The lambda below needs an effectively final variable, and the parameter has just been
        // reassigned, so it is copied first.
        final SourceObject finalSourceObject = sourceObject;
        String targetVid = sourceObject.getSourceVid();
        gr.write(() -> {
          // The object is reattached again inside the write block, so the edit and save are made
          // on the instance obtained within that write.
          SourceObject so = gr.reattach(finalSourceObject);
          // The target vid is set to this source object's own source vid.
          so.setTargetVid(targetVid);
          so.applyEditChanges();
          gr.save(so);
        });
        // The lookup runs after the write block returns, so it follows the save.
        return InventoryUtils.getExisting(gr, targetVid);
      } catch (Throwable t) {
        throw new JobRunnerException(t);
      }
    }
    return null;
  }

  /**
   * Subclass test of whether a non-null plugin job state marks a finished VM recovery.
   */
  protected abstract boolean isVmRecoveryFinishedJobStateInfo(JobStateInfo jobStateInfo);

  /**
   * Describes the job as a RECOVER_VM activity for the given hypervisor type.
   */
  protected JobTypeDescriptor describe(CommonConstants.HvType hvType) {
    return eventRenderingService.describe(EventConstants.ACTIVITY.RECOVER_VM, hvType);
  }


  /**
   * Raises the event as an error alarm from the JOB_EXECUTION source.
   */
  protected <T extends BasicEvent & JobAware> void alarm(T event) {
    alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
  }
}
