/*
 * Runs flash boot for a backup object: it starts a virtual machine on a Hyper-V host straight from
 * a backup savepoint, or discards a VM that was started earlier. The injected action picks the
 * mode. run() boots or discards. runCleanupAfterMainRun() discards only for
 * FLASH_BOOT_WITH_DISCARD. runFlashBootExecute() is the shared path: it builds a VmBootJobImpl
 * request in preparePluginCall(), passes it to the plugin job service through runDataCopyCall(),
 * and then reads the plugin's last state in one of the two analyzeTargetObject() overloads. Those
 * overloads update the job object's target VM and its runtime status.
 */
package com.company.product.hypervisors.hyperv.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.hyperv.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.backup.BackupRecoveryFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.backup.FlashBootMappingInfo;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.flash.VmBootJobImpl;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.hyperv.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.AccountVirtualMachineResponse;
import com.company.product.hypervisors.hyperv.discovery.core.call.DestroyVirtualMachineRequest;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.job.run.action.jobObject.mapping.RecoveryMappingResolver;
import com.company.product.hypervisors.hyperv.job.run.action.listener.HypervJobPluginEventListener;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.JobObjectService;
import com.company.product.services.job.management.core.JobObjectServiceException;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobObjectRuntimeInfo;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.jobRunner.reporting.JobObjectRunListener;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobProgressListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.events.EventBecr002;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsCleanupJoRun;
import com.company.product.services.plugin.core.services.PluginLockServiceImpl;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.call.SavepointSelectionResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The DataCopy processing of job object created for resource of type {@link BackupObject}
 *
 */
