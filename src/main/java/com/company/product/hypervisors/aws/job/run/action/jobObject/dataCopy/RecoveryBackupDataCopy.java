/*
 * Runs the data copy step of a recovery job that rebuilds an EC2 instance from a backup object,
 * for one job object at a time. run checks the job and source types, collects transporters, the
 * plugin job service, disk count and bandwidth limit from the run contexts, and has
 * preparePluginCall build a plugin ExecuteJobRequest that runDataCopyCall executes. When the
 * result is ok or stopped, analyzeTargetObject asks discovery for the recovered instance and
 * stores its vid on the job object. The fields genericTransporterErrorEncountered and runCount
 * persist across repeated run calls on the same bean instance and feed the disk count of later
 * attempts. closeLastPluginCall adds the recorded target instance to the last plugin job before
 * the parent's close logic runs.
 */
package com.company.product.hypervisors.aws.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.plugins.aws.job.common.AwsAccountInfo;
import com.company.product.api.plugin.plugins.aws.job.common.Ec2InstanceInfo;
import com.company.product.api.plugin.plugins.aws.job.common.NicInfo;
import com.company.product.api.plugin.plugins.aws.job.recovery.backup.AwsEc2BackupRecoveryFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.aws.job.recovery.backup.AwsEc2BackupRecoveryJob;
import com.company.product.api.plugin.plugins.aws.transporter.model.AwsTransporterHostInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.aws.discovery.core.AwsDiscoveryService;
import com.company.product.hypervisors.aws.discovery.core.call.AccountInstanceRequest;
import com.company.product.hypervisors.aws.discovery.core.call.AccountInstanceResponse;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.job.run.action.listener.AwsJobPluginEventListener;
import com.company.product.hypervisors.aws.job.run.action.listener.AwsJobVolatileObjectListener;
import com.company.product.hypervisors.aws.plugin.AwsPluginDtoHelperService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobActionException;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.jobRunner.reporting.JobObjectRunListener;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.jobObject.bandwidth.BandwidthAllocationState;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobProgressListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.TransporterExclusiveLock;
import com.company.product.services.job.run.processing.action.jobObject.events.EventBecr002;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.plugin.core.services.PluginLockServiceImpl;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.SavepointServiceException;
import com.company.product.services.savepoint.core.call.SavepointSelectionResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives every lookup a fresh instance, so the per-attempt fields below belong to
 * one bean instance and are not shared between job objects.
 */
@Component(RecoveryBackupDataCopy.BEAN_NAME)
@Scope("prototype")
public class RecoveryBackupDataCopy extends AbstractRecoveryDataCopy {

    /**
     * Also used as the component name above, so lookups by this constant resolve to this class.
     */
    public static final String BEAN_NAME = "AwsRecoveryBackupDataCopy";

    @Autowired
    private SavepointService savepointService;

    @Autowired
    private AwsDiscoveryService awsDiscoveryService;

    @Autowired
    private LockService lockService;

    /**
     * Updated from the plugin result of the last run that got that far; an attempt that throws
     * earlier keeps the previous value. It is read by the next attempt's disk count calculation.
     */
    private boolean genericTransporterErrorEncountered = false;
    /**
     * Counts every run call, successful or not, because it is incremented in the finally block;
     * the first attempt therefore sees 0.
     */
    private int runCount = 0;

    /**
     * Only recovery-VMs jobs pass assertSupportedJob in run.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
            Job.TYPE.RECOVERY_VMS
    );

    /**
     * The job object's source must be a backup object; the cast to BackupObject in run depends on
     * this check.
     */
    private static final Set<HasTypeId> SUPPORTED_JO_TYPE = CollectionUtils.set(
            ResourceConstants.TYPE.BACKUP_OBJECT
    );

    /**
     * Returns a response instead of throwing: any Throwable is reported through alerter and
     * becomes a failed response.
     */
    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            JobRunContext jobRunContext = request.getParentContext();

            Job job = jobObjectRunContext.getJob();
            // The type assertions come before the casts below, so an unsupported job or source
            // fails with an assertion error instead of a ClassCastException.
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            JobObject jobObject = (JobObject) jobObjectRunContext.getSourceObject();
            assertSupportedSourceType(jobObject, SUPPORTED_JO_TYPE);

