/*
 * Provides the VMware hooks for job management. populateJobContainerTargets checks the four raw
 * target VIDs (container, storage, network, VM folder) of replication and recovery jobs and
 * appends them in a fixed order. The four site recovery detail hooks are routed by getStrategy to
 * one of three injected operations. updateOriginalLocationByLastSavepoint fills recovery targets
 * from the savepoint metadata when the job asks for original locations. For backup copy jobs whose
 * source is a vCloud vApp backup, child job objects are built from the DTO's children, matched by
 * source VID, and optionally seeded with same-named backups from the target vApp backup after a
 * check for blocking jobs.
 */
package com.company.product.hypervisors.vmware.job.management;

import com.company.product.api.services.job.management.dto.ChildJobObjectDto;
import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.JobObjectDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.savepoint.core.VmwareSavepointMetadata;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.integration.JobManagementIntegration;
import com.company.product.services.job.management.core.integration.operation.ManageSiteRecoveryActionDetailsOperation;
import com.company.product.services.job.management.core.integration.operation.ManageSiteRecoveryFailbackActionDetailsOperation;
import com.company.product.services.job.management.core.integration.operation.ManageSiteRecoveryFailoverActionDetailsOperation;
import com.company.product.services.job.management.core.integration.operation.ManageSiteRecoveryStartStopVmActionDetailsOperation;
import com.company.product.services.job.management.core.model.ChildJobObject;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.processing.SavepointMetadata;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@SuppressWarnings("unused")
@Component
public class VmwareJobManagementIntegration implements JobManagementIntegration {

    /**
     * Jobs alerter: errors from child object creation and seeding notices are reported through it,
     * and init registers this instance with it.
     */
    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    @Autowired
    private ManageSiteRecoveryStartStopVmActionDetailsOperation manageSiteRecoveryStartStopVmActionDetailsOperation;
    @Autowired
    private ManageSiteRecoveryFailoverActionDetailsOperation manageSiteRecoveryFailoverActionDetailsOperation;
    @Autowired
    private ManageSiteRecoveryFailbackActionDetailsOperation manageSiteRecoveryFailbackActionDetailsOperation;

    @Autowired
    private SavepointService savepointService;
    @Autowired
    private GenericResolver gr;
    @Autowired
    private BackupObjectService backupObjectService;
    @Autowired
    private JobService jobService;

    /**
     * Runs after injection, so alerter is already set when this instance is added as its listener.
     */
    @PostConstruct
    private void init() {
        alerter.addListenersForInstance(this);
    }

    /**
     * Every accepted job type needs exactly four raw targets; the three counts are kept apart
     * although each is 4.
     */
    private static final int VALID_RECOVERY_TARGET_COUNT = 4;
    private static final int VALID_REPLICATION_FROM_VM_TARGET_COUNT = 4;
    private static final int VALID_REPLICATION_FROM_BACKUP_TARGET_COUNT = 4;

    /**
     * Positions of the targets in rawTargets, and also the order in which they are appended to
     * listToPopulate.
     */
    private static final int JS_LU_INDEX = 0;
    private static final int JS_STORAGE_INDEX = 1;
    private static final int JS_NETWORK_INDEX = 2;
    private static final int JS_VM_FOLDER_INDEX = 3;

    /**
     * Inventory type names allowed for a non-blank container (LU) target: cluster, resource pool
     * or ESX.
     */
    private static final Set<String> VALID_TARGET_LU_REPLICATION_RECOVERY = CollectionUtils.set(
            VmwareConstants.TYPE.VMWARE_CLUSTER.getTypeName(),
            VmwareConstants.TYPE.VMWARE_RESOURCE_POOL.getTypeName(),
            VmwareConstants.TYPE.VMWARE_ESX.getTypeName()
    );

    private static final Set<String> VALID_TARGET_STORAGE_REPLICATION_RECOVERY = CollectionUtils.set(
            VmwareConstants.TYPE.VMWARE_DATASTORE.getTypeName(),
            VmwareConstants.TYPE.VMWARE_DATASTORE_CLUSTER.getTypeName()
    );

