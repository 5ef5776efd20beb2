/*
 * Supplies the physical-machine side of a collector integration. It builds readable summaries of
 * backup and recovery job options, lists every physical discovery item as a protection source, and
 * describes a single physical machine. Each summary calls formatting helpers inherited from the
 * abstract base in a fixed order, keeps every non-null result, and joins them with ", ", so the
 * call order is the display order. The static maps pair option enum values with message keys that
 * are handed to those helpers.
 */
package com.company.product.hypervisors.physical.aptare;

import com.company.product.api.services.aptare.dto.ProtectionSourceDto;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.services.aptare.core.integration.AbstractHypervisorCollectorServiceIntegration;
import com.company.product.services.aptare.core.integration.HypervisorCollectorServiceIntegrationException;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PhysicalCollectorServiceIntegration extends AbstractHypervisorCollectorServiceIntegration {

    @Autowired
    private GenericResolver gr;
    /**
     * Object label key passed to the Exchange and SQL Server log-truncation helpers in the backup
     * summary.
     */
    private static final String VM_KEY = "aptare.hypervisors.physical.job.display.vm";
    /**
     * Key passed to the transporter-type helper in the recovery summary.
     */
    private static final String CONTAINER_TRANS_KEY = "aptare.hypervisors.physical.joboption.transporter.source.host";
    
    /**
     * Thin-disk modes missing from this map have no message key here.
     */
    private static final Map<JobOptions.THIN_DISK_MODE, String> THIN_DISK_MAP = CollectionUtils.map(
            JobOptions.THIN_DISK_MODE.AUTO, "aptare.hypervisors.physical.joboption.vmdisk.option1",
            JobOptions.THIN_DISK_MODE.FORCE_THIN, "aptare.hypervisors.physical.joboption.vmdisk.option2");

    /**
     * Message keys for the naming types used when the recovery summary shows recovered VM names.
     */
    private static final Map<JobOptions.NAMING_TYPE, String> VM_NAMING_MAP = CollectionUtils.map(
            JobOptions.NAMING_TYPE.APPEND_AFTER, "aptare.hypervisors.physical.joboption.vmnaming.option1",
            JobOptions.NAMING_TYPE.ASIS, "aptare.hypervisors.physical.joboption.vmnaming.option2",
            JobOptions.NAMING_TYPE.USE_FROM_REPLICA_INFO, "aptare.hypervisors.physical.joboption.vmnaming.option3");

    /**
     * Keys for the two transporter selection types, used together with the replacement map below.
     */
    private static final Map<JobOptions.TRANSPORTER_TYPE, String> TRANSPORTER_SELECTION_MAP = CollectionUtils.map(
            JobOptions.TRANSPORTER_TYPE.ALL, "aptare.hypervisors.physical.joboption.transporterall",
            JobOptions.TRANSPORTER_TYPE.CUSTOM, "aptare.hypervisors.physical.joboption.transportercustom");

    /**
     * Replacement transporter mode keys. AUTO and NONE share generic keys, while CUSTOM uses a
     * physical-specific one.
     */
    private static final Map<CommonConstants.REPLACEMENT_TRANSPORTER_MODE, String> REPLACEMENT_TRANSPORTER_MODE_MAP = CollectionUtils.map(
            CommonConstants.REPLACEMENT_TRANSPORTER_MODE.AUTO, "aptare.hypervisors.joboption.transporter.replacement.auto",
            CommonConstants.REPLACEMENT_TRANSPORTER_MODE.NONE, "aptare.hypervisors.joboption.transporter.replacement.none",
            CommonConstants.REPLACEMENT_TRANSPORTER_MODE.CUSTOM, "aptare.hypervisors.physical.joboption.transporter.replacement.custom");


    /**
     * Physical sources have no container, so null is returned for any item.
     */
    @Override
    public String getContainerName(Identifiable item) {
        return null;
    }
    /**
     * Read-only, and no exception marks the transaction for rollback.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public String getBackupJobOptionsSummary(Job job) {
        List<String> lst = new ArrayList<>();

        // Reattached so the job options can be read inside this transaction.
        JobOptions jobOpt = gr.reattach(job.getJobOptions());
        // Loads at most one job object, the one with the lowest id. Its target storage decides
        // which repository type applies.
        List<JobObject> jos = gr.getMultipleByAttribute(JobObject.class, Restriction.asc("id").max(1), "job", job);
        // A job with no objects gets an empty summary, and no option is shown.
        if (jos.isEmpty()) {
            return "";
        }
        final BackupRepository br = InventoryUtils.getExisting(gr, jos.get(0).getTargetStorageVid());
        // A null from any helper means that option is left out of the summary.
        String result = getDisplayJobPriority(jobOpt.getJobPriority());
        if (result != null) {
            lst.add(result);
        }

        result = getDisplayAppAwareMode(jobOpt.getApplicationAwareMode());
        if (result != null) {
            lst.add(result);
        }

        result = getDisplayDifferentialTrackingMode(jobOpt.getDifferentialTrackingMode(), null);
        if (result != null) {
            lst.add(result);
        }

        result = getDisplayNetworkAccelerationMode(jobOpt.getNetworkAccelerationMode());
        if (result != null) {
            lst.add(result);
        }

        result = getDisplayNetworkEncryptionMode(jobOpt.getEncryptionMode());
        if (result != null) {
            lst.add(result);
        }

        result = getDisplayBackupEncryptionMode(jobOpt.getBackupEncryptionMode());
        if (result != null) {
            lst.add(result);
        }

        // Full-backup schedule, mode and retry settings are listed only when the repository does
        // not use forever-incremental storage. Because the constant is the receiver of equals, a
        // null storage type also lists them.
        if (!BackupRepository.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL.equals(br.getDataStorageType())) {
            result = getCreateFullBackup(jobOpt.getFullBackupRunSettingsType(),
                    jobOpt.getFullBackupDayOfWeek(), jobOpt.getFullBackupDayOfMonth(false),
                    jobOpt.getFullBackupEveryJobRuns());
            if (result != null) {
                lst.add(result);
            }

            result = getFullBackupMode(jobOpt.getFullBackupMode());
            if (result != null) {
                lst.add(result);
            }

            result = getRunFullOnPreFullFailed(jobOpt.getRunFullOnPreFullFailed());
            if (result != null) {
                lst.add(result);
            }
        }

        result = getDisplaySendJobRunReportOption(jobOpt.getSendReports(), jobOpt.getRecipientList());
        if (result != null) {
            lst.add(result);
        }

        result = getDisplayTruncateExchangeLog(jobOpt.getExchangeLogTruncationMode(), VM_KEY);
        if (result != null) {
            lst.add(result);
        }

        result = getDisplayTruncateSQLServerLog(jobOpt.getSqlLogTruncationMode(), VM_KEY);
        if (result != null) {
            lst.add(result);
        }

        // Called twice, first with true and then with false, so both script settings can appear in
        // that order.
        result = getDisplayScriptExecution(true, jobOpt);
        if (result != null) {
            lst.add(result);
        }

        result = getDisplayScriptExecution(false, jobOpt);
        if (result != null) {
            lst.add(result);
        }

        result = getDisplayLimitTransporterOption(jobOpt);
        if (result != null) {
            lst.add(result);
        }

        // Bandwidth throttling is looked up by the job's vid, not by its options.
        result = getDisplayBandwidthThrottling(InventoryTypeService.toVid(job));
        if (result != null) {
            lst.add(result);
        }

        result = getDisplayBottleneckDetection(jobOpt.isProfilingEnabled());
        if (result != null) {
            lst.add(result);
        }
        
        // With no entries this gives an empty string.
        return String.join(", ", lst);
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public String getRecoveryJobOptionsSummary(Job job) {
        List<String> lst = new ArrayList<>();
        // The recovery summary labels objects with this key rather than VM_KEY.
        final String vmKey = "common.vm";

        // Unlike the backup summary, no job object or repository is read, so there is no early
        // empty return.
        JobOptions jobOpt = gr.reattach(job.getJobOptions());
        String result = getDisplayJobPriority(jobOpt.getJobPriority());
        if (result != null) {
            lst.add(result);
        }

        result = getDisplayNetworkAccelerationMode(jobOpt.getNetworkAccelerationMode());
        if (result != null) {
            lst.add(result);
        }

        result = getDisplayNetworkEncryptionMode(jobOpt.getEncryptionMode());
        if (result != null) {
            lst.add(result);
        }

        result = getDisplayMalwareDetectionMode(jobOpt);
        if (result != null) {
            lst.add(result);
        }

        result = getDisplayRecoveredVmNames(jobOpt.getNamingType(), vmKey, VM_NAMING_MAP);
        if (result != null) {
            lst.add(result);
        }

        result = getDisplayVmDisks(jobOpt.getThinDiskMode(), THIN_DISK_MAP);
        if (result != null) {
            lst.add(result);
        }

        result = getDisplayVmMacAddresses(jobOpt.getGenerateMac());
        if (result != null) {
            lst.add(result);
        }

        result = getDisplayVmPowerOn(jobOpt.getPowerVmsOn(), vmKey);
        if (result != null) {
            lst.add(result);
        }

        result = getDisplaySendJobRunReportOption(jobOpt.getSendReports(), jobOpt.getRecipientList());
        if (result != null) {
            lst.add(result);
        }

        result = getDisplayScriptExecution(true, jobOpt);
        if (result != null) {
            lst.add(result);
        }

        result = getDisplayScriptExecution(false, jobOpt);
        if (result != null) {
            lst.add(result);
        }

        result = getDisplayTransporterMode(jobOpt.getTransporterMode());
        if (result != null) {
            lst.add(result);
        }

        result = getDisplayTransporterPool(jobOpt.getTransporterPool());
        if (result != null) {
            lst.add(result);
        }

        // Combines the selection map, the replacement-mode map and the container key into one
        // entry.
        result = getDisplayTransporterType(jobOpt, TRANSPORTER_SELECTION_MAP, REPLACEMENT_TRANSPORTER_MODE_MAP, CONTAINER_TRANS_KEY);
        if (result != null) {
            lst.add(result);
        }

        result = getDisplayLimitTransporterOption(jobOpt);
        if (result != null) {
            lst.add(result);
        }

        result = getDisplayBandwidthThrottling(InventoryTypeService.toVid(job));
        if (result != null) {
            lst.add(result);
        }

        result = getDisplayBottleneckDetection(jobOpt.isProfilingEnabled());
        if (result != null) {
            lst.add(result);
        }

        result = getDisplayMultiChannelProcessing(jobOpt);
        if (result != null) {
            lst.add(result);
        }

        return String.join(", ", lst);
    }

    /**
     * Lists every physical discovery item. tid is used only to build each source id, together with
     * the item's vid and added time.
     */
    @Override
    public List<ProtectionSourceDto> collect(String tid) throws HypervisorCollectorServiceIntegrationException {
        try {
            List<ProtectionSourceDto> psds = new ArrayList<>();
            List<PhysicalDiscoveryItem> discoveryItems = gr.getAll(PhysicalDiscoveryItem.class);
            for (PhysicalDiscoveryItem physical : discoveryItems) {
                String vid = InventoryTypeService.toVid(physical);
                DateTime added = physical.getAdded();
                
                // The item name fills the display name, name and path. Type and source type both
                // take the inherited VM value.
                ProtectionSourceDto psd = new ProtectionSourceDto()
                        .setSourceId(convertToAptareId(vid, tid, added))
                        .setDisplayName(physical.getName())
                        .setName(physical.getName())
                        .setEnvironment(ProtectionSourceDto.ENV.PHYSICAL)
                        .setType(VM) 
                        .setSourceType(VM)
                        .setPath(physical.getName());
                psds.add(psd);
            }
            return psds;
        } catch (Throwable t) {
            throw new HypervisorCollectorServiceIntegrationException(t);
        }
    }

    @Override
    public ProtectionSourceDto getSourceInfo(String sourceVid) throws HypervisorCollectorServiceIntegrationException {
        try {
            Identifiable sourceObject = InventoryUtils.getExisting(gr, sourceVid);
            // Returns null for any source that is not a physical machine.
            if (!(sourceObject instanceof PhysicalMachine)) {
                return null;
            }
            PhysicalMachine vm = (PhysicalMachine) sourceObject;
            // Only the path and the added time are filled in this DTO.
            ProtectionSourceDto dto = new ProtectionSourceDto();
            dto.setPath(vm.getName())
                    .setAdded(vm.getAdded());
            
            return dto;
        } catch (Throwable t) {
            throw new HypervisorCollectorServiceIntegrationException(t);
        }
    }

}
