/*
 * Turns backup and recovery jobs, schedules, repositories, tape devices, executions, steps and
 * savepoints into DTOs for an external data collector, and runs per-tenant upkeep of job execution
 * step logs. Each public list method selects jobs whose type and hypervisor type are in the
 * supported sets, then hands each record to a private converter. Every id in those DTOs is built
 * by the helper at the bottom as vid, dash, tenant id, dash, epoch millis, so the same record
 * always yields the same id. Located hypervisor integrations, chosen by a job's hvType, supply
 * source paths and added times. Most getters wrap any Throwable in DataCollectorServiceException,
 * while createOrUpdate, update and updateRunningState log it through the alerter instead.
 */
package com.company.product.services.aptare.core;

import com.company.product.api.services.aptare.dto.BackupDto;
import com.company.product.api.services.aptare.dto.DataProtectionServerDto;
import com.company.product.api.services.aptare.dto.PolicyScheduleDto;
import com.company.product.api.services.aptare.dto.PolicyTemplateDto;
import com.company.product.api.services.aptare.dto.ProtectedObjectDto;
import com.company.product.api.services.aptare.dto.ProtectionPolicyDto;
import com.company.product.api.services.aptare.dto.ProtectionSourceDto;
import com.company.product.api.services.aptare.dto.SessionDto;
import com.company.product.api.services.aptare.dto.StorageResourceDto;
import com.company.product.constants.CommonConstants;
import com.company.product.services.aptare.core.integration.AbstractHypervisorCollectorServiceIntegration;
import com.company.product.services.aptare.core.integration.HypervisorCollectorServiceIntegration;
import com.company.product.services.aptare.core.integration.HypervisorCollectorServiceIntegrationException;
import com.company.product.services.aptare.core.log.JobExecutionStepLogService;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.jobExecution.model.JobExecutionFilter;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DataCollectorService {

    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    @Autowired
    private JobExecutionStepLogService jobExecutionStepLogService;

    @Autowired
    private JobExecutionStepService jobExecutionStepService;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * Alerter bean qualified as "AlerterDataCollector"; it receives swallowed errors, the cleanup
     * info message and the missing job object warning.
     */
    @Autowired
    @Qualifier("AlerterDataCollector")
    private Alerter alerter;

    /**
     * Separator placed between the vid, the tenant id and the millis when composite ids are built,
     * so "abc", "t1" and 1000 become "abc-t1-1000".
     */
    private static final String DASH = "-";

    /**
     * Passed as the value of the "type" attribute in every job query here, so only backup and VM
     * recovery jobs reach the converters.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP, Job.TYPE.RECOVERY_VMS);

    /**
     * Passed as the "hvType" attribute value next to SUPPORTED_JOB_TYPE in the same job queries;
     * it lists five hypervisor types.
     */
    private static final Set<CommonConstants.HvType> SUPPORTED_HV_TYPE = CollectionUtils.set(CommonConstants.HvType.VMWARE, CommonConstants.HvType.AWS, CommonConstants.HvType.HYPERV, CommonConstants.HvType.PHYSICAL, CommonConstants.HvType.NUTANIX);

    /**
     * Refreshes the log record of a single step; any Throwable is handed to the alerter and not
     * rethrown, so callers never see a failure from here.
     */
    public void createOrUpdate(Long jobExecutionStepId) throws DataCollectorServiceException {
        try {
            jobExecutionStepLogService.createOrUpdate(jobExecutionStepId);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Loads the execution by id, then refreshes the log record of each of its steps in the order
     * getByJobExecution returns them.
     */
    public void update(Long jobExecutionId) throws DataCollectorServiceException {
        try {
            JobExecution jobExecution =  gr.get(JobExecution.class, jobExecutionId);

            List<JobExecutionStep> jobExecutionSteps = jobExecutionStepService.getByJobExecution(jobExecution);

            // A failure on one step leaves the loop and is logged by the catch below, so steps
            // after it are not refreshed in that call.
            for (JobExecutionStep jobExecutionStep : jobExecutionSteps) {
                jobExecutionStepLogService.createOrUpdate(jobExecutionStep.getId());
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Deletes step log data older than the retention setting, tenant by tenant, running each
     * tenant's work as system for that tenant id.
     */
    public void removeOldData() throws DataCollectorServiceException {
        try {
            Map<String, TenantInfo> tenants = multitenancyInfoService.getEnabledLocalTenants();
            for (final String tid : tenants.keySet()) {
                try {
                    new RunAsClosure() {

                        @Override
                        public <T> T execute() throws Exception {
                            // The tenant map was read before the loop, so the enabled state is
                            // checked again inside the closure in case it changed since.
                            if (MultitenancyInfoService.isEnabled(tid)) {
                                String daysStr = settingsService.getValue("system.job.executions.store.days");
                                // The setting is parsed as a whole number of days; a non-numeric
                                // value throws here and ends only this tenant's pass.
                                int ttlDays = Integer.parseInt(daysStr);
                                // Cutoff is now minus the retention days, e.g. a setting of "30"
                                // removes every log older than thirty days before this run.
                                DateTime killAllBefore = new DateTime().minusDays(ttlDays);
                                alerter.l7info("aptare.scheduling.service.cleanup", new Object[] { killAllBefore});
                                jobExecutionStepLogService.removeOlderThan(killAllBefore);
                            }
                            return null;
                        }
                    }.runAsSystemNoException(tid);
                } catch (Throwable t) {
                    // must ensure we log errors per tenant - we don't want one tenant failure to stop this for other tenants
                    alerter.error(t);
                }
            }
        } catch (Throwable t) {
            throw new DataCollectorServiceException(t);
        }
    }

    /**
     * Refreshes running state of step logs for every enabled local tenant, only where the
     * integration setting is on for that tenant.
     */
    public void updateRunningState() throws DataCollectorServiceException {
        try {

            Map<String, TenantInfo> tenants = multitenancyInfoService.getEnabledLocalTenants();
            // No per-tenant catch here, so an exception in one tenant leaves the loop and is
            // logged by the outer catch; later tenants in that pass are not updated.
            for (final String tid : tenants.keySet()) {
                new RunAsClosure() {

                    @Override
                    public <T> T execute() throws Exception {
                        if (MultitenancyInfoService.isEnabled(tid)) {
                            // Read per tenant inside the system run, defaulting to false when the
                            // setting is absent, so nothing is updated unless it is switched on.
                            boolean useAptareIntegration = settingsService.getBooleanValue("system.job.use.aptare.integration", false);
                            if (useAptareIntegration) {
                                jobExecutionStepLogService.updateRunningState();
                            }
                        }
                        return null;
                    }
                }.runAsSystem(tid);
            }

        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Describes the running server: product name as category, the JVM default time zone id and the
     * product version.
     */
    public DataProtectionServerDto getDataProtectionServer() throws DataCollectorServiceException {
        try {
            ProductVersion pv = VersionService.getProductVersion();
            return new DataProtectionServerDto()
                    .setCategory(pv.getProductName())
                    .setTimeZone(TimeZone.getDefault().getID())
                    .setVersion(pv.getVersion());
        } catch (Throwable t) {
            throw new DataCollectorServiceException(t);
        }
    }

    /**
     * Emits one schedule DTO per typed schedule of each supported job; the schedule name ties it
     * to the job's template id.
     */
    public List<PolicyScheduleDto> getPolicySchedules(String tid) throws DataCollectorServiceException {

        try {
            // Jobs are filtered by both supported sets; an empty result gives an empty list, not
            // an error.
            List<Job> jobs = gr.getMultipleByAttribute(Job.class, null,
                    new Object[] { "type", SUPPORTED_JOB_TYPE, "hvType", SUPPORTED_HV_TYPE });
            List<PolicyScheduleDto> psDtos = new ArrayList<>();
            for (Job job : jobs) {
                List<JobScheduleProperties> scheduleProperties = gr.getMultipleByAttribute(JobScheduleProperties.class, null,
                        new Object[] { "job", job });

                // The job's composite id, built from its vid, the tenant and its added time,
                // doubles as the template id other lists use.
                String templateId = convertToAptareId(InventoryTypeService.toVid(job),tid,job.getAdded());
                for (JobScheduleProperties js : scheduleProperties) {
                    // Schedules without a type are skipped, since both the name suffix and the
                    // display label come from the type.
                    if (js.getType()!=null) {
                        // Example: template "j1-t1-1000" with type DAILY gives name
                        // "j1-t1-1000_DAILY" and label "Daily", as capitalize is applied to the
                        // lower-cased enum name.
                        String scheduleName = templateId + "_" + js.getType();
                        psDtos.add(new PolicyScheduleDto(scheduleName, StringUtils.capitalize(js.getType().toString().toLowerCase())));
                    }
                }
            }
            return psDtos;

        } catch (Throwable t) {
            throw new DataCollectorServiceException(t);
        }
    }

    /**
     * Lists backup repositories first, then tape devices, in one list; a conversion failure in
     * either aborts the whole call with DataCollectorServiceException.
     */
    public List<StorageResourceDto> getStorageResourceList(String tid) throws DataCollectorServiceException {
        try {
            List<StorageResourceDto> dtos = new ArrayList<>();
            List<BackupRepository> brs = gr.getAll(BackupRepository.class);
            for (BackupRepository br : brs) {
                dtos.add(convertToStorageResourceDto(br, tid));
            }

            List<TapeDevice> tds = gr.getAll(TapeDevice.class);
            for (TapeDevice td : tds) {
                dtos.add(convertToStorageResourceDto(td, tid));
            }

            return dtos;
        } catch (Throwable t) {
            throw new DataCollectorServiceException(t);
        }
    }

    /**
     * Maps a tape device to a storage resource; capacity fields are left unset for tapes.
     */
    private StorageResourceDto convertToStorageResourceDto(TapeDevice td, String tid) {
        TransporterHost th = td.getAssignedTransporter();
        Map<String, String> hostInfos = new HashMap<>();
        // With no assigned transporter both host fields carry the localized "common.na" text
        // instead of a host or name.
        hostInfos.put("ipAddress", th != null ? th.getHost() : Lang.get("common.na"));
        hostInfos.put("hostName", th != null ? th.getName() : Lang.get("common.na"));
        StorageResourceDto dto = new StorageResourceDto();
        // TAPE_STANDALONE_DRIVE gets the standalone drive label; any other tape type, including
        // null, gets the tape library label.
        dto.setStorageResourceId(convertToAptareId(InventoryTypeService.toVid(td),tid,td.getAdded()))
            .setName(td.getName())
            .setType(TapeDevice.TYPE.TAPE_STANDALONE_DRIVE.equals(td.getType())?Lang.get("common.type.tapestandalonedrive"):Lang.get("common.type.tapelibrary"))
            .setDescription(td.getDeviceName())
            .setMediaType(getDisplayMediaType(true))
            .setHostInfo(hostInfos);
        return dto;
    }

    /**
     * Maps a repository to a storage resource with capacities and an empty parent id; host fields
     * become empty strings when no transporter host is set.
     */
    private StorageResourceDto convertToStorageResourceDto(BackupRepository br, String tid) {
        TransporterHost th = br.getTransporterHost();
        Map<String, String> hostInfos = new HashMap<>();
        hostInfos.put("ipAddress", th == null ? "" :th.getHost());
        hostInfos.put("hostName", th == null ? "" : th.getName());
        StorageResourceDto dto = new StorageResourceDto();
        // Capacity and consumed values are divided by 1024 with integer division, so 5,000 becomes
        // 4 and anything under 1024 becomes 0.
        dto.setStorageResourceId(convertToAptareId(InventoryTypeService.toVid(br),tid,br.getAdded()))
            .setName(br.getName())
            .setType(getDisplayType(br.getDataStorageType()))
            .setDescription(br.getDescription())
            .setMediaType(getDisplayMediaType(true))
            .setTotalCapacityKB(br.getCapacity()/1024)
            .setUsedCapacityKB(br.getConsumed()/1024)
            .setParentStorageResourceId("")
            .setHostInfo(hostInfos);
        return dto;
    }

    /**
     * Only three storage types have a label; any other type throws FeatureNotSupportedException,
     * which fails the whole storage resource list.
     */
    private String getDisplayType(BackupRepository.DATA_STORAGE_TYPE dataStorageType) {
        switch (dataStorageType) {
            case FOREVER_INCREMENTAL:
                return Lang.get("aptare.storage.display.type.foreverincr");
            case INCREMENTAL_WITH_FULL_BACKUPS:
                return Lang.get("aptare.storage.display.type.incrfull");
            case SAAS_REPOSITORY:
                return Lang.get("aptare.storage.display.type.M365");
            default:
                throw new FeatureNotSupportedException();
        }
    }

    /**
     * Returns "D" for disk and "T" otherwise; both callers here pass true, so tape devices also
     * report "D".
     */
    private String getDisplayMediaType(boolean isDisk) {
        return isDisk? "D" : "T";
    }

    /**
     * Builds the backup record for one savepoint of a backup step; the session id passed in links
     * it back to its child session.
     */
    private BackupDto convertToBackupDto(JobExecutionStep jes, BackupObject bo, Savepoint sp, String tid, String policyId, String sessionId) {
        // The backup id uses the savepoint vid and its created time, so it differs from the
        // step-based session id.
        String backupId = convertToAptareId(InventoryTypeService.toVid(sp),tid,sp.getCreated());
        BackupRepository br = bo.getRepository();
        BackupDto.IS_ENCRYPTED isEncrypted = br.getEncryption() ? BackupDto.IS_ENCRYPTED.Y : BackupDto.IS_ENCRYPTED.N;
        // Savepoint types other than FULL and INCREMENTAL leave the backup type null.
        BackupDto.TYPE backupType = null;
        if (sp.getType().equals(Savepoint.TYPE.FULL)) {
            backupType = BackupDto.TYPE.BACKUP_FULL;
        } else if (sp.getType().equals(Savepoint.TYPE.INCREMENTAL)) {
            backupType = BackupDto.TYPE.BACKUP_INCR;
        }
        Long backupSizeKb;
        DateTime expiryDate;

        // For repositories that keep full backups the savepoint's consumed size is used; every
        // other storage type falls back to the step's transferred data.
        if (br.getDataStorageType() == BackupRepository.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS) {
            backupSizeKb = sp.getConsumed();
            expiryDate = sp.getExpirationDate();
        } else {
            expiryDate = sp.getExpirationDate();
            backupSizeKb = jes.getDataTransferred();
        }

        // A missing size becomes 0; the value is then divided by 1024 for both data and backup
        // size, e.g. 2,097,152 becomes 2048.
        backupSizeKb = backupSizeKb != null ? backupSizeKb : 0;

        // Expiry becomes null when the savepoint has none, while start and finish are read from
        // the step and converted to UTC millis, so both must be set.
        return new BackupDto()
                .setSessionId(sessionId) // matches id in session table
                .setBackupId(backupId)
                .setType(backupType)
                .setDedupRatio(br.getDeduplicationRatio())
                .setCompressedRatio(br.getCompressionRatio())
                .setLocationPath(br.getPath())
                .setLocationName(br.getName())
                .setPolicyId(policyId)
                .setDataSizeKB(backupSizeKb/1024)
                .setBackupSizeKB(backupSizeKb/1024)
                .setDisplayBackupId(bo.getName())
                .setStorageResourceId(convertToAptareId(InventoryTypeService.toVid(br),tid,br.getAdded()))
                .setIsEncrypted(isEncrypted)
                .setExpiryDate( expiryDate != null ? DatetimeUtils.changeTimezone(expiryDate, DateTimeZone.UTC).getMillis() : null)
                .setStartDate(DatetimeUtils.changeTimezone(jes.getStarted(), DateTimeZone.UTC).getMillis())
                .setFinishDate(DatetimeUtils.changeTimezone(jes.getFinished(), DateTimeZone.UTC).getMillis());
    }

    /**
     * Collects protection sources from every registered hypervisor integration, passing the tenant
     * id to each.
     */
    public List<ProtectionSourceDto> getProtectionSourceList(String tid) throws DataCollectorServiceException {
        try {
            List<ProtectionSourceDto> psds = new ArrayList<>();

            IntegrationHolder<HypervisorCollectorServiceIntegration> dataCollectorIntegration = integrationLocatorService.getIntegrations(HypervisorCollectorServiceIntegration.class);

            for (HypervisorCollectorServiceIntegration integration : dataCollectorIntegration.getIntegrations()) {
                List<ProtectionSourceDto> result = integration.collect(tid);
                // Null or empty results are skipped; an exception from any integration aborts the
                // whole list.
                if (result!=null&&result.size()>0) {
                    psds.addAll(result);
                }
            }
            return psds;
        } catch (Throwable t) {
            throw new DataCollectorServiceException(t);
        }
    }

    /**
     * One read-only transaction spans the job query and each job's getObjects walk, and
     * noRollbackFor keeps a thrown error from marking it for rollback.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<ProtectedObjectDto> getProtectedObjectList(String tid) throws DataCollectorServiceException {
        try {
            // Assume backup and recovery both store their info on Job and JobObject
            List<Job> jobs = gr.getMultipleByAttribute(Job.class, null,
                    new Object[] { "type", SUPPORTED_JOB_TYPE, "hvType", SUPPORTED_HV_TYPE });
            List<ProtectedObjectDto> pods = new ArrayList<>();

            for (Job jo : jobs) {
                // Each job object becomes at most one DTO; objects whose source the integration
                // cannot describe are dropped.
                List<JobObject> jobObjects = jo.getObjects();
                for (JobObject jobObject : jobObjects) {
                    ProtectedObjectDto dto = convertToProtectedObjectDto(jo, jobObject, tid);
                    if (dto!=null) {
                        pods.add(dto);
                    }
                }
            }

            return pods;
        } catch (Throwable t) {
            throw new DataCollectorServiceException(t);
        }
    }

    /**
     * The integration is picked from the located holder by the job's hvType, and asked for the
     * source info of the object's source vid.
     */
    private ProtectedObjectDto convertToProtectedObjectDto(Job job, JobObject jo, String tid) throws Exception {
        String policyId = convertToAptareId(InventoryTypeService.toVid(job),tid,job.getAdded());
        HypervisorCollectorServiceIntegration integration = integrationLocatorService.getIntegrations(HypervisorCollectorServiceIntegration.class).get(job.getHvType());
        ProtectionSourceDto psDto = integration.getSourceInfo(jo.getSourceVid());
        // A null source info means the object is left out of the list; the caller checks for the
        // null return.
        if (psDto != null) {
            // The object id pairs the source vid with the time the integration reports the source
            // was added, not the job object's own time.
            String objectId = convertToAptareId(jo.getSourceVid(), tid, psDto.getAdded());
            
            // Type is always the integration's VM constant and exclusion is always N for these
            // objects.
            return new ProtectedObjectDto()
                .setObjectId(objectId)
                .setName(jo.getName())
                .setPolicyId(policyId)
                .setType(AbstractHypervisorCollectorServiceIntegration.VM)
                .setIsExcluded(ProtectedObjectDto.Excluded.N)
                .setPath(psDto.getPath());
        }
        return null;
    }

    /**
     * One template per supported job, in query order; the template id matches the policy id from
     * getProtectionPolicyList for the same job.
     */
    public List<PolicyTemplateDto> getPolicyTemplateList(String tid) throws DataCollectorServiceException {
        try {
            List<Job> jobs = gr.getMultipleByAttribute(Job.class, null,
                    new Object[] { "type", SUPPORTED_JOB_TYPE, "hvType", SUPPORTED_HV_TYPE });
            List<PolicyTemplateDto> dtos = new ArrayList<>();
            for (Job job : jobs) {
                dtos.add(convertToPolicyTemplateDto(job, tid));
            }
            return dtos;
        } catch (Throwable t) {
            throw new DataCollectorServiceException(t);
        }
    }

    private PolicyTemplateDto convertToPolicyTemplateDto(Job job, String tid) {
        String templateId = convertToAptareId(InventoryTypeService.toVid(job),tid,job.getAdded());
        // Stays an empty string for a job type that is neither BACKUP nor RECOVERY_VMS.
        String policyType = "";
        if (Job.TYPE.BACKUP.equals(job.getType())) {
            policyType = Lang.get("aptare.job.display.type.backup");
        } else if (Job.TYPE.RECOVERY_VMS.equals(job.getType())) {
            policyType = Lang.get("aptare.job.display.type.recovery");
        }
        List<JobScheduleProperties> scheduleProperties = gr.getMultipleByAttribute(JobScheduleProperties.class, null,
                new Object[] { "job", job });
        List<String> scheduleNames = new ArrayList<>();
        // Names follow the templateId + "_" + type form of getPolicySchedules so the two lists
        // join by name; unlike there, null types are not skipped here.
        for (JobScheduleProperties js : scheduleProperties) {
            scheduleNames.add(templateId + "_" + js.getType() );
        }
        return new PolicyTemplateDto()
            .setTemplateId(templateId)
            .setName(job.getName())
            .setType(policyType)
            .setScheduleNameList(scheduleNames);
    }

    /**
     * One policy per supported job, in query order, using the same composite id as templates and
     * schedules.
     */
    public List<ProtectionPolicyDto> getProtectionPolicyList(String tid) throws DataCollectorServiceException {
        try {
            List<Job> jobs = gr.getMultipleByAttribute(Job.class, null,
                    new Object[] { "type", SUPPORTED_JOB_TYPE, "hvType", SUPPORTED_HV_TYPE });
            List<ProtectionPolicyDto> dtos = new ArrayList<>();
            for (Job job : jobs) {
                dtos.add(convertToProtectionPolicyDto(job, tid));
            }
            return dtos;
        } catch (Throwable t) {
            throw new DataCollectorServiceException(t);
        }
    }

    private ProtectionPolicyDto convertToProtectionPolicyDto(Job job, String tid) {
        String policyId = convertToAptareId(InventoryTypeService.toVid(job),tid,job.getAdded());
        // Enabled-since is converted to UTC millis, or stays null when the job has never been
        // enabled.
        Long enabledSince = job.getEnabledSince()!=null?DatetimeUtils.changeTimezone(job.getEnabledSince(), DateTimeZone.UTC).getMillis():null;
        // The policy id is also set as the template id, linking each policy to the template built
        // from the same job.
        return new ProtectionPolicyDto()
            .setPolicyId(policyId)
            .setName(job.getName())
            .setIsEnabled(job.getEnabledState())
            .setEnabledSince(enabledSince)
            .setTemplateId(policyId);
    }

    /**
     * Returns session DTOs for executions of supported jobs that started or finished after since:
     * each parent session is followed directly by its child sessions.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<SessionDto> getSessionList(DateTime since, String tid) throws DataCollectorServiceException {

        try {
            List<SessionDto> dtos = new ArrayList<>();
            List<Job> jobs = gr.getMultipleByAttribute(Job.class, null,
                    new Object[] { "type", SUPPORTED_JOB_TYPE, "hvType", SUPPORTED_HV_TYPE });

            // The filter restricts executions to the selected jobs and to the since window.
            Filter filter = createSessionFilter(since, jobs);

            // Executions are handed one at a time to this callback, inside the read-only
            // transaction, rather than loaded as one list.
            gr.iterateMultipleByFilter(JobExecution.class, obj -> {
                JobExecution item = obj;
                Job job = item.getJob();
                String policyId = convertToAptareId(InventoryTypeService.toVid(job),tid,job.getAdded());
                // The parent is built first so its session id can be given to each child as the
                // parent id.
                SessionDto sessionDto = convertToParentSessionDto(job, item, policyId, tid); // parent session

                List<SessionDto> children = new ArrayList<>();
                long totalTransferredSizeKB = 0;
                long totalSourceSizeKB = 0;
                long totalReadSizeKB = 0;
                long totalUsedSourceSizeKB = 0;
                long totalBackupSizeKB = 0;

                List<JobExecutionStep> steps = gr.getMultipleByAttribute(JobExecutionStep.class, null,
                        new Object[] { "jobExecution", item });

                // One lookup resolves the job objects for all steps of this execution, instead of
                // one lookup per step.
                Map<String, JobObject> jobObjectMap = collectAllJobObjectsFromJobExecutionStep(job, steps);

                for (JobExecutionStep step : steps) {
                    if (step.getStarted() != null) { // there may be executions that have not yet started and are waiting
                        JobObject jobObject = jobObjectMap.get(step.getSourceVid());
                        // Steps with a missing or invalid source vid, or with no matching job
                        // object, are warned about and left out of the totals.
                        if (jobObject == null) {
                            alerter.l7warn("aptare.job.no.job.object", new Object[] {step.getSourceVid()});
                            continue;
                        }

                        // Each child's sizes are summed into the parent, e.g. children
                        // transferring 100 and 50 KB give a parent value of 150.
                        SessionDto childSessionDto =  convertToChildSessionDto(job, step, jobObject ,  policyId, tid, sessionDto.getSessionId());
                        children.add(childSessionDto);
                        totalTransferredSizeKB += childSessionDto.getTransferredSizeKB();
                        totalSourceSizeKB += childSessionDto.getTotalSourceSizeKB();
                        totalReadSizeKB += childSessionDto.getReadSizeKB();
                        totalUsedSourceSizeKB += childSessionDto.getUsedSourceSizeKB();
                        totalBackupSizeKB += childSessionDto.getBackupSizeKB();
                    }
                }

                // An execution with no started, matched step adds nothing, neither parent nor
                // children.
                if (children.size() > 0) {
                    // The parent has no type or category of its own; both come from the first
                    // child, and its data size repeats the summed backup size.
                    sessionDto.setType(children.get(0).getType()) // need to copy from the first child
                            .setCategory(children.get(0).getCategory())
                            .setTotalSourceSizeKB(totalSourceSizeKB)
                            .setTransferredSizeKB(totalTransferredSizeKB)
                            .setReadSizeKB(totalReadSizeKB)
                            .setUsedSourceSizeKB(totalUsedSourceSizeKB)
                            .setBackupSizeKB(totalBackupSizeKB)
                            .setDataSizeKB(totalBackupSizeKB);
                    // Parent goes in before its children, keeping each group together in the
                    // returned list.
                    dtos.add(sessionDto);
                    dtos.addAll(children);
                }

            }, filter);

            return dtos;
        } catch (Throwable t) {
            throw new DataCollectorServiceException(t);
        }
    }

    /**
     * Maps each step's source vid to its job object for this job, with null values where no object
     * matches.
     */
    private Map<String, JobObject> collectAllJobObjectsFromJobExecutionStep(Job job, List<JobExecutionStep> steps) {
        Map<String, JobObject> jobObjectMap = new HashMap<>(steps.size());
        for (JobExecutionStep jobExecutionStep : steps) {
            String vid = jobExecutionStep.getSourceVid();
            // Only valid vids become keys; a step with an invalid vid gets no entry, so the
            // caller's lookup returns null for it.
            if (ValidationUtils.isValidVid(vid)) {
                jobObjectMap.put(vid, null);
            }
        }

        // When no step has a valid vid the query is skipped and the empty map is returned.
        if (!jobObjectMap.isEmpty()) {
            List<JobObject> joList = gr.getMultipleByAttribute(JobObject.class, null,
                    new Object[] { "job", job, "sourceVid", jobObjectMap.keySet()});
            for (JobObject jobObject : joList) {
                jobObjectMap.put(jobObject.getSourceVid(), jobObject);
            }
        }
        return jobObjectMap;
    }

    /**
     * Builds: execution job IN the given jobs AND (started after since OR finished after since).
     */
    private Filter createSessionFilter(DateTime since, List<Job> jobs) {

        // The job list is copied into a list of Object because the IN criterion takes its values
        // in that form.
        List<Object> objectValues = new ArrayList<>(jobs);
        FilterCriterion jobFilter = new FilterCriterion().setType(FilterCriterion.TYPE.IN)
                .setName(JobExecutionFilter.JOB.getField()).setValues(objectValues);
        // Both bounds are strict, so an execution that started and finished exactly at since is
        // not matched.
        FilterCriterion df1 = new FilterCriterion().setType(FilterCriterion.TYPE.GT)
                .setName(JobExecutionFilter.STARTED.getField()).setValue(since);
        FilterCriterion df2 = new FilterCriterion().setType(FilterCriterion.TYPE.GT)
                .setName(JobExecutionFilter.FINISHED.getField()).setValue(since);
        FilterCriterion dateFilter = new FilterCriterion().setType(FilterCriterion.TYPE.OR)
                .setCriteria(new FilterCriterion[] { df1, df2 });
        FilterCriterion finalCriterion = new FilterCriterion().setType(FilterCriterion.TYPE.AND)
                .setCriteria(new FilterCriterion[] { jobFilter, dateFilter });

        // A count of 4000 is set on the filter, which is sorted on the started field.
        return Filter.create(new FilterCriterion[] { finalCriterion }).setCount(4000)
                .withSort(JobExecutionFilter.STARTED.getField(), false);
    }

    /**
     * Builds one child session per started step; the BACKUP and RECOVERY_VMS branches fill item
     * id, type, category and path differently.
     */
    private SessionDto convertToChildSessionDto(Job job, JobExecutionStep jes, JobObject jo, String policyId, String tid, String parentSessionId) {
        // Session id uses the step vid and its start time, so the caller's check that the step has
        // started must stay before this call.
        String sessionId = convertToAptareId(InventoryTypeService.toVid(jes),tid,jes.getStarted());
        String backupItemId = null; // vm identifier - entity
        String sessionName = jo.getName();
        SessionDto.TYPE sessionType = null;
        String category = null;
        BackupDto backupDto = null;
        String path = "";
        long totalSourceSizeKb = 0;

        if (job.getType().equals(Job.TYPE.BACKUP)) {
            BackupObject backupObject = null;
            // The target vid points to the backup object; if it is invalid no savepoint is looked
            // up and no backup DTO is attached.
            if (ValidationUtils.isValidVid(jo.getTargetVid())) {
                backupObject = (BackupObject) InventoryUtils.getExisting(gr, jo.getTargetVid());
            }
                
            
            // The source path and item id come from the integration for the job's hvType; if no
            // source info is returned both keep their defaults.
            if (ValidationUtils.isValidVid( jo.getSourceVid())) {

                HypervisorCollectorServiceIntegration integration = integrationLocatorService.getIntegrations(HypervisorCollectorServiceIntegration.class).get(job.getHvType());
                try {
                    ProtectionSourceDto psDto = integration.getSourceInfo(jo.getSourceVid());
                    
                    if (psDto != null) {
                        path = psDto.getPath();
                        backupItemId = convertToAptareId(jo.getSourceVid(),tid,psDto.getAdded());
                    }
                    
                } catch (HypervisorCollectorServiceIntegrationException e) {
                    // An integration error is logged and the session is still built, with an empty
                    // path and a null item id.
                    alerter.error(e);
                }
            }

            // Defaults to full; it becomes incremental only when this step's savepoint says so.
            sessionType = SessionDto.TYPE.BACKUP_FULL;

            if (backupObject != null) {
                // The savepoint is found by the step id; when none exists the session stays full
                // and carries no backup DTO.
                Savepoint sp = gr.getSingleByAttribute(Savepoint.class, null,
                        new Object[] { "jobExecutionStepId", jes.getId() });
                if (sp != null) {
                    if (sp.getType().equals(Savepoint.TYPE.INCREMENTAL)) {
                        sessionType = SessionDto.TYPE.BACKUP_INCR;
                    }
                    backupDto = convertToBackupDto(jes, backupObject, sp, tid, policyId, sessionId);
                }
            }

            // Total source size is the VM capacity, or 0 when the capacity is null.
            VirtualMachine vm = (VirtualMachine) InventoryUtils.getExisting(gr,  jo.getSourceVid());
            totalSourceSizeKb = vm.getCapacityKb() != null ? vm.getCapacityKb() : 0;

            category = Lang.get("aptare.job.display.type.backup");

        } else if (job.getType().equals(Job.TYPE.RECOVERY_VMS)) {
            // for recovery the source of the job object is the backup object itself
            BackupObject backupObject = (BackupObject) InventoryUtils.getExisting(gr, jo.getSourceVid());
            // For recovery the item id uses the backup object's updated time, and the path is that
            // of its repository.
            backupItemId = convertToAptareId(jo.getSourceVid(),tid,backupObject.getUpdated());
            sessionType = SessionDto.TYPE.RECOVERY_VMS;
            path = backupObject.getRepository().getPath();

            category = Lang.get("aptare.job.display.type.recovery");
        }

        // Sizes fall back to 0 when missing so the ratio and the divisions below work on plain
        // longs.
        long compressionRatio = 0;
        long dataTransferredUncompressed = jes.getDataTransferredUncompressed() != null ? jes.getDataTransferredUncompressed() : 0;
        long dataTransferred = jes.getDataTransferred() != null ? jes.getDataTransferred() : 0;

        if (dataTransferred != 0) {
            // Integer division: 10,000 uncompressed over 4,000 transferred gives 2; with nothing
            // transferred the ratio stays 0.
            compressionRatio = dataTransferredUncompressed / dataTransferred;
        }

        String state = "";
        String status = "";
        int summaryStatus = 0;

        // Finished steps report "None" as state and e.g. "Succeeded" or "Failed" as status, with
        // summary 0 for success and 2 for failure.
        if (JobExecutionStep.STATE.FAILED.equals(jes.getState()) || JobExecutionStep.STATE.SUCCEEDED.equals(jes.getState())) {
            state = "None";
            status = StringUtils.capitalize(jes.getState().toString().toLowerCase());
            if (JobExecutionStep.STATE.SUCCEEDED.equals(jes.getState())) {
                // 0-Good,1-Warning,2-Failed,3-Archive,4-Running
                summaryStatus = 0;
            } else {
                summaryStatus = 2;
            }

        } else if (JobExecutionStep.STATE.WAITING.equals(jes.getState()) || JobExecutionStep.STATE.RUNNING.equals(jes.getState())) {
            // Waiting and running steps put their state, e.g. "Running", in state, with status
            // "None" and summary 1.
            state = StringUtils.capitalize(jes.getState().toString().toLowerCase());
            status = "None";
            summaryStatus = 1;
        } else if (JobExecutionStep.STATE.STOPPED.equals(jes.getState()) || JobExecutionStep.STATE.SKIPPED.equals(jes.getState())) {
            // Stopped and skipped steps are finished but not good, so they get summary 1; any
            // other state leaves empty strings and summary 0.
            state = "None";
            status = StringUtils.capitalize(jes.getState().toString().toLowerCase());
            summaryStatus = 1;
        }

        Long startTime = DatetimeUtils.changeTimezone(jes.getStarted(), DateTimeZone.UTC).getMillis();
        // End time stays null while the step has not finished.
        Long endTime = jes.getFinished()!=null?DatetimeUtils.changeTimezone(jes.getFinished(), DateTimeZone.UTC).getMillis():null;

        // Reuses the backup DTO's already divided size; without one the backup size is 0.
        long backupSizeKb = (backupDto!=null)?backupDto.getBackupSizeKB():0;

        // Transferred size comes from the transferred bytes, while read, used source and data
        // sizes all come from the uncompressed value, each divided by 1024.
        return new SessionDto()
                .setSessionId(sessionId)
                .setParentSessionId(parentSessionId)
                .setPolicyId(policyId)
                .setIsActive(SessionDto.IS_ACTIVE.Y)
                .setStartTime(startTime) // need to reset the timezone on this to UTC to get the number record produced
                .setEndTime(endTime)
                .setTotalSourceSizeKB(totalSourceSizeKb)
                .setTransferredSizeKB(dataTransferred / 1024)
                .setReadSizeKB(dataTransferredUncompressed / 1024)
                .setUsedSourceSizeKB(dataTransferredUncompressed / 1024)
                .setDataSizeKB(dataTransferredUncompressed / 1024)
                .setBackupItemId(backupItemId)
                .setType(sessionType)
                .setCategory(category)
                .setBackupDto(backupDto)
                .setSessionName(sessionName)
                .setBackupItemName(sessionName)
                .setBackupItemType(AbstractHypervisorCollectorServiceIntegration.VM)
                .setProcessedCompressedRatio(compressionRatio)
                .setPath(path)
                .setState(state)
                .setStatus(status)
                .setSummaryStatus(summaryStatus)
                .setBackupSizeKB(backupSizeKb)
                .setMessageDetails(Collections.EMPTY_LIST);
    }

    /**
     * Builds the parent session for an execution, with state fields and event counts; sizes, type
     * and category are filled in later by the caller.
     */
    private SessionDto convertToParentSessionDto(Job job, JobExecution je, String policyId, String tid) {

        // Session id uses the execution vid and start time; children receive it as their parent
        // session id.
        String sessionId = convertToAptareId(InventoryTypeService.toVid(je),tid,je.getStarted());
        String state = "";
        String status = "";
        int summaryStatus = 0;

        // Same mapping as for steps, except there is no waiting case; any other state leaves empty
        // strings and summary 0.
        if (JobExecution.STATE.FAILED.equals(je.getState()) || JobExecution.STATE.SUCCEEDED.equals(je.getState())) {
            state = "None";
            status = StringUtils.capitalize(je.getState().toString().toLowerCase());
            if (JobExecution.STATE.SUCCEEDED.equals(je.getState())) {
                // 0-Good,1-Warning,2-Failed,3-Archive,4-Running
                summaryStatus = 0;
            } else {
                summaryStatus = 2;
            }

        } else if (JobExecution.STATE.RUNNING.equals(je.getState()) ) {
            state = StringUtils.capitalize(je.getState().toString().toLowerCase());
            status = "None";
            summaryStatus = 1;
        } else if (JobExecution.STATE.STOPPED.equals(je.getState()) ) {
            state = "None";
            status = StringUtils.capitalize(je.getState().toString().toLowerCase());
            summaryStatus = 1;
        }

        // Events are selected by both the job id and the execution id, so events from other runs
        // of the job are not counted.
        List<Event> events = gr.getMultipleByAttribute(Event.class, null,
                new Object[] { "jobId", job.getId(), 
                        "jobExecutionId", je.getId()});

        List<String> messageDetails = new ArrayList<>();

        int numOfWarnings = 0;
        int numOfErrors = 0;
        // Only WARNING and ERROR severities are counted; every event, of any severity, adds its
        // title then its description to the details.
        for (Event event : events) {
            switch (event.getSeverity()) {
                case WARNING:
                    numOfWarnings++;
                    break;
                case ERROR:
                    numOfErrors++;
                    break;
            }
            messageDetails.add(event.getTitle());
            messageDetails.add(event.getDescription());
        }

        // End time stays null while the execution is still running.
        Long startTime = DatetimeUtils.changeTimezone(je.getStarted(), DateTimeZone.UTC).getMillis();
        Long endTime = je.getFinished()!=null?DatetimeUtils.changeTimezone(je.getFinished(), DateTimeZone.UTC).getMillis():null;

        return new SessionDto()
                .setSessionId(sessionId)
                .setSessionName(je.getJob().getName())
                .setPolicyId(policyId)
                .setIsActive(SessionDto.IS_ACTIVE.Y)
                .setStartTime(startTime) // need to reset the timezone on this to UTC to get the number record produced
                .setEndTime(endTime)
                .setState(state)
                .setStatus(status)
                .setSummaryStatus(summaryStatus)
                .setNumOfErrors(numOfErrors)
                .setNumOfWarnings(numOfWarnings)
                .setMessageDetails(messageDetails);
    }

    /**
     * Joins vid, tenant and epoch millis with dashes, e.g. "abc", "t1" and millis 1000 give
     * "abc-t1-1000"; added must not be null.
     */
    private String convertToAptareId(String vid, String tid, DateTime added) {
        return vid + DASH + tid + DASH + added.getMillis();
    }

}