    private static final Set<String> VALID_TARGET_VM_FOLDER_REPLICATION_RECOVERY = CollectionUtils.set(
            VmwareConstants.TYPE.VMWARE_FOLDER.getTypeName()
    );

    /**
     * Checks rawTargets for the job type, then appends LU, storage, network and folder targets to
     * listToPopulate. REPLICA_FAILOVER returns without adding anything, and any type outside the
     * six listed below throws FeatureNotSupportedException.
     */
    @Override
    public void populateJobContainerTargets(Job.TYPE jobType, List<String> listToPopulate, String[] rawTargets,
                                            boolean fromBackup,
                                            boolean toOriginalLocation) {
        if (jobType == Job.TYPE.REPLICA_FAILOVER) {
            return;
        }

        if (jobType != Job.TYPE.REPLICATION
                && jobType != Job.TYPE.RECOVERY_VMS
                && jobType != Job.TYPE.RECOVERY_VMS_FROM_TAPE
                && jobType != Job.TYPE.FLASH_BOOT
                && jobType != Job.TYPE.REPLICA_FAILBACK
                && jobType != Job.TYPE.REAL_TIME_REPLICATION) {
            throw new FeatureNotSupportedException(Lang.get("vmware.services.job.type.not.supported"));
        }

        // Stays null for replication from a VM and for failback, so those jobs append a null
        // network entry even when rawTargets[2] holds a value.
        String targetNetVid = null;
        if (jobType.equals(Job.TYPE.REPLICATION) || jobType.equals(Job.TYPE.REAL_TIME_REPLICATION)) {
            if (fromBackup) {
                // A null array is reported as length 0 in the message, for example 0 against the
                // expected 4.
                if (rawTargets == null || rawTargets.length != VALID_REPLICATION_FROM_BACKUP_TARGET_COUNT) {
                    throw new FeatureNotSupportedException(Lang.get("vmware.services.job.bad.job.source.target.count",
                            rawTargets == null ? 0 : rawTargets.length, VALID_REPLICATION_FROM_BACKUP_TARGET_COUNT));
                }
                targetNetVid = rawTargets[JS_NETWORK_INDEX];

                // Unlike the recovery branch, there is no blank check here, so every value is
                // passed to both the special-target test and the type lookup.
                if (!NetworkUtils.isSpecialTarget(targetNetVid) &&
                        !VmwareConstants.TYPE.VMWARE_NETWORK.getTypeName().equals(
                                InventoryTypeService.fromVid(targetNetVid).getOne()
                        )
                ) {
                    throw new FeatureNotSupportedException(Lang.get("vmware.services.job.bad.job.source.target.network"));
                }
            } else {
                if (rawTargets == null || rawTargets.length != VALID_REPLICATION_FROM_VM_TARGET_COUNT) {
                    throw new FeatureNotSupportedException(Lang.get("vmware.services.job.bad.job.source.target.count",
                            rawTargets == null ? 0 : rawTargets.length, VALID_REPLICATION_FROM_VM_TARGET_COUNT));
                }
            }
        } else if (jobType.equals(Job.TYPE.REPLICA_FAILBACK)) {
            if (rawTargets == null || rawTargets.length != VALID_REPLICATION_FROM_VM_TARGET_COUNT) {
                throw new FeatureNotSupportedException(Lang.get("vmware.services.job.bad.job.source.target.count",
                        rawTargets == null ? 0 : rawTargets.length, VALID_REPLICATION_FROM_VM_TARGET_COUNT));
            }
        } else {
            // The only types left here are RECOVERY_VMS, RECOVERY_VMS_FROM_TAPE and FLASH_BOOT.
            if (rawTargets == null || rawTargets.length != VALID_RECOVERY_TARGET_COUNT) {
                throw new FeatureNotSupportedException(Lang.get("vmware.services.job.bad.job.source.target.count",
                        rawTargets == null ? 0 : rawTargets.length, VALID_RECOVERY_TARGET_COUNT));
            }
            targetNetVid = rawTargets[JS_NETWORK_INDEX];

            // a non-blank network target must be a special target or a VMware network
            if (StringUtils.isNotBlank(targetNetVid) &&
                    !NetworkUtils.isSpecialTarget(targetNetVid) &&
                    !VmwareConstants.TYPE.VMWARE_NETWORK.getTypeName().equals(
                            InventoryTypeService.fromVid(targetNetVid).getOne()
                    )
            ) {
                throw new FeatureNotSupportedException(Lang.get("vmware.services.job.bad.job.source.target.network"));
            }
        }

        // Reached only with a four-element array, so all four index reads are in range.
        String targetLuVid = rawTargets[JS_LU_INDEX];
        String targetStorageVid = rawTargets[JS_STORAGE_INDEX];
        // Each non-blank target's type, as given by InventoryTypeService.fromVid(...).getOne(),
        // must be in its allowed set. For example, a datastore VID in the LU slot fails the first
        // check.
        String targetVmFolderVid = rawTargets[JS_VM_FOLDER_INDEX];

        //1. if targetLU is not empty
        if (StringUtils.isNotBlank(targetLuVid) &&
                !VALID_TARGET_LU_REPLICATION_RECOVERY.contains(InventoryTypeService.fromVid(targetLuVid).getOne())
        ) {
            throw new FeatureNotSupportedException(Lang.get("vmware.services.job.bad.job.source.target.lu"));
        }
        //2. if targetStorage is not empty
        if (StringUtils.isNotBlank(targetStorageVid) &&
                !VALID_TARGET_STORAGE_REPLICATION_RECOVERY.contains(InventoryTypeService.fromVid(targetStorageVid).getOne())
        ) {
            throw new FeatureNotSupportedException(Lang.get("vmware.services.job.bad.job.source.target.storage"));
        }
        //3. if targetVmFolder is not empty
        if (StringUtils.isNotBlank(targetVmFolderVid) &&
                !VALID_TARGET_VM_FOLDER_REPLICATION_RECOVERY.contains(InventoryTypeService.fromVid(targetVmFolderVid).getOne())
        ) {
            throw new FeatureNotSupportedException(Lang.get("vmware.services.job.bad.job.source.target.vm.folder"));
        }

        // Blank targets pass validation and are appended as given. Only the folder is mapped from
        // null to "", so a null LU or storage entry stays null.
        listToPopulate.add(targetLuVid);
        listToPopulate.add(targetStorageVid);
        listToPopulate.add(targetNetVid);
        listToPopulate.add(targetVmFolderVid == null ? "" : targetVmFolderVid);
    }