@Component(FlashBootDataCopy.BEAN_NAME)
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class FlashBootDataCopy extends AbstractDataCopyHyperv implements SupportsCleanupJoRun
{

  /**
   * Spring bean name. Because the bean is prototype-scoped, each lookup gets a fresh instance, so
   * the action stored on it belongs to one use only.
   */
  public static final String BEAN_NAME = "HypervFlashBootDataCopy";

  /**
   * Mode of this data copy. FLASH_BOOT boots the VM and leaves it running. DISCARD only destroys a
   * VM booted earlier. FLASH_BOOT_WITH_DISCARD boots during the main run and discards during
   * cleanup.
   */
  public enum ACTION
  {
    FLASH_BOOT, DISCARD, FLASH_BOOT_WITH_DISCARD
  }

  /**
   * Chooses the backup savepoint that the VM is booted from.
   */
  @Autowired
  private SavepointService savepointService;

  /**
   * Resolves the target storage and the disk and network mappings for the recovered VM.
   */
  @Autowired
  @Qualifier("HypervRecoveryMappingResolver")
  private RecoveryMappingResolver mappingResolver;

  /**
   * Used in discard to find other jobs that still depend on the booted VM.
   */
  @Autowired
  private JobService jobService;

  /**
   * Records runtime status changes of the job object, such as STARTING, RUNNING_VM, DISCARDING,
   * DISCARDED and FAILED.
   */
  @Autowired
  private JobObjectService jobObjectService;

  /**
   * Must be set through setAction() before run(), runCleanupAfterMainRun() or postRun() is called.
   * Each of them switches on it, and switching on a null enum throws NullPointerException.
   */
  private ACTION action;

  public void setAction(ACTION action)
  {
    this.action = action;
  }

  /**
   * runFlashBootExecute() checks these sets and rejects any job that is not a flash boot job or
   * any job object whose source is not a backup object.
   */
  private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.FLASH_BOOT);
  private static final Set<HasTypeId> SUPPORTED_JO_TYPE = CollectionUtils.set(ResourceConstants.TYPE.BACKUP_OBJECT);

  @Override
  public RunJobObjectActionResponse run(RunJobObjectActionRequest request)
  {
    RunJobObjectActionResponse response;
    // Both boot modes only boot here. The discard for FLASH_BOOT_WITH_DISCARD is left to
    // runCleanupAfterMainRun().
    switch (action)
    {
      case FLASH_BOOT:
      case FLASH_BOOT_WITH_DISCARD:
        response = runFlashBootExecute(request, false);
        break;
      case DISCARD:
        response = runFlashBootExecute(request, true);
        break;
      default:
        throw new FeatureNotSupportedException();
    }
    return response;
  }

  @Override
  public RunJobObjectActionResponse runCleanupAfterMainRun(RunJobObjectActionRequest request)
  {
    RunJobObjectActionResponse response;
    // Only FLASH_BOOT_WITH_DISCARD has cleanup work. The other modes report skipped, so a VM
    // booted by plain FLASH_BOOT stays running.
    switch (action)
    {
      case FLASH_BOOT:
        response = RunJobObjectActionResponse.skipped();
        break;
      case FLASH_BOOT_WITH_DISCARD:
        // Closes the boot call still held from the main run before the discard call starts. A
        // failure is only logged, so the discard still runs.
        try
        {
          closeLastPluginCall(request.getContext().getSourceObject());
        }
        catch (Exception e)
        {
          alerter.error(e);
        }
        // Runs the plugin job again with destroy set. runFlashBootExecute() skips it when the job
        // object has no target VM, for example when the boot failed.
        response = runFlashBootExecute(request, true);
        try
        {
          // Closes the discard call just made. Again a failure is only logged, and the discard
          // result is returned.
          closeLastPluginCall(request.getContext().getSourceObject());
        }
        catch (Exception e)
        {
          alerter.error(e);
        }
        break;
      case DISCARD:
        response = RunJobObjectActionResponse.skipped();
        break;
      default:
        throw new FeatureNotSupportedException();
    }
    return response;
  }

  @Override
  public RunJobObjectActionResponse postRun(RunJobObjectActionRequest request)
  {
    RunJobObjectActionResponse response;
    // Only FLASH_BOOT and DISCARD delegate to the parent post-run. For FLASH_BOOT_WITH_DISCARD
    // this throws FeatureNotSupportedException.
    switch (action)
    {
      case FLASH_BOOT:
      case DISCARD:
        response = super.postRun(request);
        return response;
      default:
        throw new FeatureNotSupportedException();
    }
  }

  /**
   * 4 steps
   * <ol>
   * <li>generate plugin job
   * <li>call plugin job
   * <li>process result of plugin job
   * <li>handle exception
   * </ol>
   *
   * @param discard true if you want discard data
   */
  private RunJobObjectActionResponse runFlashBootExecute(RunJobObjectActionRequest request, boolean discard)
  {
    // Any Throwable, including a rejected job type, becomes a failed response marked not
    // retryable, so the runner does not repeat a half-done boot or discard.
    try
    {
      JobRunContext jobRunContext = request.getParentContext();
      JobObjectRunContext jobObjectRunContext = request.getContext();
      Job job = jobObjectRunContext.getJob();
      assertSupportedJob(job, SUPPORTED_JOB_TYPE);
      // The job object is reattached to the current persistence session before its fields are
      // read.
      final JobObject jobObject = gr.reattach(jobObjectRunContext.getSourceObject());
      assertSupportedSourceType(jobObject, SUPPORTED_JO_TYPE);
      JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());
      // There is nothing to discard if no VM was ever recorded for this job object. The method
      // returns skipped before building any plugin request.
      if (discard)
      {
        if (jobObject.getTargetVid() == null)
        {
          return RunJobObjectActionResponse.skipped();
        }
      }
      final DateTime executionStartTime = jobRunContext.getJobRunStatistics().getJobStarted();
      final HypervisorPluginHolder holder = jobRunContext.getActionState(HypervisorPluginHolder.class);
      final SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
      BackupObject sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
      // The plugin request is built inside a read closure so that the lazy inventory and job links
      // it follows stay loadable. The unchecked cast returns the ExecuteJobRequest.
      ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure()
      {
        @Override
        public <T> T execute() throws Exception
        {
          return (T) preparePluginCall(jobObject, jobExecution, executionStartTime, request.getJobObjectRunListener(), discard);
        }
      });
      // The status is set before the plugin call, so it shows DISCARDING or STARTING while the
      // call is running.
      jobObjectService.updateJobObjectRuntimeStatus(jobObject, discard ? JobObjectRuntimeInfo.STATUS.DISCARDING : JobObjectRuntimeInfo.STATUS.STARTING);
      RunDataCopyRequest runDataCopyRequest = new RunDataCopyRequest()
          .setSrcInfo(srcInfo).setPluginRequest(pluginJobRequest)
          .setPluginJobService(holder.getJobService(sourceItem.getHvType()))
          .setContext(jobObjectRunContext);
      RunDataCopyResponse runDataCopyResponse = runDataCopyCall(runDataCopyRequest);

      RunJobObjectActionResponse response = createResponse(runDataCopyResponse);
      // A stopped run is analysed like a successful one, because the plugin may already have
      // created or removed the VM before the stop. Any other outcome only marks the job object
      // FAILED and returns the response unchanged.
      if (response.isOk() || response.isStopped())
      {
        if (discard)
        {
          analyzeTargetObject(runDataCopyResponse, jobObject);
        }
        else
        {
          analyzeTargetObject(runDataCopyResponse, jobObject, srcInfo, response.isStopped());
        }
      }
      else
      {
        jobObjectService.updateJobObjectRuntimeStatus(jobObject, JobObjectRuntimeInfo.STATUS.FAILED);
      }
      return response;
    }
    catch (Throwable t)
    {
      alerter.error(t);
      return RunJobObjectActionResponse.failed(t).setCanRetry(false);
    }
  }

  @Override
  public int getRunWeight(JobObjectRunContext jobObjectRunContext)
  {
    return CommonConstants.HYPERV_FLASH_BOOT_DATA_COPY_WEIGHT;
  }

  /**
   * Builds the plugin request. Its steps run in this order: select the savepoint, then the
   * repository and its transporter, then the target host, then the disk and NIC mappings, then the
   * encryption checks, and last the listeners and the lock service. The same request is used for
   * boot and for discard. Only setDestroy differs.
   */
  private ExecuteJobRequest preparePluginCall(JobObject jobObject, JobExecution jobExecution, DateTime startTime, JobObjectRunListener jobObjectRunListener, boolean discard)
      throws Exception
  {
    // The arguments come from another session, so they are reattached here inside the read
    // closure.
    jobObject = gr.reattach(jobObject);
    Job job = jobObject.getJob();
    jobExecution = gr.reattach(jobExecution);
    VmBootJobImpl pluginJob = new VmBootJobImpl();

    final BackupObject sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());

    // fromVid() may return null for the job object's savepoint reference. In that case a null
    // savepoint id is passed and selectSavepoint() applies its own rules to the source item.
    Pair<String, Long> spInfo = InventoryTypeService.fromVid(jobObject.getSavepointVid());
    SavepointSelectionResponse spSelectionResult = savepointService.selectSavepoint(spInfo == null ? null : spInfo.getTwo(), sourceItem, false); //find savepoint according to specified rules in job object

    // The repository that holds the selected savepoint decides which transporter host reads the
    // backup data for the boot.
    BackupRepository backupRepository = getSourceRecoveryRepository(sourceItem, spSelectionResult);
    TransporterHost sourceTransporter = backupRepository.getTransporterHost();
    TransporterHostInfo sourceTransporterInfo = PluginDtoHelperService.toPluginType(gr, sourceTransporter);
    HypervHost targetLu = InventoryUtils.getExisting(gr, jobObject.getTargetLuVid());
    // InventoryUtils.get is used here, while the host lookup uses getExisting. On a first boot the
    // job object may not yet have a target VM, and then setTargetVm is given null below.
    VirtualMachine targetItem = InventoryUtils.get(gr, jobObject.getTargetVid());
    HypervDiscoveryItem targetDi = targetLu.getDiscoveryItem();
    TargetHostInfo targetHostInfo = hypervPluginDtoHelperService.toPluginTargetHostType(targetDi, targetLu, gr);

    final Map<String, String> vdiskMapping = dataCopyProcessingService.createDiskMappingForRecovery(job, jobObject, getActivityType(), spSelectionResult, mappingResolver);
    final Map<String, String> vnicMapping = dataCopyProcessingService.createNicMappingForRecovery(jobObject, spSelectionResult, mappingResolver);
    // Only the keys of the disk mapping are passed, together with the full NIC mapping and the
    // storage for the VM configuration file.
    FlashBootMappingInfo mappingInfo = new FlashBootMappingInfo(mappingResolver.resolveConfigFileTargetStorage(jobObject), vnicMapping, vdiskMapping.keySet());

    JobOptions jobOptions = job.getJobOptions();
    final String targetVmName = jobOperationUtilityService.createTargetObjectName(job.getType(), jobOptions.getNamingType(), sourceItem.getName(), jobObject.getTargetName());
    final String annotation = Lang.get("hyperv.services.job.execution.annotation", BrandingResolver.getApplicationName(), RenderingUtils.prettyDate(null, LocaleUtils.getTimestampFormat10()));
    //job start time in the job's timezone
    final DateTime jobStart = DatetimeUtils.toTimezone(startTime, job.resolveTimezone());
    // A fresh random UUID is made for each plugin job, so a boot and a later discard of the same
    // job object carry different UUIDs.
    final String uuid = UUID.randomUUID().toString();
    //encryption
    BackupEncryptionInfo backupEncryptionInfo = savepointEncryptionOptionsService.getSavepointEncryptionInfo(spSelectionResult.getSavepoint(), jobOptions.getEncryptionPasswordId());
    // Encrypted backups that need a password raise event Becr002 and stop the request before any
    // plugin call is made. Encrypted backups without a password go through the transporter
    // compatibility check instead.
    if (backupEncryptionInfo.isUseBackupEncryption() && backupEncryptionInfo.isNeedPassword())
    {
      //encrypted backups that need a password are not supported here
      alarm(new EventBecr002(job, sourceItem, describe(job)));
      throw new JobRunnerException("Feature does not support");
    }
    if (backupEncryptionInfo.isUseBackupEncryption())
    {
      validateCompatibleTransporter(job, sourceItem, sourceTransporter, null);
    }

    pluginJob.setName(job.getName())//plugin job has the same name as the framework job
        .setInitialAnnotation(annotation).setUuid(uuid)
        .setJobStartDate(jobStart).setSourceTransporter(sourceTransporterInfo)
        .setSourceBackupRepository(PluginDtoHelperService.toPluginType(gr, backupRepository, false))
        .setTargetHostInfo(targetHostInfo)
        .setBackupObjectUuid(sourceItem.getUuid())
        .setTargetVm(targetItem == null ? null : new JobObjectInfo(targetItem.getUuid(), targetItem.getName()))
        .setMappingInfo(mappingInfo)
        .setTargetVmName(targetVmName)
        .setSavepointUuid(spSelectionResult.getSavepoint().getUuid())
        .setPowerVmOn(jobOptions.getPowerVmsOn() || jobOptions.getVmVerificationType() != JobOptions.VM_VERIFICATION_TYPE.NONE)
        .setGenerateMac(jobOptions.getGenerateMac())
        .setRecoveryType(PluginDtoHelperService.toPluginType(JobOptions.RECOVERY_TYPE.SYNTHETIC))
        .setDestroy(discard)
        .setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10()))
        .setProxyTransporter(PluginDtoHelperService.toPluginType(gr, jobOptions.getProxyTransporterHost()))
        //encryption
        .setBackupEncryptionInfo(backupEncryptionInfo);
    // The custom state stored on the job object is handed back to the plugin. The custom state
    // listener below writes the plugin's updates back to the same job object.
    pluginJob.setCustomState(jobObject.getCustomState());

    // All listeners and the lock service act under the system account, not under the user who
    // started the job.
    BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();

    JobProgressListener jpl = new JobProgressListenerImpl(alerter, runAsService, sourceItem.getName(), targetVmName, accountInfo, jobObjectRunListener);
    JobCustomStateListener csl = new JobCustomStateListenerImpl(alerter, runAsService, gr, jobObject, accountInfo);
    PluginEventListener jel = new HypervJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity, integrationLocatorService, alerter,
        accountInfo, job, jobExecution, jobObject, sourceTransporter, null, targetVmName,
        InventoryTypeService.toVid(backupRepository), null);
    // Locks taken by the plugin are owned by the framework job and tagged with the flash boot
    // reason.
    PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService, LockOwner.create(job),
                                                                    LockingConstants.LOCK_REASON.FLASH_BOOT, accountInfo);

    return new ExecuteJobRequest().setJob(pluginJob)
        .setJobProgressListener(jpl)
        .setCustomStateListener(csl)
        .setJobStopListener(getPluginStopListener())
        .setJobEventListener(jel)
        .setLockService(pluginLockService);
  }

  /*
     * helper methods
   */

  /**
   * The method has received successful answer from plugin and now it is time to process the result and update 'jobObject' accordingly
   *
   * @throws JobRunnerException
   * @throws JobObjectServiceException
   */
  private void analyzeTargetObject(RunDataCopyResponse runDataCopyResponse, final JobObject jobObject, final SourceObjectInfo srcInfo, boolean wasStopped) throws JobRunnerException, JobObjectServiceException
  {
    JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
    if (lastJobState == null || (!(lastJobState instanceof BackupRecoveryFinishedJobStateInfo)))
    {
      return;
    }
    final BackupRecoveryFinishedJobStateInfo finishedJob = (BackupRecoveryFinishedJobStateInfo) lastJobState;
    if (finishedJob.getRecoveredVmIdentifier() == null)
    {
      if (wasStopped)
      {
        return;
      }
      jobObjectService.updateJobObjectRuntimeStatus(jobObject, JobObjectRuntimeInfo.STATUS.FAILED);
      throw new JobRunnerException(Lang.get("hyperv.services.jobrunner.jo.action.flashboot.no.vm2", srcInfo.getName()));
    }

    final JobObject localJobObject = gr.reattach(jobObject);
    JobObject retVal = null;
    try
    {
      // This local is filled from the job object's target host vid, not from the target VM vid.
      // The closure below resolves a host from it.
      String targetVid = localJobObject.getTargetLuVid();
      AccountVirtualMachineRequest accountRequest = gr.readAndReturn(new ExecuteAndReturnClosure()
      {
        @Override
        public <T> T execute() throws Exception
        {
          final DiscoveryItemAware<HypervDiscoveryItem> targetLu = InventoryUtils.getExisting(gr, targetVid);
          HypervDiscoveryItem discoveryItem = targetLu.getDiscoveryItem();
          // Builds the Hyper-V computer system from the identifier reported by the plugin on that
          // host. accountVirtualMachine() then adds or refreshes the VM in inventory.
          final Msvm_ComputerSystem hypervVm = HypervUtils.createVm(finishedJob.getRecoveredVmIdentifier(), gr, (HypervHost) targetLu);
          return (T) new AccountVirtualMachineRequest(hypervVm, discoveryItem, (HypervHost) targetLu);
        }
      });
      AccountVirtualMachineResponse accountResponse = hypervDiscoveryService.accountVirtualMachine(accountRequest);
      VirtualMachine updatedVm = accountResponse.getVm();
      // When accounting returns no VM, the job object is marked FAILED. Its target vid stays as it
      // was, and the check after this block decides whether to throw.
      if (updatedVm != null)
      {
        updatedVm = gr.reattach(updatedVm);
        localJobObject.setTargetVid(InventoryTypeService.toVid(updatedVm));
        gr.save(localJobObject);
        jobObjectService.updateJobObjectRuntimeStatus(localJobObject, JobObjectRuntimeInfo.STATUS.RUNNING_VM);
      }
      else
      {
        jobObjectService.updateJobObjectRuntimeStatus(localJobObject, JobObjectRuntimeInfo.STATUS.FAILED);
      }
      retVal = localJobObject;
    }
    catch (Throwable t)
    {
      // Any failure while accounting, including the status updates, is wrapped in a
      // JobRunnerException, so runFlashBootExecute() reports a non-retryable failure.
      throw new JobRunnerException(t);
    }

    // retVal is always set by the time this line runs, so the outcome depends on the target vid.
    // With a VM recorded, pending edits are applied in a separate write. Without one, the no-VM
    // error is thrown.
    if (retVal != null && retVal.getTargetVid() != null)
    {
      try
      {
        gr.write(() -> {
          JobObject jo = gr.reattach(localJobObject);
          jo.applyEditChanges();
          gr.save(jo);
        });
      }
      catch (Exception e)
      {
        throw new JobRunnerException(e);
      }
    }
    else
    {
      throw new JobRunnerException(Lang.get("hyperv.services.jobrunner.jo.action.flashboot.no.vm1", srcInfo.getName()));
    }
  }


  /**
   * Handles the end of a discard. If the plugin still reports a VM identifier, the VM was not
   * removed and the status stays DISCARDING. Otherwise the target link is cleared and DISCARDED is
   * set. Any error during the inventory cleanup is only logged.
   */
  private void analyzeTargetObject(RunDataCopyResponse runDataCopyResponse, JobObject jobObject) throws JobObjectServiceException
  {
    JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
    if (lastJobState == null || (!(lastJobState instanceof BackupRecoveryFinishedJobStateInfo)))
    {
      return;
    }
    final BackupRecoveryFinishedJobStateInfo finishedJob = (BackupRecoveryFinishedJobStateInfo) lastJobState;

    if (finishedJob.getRecoveredVmIdentifier() != null)
    {
      //discard fail
      jobObjectService.updateJobObjectRuntimeStatus(jobObject, JobObjectRuntimeInfo.STATUS.DISCARDING);
    }
    else
    {
      jobObject = gr.reattach(jobObject);
      try
      {
        VirtualMachine vm = InventoryUtils.get(gr, jobObject.getTargetVid());
        // Dependent jobs are counted without this flash boot job itself, so it does not block its
        // own discard.
        GetDependentJobsRequest jobsRequest = GetDependentJobsRequest.create(vm, Job.FILTER_TYPE.ALL).setExcludeJob(jobObject.getJob());
        GetDependentJobsResponse response = jobService.getDependentJobs(jobsRequest);
        // The VM is taken out of inventory with the INVENTORY_ONLY destroy type only if no other
        // job blocks it. If another job still refers to it, the VM entry is kept, but this job
        // object is still unlinked below.
        if (response.getBlockingJobs().isEmpty())
        {
          DestroyVirtualMachineRequest destroyRequest = new DestroyVirtualMachineRequest().setVirtualMachine(vm).setDestroyType(DestroyVirtualMachineRequest.DESTROY_TYPE.INVENTORY_ONLY);
          hypervDiscoveryService.destroyVirtualMachine(destroyRequest);
        }
      }
      catch (Throwable t)
      {
        alerter.error(t);
      }
      // These steps run even when the lookup or the destroy failed, so the job object always ends
      // up DISCARDED with no target VM.
      jobObject.setTargetVid(null);
      gr.save(jobObject);
      jobObjectService.updateJobObjectRuntimeStatus(jobObject, JobObjectRuntimeInfo.STATUS.DISCARDED);
    }
  }

  @Override
  protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException
  {
    // The last plugin job belongs to this bean instance. It is null if no plugin call has been
    // made yet.
    com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
    if (pluginJob != null)
    {
      sourceObject = gr.reattach(sourceObject);
      // Before the call is closed, the plugin job is updated with the VM now recorded on the
      // source object. After a boot, that is the VM recovered during the run, not the target known
      // when the request was built.
      if (sourceObject.getTargetVid() != null)
      {
        VirtualMachine vm = InventoryUtils.get(gr, sourceObject.getTargetVid());
        if (vm != null)
        {
          ((VmBootJobImpl) pluginJob).setTargetVm(new JobObjectInfo(vm.getUuid(), vm.getName()));
        }
      }
    }
    super.closeLastPluginCall(sourceObject);
  }

  @Override
  public int getPostRunWeight(JobObjectRunContext jobObjectRunContext)
  {
    // The post-run and cleanup steps share one weight constant, separate from the main run's
    // weight.
    return CommonConstants.HYPERV_FLASH_BOOT_DATA_COPY_OTHER_WEIGHT;
  }

  @Override
  public int getCleanupRunWeight(JobObjectRunContext jobObjectRunContext)
  {
    return CommonConstants.HYPERV_FLASH_BOOT_DATA_COPY_OTHER_WEIGHT;
  }
}
