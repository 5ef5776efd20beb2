/*
 * Adapts job management to physical-host sources. Its main work is checking the recovery targets
 * of flash-boot and VM-recovery jobs. The four raw target VIDs are checked against VMware
 * inventory types looked up through InventoryTypeService, then appended to the caller's list. It
 * also chooses the component-mapping key by job type, widens the repository types allowed for
 * file-level sources and reports direct connect as supported. Most other hooks have empty bodies.
 * At startup the bean registers itself with the jobs alerter.
 */
package com.company.product.hypervisors.physical.job.management;

import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.integration.JobManagementIntegration;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class PhysicalJobManagementIntegration implements JobManagementIntegration {

    /**
     * Alerter chosen by the AlerterJobs qualifier; init registers this bean as a listener on it.
     */
    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    /**
     * rawTargets must hold exactly this many entries, one for each index constant below.
     */
    private static final int VALID_RECOVERY_TARGET_COUNT = 4;
    /**
     * Fixed positions inside rawTargets: the LU target, storage, network and VM folder, in that
     * order.
     */
    private static final int JS_LU_INDEX = 0;
    private static final int JS_STORAGE_INDEX = 1;
    private static final int JS_NETWORK_INDEX = 2;
    private static final int JS_VM_FOLDER_INDEX = 3;
    /**
     * Inventory type names accepted for each non-blank target slot: cluster, resource pool or ESX
     * for LU, datastore or datastore cluster for storage, folder for VM folder.
     */
    private static final Set<String> VALID_TARGET_LU_REPLICATION_RECOVERY = CollectionUtils.set(VmwareConstants.TYPE.VMWARE_CLUSTER.getTypeName(), VmwareConstants.TYPE.VMWARE_RESOURCE_POOL.getTypeName(), VmwareConstants.TYPE.VMWARE_ESX.getTypeName());
    private static final Set<String> VALID_TARGET_STORAGE_REPLICATION_RECOVERY = CollectionUtils.set(VmwareConstants.TYPE.VMWARE_DATASTORE.getTypeName(), VmwareConstants.TYPE.VMWARE_DATASTORE_CLUSTER.getTypeName());
    private static final Set<String> VALID_TARGET_VM_FOLDER_REPLICATION_RECOVERY = CollectionUtils.set(VmwareConstants.TYPE.VMWARE_FOLDER.getTypeName());

    /**
     * on start init
     */
    @PostConstruct
    private void init() {
        // PostConstruct runs after injection, so alerter is already set here.
        alerter.addListenersForInstance(this);
    }

    @Override
    public void populateJobContainerTargets(Job.TYPE jobType, List<String> vidList, String[] rawTargets, boolean fromBackup, boolean toOriginalLocation) {
        // Any other job type returns at once, leaving vidList untouched and skipping every check.
        if (jobType != Job.TYPE.FLASH_BOOT && jobType != Job.TYPE.RECOVERY_VMS && jobType != Job.TYPE.RECOVERY_VMS_FROM_TAPE) return;

        // A null array is reported with count 0; three targets, for example, produce a message
        // built from 3 and 4.
        if (rawTargets == null || rawTargets.length != VALID_RECOVERY_TARGET_COUNT) {
            throw new FeatureNotSupportedException(Lang.get("vmware.services.job.bad.job.source.target.count",
                    rawTargets == null ? 0 : rawTargets.length,
                    VALID_RECOVERY_TARGET_COUNT));
        }

        // Blank values, skip-adapter markers and special targets bypass the type check; any other
        // network VID must resolve to a VMware network type.
        String targetNetVid = rawTargets[JS_NETWORK_INDEX];
        if (StringUtils.isNotBlank(targetNetVid) && !NetworkUtils.isSkipNetworkAdapter(targetNetVid) && !NetworkUtils.isSpecialTarget(targetNetVid)) {
            if (!VmwareConstants.TYPE.VMWARE_NETWORK.getTypeName().equals(InventoryTypeService.fromVid(targetNetVid).getOne())) {
                throw new FeatureNotSupportedException(Lang.get("vmware.services.job.bad.job.source.target.network"));
            }
        }

        String targetLuVid = rawTargets[JS_LU_INDEX];
        String targetStorageVid = rawTargets[JS_STORAGE_INDEX];
        String targetVmFolderVid = rawTargets[JS_VM_FOLDER_INDEX];

        // Each slot is checked only when its VID is non-blank, and its type name is read with
        // getOne() from the result of fromVid.
        if (StringUtils.isNotBlank(targetLuVid) && !VALID_TARGET_LU_REPLICATION_RECOVERY.contains(InventoryTypeService.fromVid(targetLuVid).getOne())) {
            throw new FeatureNotSupportedException(Lang.get("vmware.services.job.bad.job.source.target.lu"));
        }
        if (StringUtils.isNotBlank(targetStorageVid) && !VALID_TARGET_STORAGE_REPLICATION_RECOVERY.contains(InventoryTypeService.fromVid(targetStorageVid).getOne())) {
            throw new FeatureNotSupportedException(Lang.get("vmware.services.job.bad.job.source.target.storage"));
        }
        if (StringUtils.isNotBlank(targetVmFolderVid) && !VALID_TARGET_VM_FOLDER_REPLICATION_RECOVERY.contains(InventoryTypeService.fromVid(targetVmFolderVid).getOne())) {
            throw new FeatureNotSupportedException(Lang.get("vmware.services.job.bad.job.source.target.vm.folder"));
        }

        // Appends four entries per call in index order. Blank or null LU, storage and network
        // values are added as they are; only the folder is normalized.
        vidList.add(targetLuVid);
        vidList.add(targetStorageVid);
        vidList.add(targetNetVid);
        vidList.add(targetVmFolderVid == null ? "": targetVmFolderVid); //folder id can be null
    }

    @Override
    public void updateJobObjectTargetStorages(Job.TYPE jobType, JobObject jo) {
        // not implemented
    }

    @Override
    public void createSiteRecoveryActionDetails(SiteRecoveryAction action, SiteRecoveryActionDto actionDto) {
        // not implemented
    }

    @Override
    public void updateSiteRecoveryActionDetails(SiteRecoveryAction existingAction, SiteRecoveryActionDto actionDto) {
        // not implemented
    }

    @Override
    public void removeSiteRecoveryActionDetails(SiteRecoveryAction existingAction, boolean keepPhysicalItems) {
        // not implemented
    }

    @Override
    public void createSiteRecoveryActionDetailsDto(SiteRecoveryAction action, SiteRecoveryActionDto actionDto) {
        // not implemented
    }

    @Override
    public void updateOriginalLocationByLastSavepoint(Job.TYPE jobType, JobObject jo) {
        // not implemented
    }

    @Override
    public void createOrUpdateChildJobObject(Job job, JobObject jo, JobDto dto) {
        // not implemented
    }

    @Override
    public IDENTIFIER_TYPE getComponentMappingIdentifierType(Job.TYPE jobType) {
        // For jobs that use IDENTIFIER value (such as FileLevel jobs),
        // we go with the IDENTIFIER type to retrieve the ComponentMapping.
        // For the rest of the jobs, we use the VID by default.
        if (jobType == Job.TYPE.FILE_LEVEL) {
            return IDENTIFIER_TYPE.IDENTIFIER;
        }
        return IDENTIFIER_TYPE.VID;
    }

    @Override
    public List<BackupRepository.TYPE> getSupportedRepoTypes(BackupObject.SOURCE_TYPE sourceType) {
        // Calling equals on the constant means a null source type goes to the interface default.
        // FILE_LEVEL gets a fresh mutable list that callers may change.
        if (BackupObject.SOURCE_TYPE.FILE_LEVEL.equals(sourceType)) {
            return new ArrayList<>(
                    Arrays.asList(BackupRepository.TYPE.SHARE, BackupRepository.TYPE.NFS_SHARE, BackupRepository.TYPE.AMAZON_EBS,
                            BackupRepository.TYPE.LOCAL, BackupRepository.TYPE.AMAZON_S3, BackupRepository.TYPE.DEDUPLICATION_APPLIANCE,
                            BackupRepository.TYPE.WASABI, BackupRepository.TYPE.BACKBLAZE, BackupRepository.TYPE.AZURE_BLOB,
                            BackupRepository.TYPE.S3_COMPATIBLE, BackupRepository.TYPE.FEDERATED));
        } else {
            return JobManagementIntegration.super.getSupportedRepoTypes(sourceType);
        }
    }

    @Override
    public boolean isDirectConnectSupported() {
        // Direct connect is reported as supported for every job and source.
        return true;
    }
}