    /**
     * Leaves jo unchanged for every job type.
     */
    @Override
    public void updateJobObjectTargetStorages(Job.TYPE jobType, JobObject jo) {
        // we do not set Vmware target storage
    }

    /**
     * Each of the four site recovery hooks delegates to the operation that getStrategy picks for
     * the action type, so an unsupported type throws before any work is done.
     */
    @Override
    public void createSiteRecoveryActionDetails(SiteRecoveryAction action, SiteRecoveryActionDto actionDto) {
        getStrategy(action.getType()).create(action, actionDto);
    }

    @Override
    public void updateSiteRecoveryActionDetails(SiteRecoveryAction existingAction, SiteRecoveryActionDto actionDto) {
        getStrategy(existingAction.getType()).update(existingAction, actionDto);
    }

    @Override
    public void removeSiteRecoveryActionDetails(SiteRecoveryAction existingAction, boolean keepPhysicalItems) {
        getStrategy(existingAction.getType()).remove(existingAction, keepPhysicalItems);
    }

    @Override
    public void createSiteRecoveryActionDetailsDto(SiteRecoveryAction action, SiteRecoveryActionDto actionDto) {
        getStrategy(action.getType()).createDto(action, actionDto);
    }

    /**
     * Overwrites targets with locations recorded in the savepoint that jo points to.
     * originalLocations is searched by substring for each flag, so it must be non-null whenever
     * metadata is found.
     */
    @Override
    public void updateOriginalLocationByLastSavepoint(Job.TYPE jobType, JobObject jo) {
        // only VM recovery takes original locations from the savepoint
        if (jobType != Job.TYPE.RECOVERY_VMS) {
            return;
        }
        String originalLocations = jo.getJob().getOriginalLocations();
        // If there is no metadata, nothing changes. Otherwise the metadata is cast to
        // VmwareSavepointMetadata, so it must be of that type.
        SavepointMetadata metadata = savepointService.getSavepointMetadata(jo.getSourceVid(), jo.getSavepointVid());
        if (null != metadata) {
            VmwareSavepointMetadata vmwareSavepointMetadata = (VmwareSavepointMetadata) metadata;
            if (originalLocations.contains("ORIGINAL_CONTAINER")) {
                jo.setTargetLuVid(vmwareSavepointMetadata.getLuVid());
            }

            if (originalLocations.contains("ORIGINAL_DATASTORE")) {
                jo.setTargetStorageVid(vmwareSavepointMetadata.getConfigurationDatastoreVid());
            }

            if (originalLocations.contains("ORIGINAL_VMFOLDER")) {
                jo.setTargetVmFolderVid(vmwareSavepointMetadata.getFolderVid());
            }

            // Mappings are remapped whatever the flags say. A virtual disk mapping takes the disk
            // for its source identifier, or null if the disk map lacks it. A NIC mapping changes
            // only when the NIC map has its identifier.
            for (ComponentMapping cm : jo.getComponentMappings()) {
                if (InventoryTypeService.isVirtualDisk(cm.getSourceVid())) {
                    String diskVid = vmwareSavepointMetadata.getDiskMap().get(cm.getSourceIdentifier());
                    cm.setTargetVid(diskVid);
                }
                if (InventoryTypeService.isVirtualNic(cm.getSourceVid())) {
                    if (vmwareSavepointMetadata.getNicMap().containsKey(cm.getSourceIdentifier())) {
                        String nicVid = vmwareSavepointMetadata.getNicMap().get(cm.getSourceIdentifier());
                        cm.setTargetVid(nicVid);
                    }
                }
            }
        }
    }

