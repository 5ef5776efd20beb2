/*
 * Runs the data-copy step of a backup job for one job object and turns the plugin's result into a
 * job-object action response. run checks the job type and calls runInternal, which builds a
 * RunDataCopyRequest through createDataCopyRequest and preparePluginCall, executes it, and may
 * rebuild and repeat it once. The request is assembled from state that earlier actions left on the
 * run context (transporter selection, differential mode, backup mode), plus credentials, a
 * SharePoint site descriptor, encryption info, JSON metadata and a set of listeners. After an OK
 * or stopped run the response goes to target analysis, and closeLastPluginCall attaches the
 * resulting target backup object to the last plugin job before the parent class closes it. The
 * bean is prototype-scoped, so each lookup from the Spring container yields a new instance.
 */
package com.company.product.hypervisors.office365.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.factory.services.vss.QuiescingService;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.listeners.JobSavepointMetadataListener;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.plugins.office365.job.backup.Office365BackupJob;
import com.company.product.api.plugin.plugins.office365.job.backup.Office365Metadata;
import com.company.product.api.plugin.plugins.office365.job.backup.SharePointSitesDescriptor;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.hypervisors.office365.job.run.action.jobObject.listener.Office365JobPluginEventListener;
import com.company.product.hypervisors.office365.job.run.action.jobObject.listener.Office365JobSkippedItemsReportListener;
import com.company.product.hypervisors.office365.job.run.action.jobObject.listener.Office365JobVolatileObjectListener;
import com.company.product.hypervisors.office365.util.Office365Utils;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.certificate.core.model.Certificate;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobObjectComponentMapping;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobActionException;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.jobRunner.reporting.JobObjectRunListener;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.events.JobEventRestriction;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.AbstractDataCopy;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.GetTargetInfoResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobProgressListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobSavepointMetadataListenerImpl;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.backupMode.call.SelectBackupModeResponse;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.job.run.processing.service.vss.AgentHolder;
import com.company.product.services.job.run.processing.service.vss.QuiescingServiceImpl;
import com.company.product.services.plugin.core.services.PluginLockServiceImpl;
import com.company.product.services.reporting.core.writer.CsvReportWriter;
import com.company.product.services.savepoint.core.call.CreateSavepointMetadataRequest;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.serialization.SerializationUtils;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("Office365BackupDataCopy")
@Scope("prototype")
public class BackupDataCopy extends AbstractDataCopy {

    public static final String BEAN_NAME = "Office365BackupDataCopy";
    /**
     * Filled with the source VID of a component mapping whose inventory item is not a SharePoint
     * site.
     */
    private static final String MSG_UNSUPPORTED_SOURCE_COMPONENT_VID = "Unsupported source component VID: %s";
    private static final String MSG_IT_IS_IMPOSSIBLE_TO_DETECT_TOP_LEVEL_SITE_ID = "It is impossible to detect top level site identifier!";
    /**
     * Filled with the distinct parent site ids, joined with ", ", when the selected sites point at
     * more than one.
     */
    private static final String MSG_MORE_THAN_ONE_TOP_LEVEL_SITE_ID = "There are more than one top level site identifiers: %s";

    /**
     * Only BACKUP jobs pass the assertSupportedJob check in run; any other type throws there and
     * ends as a failed response.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
            Job.TYPE.BACKUP
    );

    /**
     * Handed to the skipped-items report listener that each plugin request gets.
     */
    @Autowired
    protected CsvReportWriter csvReportWriter;

    /**
     * Cast to QuiescingServiceImpl and initialised only when the object context holds an
     * AgentHolder state; otherwise the plugin request carries no quiescing service.
     */
    @Autowired
    private QuiescingService quiescingService;


