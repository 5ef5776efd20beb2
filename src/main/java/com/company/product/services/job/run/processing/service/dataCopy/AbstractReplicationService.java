/*
 * Base class for replication data-copy services. Subclasses supply target analysis after a copy
 * and apply the target to the plugin's last job. The shared helpers decide network acceleration
 * and encryption from job options and from whether source and target transporters are the same
 * host. They also record the last backup savepoint a replication used, and reject incompatible
 * transporter pairs by raising an error alarm and throwing. Events are described as REPLICATION
 * activities and sent through the AlerterJobs alerter, as errors or warnings.
 */
package com.company.product.services.job.run.processing.service.dataCopy;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.interfaces.JobAware;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.events.EventBecr009;
import com.company.product.services.savepoint.core.SavepointEncryptionOptionsService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.volatiles.VolatileObjectService;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractReplicationService {

  /**
   * Spring-injected collaborators shared with subclasses; the alerter is the "AlerterJobs" one.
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
  protected IntegrationLocatorService integrationLocatorService;
  @Autowired
  protected EventRenderingService eventRenderingService;
  @Autowired
  protected DataCopyProcessingService dataCopyProcessingService ;
  @Autowired
  protected BrandingResolver brandingResolver;
  @Autowired
  protected SavepointEncryptionOptionsService savepointEncryptionOptionsService;

  protected abstract String[] analyzeTargetObject(RunDataCopyResponse runDataCopyResponse,
                                                  DateTime executionStartTime,
                                                  SourceObject sourceObject, SourceObjectInfo sourceInfo,
                                                  boolean wasStopped) throws JobRunnerException;

  /**
   * The default does no realtime analysis and returns null; subclasses that handle realtime
   * replication override it.
   */
  protected String[] analyzeRealtimeTargetObject(RunDataCopyResponse runDataCopyResponse,
                                                  DateTime executionStartTime,
                                                  SourceObject sourceObject, SourceObjectInfo srcInfo,
                                                  boolean wasStopped, boolean wasExecutionFailed) throws JobRunnerException {
    // skip analysis for default implementation
    return null;
  }

  protected abstract void applyTargetToLastPluginJob(Job job, SourceObject sourceObject);

  /**
   * Acceleration applies only when the job option is not NONE and a target node exists with a
   * different id from the source node. For example, option enabled with source id 5 and target id
   * 7 returns the converted option, while the same ids or a null target return NONE. When
   * targetNode is non-null, sourceNode must be non-null too, because its id is read.
   */
  protected JobConstants.NETWORK_ACCELERATION_MODE getNetworkAccelerationMode(TransporterHost sourceNode,
                                                                              TransporterHost targetNode,
                                                                              com.company.product.services.job.management.core.model.Job job,
                                                                              Identifiable sourceObject,
                                                                              boolean skipAlarm) {
    JobOptions.NETWORK_ACCELERATION_MODE networkAccelerationMode = job.getJobOptions().getNetworkAccelerationMode();
    if (JobOptions.NETWORK_ACCELERATION_MODE.NONE.equals(networkAccelerationMode)) {
      return JobConstants.NETWORK_ACCELERATION_MODE.NONE;
    }

    // Acceleration only pays off across two distinct hosts, so a null target or the same node
    // gives NONE.
    boolean useCompression = targetNode != null && !targetNode.getId().equals(sourceNode.getId());

    // DtoHelperService.convertTo maps the JobOptions enum value onto the matching JobConstants
    // enum value.
    return useCompression ? DtoHelperService.convertTo(JobConstants.NETWORK_ACCELERATION_MODE.class, networkAccelerationMode) :
        JobConstants.NETWORK_ACCELERATION_MODE.NONE;
  }

  /**
   * Returns false when the job's encryption option is NONE. Otherwise it returns true unless the
   * job is not a real-time replication and both nodes share an id. A null target therefore yields
   * true.
   */
  protected boolean isUseEncryptionMode(TransporterHost sourceNode,
                                        TransporterHost targetNode,
                                        com.company.product.services.job.management.core.model.Job job,
                                        Identifiable sourceObject) {

    if (JobOptions.ENCRYPTION_MODE.NONE.equals(job.getJobOptions().getEncryptionMode())) {
      return false;
    }

    // For example, a non-realtime job whose source and target are both node 4 skips encryption. A
    // REAL_TIME_REPLICATION job on node 4 still encrypts.
    if (job.getType() != com.company.product.services.job.management.core.model.Job.TYPE.REAL_TIME_REPLICATION
        && targetNode != null &&
        targetNode.getId().equals(sourceNode.getId())) {
      return false;
    }

    return true;
  }

  protected JobTypeDescriptor describe(CommonConstants.HvType hvType) {
    return eventRenderingService.describe(EventConstants.ACTIVITY.REPLICATION, hvType);
  }

  /**
   * Public variant that takes the hypervisor type from the job and includes the source vid in the
   * descriptor.
   */
  public JobTypeDescriptor describe(final com.company.product.services.job.management.core.model.Job job,
                                    final String sourceVid) {
    return eventRenderingService.describe(EventConstants.ACTIVITY.REPLICATION, job.getHvType(), sourceVid);
  }

  public <T extends BasicEvent & JobAware> void alarm(T event) {
    alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
  }

  /**
   * Same path as alarm, but reported at warning level.
   */
  public <T extends BasicEvent & JobAware> void notification(T event) {
    alerter.alarmWarning(EventConstants.SOURCE.JOB_EXECUTION, event);
  }

  /**
   * Inside one write block, it resolves the source object's source vid in inventory. Only when the
   * item is a BackupObject does it store the vid of that object's last savepoint on the job
   * object. Any other item type leaves the job object unchanged. Exceptions from the write
   * propagate to the caller.
   */
  public void updateLastBackupReplicationSavepoint(SourceObject so) throws Exception {
    gr.write(() -> {
              Identifiable sourceItem = InventoryUtils.getExisting(gr, so.getSourceVid());
              if (sourceItem instanceof BackupObject) {
                Savepoint sp = ((BackupObject) sourceItem).getLastSavepoint();
                // The SourceObject is reattached as a JobObject inside the write so the vid is
                // saved on that instance.
                JobObject jobObject = gr.reattach(so);
                jobObject.setLastBackupReplicationSavepointVid(InventoryTypeService.toVid(sp));
                gr.save(jobObject);
              }
            }
    );
  }

  /**
   * The service returns the incompatible source and/or target transporter as a pair. If either
   * side is non-null, an EventBecr009 error alarm naming both is raised and a JobRunnerException
   * is thrown. If both are null the method returns normally.
   */
  protected void validateCompatibleTransporter(com.company.product.services.job.management.core.model.Job job,
                                               Identifiable sourceItem,
                                               TransporterHost sourceTransporter, TransporterHost targetTransporter) throws JobRunnerException {
    Pair<TransporterHost, TransporterHost> notCompatibleTransporterResponse =
        savepointEncryptionOptionsService.collectIncompatibleTransporter(sourceTransporter, targetTransporter);
    if (notCompatibleTransporterResponse.getOne() != null || notCompatibleTransporterResponse.getTwo() != null) {
      alarm(new EventBecr009(job, sourceItem, describe(job.getHvType()),
          notCompatibleTransporterResponse.getOne(), notCompatibleTransporterResponse.getTwo()));
      throw new JobRunnerException("Feature does not support");
    }
  }
}