    /**
     * Start and stop share one operation and both failover kinds share another. Any other type
     * throws, with the type named in the message.
     */
    private ManageSiteRecoveryActionDetailsOperation getStrategy(SiteRecoveryAction.TYPE type) {
        switch (type) {
            case VMWARE_START_VM:
            case VMWARE_STOP_VM:
                return manageSiteRecoveryStartStopVmActionDetailsOperation;

            case VMWARE_FAILOVER:
            case VMWARE_REAL_TIME_FAILOVER:
                return manageSiteRecoveryFailoverActionDetailsOperation;

            case VMWARE_FAILBACK:
                return manageSiteRecoveryFailbackActionDetailsOperation;

            default:
                throw new FeatureNotSupportedException("Not supported action type: " + type);
        }

    }

    @Override
    public void createOrUpdateChildJobObject(Job job, JobObject jo, JobDto dto) {
        // Any failure, including the blocking-jobs exception from seeding, goes to the alerter and
        // is rethrown to the caller. Children added before the failure stay attached.
        try {
            // Other job types return without changes.
            if (Job.TYPE.BACKUP_COPY.equals(job.getType())) {
                forBackupCopyJob(job, jo, dto);
            }
        } catch (Throwable e) {
            alerter.error(e);
            // Errors are rethrown as they are and unchecked exceptions unchanged. Checked ones are
            // wrapped in a RuntimeException that keeps the message and the cause.
            if (e instanceof Error) {
                throw (Error) e;
            }
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public boolean isDirectConnectSupported() {
        return true;
    }

    /**
     * Creates or updates one ChildJobObject for each DTO child whose backup is a child of the
     * source vApp backup. When jo has a target backup, each child is seeded with the target's
     * child backup of the same name.
     */
    private void forBackupCopyJob(Job job, JobObject jo, JobDto dto) throws Exception {
        // The source backup is found by the id inside jo's source VID; bo is used directly
        // afterwards, so the lookup must succeed.
        BackupObject bo = gr.getSingleByAttribute(BackupObject.class, null, "id", InventoryTypeService.getIdFromVid(jo.getSourceVid()));
        if (bo.getSourceType() != BackupObject.SOURCE_TYPE.VCLOUD_VAPP) {
            return;
        }

        // Gathered from every job object in the DTO, not only jo; children of other vApps are
        // dropped below by the UUID check.
        Map<String, ChildJobObjectDto> childJobObjectDtoMap = collectChildJobObjectDtos(dto);

        // With no DTO children, or a vApp backup that has no child backups, jo is left untouched.
        if (childJobObjectDtoMap.isEmpty() || bo.getChildBackupObjectUuidList().isEmpty()) {
            return;
        }

        // Seeding candidates are the target vApp backup's child backups. They are looked up within
        // its repository when it has one, and UUIDs with no backup found are skipped.
        List<BackupObject> childBoList = new ArrayList<>();
        if (jo.getTargetVid() != null) {
            BackupObject backupObject = gr.get(BackupObject.class, InventoryTypeService.getIdFromVid(jo.getTargetVid()));
            if (backupObject.getSourceType() != BackupObject.SOURCE_TYPE.VCLOUD_VAPP) {
                throw new FeatureNotSupportedException(Lang.get("vcloud.services.job.bad.job.target.vapp.backup.seeding"));
            }

            BackupRepository br = null;
            if (backupObject.getRepository() != null) {
                br = gr.reattach(backupObject.getRepository());
            }

            for (String uuid : backupObject.getChildBackupObjectUuidList()) {
                BackupObject childBo = null;

                if (br != null) {
                    childBo = backupObjectService.getByBoUuidAndBrUuid(uuid, br.getUuid());
                } else {
                    childBo = backupObjectService.getByUuid(uuid);
                }

                if (childBo != null) {
                    childBoList.add(childBo);
                }
            }
        }

        // Existing children, keyed by source VID, are reused so a repeated call updates them
        // rather than creating new objects.
        int position = 0;
        Map<String, SourceObject> currentChildren = jo.getChildJobObjectVidToMapping();
        List<String> childBackupObjectUuidList = bo.getChildBackupObjectUuidList();

        // Iteration follows HashMap order, not DTO order, so positions follow that order too.
        for (ChildJobObjectDto childJoDto : childJobObjectDtoMap.values()) {
            BackupObject childBo = gr.getSingleByAttribute(BackupObject.class, null, "id",
                    InventoryTypeService.getIdFromVid(childJoDto.getSourceVid()));
            if (childBo == null || !childBackupObjectUuidList.contains(childBo.getUuid())) {
                continue;
            }
            ChildJobObject childJobObject = null;

            if (currentChildren.containsKey(childJoDto.getSourceVid())) {
                childJobObject = (ChildJobObject) currentChildren.get(childJoDto.getSourceVid());
            }

            if (childJobObject == null) {
                childJobObject = new ChildJobObject();
                childJobObject.setParentJob(job);
                childJobObject.setParentJobObject(jo);
                childJobObject.setFlags(0L);
                childJobObject.setSourceVid(childJoDto.getSourceVid());
                childJobObject.setComponentMappings(new ArrayList<ComponentMapping>(5));
            }

            // Only children that passed the filter are counted: with three DTO children where the
            // second is skipped, the others get 0 and 1.
            childJobObject.setPosition(position);

            boolean seedingWasApplied = false;
            BackupObject candidateTarget = null;

            // With candidates, a child is seeded only when a same-named candidate exists and
            // differs from its current target; otherwise its target is kept. With no candidates at
            // all, the target is cleared.
            if (!childBoList.isEmpty()) {
                candidateTarget = resolveBackup(childBoList, childBo.getName());

                // only a candidate that differs from the current target is applied
                if (candidateTarget != null &&
                        (childJobObject.getTargetVid() == null || !childJobObject.getTargetVid().equals(InventoryTypeService.toVid(candidateTarget)))
                        ) {
                    // check that chosen target doesn't have any blocking jobs
                    GetDependentJobsResponse response = jobService.getDependentJobs(GetDependentJobsRequest.create(candidateTarget,
                            Job.FILTER_TYPE.TARGETS));
                    List<Job> blockingJobs = response.getBlockingJobs();

                    // Any blocking job aborts the whole call with a checked Exception naming the
                    // candidate, the child and the blocking jobs.
                    if (!blockingJobs.isEmpty()) {
                        String message = Lang.get("services.job.seeding.vm.has.jobs", candidateTarget.getName(), childBo.getName(),
                                CommonUtils.toString(CommonUtils.extractNames(blockingJobs)));
                        throw new Exception(message);
                    }

                    // apply seeding target
                    childJobObject.setTargetVid(InventoryTypeService.toVid(candidateTarget))
                            .setCustomState(null);
                    seedingWasApplied = true;

                    alerter.l7info(Options.prefixedBy(job), "services.job.seeding.set", childBo.getName(), candidateTarget.getName());
                }
            } else {
                childJobObject
                        .setTargetVid(null)
                        .setCustomState(null);
            }

            // The target name is the source child's name. The current name changes to the seeded
            // backup's name only when seeding happened in this call, which also guarantees
            // candidateTarget is non-null there.
            childJobObject.setTargetName(childBo.getName());
            childJobObject.setTargetCurrentName(childBo.getName());

            if (seedingWasApplied) {
                childJobObject.setTargetCurrentName(candidateTarget.getName());
            }

            // The boolean flags below treat a null DTO value as false.
            childJobObject.setCredentialVid(childJoDto.getCredentialVid());
            childJobObject.setExchangeLogTruncationCredentialVid(childJoDto.getExchangeLogTruncationCredentialVid());
            childJobObject.setSqlLogTruncationCredentialVid(childJoDto.getSqlLogTruncationCredentialVid());
            childJobObject.setFileIndexingCredentialVid(childJoDto.getFileIndexingCredentialVid());
            childJobObject.setReipCredentialVid(childJoDto.getReipCredentialVid());
            childJobObject.setAppAwareEnabled(childJoDto.getAppAwareEnabled() != null && childJoDto.getAppAwareEnabled());
            childJobObject.setExchangeLogTruncationEnabled(childJoDto.getExchangeLogTruncationEnabled() != null && childJoDto.getExchangeLogTruncationEnabled());
            childJobObject.setSqlLogTruncationEnabled(childJoDto.getSqlLogTruncationEnabled() != null && childJoDto.getSqlLogTruncationEnabled());
            childJobObject.setReipEnabled(childJoDto.getReipEnabled() != null && childJoDto.getReipEnabled());
            childJobObject.setFileIndexingEnabled(childJoDto.getFileIndexingEnabled() != null && childJoDto.getFileIndexingEnabled());

            // Children inherit the parent job object's target storage as both the configured and
            // the current storage.
            childJobObject.setTargetStorageVid(jo.getTargetStorageVid());
            childJobObject.setTargetStorageCurrentVid(jo.getTargetStorageVid());

            // Every processed child, whether new or reused, is added to both jo's children and the
            // job's child objects.
            jo.getChildren().add(childJobObject);
            job.getChildObjects().add(childJobObject);

            position++;
        }
    }

    /**
     * Keyed by source VID: a later child with the same VID replaces an earlier one, and null
     * object or child lists are skipped.
     */
    private Map<String, ChildJobObjectDto> collectChildJobObjectDtos(JobDto jobDto) {
        Map<String, ChildJobObjectDto> childJobObjectDtoMap = new HashMap<>();
        if (jobDto.getObjects() != null) {
            for (JobObjectDto jobObjectDto : jobDto.getObjects()) {
                if (jobObjectDto.getChildren() != null) {
                    for (ChildJobObjectDto childJobObjectDto : jobObjectDto.getChildren()) {
                        childJobObjectDtoMap.put(childJobObjectDto.getSourceVid(), childJobObjectDto);
                    }
                }
            }

        }

        return childJobObjectDtoMap;
    }

    /**
     * Returns the first candidate whose name equals backupName exactly (String.equals, so case
     * matters), or null if none matches.
     */
    private BackupObject resolveBackup(List<BackupObject> childBoList, String backupName) {
        for (BackupObject bo : childBoList) {
            if (bo.getName().equals(backupName)) {
                return bo;
            }
        }
        return null;
    }

}