            // The execution is read by id, and the job start time comes from the run statistics,
            // not from the execution.
            JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());
            DateTime executionStartTime = jobRunContext.getJobRunStatistics().getJobStarted();

            // Transporters chosen and locked by an earlier action come from the job object
            // context; the plugin holder comes from the job context.
            HypervisorPluginHolder holder = jobRunContext.getActionState(HypervisorPluginHolder.class);
            SelectAndLockTransportersResponse detectionResponse = jobObjectRunContext.getActionState(SelectAndLockTransportersResponse.class);
            SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();

            final BackupObject sourceItem = (BackupObject) InventoryUtils.getExisting(gr, jobObject.getSourceVid());

            // The plugin job service is chosen by the backup object's hypervisor type.
            JobService pluginJobService = holder.getJobService(sourceItem.getHvType());

            // On the first attempt the flag is false and runCount is 0; on a retry after a generic
            // transporter error both change, so the disk count can differ between attempts.
            final int disksToProcess = dataCopyProcessingService.determineProcessedDiskCount(genericTransporterErrorEncountered, detectionResponse.getAllocatedLoad(), runCount);

            // The bandwidth state may be missing; then a null limit is passed into the plugin job.
            final BandwidthAllocationState bandwidthAllocationState = jobObjectRunContext.getActionState(BandwidthAllocationState.class);

            // preparePluginCall runs inside the closure passed to readAndReturn, and its return
            // value is cast to the requested type.
            ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    return (T) preparePluginCall(jobObject, jobExecution, detectionResponse.getSourceTransporter(), detectionResponse.getTargetTransporter(),
                            executionStartTime, disksToProcess, request.getJobObjectRunListener(), bandwidthAllocationState == null ? null : bandwidthAllocationState.getBandwidthLimit());
                }
            });

            // The request bundles the source info, the prepared plugin call, the plugin service
            // and the job object context for runDataCopyCall.
            RunDataCopyRequest runDataCopyRequest = new RunDataCopyRequest()
                    .setSrcInfo(srcInfo)
                    .setPluginRequest(pluginJobRequest)
                    .setPluginJobService(pluginJobService)
                    .setContext(jobObjectRunContext);

            RunDataCopyResponse runDataCopyResponse = runDataCopyCall(runDataCopyRequest);

            // Only the GENERIC_TRANSPORTER_ERROR reason is remembered; any other plugin failure
            // resets the flag to false.
            genericTransporterErrorEncountered = runDataCopyResponse.hasPluginReason(ExtendedCallResult.REASON.GENERIC_TRANSPORTER_ERROR);

            RunJobObjectActionResponse response = createResponse(runDataCopyResponse);

            // Stopped runs are analyzed too, so an instance created before the stop is still
            // recorded; analyzeTargetObject tolerates a missing instance only in that case.
            if (response.isOk() || response.isStopped()) {
                analyzeTargetObject(runDataCopyResponse, jobObject, srcInfo, response.isStopped());
            }

            return response;
        } catch (Throwable t) {
            // Retry is allowed for every Throwable except a JobActionException whose own flag
            // forbids it, such as the missing encryption password case in preparePluginCall.
            alerter.error(t);
            return RunJobObjectActionResponse
                    .failed(t)
                    .setCanRetry(!(t instanceof JobActionException) || ((JobActionException) t).isCanRetry());
        } finally {
            // provide what retryCount is used
            runCount++;
        }
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        // Fixed weight, independent of the job object context.
        return CommonConstants.AWS_RECOVERY_BACKUP_DATA_COPY_WEIGHT;
    }

    // -------------------------------------------------------------------------------------------------

    @Override
    protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
        // Null when no plugin job was recorded; then only the parent close runs.
        com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
        if (pluginJob != null) {
            // Reattached so the target vid reflects what analyzeTargetObject may have saved.
            sourceObject = gr.reattach(sourceObject);

            // Once a recovered instance is known and still exists, its id and name are put on the
            // plugin job, which is the AwsEc2BackupRecoveryJob built in preparePluginCall.
            if (sourceObject.getTargetVid() != null) {
                Ec2Instance ec2Instance = (Ec2Instance) InventoryUtils.get(gr, sourceObject.getTargetVid());

                if (ec2Instance != null) {
                    ((AwsEc2BackupRecoveryJob) pluginJob).setTargetVm(new Ec2InstanceInfo(ec2Instance.getInstanceId(), ec2Instance.getName()));
                }
            }
        }
        // Runs whether or not a plugin job or target instance was found.
        super.closeLastPluginCall(sourceObject);
    }

    // -------------------------------------------------------------------------------------------------

    private ExecuteJobRequest preparePluginCall(JobObject jobObject, JobExecution jobExecution,
                                                TransporterHost sourceTransporter, TransporterHost targetTransporter,
                                                DateTime startTime, final int disksToProcess,
                                                JobObjectRunListener jobObjectRunListener, @N Long bandwidthLimit) throws SavepointServiceException, JobRunnerException, JobActionException {
        // Builds the plugin recovery job and its listeners for one attempt; the job object is
        // reattached first because it comes from the run context.
        jobObject = gr.reattach(jobObject);
        Job job = jobObject.getJob();

        AwsEc2BackupRecoveryJob pluginJob = new AwsEc2BackupRecoveryJob();

        BackupObject sourceItem = (BackupObject) InventoryUtils.getExisting(gr, jobObject.getSourceVid());
        TransporterHostInfo sourceTransporterInfo = PluginDtoHelperService.toPluginType(sourceTransporter);

        // The target transporter is optional; when present, its plugin info carries an exclusive
        // lock taken for RECOVERY_JOB_RUN.
        AwsTransporterHostInfo targetTransporterInfo = null;
        if (targetTransporter != null) {
            targetTransporterInfo = AwsPluginDtoHelperService.toAwsPluginType(targetTransporter, alerter, TransporterExclusiveLock.createLock(lockService, targetTransporter, LockingConstants.LOCK_REASON.RECOVERY_JOB_RUN));
        }

        // The target location vid resolves to a Region, whose discovery item supplies the account
        // name and keys for the target.
        Pair<String, Long> lv = InventoryTypeService.fromVid(jobObject.getTargetLuVid());
        Region targetRegion = (Region) InventoryUtils.getExisting(gr, lv);

        // Can be null when no target instance is recorded yet, as on a first attempt; targetVm
        // then stays null.
        Ec2Instance targetItem = (Ec2Instance) InventoryUtils.get(gr, jobObject.getTargetVid());

        AwsDiscoveryItem targetDi = targetRegion.getDiscoveryItem();

        // The region's uuid is passed as the account info's region, which the volatile object
        // listener reads back below.
        AwsAccountInfo targetHostInfo = new AwsAccountInfo(targetDi.getName(), targetDi.getAccessKey(), targetDi.getSecretAccessKey(), targetRegion.getUuid());

        // When fromVid yields null for the savepoint vid, a null id is passed to selectSavepoint
        // together with the backup object.
        Pair<String, Long> spInfo = InventoryTypeService.fromVid(jobObject.getSavepointVid());
        SavepointSelectionResponse spSelectionResult = savepointService.selectSavepoint(spInfo == null ? null : spInfo.getTwo(),
                sourceItem, true);

        // Volume mapping and the source repository both depend on the selected savepoint, so they
        // must follow the selection.
        Map<String, Boolean> volumeMapping = createVolumeMapping(job, jobObject, spSelectionResult);
        List<NicInfo> nicList = createNicInfoList(jobObject);

        BackupRepository backupRepository = getSourceRecoveryRepository(sourceItem, spSelectionResult);

        JobOptions jobOptions = job.getJobOptions();

        // The same target name goes to the plugin job and to the progress listener.
        String targetVmName = jobOperationUtilityService.createTargetObjectName(job.getType(), jobOptions.getNamingType(), sourceItem.getName(), jobObject.getTargetName());
        boolean useEncryption = isUseEncryptionMode(sourceTransporter, targetTransporter, job, sourceItem);
        // Magnetic conversion is enabled only for FORCE_MAGNETIC; any other mode, including null,
        // leaves it off.
        boolean convertToMagneticEbsVolume = JobOptions.EBS_VOLUME_MODE.FORCE_MAGNETIC.equals(jobOptions.getEbsVolumeMode());
        JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode = getNetworkAccelerationMode(sourceTransporter, targetTransporter, job, sourceItem, false);
        // The start time is shifted into the job's timezone and used both as a date and as an
        // English formatted string.
        DateTime jobStart = DatetimeUtils.toTimezone(startTime, job.resolveTimezone());

        Ec2InstanceInfo targetVm = null;
        if (targetItem != null) {
            targetVm = new Ec2InstanceInfo(targetItem.getInstanceId(), targetItem.getName());
        }

        String targetInstanceType = jobObject.getTargetInstanceType();

        // A missing key pair gives a null key pair name instead of failing.
        Identifiable keyPair = InventoryUtils.get(gr, jobObject.getTargetKeyPairVid());
        String targetKeyPairName =  keyPair == null ? null : keyPair.getName();

        // When backup encryption is used but a password is still needed, an event is raised and
        // the attempt fails with a non-retryable JobActionException before any plugin job is sent.
        BackupEncryptionInfo backupEncryptionInfo = savepointEncryptionOptionsService.getSavepointEncryptionInfo(spSelectionResult.getSavepoint(), jobOptions.getEncryptionPasswordId());
        if (backupEncryptionInfo.isUseBackupEncryption() && backupEncryptionInfo.isNeedPassword()) {
            alarm(new EventBecr002(job, sourceItem, describe(job)));
            throw new JobActionException(Lang.get("services.jobrunner.jo.action.backup.encryption.password.not.provided"), false);
        }
        // Transporter compatibility is checked only for encrypted backups.
        if (backupEncryptionInfo.isUseBackupEncryption()) {
            validateCompatibleTransporter(job, sourceItem, sourceTransporter, targetTransporter);
        }

        // Each call sets a new random uuid, so every retry sends a plugin job with a new identity;
        // the recovery type is always SYNTHETIC.
        pluginJob.setName(job.getName()).setUuid(UUID.randomUUID().toString())
                .setJobStartDate(jobStart)
                .setSourceTransporter(sourceTransporterInfo)
                .setTargetTransporter(targetTransporterInfo)
                .setDisksToProcess(disksToProcess)
                .setSourceBackupRepository(PluginDtoHelperService.toPluginType(backupRepository, false))
                .setTargetHostInfo(targetHostInfo)
                .setSourceBackupObject(new JobObjectInfo(sourceItem.getUuid(), sourceItem.getName()))
                .setTargetVm(targetItem == null ? null : new Ec2InstanceInfo(targetItem.getInstanceId(), targetItem.getName()))
                .setNetworkInterfaces(nicList)
                .setVolumeMapping(volumeMapping)
                .setTargetInstanceName(targetVmName)
                .setTargetVm(targetVm)
                .setTargetInstanceType(targetInstanceType)
                .setTargetKeyPairName(targetKeyPairName)
                .setSourceSavepointIdentifier(spSelectionResult.getSavepoint().getUuid())
                .setPowerVmOn(jobOptions.getPowerVmsOn())
                .setRecoveryType(JobConstants.RECOVERY_TYPE.SYNTHETIC)
                .setNetworkAccelerationMode(networkAccelerationMode)
                .setEncryptData(useEncryption)
                .setConvertToMagneticEbsVolume(convertToMagneticEbsVolume)
                .setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10En()))
                .setBandwidthLimit(bandwidthLimit)
                .setProfilingEnabled(jobOptions.isProfilingEnabled())
                .setBackupEncryptionInfo(backupEncryptionInfo)
        ;

        // The stored custom state is passed on, so a retried attempt gives the plugin whatever
        // state the job object currently holds.
        pluginJob.setCustomState(jobObject.getCustomState());

        // All listeners and the plugin lock service act under the same system account.
        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();

        // Progress is labelled with the backup object's name and the target name and passed on to
        // the run listener from the request.
        JobProgressListenerImpl jpl = new JobProgressListenerImpl(
                alerter,
                runAsService,
                sourceItem.getName(),
                targetVmName,
                accountInfo,
                jobObjectRunListener
        );
        // The custom state listener receives the job object, the object whose custom state is read
        // above.
        JobCustomStateListenerImpl csl = new JobCustomStateListenerImpl(
                alerter,
                runAsService,
                gr,
                jobObject,
                accountInfo
        );

        // The volatile object listener is given the target discovery item and region, and no
        // source side values.
        AwsJobVolatileObjectListener vol = new AwsJobVolatileObjectListener(
                volatileObjectService,
                gr,
                runAsService,
                accountInfo,
                job,
                null,
                targetDi,
                null,
                targetHostInfo.getRegion(),
                activity
        );

        // Plugin events are linked to the job, execution, job object, both transporters and the
        // repository vid.
        PluginEventListener jel = new AwsJobPluginEventListener(
                EventConstants.SOURCE.JOB_EXECUTION,
                activity,
                integrationLocatorService,
                alerter,
                accountInfo,
                job,
                jobExecution,
                jobObject,
                sourceTransporter,
                targetTransporter,
                InventoryTypeService.toVid(backupRepository),
                null
        );

        // Locks the plugin requests are owned by the job and use the same RECOVERY_JOB_RUN reason
        // as the target transporter lock.
        PluginLockService pluginLockService = new PluginLockServiceImpl(
                alerter,
                runAsService,
                lockService,
                LockOwner.create(job),
                LockingConstants.LOCK_REASON.RECOVERY_JOB_RUN,
                accountInfo);


        // The stop listener comes from getPluginStopListener, so a stop of this action can reach
        // the plugin job.
        return new ExecuteJobRequest().setJob(pluginJob)
                .setJobProgressListener(jpl)
                .setCustomStateListener(csl)
                .setJobVolatileObjectListener(vol)
                .setJobStopListener(getPluginStopListener())
                .setJobEventListener(jel)
                .setLockService(pluginLockService);
    }

    /**
     * Records the recovered instance on the job object; returns silently when the last state is
     * not a finished recovery state, or when no instance id came back and the run was stopped.
     */
    private void analyzeTargetObject(RunDataCopyResponse runDataCopyResponse, JobObject jobObject, SourceObjectInfo srcInfo, boolean wasStopped) throws JobRunnerException {
        JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
        // instanceof is false for null, so a missing last state also returns without changes.
        if (!(lastJobState instanceof AwsEc2BackupRecoveryFinishedJobStateInfo)) {
            return;
        }
        AwsEc2BackupRecoveryFinishedJobStateInfo finishedJob = (AwsEc2BackupRecoveryFinishedJobStateInfo) lastJobState;
        if (finishedJob.getRecoveredInstanceId() == null) {
            if (wasStopped) {
                return;
            }
            // A run that finished without being stopped but reports no instance id fails here.
            throw new JobRunnerException(Lang.get("aws.services.jobrunner.jo.action.backup.recovery.no.vm2", srcInfo.getName()));
        }

        // Reattached before the target location vid is read and before the job object is saved.
        jobObject = gr.reattach(jobObject);

        try {

            // Copied into a final local so the closure can use it.
            final String finalTargetLuVid = jobObject.getTargetLuVid();

            // The region and its discovery item are loaded in the closure so the discovery request
            // below can use them afterwards.
            Region targetRegion = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    Region result = (Region) InventoryUtils.getExisting(gr, finalTargetLuVid);
                    // load the discovery item while still inside the read
                    result.getDiscoveryItem().getId();
                    return (T) result;
                }
            });

            // Discovery is asked for the recovered instance id in the target region using that
            // region's discovery item.
            AccountInstanceRequest accountRequest = new AccountInstanceRequest()
                    .setDi(targetRegion.getDiscoveryItem())
                    .setRegionUuid(targetRegion.getUuid())
                    .setInstanceId(finishedJob.getRecoveredInstanceId());

            AccountInstanceResponse accountResponse = awsDiscoveryService.accountInstance(accountRequest);
            Ec2Instance updatedInstance = accountResponse.getEc2Instance();

            // When discovery returns no instance, the target vid is left as it was, and the check
            // below decides the outcome.
            if (updatedInstance != null) {
                updatedInstance = gr.reattach(updatedInstance);
                jobObject.setTargetVid(InventoryTypeService.toVid(updatedInstance));
                gr.save(jobObject);
            }
        } catch (Throwable t) {
            // Any failure of the lookup or save is wrapped so the caller receives a
            // JobRunnerException.
            throw new JobRunnerException(t);
        }

        // With a target vid the pending edit changes are applied; without one the recovery is
        // reported as having produced no instance.
        if (jobObject.getTargetVid() != null) {
            try {
                final JobObject finalJobObject = jobObject;
                // The closure reattaches its own copy of the job object before applying and saving
                // the changes.
                gr.write(() -> {
                    JobObject jo = gr.reattach(finalJobObject);
                    jo.applyEditChanges();
                    gr.save(jo);
                });
            } catch (Exception e) {
                throw new JobRunnerException(e);
            }
        } else {
            // Reached when discovery found nothing and no earlier target vid was stored.
            throw new JobRunnerException(Lang.get("aws.services.jobrunner.jo.action.backup.recovery.no.vm1", srcInfo.getName()));
        }
    }

    @Override
    public int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
        // Post-run weight is a fixed constant, separate from the run weight.
        return CommonConstants.AWS_RECOVERY_BACKUP_DATA_COPY_OTHER_WEIGHT;
    }

}
