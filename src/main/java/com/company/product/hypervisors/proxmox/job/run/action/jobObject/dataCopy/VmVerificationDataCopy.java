/*
 * Runs screenshot verification of a backed-up Proxmox VM by booting it from a backup on a
 * configured target host, and afterwards runs a cleanup pass for that VM. Both run and
 * runCleanupAfterMainRun build an ExecuteJobRequest through preparePluginCall and hand it, with
 * the plugin job service for the backup's hypervisor type, to runDataCopyCall. The main run stores
 * the recovered VM identifier as a VmVerificationDataCopyState on the job object context. The
 * cleanup pass goes ahead only when that state exists, and it sends the same kind of request with
 * the destroy flag set. Any throwable is reported and turned into a failed, non-retryable
 * response.
 */
package com.company.product.hypervisors.proxmox.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.proxmox.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.backup.BackupRecoveryFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.backup.BackupRecoveryMappingInfo;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.flash.VmBootJobImpl;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.job.run.action.listener.ProxmoxJobPluginEventListener;
import com.company.product.hypervisors.proxmox.plugin.ProxmoxPluginDtoHelperService;
import com.company.product.hypervisors.proxmox.transporter.core.ProxmoxTransporterHostService;
import com.company.product.hypervisors.proxmox.transporter.core.ProxmoxTransporterHostServiceException;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.jobRunner.reporting.JobObjectRunListener;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobProgressListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobVerificationCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.TransporterExclusiveLock;
import com.company.product.services.job.run.processing.action.jobObject.events.EventBecr002;
import com.company.product.services.job.run.processing.action.jobObject.vmVerification.VmVerificationDataCopyState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsCleanupJoRun;
import com.company.product.services.plugin.core.services.PluginLockServiceImpl;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.call.SavepointSelectionResponse;
import com.company.product.services.savepoint.core.model.Disk;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Registered under BEAN_NAME with Spring prototype scope, so each lookup of this bean from the
 * context yields a new instance.
 */
@Component(VmVerificationDataCopy.BEAN_NAME)
@Scope("prototype")
public class VmVerificationDataCopy extends AbstractDataCopyProxmox implements SupportsCleanupJoRun {
 public static final String BEAN_NAME = "ProxmoxVmVerificationDataCopy";

 /**
  * Picks the savepoint to boot from, using the savepoint id stored on the job object.
  */
 @Autowired
 private SavepointService       savepointService;

 /**
  * Resolves a federated repository to the actual repository that holds the chosen savepoint.
  */
 @Autowired
 private BackupRepositoryService backupRepositoryService;

 /**
  * Finds the transporter running on the target Proxmox host, which the plugin job needs as its
  * target transporter.
  */
 @Autowired
 private ProxmoxTransporterHostService proxmoxTransporterHostService;