    /**
     * Entry point for the action: any exception thrown along the way, including the job-type
     * check, is caught below and reported as a failed response instead of propagating.
     */
    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            RunDataCopyResponse runDataCopyResponse = runInternal(jobObjectRunContext, request.getJobObjectRunListener());
            RunJobObjectActionResponse response = createResponse(runDataCopyResponse);
            // A stopped run still goes through target analysis so that whatever was copied is
            // processed, but only a fully OK run reports the DIFF_TRACKING change below.
            if (response.isOk() || response.isStopped()) {
                JobRunContext jobRunContext = jobObjectRunContext.getParentContext();
                // The job execution is loaded here only to pass its schedule name to the analysis.
                JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());
                // The last plugin job is the Office365BackupJob built by preparePluginCall for the
                // final call of runInternal, so after a corruption retry it is the second one.
                dataCopyProcessingService.analyzeBackupObjectTarget(runDataCopyResponse, jobObjectRunContext.getSourceObject(), jobObjectRunContext.getSrcInfo(),
                        response.isStopped(), null, jobObjectRunContext.getJobExecutionStep(), (Office365BackupJob) getLastPluginJob(), jobExecution.getSummary().getScheduleName(),
                        getKeepImmutableSavepointCountInMinutes(jobRunContext), getTargetStorageVid(jobObjectRunContext));
            }
            if (response.isOk()) {
                request.getJobObjectRunListener().reportChangeApplied(JobRunStatistics.JOB_CHANGE_TYPE.DIFF_TRACKING);
            }
            return response;
        } catch (Throwable t) {
            // Every throwable is logged before being converted, so nothing escapes this method.
            alerter.error(t);
            // Retry stays allowed unless the throwable is a JobActionException that reports it
            // cannot retry; for example a NullPointerException gives canRetry true, while a
            // JobActionException gives whatever its isCanRetry returns.
            return RunJobObjectActionResponse.failed(t).setCanRetry(!(t instanceof JobActionException) || ((JobActionException) t).isCanRetry());
        }
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        // A fixed weight, independent of the context, for this action's main run.
        return CommonConstants.OFFICE365_BACKUP_DATA_COPY_WEIGHT;
    }

    @Override
    public int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
        // A fixed weight, independent of the context, for the work after the run.
        return CommonConstants.OFFICE365_BACKUP_DATA_COPY_OTHER_WEIGHT;
    }

    /**
     * Runs the plugin call at most twice: once normally, and once more only when savepoint
     * corruption is detected in the first response.
     */
    private RunDataCopyResponse runInternal(JobObjectRunContext jobObjectRunContext, JobObjectRunListener jobObjectRunListener) throws Exception {
        RunDataCopyRequest request = createDataCopyRequest(jobObjectRunContext, getLastFailureReason(jobObjectRunContext), jobObjectRunListener);
        RunDataCopyResponse response = runDataCopyCall(request);
        // A differential-tracking error skips corruption detection entirely; the response is
        // returned after possibly disabling retry.
        if (response.hasPluginReason(ExtendedCallResult.REASON.HYPERVISOR_DIFFERENTIAL_ERROR)) {
            prohibitRetryOnDifferentialError(jobObjectRunContext, response);
        } else {
            SourceObject sourceObject = jobObjectRunContext.getSourceObject();
            // When corruption is detected the whole request is rebuilt, including the last failure
            // reason and a new plugin job with a new UUID, and the second response is returned
            // without any further check.
            if (savepointCorruptionHandlingService.detectBackup(sourceObject, response, activity)) {
                request = createDataCopyRequest(jobObjectRunContext, getLastFailureReason(jobObjectRunContext), jobObjectRunListener);
                response = runDataCopyCall(request);
            }
        }
        return response;
    }


    /**
     * Collects the action states left by earlier steps and builds the request; the
     * transporter-selection and backup-mode states are used without null checks, so the actions
     * that store them must have run, while the differential mode has a default.
     */
    private RunDataCopyRequest createDataCopyRequest(JobObjectRunContext jobObjectRunContext,
                                                     ExtendedCallResult.REASON lastPluginFailureReason,
                                                     JobObjectRunListener jobObjectRunListener) throws Exception {
        final JobObject jobObject = (JobObject) jobObjectRunContext.getSourceObject();
        // The plugin holder is stored on the parent job context, not on this object's context, and
        // supplies the job service for the source hypervisor type.
        final HypervisorPluginHolder holder = jobObjectRunContext.getParentContext().getActionState(HypervisorPluginHolder.class);
        final SelectAndLockTransportersResponse detectionResponse = jobObjectRunContext.getActionState(SelectAndLockTransportersResponse.class);
        final GetDifferentialModeResponse differentialModeResponse = getDifferentialModeResponse(jobObjectRunContext);
        final JobExecution jobExecution = gr.get(JobExecution.class, jobObjectRunContext.getParentContext().getJobExecutionId());
        final SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
        final JobService pluginJobService = holder.getJobService(srcInfo.getHvType());
        // The job-level start time is used, not the object's, and is converted to the job's
        // timezone in preparePluginCall.
        final DateTime executionStartTime = jobObjectRunContext.getParentContext().getJobRunStatistics().getJobStarted();
        SelectBackupModeResponse backupModeResponse = jobObjectRunContext.getActionState(SelectBackupModeResponse.class);
        // The plugin request is produced by preparePluginCall inside this closure; the locals
        // above are final so the anonymous class can capture them.
        ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                return (T) preparePluginCall(
                        jobObject,
                        jobExecution,
                        detectionResponse.getTargetTransporter(),
                        executionStartTime,
                        jobObjectRunListener,
                        jobObjectRunContext,
                        differentialModeResponse.getDifferentialTrackingMode(),
                        differentialModeResponse.getDifferentialTrackingFallbackAction(),
                        backupModeResponse.isFullBackup(),
                        backupModeResponse.getFullBackupMode());
            }
        });
        return new RunDataCopyRequest()
                .setSrcInfo(srcInfo)
                .setPluginRequest(pluginJobRequest)
                .setPluginJobService(pluginJobService)
                .setContext(jobObjectRunContext);
    }

    /**
     * Returns the stored differential mode, or a default of PROPRIETARY tracking with the FAIL
     * fallback action when no earlier action stored one; the default is not written back to the
     * context.
     */
    private GetDifferentialModeResponse getDifferentialModeResponse(JobObjectRunContext jobObjectRunContext) {
        GetDifferentialModeResponse state = jobObjectRunContext.getActionState(GetDifferentialModeResponse.class);
        if (Objects.isNull(state)) {
            state = new GetDifferentialModeResponse(JobConstants.DIFF_TRACKING_MODE.PROPRIETARY,
                    JobConstants.DIFF_TRACKING_FALLBACK_ACTION.FAIL, false, true);
        }
        return state;
    }

    /**
     * At close time the target backup object is looked up again from the source object's target
     * VID, so the last plugin job reports the target known after the copy rather than only the one
     * known when the request was built.
     */
    @Override
    protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
        com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
        if (pluginJob != null) {
            sourceObject = gr.reattach(sourceObject);
            if (sourceObject.getTargetVid() != null) {
                BackupObject bo = InventoryUtils.get(gr, sourceObject.getTargetVid());
                // If the target VID no longer resolves to a backup object, the plugin job keeps
                // whatever target it was built with.
                if (bo != null) {
                    ((Office365BackupJob) pluginJob).setTargetBackupObject(new JobObjectInfo(bo.getUuid(), bo.getName()));
                }
            }
        }
        // The parent close runs in every case, with the re-attached source object when a plugin
        // job exists and the original one otherwise.
        super.closeLastPluginCall(sourceObject);
    }

    /**
     * Builds the full plugin request: the Office365BackupJob description, its credentials and site
     * descriptor, encryption and metadata, and the listeners and services the plugin calls back
     * into during the run.
     */
    private ExecuteJobRequest preparePluginCall(JobObject jobObject, JobExecution jobExecution,
                                                TransporterHost targetTransporter,
                                                DateTime startTime,
                                                JobObjectRunListener jobObjectRunListener,
                                                JobObjectRunContext jobObjectRunContext,
                                                JobConstants.DIFF_TRACKING_MODE differentialTrackingMode,
                                                JobConstants.DIFF_TRACKING_FALLBACK_ACTION differentialTrackingFallbackAction,
                                                boolean fullBackup,
                                                JobConstants.FULL_BACKUP_MODE fullBackupMode) throws Exception {
        jobObject = gr.reattach(jobObject);
        Job job = jobObject.getJob();
        JobOptions jobOptions = job.getJobOptions();
        jobExecution = gr.reattach(jobExecution);
        JobExecutionStep jobExecutionStep = jobObjectRunContext.getJobExecutionStep();
        Office365BackupJob pluginJob = new Office365BackupJob();

        // Converts the job option's network acceleration value into the plugin's own enum type.
        JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode =
                DtoHelperService.convertTo(JobConstants.NETWORK_ACCELERATION_MODE.class, jobOptions.getNetworkAccelerationMode());
        SourceItem sourceItem = (SourceItem) InventoryUtils.getExisting(gr, jobObject.getSourceVid());
        Office365DiscoveryItem sourceDi = (Office365DiscoveryItem) CommonUtils.getDiscoveryItem(sourceItem);
        // With no target transporter selected, the plugin job gets a null transporter info.
        TransporterHostInfo targetTransporterInfo = targetTransporter != null ? PluginDtoHelperService.toPluginType(targetTransporter) : null;
        BackupRepository targetStorage = (BackupRepository) InventoryUtils.getExisting(gr, getTargetStorageVid(jobObjectRunContext));
        PluginBackupRepository targetBackupRepository = PluginDtoHelperService.toPluginType(targetStorage, false);
        // Certificate authentication is used only when a discovery item exists and its auth type
        // says so; in that case the client secret is left out of the credential below and the
        // certificate is passed instead.
        boolean isUseClientCertificate = !Objects.isNull(sourceDi) && sourceDi.getAuthType().isCertificate();
        Certificate certificate = isUseClientCertificate ? (Certificate) InventoryUtils.getExisting(gr, sourceDi.getClientCertificateVid()) : null;
        // The app credential packs the tenant id into the key password, the client id into the
        // username and the client secret into the private key; with no discovery item both
        // credentials are null.
        Credential credential = Objects.isNull(sourceDi) ? null : new Credential()
                .setType(CommonConstants.CREDENTIAL_TYPE.PRIVATE_KEY)
                .setKeyPassword(sourceDi.getTenantId())
                .setUsername(sourceDi.getClientId())
                .setPrivateKey(isUseClientCertificate ? null : sourceDi.getClientSecret());
        // A second, password-type credential carries the discovery item's account username and
        // password.
        Credential accountCredential = Objects.isNull(sourceDi) ? null : new Credential()
                .setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD)
                .setUsername(sourceDi.getUsername())
                .setPassword(sourceDi.getPassword());
        // The start time in the job's timezone feeds the plugin job, the metadata request and the
        // formatted start date.
        DateTime jobStart = DatetimeUtils.toTimezone(startTime, job.resolveTimezone());

        List<JobObjectComponentMapping> componentMappingList = jobObject.getComponentMappings();
        Map<String, Boolean> sharePointSiteMappings = new HashMap<>();
        String topLevelSiteId = null;
        Set<String> topLevelSites = new HashSet<>();
        // Every component mapping must resolve to a SharePoint site; the first one that does not
        // aborts the whole preparation with FeatureNotSupportedException.
        for (JobObjectComponentMapping componentMapping : componentMappingList) {
            Identifiable sourceComponentItem = (Identifiable) InventoryUtils.getExisting(gr, componentMapping.getSourceVid());
            if (sourceComponentItem instanceof SharePoint) {
                SharePoint sharePoint = (SharePoint) sourceComponentItem;
                String uuid = sharePoint.getUuid();
                // For a site listed more than once, a false isNormal value sticks once recorded,
                // while true can be overwritten; e.g. mappings (A, true), (A, false), (A, true)
                // leave A mapped to false.
                Boolean isNormal = sharePointSiteMappings.get(uuid);
                if (Objects.isNull(isNormal) || isNormal) {
                    sharePointSiteMappings.put(uuid, componentMapping.isNormal());
                }
                SharePoint topLevelSite = sharePoint.getTopLevelSite();
                // A site without a parent site is itself the top level site
                if (Objects.isNull(topLevelSite)) {
                    topLevelSiteId = uuid;
                } else {
                    topLevelSites.add(topLevelSite.getSiteId());
                }
            } else {
                throw new FeatureNotSupportedException(String.format(MSG_UNSUPPORTED_SOURCE_COMPONENT_VID, componentMapping.getSourceVid()));
            }
        }
        // Resolution is needed only when sites were found and none of them is itself top level;
        // with no component mappings the map stays empty and the top-level id stays null.
        if (!sharePointSiteMappings.isEmpty() && Objects.isNull(topLevelSiteId)) {
            int topLevelSitesSize = topLevelSites.size();
            // Zero parent ids means no site could name its top level, and more than one distinct
            // id means the selection spans several top-level sites; both are raised as
            // JobActionException.
            if (topLevelSitesSize == 0) {
                throw new JobActionException(MSG_IT_IS_IMPOSSIBLE_TO_DETECT_TOP_LEVEL_SITE_ID, false);
            } else if (topLevelSitesSize > 1) {
                throw new JobActionException(String.format(MSG_MORE_THAN_ONE_TOP_LEVEL_SITE_ID, String.join(", ", topLevelSites)), false);
            }
            // Exactly one distinct parent id remains here, e.g. sites X and Y both pointing at P
            // give {P} and P is used, so the get cannot find the stream empty.
            topLevelSiteId = topLevelSites.stream().findFirst().get();
        }

        // The system account is shared by every listener below, the lock service and the
        // date-formatting function.
        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
        CreateSavepointMetadataRequest sourceVmMetadataRequest = createSourceVmMetadataRequest(jobExecution, jobStart, sourceItem);
        BackupEncryptionInfo backupEncryptionInfo = new BackupEncryptionInfo();
        // Only an active full backup counts here; a synthetic full or a non-full backup reuses the
        // encryption info of the previous savepoint.
        boolean isFullActive = fullBackup && JobConstants.FULL_BACKUP_MODE.ACTIVE == fullBackupMode;
        // When encryption is off, the plugin job still gets the empty BackupEncryptionInfo created
        // above, not null, and the metadata request gets none.
        if (job.getJobOptions().isUseBackupEncryption()) {
            try {
                // The transporter compatibility check runs before any encryption info is read or
                // created.
                validateCompatibleTransporter(job, sourceItem, null, targetTransporter);
                if (!isFullActive) {
                    // The previous backup object and its last savepoint supply the existing
                    // encryption info, so an existing target is needed on this path.
                    BackupObject sourceBackupObject = InventoryUtils.getExisting(gr, jobObject.getTargetVid());
                    Savepoint sp = sourceBackupObject.getLastSavepoint();
                    // A password id set on the job object takes precedence over the job-level one;
                    // the job-level id is used only when the object has none.
                    Long encryptionPasswordId = jobObject.getEncryptionPasswordId();
                    if (encryptionPasswordId == null) {
                        encryptionPasswordId = job.getJobOptions().getEncryptionPasswordId();
                    }
                    backupEncryptionInfo = savepointEncryptionOptionsService.getSavepointEncryptionInfo(sp, encryptionPasswordId);
                    // A synthetic full also refreshes the KMS part of the reused encryption info.
                    if (fullBackup && JobConstants.FULL_BACKUP_MODE.SYNTHETIC.equals(fullBackupMode)) {
                        savepointEncryptionOptionsService.updateSavepointEncryptedKmsInfo(backupEncryptionInfo);
                    }
                } else {
                    // An active full starts new encryption info from the job-level password id
                    // only.
                    backupEncryptionInfo = savepointEncryptionOptionsService.createSavepointEncryptionInfo(job.getJobOptions().getEncryptionPasswordId());
                }
                // The same encryption info is stored in the savepoint metadata and set on the
                // plugin job below.
                sourceVmMetadataRequest.setBackupEncryptionInfo(backupEncryptionInfo);
            } catch (Throwable t) {
                alerter.error(t);
                throw new Exception(t);
            }
        }

        // The target info supplies the existing target backup object, which may be null, plus a
        // custom target backup UUID and custom state for the plugin.
        GetTargetInfoResponse targetInfo = getTargetInfo(jobObjectRunContext, jobObject);
        BackupObject targetItem = targetInfo.getTarget();

        // Each preparation gives the plugin job a new random UUID, so the second call in
        // runInternal uses a different one from the first.
        pluginJob.setName(job.getName())
                .setUuid(UUID.randomUUID().toString())
                .setJobStartDate(jobStart)
                .setTargetTransporter(targetTransporterInfo)
                .setTargetBackupRepository(targetBackupRepository)
                .setSourceItem(new JobObjectInfo(sourceItem.getUuid(), sourceItem.getName()))
                .setType(Office365Utils.getBackupObjectType(sourceItem))
                .setSharePointSitesDescriptor(new SharePointSitesDescriptor(topLevelSiteId, sharePointSiteMappings))
                .setSourceVmMetadata(createMetadata(sourceVmMetadataRequest))
                .setTargetBackupObject(targetItem != null ? new JobObjectInfo(targetItem.getUuid(), targetItem.getName()) : null)
                .setLastSavepointUuid(targetItem == null ? null : targetItem.getLastSavepointUuid())
                .setBackupGroupMailboxesFiles(job.getJobOptions().getBackupGroupMailboxesFiles())
                .setBackupEmailMessages(job.getJobOptions().getBackupEmailMessages())
                .setBackupCalendarEvents(job.getJobOptions().getBackupCalendarEvents())
                .setBackupContacts(job.getJobOptions().getBackupContacts())
                .setBackupOneNotes(job.getJobOptions().getBackupOneNotes())
                .setBackupPublicFolders(job.getJobOptions().getBackupPublicFolders())
                .setBackupInPlaceArchive(job.getJobOptions().getBackupInPlaceArchive())
                .setBackupInPlaceHold(job.getJobOptions().getBackupInPlaceHold())
                .setBackupLitigationHold(job.getJobOptions().getBackupLitigationHold())
                .setProfilingEnabled(job.getJobOptions().isProfilingEnabled())
                .setBlockSize(dataCopyProcessingService.getBlockSize())
                .setFullBackup(fullBackup)
                .setFullBackupMode(fullBackupMode)
                .setEnabledTeamsExportApi(!Objects.isNull(sourceDi) && sourceDi.isEnabledTeamsExportApi())
                .setDifferentialTrackingFallbackAction(differentialTrackingFallbackAction)
                .setDifferentialTrackingMode(differentialTrackingMode)
                .setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10()))
                .setFormattedDateFunc(date -> {
                    AtomicReference<String> reference = new AtomicReference<>();
                    runAsService.runAsNoException(() -> reference.set(LocaleUtils.toStringEnglish(date, LocaleUtils.getTimestampFormat6())), accountInfo);
                    return reference.get();
                })
                .setCredential(PluginDtoHelperService.toPluginType(credential, certificate))
                .setAccountCredential(PluginDtoHelperService.toPluginType(accountCredential, certificate))
                .setBackupEncryptionInfo(backupEncryptionInfo)
                .setCustomTargetBackupUuid(targetInfo.getCustomTargetBackupUuid())
                .setNetworkAccelerationMode(networkAccelerationMode);
        // The custom state from the target info is passed to the plugin job alongside the custom
        // target backup UUID.
        pluginJob.setCustomState(targetInfo.getCustomState());

        // The source item's name is passed for both name arguments, and progress goes on to the
        // job-object run listener.
        JobProgressListenerImpl jpl = new JobProgressListenerImpl(alerter, runAsService, sourceItem.getName(), sourceItem.getName(), accountInfo, jobObjectRunListener);
        JobCustomStateListenerImpl csl = new JobCustomStateListenerImpl(alerter, runAsService, gr, jobObject, accountInfo);
        Office365JobVolatileObjectListener vol = new Office365JobVolatileObjectListener(volatileObjectService, gr, runAsService, accountInfo, job, sourceDi, null, activity);
        JobEventRestriction jer = jobObjectRunContext.getParentContext().getActionState(JobEventRestriction.class);
        PluginEventListener jel = new Office365JobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity, integrationLocatorService, alerter, accountInfo, job, jobExecution, jobObject, targetTransporter, targetTransporter, jer, null, null);
        // The skipped-items report gets its own random id and writes through the CSV report
        // writer.
        Office365JobSkippedItemsReportListener office365JobSkippedItemsReportListener = new Office365JobSkippedItemsReportListener(accountInfo, UUID.randomUUID().toString(), csvReportWriter, runAsService, jobExecutionStep, gr, alerter);

        // Locks the plugin takes through this service are owned by this job with the
        // BACKUP_JOB_RUN reason.
        PluginLockService pluginLockService = new PluginLockServiceImpl(
                alerter,
                runAsService,
                lockService,
                LockOwner.create(job),
                LockingConstants.LOCK_REASON.BACKUP_JOB_RUN,
                accountInfo
        );

        // An agent counts as installed only when an earlier action stored an AgentHolder state;
        // the quiescing service is then given the plugin stop listener and initialised with this
        // context before the request is built.
        boolean agentInstalled = jobObjectRunContext.hasActionState(AgentHolder.class);
        if (agentInstalled) {
            ((QuiescingServiceImpl) quiescingService).setJobStopListener(getPluginStopListener());
            ((QuiescingServiceImpl) quiescingService).init(jobObjectRunContext);
        }

        // The savepoint metadata listener is typed for the BACKUP job type and the job's
        // hypervisor type.
        JobSavepointMetadataListener jobSavepointMetadataListener = new JobSavepointMetadataListenerImpl(
                alerter, integrationLocatorService, jobObjectRunContext.getJob().getHvType(), CommonConstants.JobType.getByValue(Job.TYPE.BACKUP.toString()));
        // The same plugin stop listener returned by getPluginStopListener is set here and on the
        // quiescing service.
        return new ExecuteJobRequest()
                .setJob(pluginJob)
                .setJobProgressListener(jpl)
                .setCustomStateListener(csl)
                .setJobVolatileObjectListener(vol)
                .setJobStopListener(getPluginStopListener())
                .setJobEventListener(jel)
                .setQuiescingService(agentInstalled ? quiescingService : null)
                .setLockService(pluginLockService)
                .setSkippedItemsReportEventListener(office365JobSkippedItemsReportListener)
                .setJobSavepointMetadataListener(jobSavepointMetadataListener);
    }

    /**
     * Copies the metadata request fields into Office365Metadata, serialises it to JSON with the
     * shared Gson instance and returns the UTF-8 bytes; any failure is logged and yields null, so
     * the plugin job gets no source metadata instead of the preparation failing.
     */
    private byte[] createMetadata(CreateSavepointMetadataRequest vmMetadataRequest) {
        try {
            Office365Metadata metadata = new Office365Metadata();
            metadata.setJobName(vmMetadataRequest.getJobName());
            metadata.setJobUuid(vmMetadataRequest.getJobUuid());
            metadata.setJobScheduleName(vmMetadataRequest.getJobScheduleName());
            metadata.setExpired(vmMetadataRequest.getExpired());
            // The protected policy is converted from the service enum to the plugin constant enum
            // before serialisation.
            metadata.setProtectedPolicy(DtoHelperService.convertTo(PluginConstants.SAVEPOINT_PROTECTED_POLICY.class, vmMetadataRequest.getProtectedPolicy()));
            metadata.setUseJobRetention(vmMetadataRequest.getUseJobRetention());
            metadata.setBackupEncryptionInfo(vmMetadataRequest.getBackupEncryptionInfo());
            String metadataJson = SerializationUtils.getSharedGsonInstance().toJson(metadata);
            return metadataJson.getBytes(StandardCharsets.UTF_8);
        } catch (Throwable t) {
            alerter.error(t);
            return null;
        }
    }

    /**
     * Disables retry on the response only when the stored differential mode says not to retry
     * after a run, logging an info message; otherwise the response is left as it is.
     */
    protected void prohibitRetryOnDifferentialError(JobObjectRunContext context, RunDataCopyResponse response) {
        GetDifferentialModeResponse differentialModeResponse = context.getActionState(GetDifferentialModeResponse.class);
        if (differentialModeResponse.isDoNotRetryAfterRun()) {
            alerter.l7info("office365.services.jobrunner.jo.action.data.copy.rct.fail");
            response.setRetry(false);
        }
    }

    /**
     * Every job type finishes on the DATA_TRANSFER logical step.
     */
    @Override
    public LogicalStep.STEP getFinishLogicalStep(Job.TYPE jobType) {
        return LogicalStep.STEP.DATA_TRANSFER;
    }
}