 /**
  * Backup and backup copy jobs are the only types accepted; both run and runCleanupAfterMainRun
  * check the job against this set.
  */
 private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP, Job.TYPE.BACKUP_COPY);



 /**
  * Performs the verification boot for one job object. A response of ok or stopped is passed to
  * analyzeTargetObject, which records the recovered VM for the later cleanup pass.
  */
 @Override
 public RunJobObjectActionResponse run(final RunJobObjectActionRequest request) {
  try {
   // Input variables ====================================================
   // --------------------------------------------------------------------
   JobObjectRunContext jobObjectRunContext = request.getContext();


   // Skip condition =====================================================
   // --------------------------------------------------------------------
   if (jobObjectRunContext.isSkipVmVerification()) {
    // Disabled for entire job
    return RunJobObjectActionResponse.skipped();
   } else if (skipForVmTemplate(jobObjectRunContext.getSrcInfo())) {
    // VM templates are skipped per object, while the flag above turns verification off for the
    // whole job.
    return RunJobObjectActionResponse.skipped();
   }
   JobRunContext jobRunContext = jobObjectRunContext.getParentContext();


   // Run condition verification =========================================
   // --------------------------------------------------------------------
   Job job = jobObjectRunContext.getJob();
   // The job type is checked before any entity is reattached or any plugin request is built.
   assertSupportedJob(job, SUPPORTED_JOB_TYPE);


   // Prepare variables for next code ====================================
   // --------------------------------------------------------------------
   // Reattach
   final JobObject jobObject = gr.reattach(jobObjectRunContext.getSourceObject());
   // The execution entity is loaded by id from the parent run context and passed on to the plugin
   // event listener.
   final JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());
   // The run-wide start time later becomes the plugin job's start date, after conversion to the
   // job's timezone.
   final DateTime executionStartTime = jobRunContext.getJobRunStatistics().getJobStarted();

   // Obtain hypervisor plugin holder
   HypervisorPluginHolder holder = jobRunContext.getActionState(HypervisorPluginHolder.class);

   // Get source info
   SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();

   // Create plugin call
   BackupObject sourceItem = (BackupObject)InventoryUtils.getExisting(gr, jobObject.getTargetVid());
   // The request is built inside gr.readAndReturn. With discard set to false, the main run sends
   // setDestroy(false).
   ExecuteJobRequest prepareResponse = gr.readAndReturn(new ExecuteAndReturnClosure() {
    @Override
    public <T> T execute() throws Exception {
     return (T)preparePluginCall(jobObject, jobExecution, executionStartTime, request.getJobObjectRunListener(), false);
    }
   });
   // The plugin job service is picked by the hypervisor type of the backup object that the job
   // object targets.
   RunDataCopyRequest runDataCopyRequest =
     new RunDataCopyRequest().setSrcInfo(srcInfo)
                     .setPluginRequest(prepareResponse)
                     .setPluginJobService(holder.getJobService(sourceItem.getHvType()))
                     .setContext(jobObjectRunContext);

   // Run VM verification
   RunDataCopyResponse runDataCopyResponse = runDataCopyCall(runDataCopyRequest);

   // Evaluate response
   RunJobObjectActionResponse response = createResponse(runDataCopyResponse);
   // Only ok and stopped outcomes are analyzed. A stopped run may legitimately end without a
   // recovered VM.
   if (response.isOk() || response.isStopped()) {
    // We have the job result
    analyzeTargetObject(runDataCopyResponse, jobObjectRunContext, srcInfo, response.isStopped());
   }

   return RunJobObjectActionResponse.succeeded();
  } catch (Throwable t) {
   // Every throwable is caught here, including exceptions from the type assertion, the plugin
   // preparation and analyzeTargetObject.
   alerter.error(t);
   // Retry is disabled for failures of this action.
   return RunJobObjectActionResponse.failed(t).setCanRetry(false);
  }
 }

 /**
  * Runs after the main verification run for the same job object. It sends the same kind of plugin
  * request, but with the destroy flag set.
  */
 @Override
 public RunJobObjectActionResponse runCleanupAfterMainRun(final RunJobObjectActionRequest request) {
  try {
   // Input variables ====================================================
   // --------------------------------------------------------------------
   JobObjectRunContext jobObjectRunContext = request.getContext();


   // Run condition verification =========================================
   // --------------------------------------------------------------------
   JobRunContext jobRunContext = jobObjectRunContext.getParentContext();
   Job job = jobObjectRunContext.getJob();
   // The same job type check as in run, made before the skip check below.
   assertSupportedJob(job, SUPPORTED_JOB_TYPE);


   // Skip condition =====================================================
   // --------------------------------------------------------------------
   final JobObject jobObject = gr.reattach(jobObjectRunContext.getSourceObject());
   // The skip check that follows relies on the VmVerificationDataCopyState that
   // analyzeTargetObject adds after a main run that produced a recovered VM identifier.
   final JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());
   // Check VM verification state
   if (!jobObjectRunContext.hasActionState(VmVerificationDataCopyState.class)) {
    // Verification not even started for this object - skip immediately
    return RunJobObjectActionResponse.skipped();
   }


   // Prepare variables for next code ====================================
   // --------------------------------------------------------------------
   final DateTime executionStartTime = jobRunContext.getJobRunStatistics().getJobStarted();

   // Obtain hypervisor plugin holder
   HypervisorPluginHolder holder = jobRunContext.getActionState(HypervisorPluginHolder.class);

   // Get source info
   SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();

   // Create plugin call
   BackupObject sourceItem = (BackupObject)InventoryUtils.getExisting(gr, jobObject.getTargetVid());

   // Here discard is true, so the plugin job is built with setDestroy(true), unlike the main run.
   ExecuteJobRequest prepareResponse = gr.readAndReturn(new ExecuteAndReturnClosure() {
    @Override
    public <T> T execute() throws Exception {
     return (T)preparePluginCall(jobObject, jobExecution, executionStartTime, request.getJobObjectRunListener(), true);
    }
   });
   // The copy response is not examined. The method reports success once runDataCopyCall returns
   // without throwing.
   RunDataCopyRequest runDataCopyRequest =
                     new RunDataCopyRequest().setSrcInfo(srcInfo)
                                     .setPluginRequest(prepareResponse)
                                     .setPluginJobService(holder.getJobService(sourceItem.getHvType()))
                                     .setContext(jobObjectRunContext);

   // Run VM verification
   runDataCopyCall(runDataCopyRequest);

   return RunJobObjectActionResponse.succeeded();
  } catch (Throwable t) {
   alerter.error(t);
   return RunJobObjectActionResponse.failed(t).setCanRetry(false);
  }
 }

 @Override
 public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
  // The weight of the main run is a fixed constant and does not depend on the context.
  return CommonConstants.SCREENSHOT_VERIFICATION_DATA_COPY_WEIGHT;
 }

 @Override
 public int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
  // The weight of the post-run cleanup is a separate fixed constant.
  return CommonConstants.SCREENSHOT_VERIFICATION_DATA_COPY_OTHER_WEIGHT;
 }


 /**
  * Builds the full plugin request. It resolves the source repository and transporter, selects a
  * savepoint, resolves the target host and a locked target transporter, builds the disk mapping,
  * checks encryption, fills a VmBootJobImpl, and attaches progress, custom-state, stop, event and
  * lock listeners.
  */
 private ExecuteJobRequest preparePluginCall(final JobObject jobObject, final JobExecution jobExecution,
                                             final DateTime startTime, final JobObjectRunListener jobObjectRunListener,
                                             boolean discard) throws Exception {

  // The job object and the execution are reattached again here, and the job is read from the
  // reattached object.
  final JobObject reattachedJobObject = gr.reattach(jobObject);
  final Job job = reattachedJobObject.getJob();
  final JobExecution _jobExecution = gr.reattach(jobExecution);
  final VmBootJobImpl pluginJob = new VmBootJobImpl();

  // Source transporter host.
  final BackupObject sourceItem = (BackupObject) InventoryUtils.getExisting(gr, reattachedJobObject.getTargetVid());
  // For a federated repository, the repository given by the backup object is replaced by the one
  // holding the job object's savepoint.
  BackupRepository sourceRepository = sourceItem.getRepository();
  if (sourceRepository.isFederatedRepository()) {
   sourceRepository = backupRepositoryService.getActualBackupRepository(sourceItem, reattachedJobObject.getSavepointVid());
  }
  // The source transporter comes from the resolved repository, and it is also passed to the event
  // listener and the encryption check.
  final TransporterHost sourceTransporter = sourceRepository.getTransporterHost();
  final TransporterHostInfo sourceTransporterInfo = PluginDtoHelperService.toPluginType(gr, sourceTransporter);

  // Select a savepoint to use.
  Pair<String, Long> spInfo = InventoryTypeService.fromVid(reattachedJobObject.getSavepointVid());
  // If the savepoint vid cannot be parsed, fromVid returns null and a null savepoint id is passed
  // to selectSavepoint.
  final SavepointSelectionResponse spSelectionResult =
    savepointService.selectSavepoint(spInfo == null ? null : spInfo.getTwo(), sourceItem, false);

  // Target hypervisor
  Pair<String, Long> targetLuInfo = InventoryTypeService.fromVid(job.getJobOptions().getVmVerificationTargetVid());
  // The target comes from the job option for the VM verification target, and it is cast to
  // ProxmoxHost and then to DiscoveryItemAware to read its discovery item.
  final ProxmoxHost targetLu = (ProxmoxHost)InventoryUtils.getExisting(gr, targetLuInfo);
  final ProxmoxDiscoveryItem targetDi = (ProxmoxDiscoveryItem) ((DiscoveryItemAware)targetLu).getDiscoveryItem();
  final TargetHostInfo targetHostInfo = proxmoxPluginDtoHelperService.toPluginType(targetLu, targetDi, gr);

  // The target transporter info carries an exclusive lock on that transporter with the FLASH_BOOT
  // reason. A failure to find the transporter is rethrown as a JobRunnerException.
  TransporterHostInfo targetTransporterInfo = null;
  try {
   final TransporterHost targetTransporterHost = proxmoxTransporterHostService.getTransporterOnProxmoxHost(targetLu);
   targetTransporterInfo =
     ProxmoxPluginDtoHelperService.toPluginType(gr, targetTransporterHost,
                                                TransporterExclusiveLock.createLock(lockService,
                                                                                    targetTransporterHost,
                                                                                    LockingConstants.LOCK_REASON.FLASH_BOOT));
  } catch (ProxmoxTransporterHostServiceException innerEx) {
   throw new JobRunnerException(innerEx);
  }

  // Create disk mapping from Savepoint
  final Map<String, String> vdiskMapping = createDiskMapping(spSelectionResult);

  // Create recovery info
  BackupRecoveryMappingInfo mappingInfo = new BackupRecoveryMappingInfo(null, vdiskMapping, new HashMap<String, String>());

  // Create target name
  final String targetVmName = createTargetName(sourceItem.getName());

  // Create initial annotations
  final String annotation = Lang.get("proxmox.services.job.execution.annotation",
                                     BrandingResolver.getApplicationName(),
                                     RenderingUtils.prettyDate(null, LocaleUtils.getTimestampFormat10()));
  // The start time is converted to the job's resolved timezone, and the result is used both as the
  // date value and in the English formatted string.
  final DateTime jobStart = DatetimeUtils.toTimezone(startTime, job.resolveTimezone());
  // A new random UUID is made on each call, so the main run and the cleanup pass send different
  // job UUIDs.
  final String uuid = UUID.randomUUID().toString();

  // Encryption settings come from the selected savepoint and the job's encryption password id.
  BackupEncryptionInfo backupEncryptionInfo = savepointEncryptionOptionsService.getSavepointEncryptionInfo(spSelectionResult.getSavepoint(), job.getJobOptions().getEncryptionPasswordId());
  // If encryption is on and a password is needed, an EventBecr002 alarm is raised and preparation
  // stops with an exception.
  if (backupEncryptionInfo.isUseBackupEncryption() && backupEncryptionInfo.isNeedPassword()) {
   alarm(new EventBecr002(job,sourceItem, describe(job)));
   throw new JobRunnerException("Feature does not support");
  }
  // If encryption is on and no password is needed, the source transporter is checked for
  // compatibility before the request is built.
  if (backupEncryptionInfo.isUseBackupEncryption()) {
   validateCompatibleTransporter(job, sourceItem, sourceTransporter, null);
  }

  // The VM is powered on with screenshot verification. The destroy flag follows discard, and the
  // custom state saved on the job object is attached just after this.
  pluginJob.setName(job.getName())
    .setInitialAnnotation(annotation)
    .setUuid(uuid)
    .setJobStartDate(jobStart)
    .setSourceTransporter(sourceTransporterInfo)
    .setSourceBackupRepository(PluginDtoHelperService.toPluginType(gr, sourceRepository, false))
    .setTargetHostInfo(targetHostInfo)
    .setBackupObjectUuid(sourceItem.getUuid())
    .setMappingInfo(mappingInfo)
    .setTargetVmName(targetVmName)
    .setSavepointUuid(spSelectionResult.getSavepoint().getUuid())
    .setPowerVmOn(true)
    .setScreenshotVerification(true)
    .setDestroy(discard)
    .setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10()))
    .setTargetTransporter(targetTransporterInfo)
    .setProxyTransporter(PluginDtoHelperService.toPluginType(gr, job.getJobOptions().getProxyTransporterHost()))
    .setBackupEncryptionInfo(backupEncryptionInfo);

  // Set custom state as loaded from target JobObject
  pluginJob.setCustomState(reattachedJobObject.getVerificationCustomState());

  // Account for the job engine
  final BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();

  // Job progress listener
  JobProgressListenerImpl jpl = new JobProgressListenerImpl(alerter, runAsService, sourceItem.getName(), targetVmName, accountInfo, jobObjectRunListener);
  
  // Job custom state listener
  JobVerificationCustomStateListenerImpl csl = new JobVerificationCustomStateListenerImpl(alerter, runAsService, gr,
                                                                                         reattachedJobObject.getId(), accountInfo);

  // Job event listener
  PluginEventListener jel = new ProxmoxJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION,
                                                              activity, integrationLocatorService,
                                                              alerter, accountInfo, job, _jobExecution,
                                                              reattachedJobObject, sourceTransporter, null, targetVmName, null, null);

  // Lock service
  PluginLockService pluginLockService =
   new PluginLockServiceImpl(alerter, runAsService, lockService,
                             LockOwner.create(job), LockingConstants.LOCK_REASON.FLASH_BOOT,
                             accountInfo);

  // Create job execution request
  return new ExecuteJobRequest().setJob(pluginJob)
                  .setJobProgressListener(jpl)
                  .setCustomStateListener(csl)
                  .setJobStopListener(getPluginStopListener())
                  .setJobEventListener(jel)
                  .setLockService(pluginLockService);
 }


 /**
  * Create a name for the target VM.
  *
  * @param sourceName source name of a VM
  * @return new name for the VM
  */
 private String createTargetName(String sourceName) {
  // The source name gets a fixed suffix, so a source "web01" yields "web01-recovered-only-for-sv".
  return sourceName + "-recovered-only-for-sv";
 }


 /**
  * Stores the recovered VM identifier only when the last plugin state is a
  * BackupRecoveryFinishedJobStateInfo. A null or other state records nothing and raises no error,
  * so the cleanup pass then skips this object.
  */
 private void analyzeTargetObject(RunDataCopyResponse runDataCopyResponse, JobObjectRunContext context,
                                  SourceObjectInfo srcInfo, boolean wasStopped) throws JobRunnerException {
  // Extract identifier of the recovered VM (if any) back from the job state
  JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
  if (lastJobState != null && lastJobState instanceof BackupRecoveryFinishedJobStateInfo) {
   BackupRecoveryFinishedJobStateInfo finishedJob = (BackupRecoveryFinishedJobStateInfo)lastJobState;
   // An identifier present means the VM exists, and the state added here is what makes
   // runCleanupAfterMainRun go ahead.
   if (finishedJob.getRecoveredVmIdentifier() != null) {
    context.addActionState(new VmVerificationDataCopyState(finishedJob.getRecoveredVmIdentifier()));
   } else {
    // If the job was stopped then no VM is not a problem
    if (wasStopped) {
     // When the run was stopped, a missing identifier ends the analysis quietly with no state
     // recorded.
     return;
    }
    // A finished, unstopped run without a recovered VM fails this action with a localized message
    // naming the source object.
    throw new JobRunnerException(Lang.get("proxmox.services.jobrunner.jo.action.sv.no.vm2", srcInfo.getName()));
   }
  }
 }


 /**
  * Create disk mapping for the disks of the selected savepoint.
  *
  * @param spSelectionResult savepoint selection result
  * @return map for the disk mapping
  * @throws JobRunnerException no savepoint was selected
  */
 private Map<String, String> createDiskMapping(SavepointSelectionResponse spSelectionResult)
                                                                                    throws JobRunnerException {
  // This is the first check on the selection result. It runs before the later getSavepoint calls
  // for encryption info and the savepoint UUID.
  if (!spSelectionResult.hasSavepoint()) {
   throw new JobRunnerException(Lang.get("proxmox.services.jobrunner.jo.action.recovery.no.sp"));
  }

  // Take the selected savepoint
  Savepoint sp = spSelectionResult.getSavepoint();

  // Create disk mapping
  Map<String, String> vdiskMapping = new HashMap<>();
  // Each virtual disk identifier of the savepoint becomes a key mapped to null. Duplicate
  // identifiers collapse into one entry.
  for (Disk disk : sp.getVirtualDisks()) {
   vdiskMapping.put(disk.getDiskIdentifier(), null);
  }

  // If the savepoint has no virtual disks, an empty map is returned rather than an error.
  return vdiskMapping;
 }
}
