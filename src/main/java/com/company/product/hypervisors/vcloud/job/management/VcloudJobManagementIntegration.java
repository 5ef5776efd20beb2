/*
 * Implements the vCloud side of job management. It checks the four target slots of replication and
 * recovery jobs and builds the per-VM child job objects under a vApp job object.
 * createOrUpdateChildJobObject picks one of three builders by job type: backup, recovery or tape
 * recovery. Each builder reuses an existing child found by source vid or creates a new one,
 * numbers the children in loop order and appends them to both the job object and the job. Backup
 * and tape recovery can seed children onto child backups of a target backup object, matched by
 * exact name, and refuse a new seeding target that other jobs block. The builders share the
 * generic resolver and the backup object and job services, and errors are reported through the
 * jobs alerter before being rethrown.
 */
package com.company.product.hypervisors.vcloud.job.management;

import com.company.product.api.plugin.plugins.vcloud.job.backup.VappMetadata;
import com.company.product.api.services.job.management.dto.ChildJobObjectDto;
import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.JobObjectDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.hypervisors.vcloud.constants.VcloudConstants;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.discovery.core.services.VirtualMachineService;
import com.company.product.hypervisors.vcloud.util.VcloudJobUtils;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.JobOperationUtilityService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.integration.JobManagementIntegration;
import com.company.product.services.job.management.core.model.ChildJobObject;
import com.company.product.services.job.management.core.model.ChildJobObjectComponentMapping;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.savepoint.core.model.Disk;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.NetworkUtils;
import com.company.product.utils.serialization.SerializationUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

import static com.company.product.services.inventory.core.type.InventoryTypeService.fromVid;
import static com.company.product.services.inventory.core.type.InventoryTypeService.getIdFromVid;
import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;
import static java.util.Objects.isNull;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

/**
 * Spring bean that plugs vCloud behaviour into the generic job management hooks; most hooks are
 * no-ops and only target validation and child job object building do work.
 */
@Component
public class VcloudJobManagementIntegration implements JobManagementIntegration {

    /* *****************************************************************
     |  Constants
    *******************************************************************/

    private static final int VALID_RECOVERY_TARGET_COUNT = 4;
    /**
     * Fixed slot order of the raw target array: organisation unit, vApp, storage profile, network;
     * the same order is kept when the values are copied into the output list.
     */
    private static final int JS_LU_INDEX = 0;
    private static final int JS_VAPP_INDEX = 1;
    private static final int JS_SP_INDEX = 2;
    private static final int JS_NETWORK_INDEX = 3;

    /**
     * Allowed inventory type names per target slot, compared against the first component that
     * fromVid returns for a non-blank target vid.
     */
    private static final Set<String> VALID_TARGET_LU_REPLICATION_RECOVERY = CollectionUtils.set(VcloudConstants.TYPE.VCLOUD_VDC.getTypeName());
    private static final Set<String> VALID_TARGET_VAPP_REPLICATION_RECOVERY = CollectionUtils.set(VcloudConstants.TYPE.VCLOUD_VAPP.getTypeName());
    private static final Set<String> VALID_TARGET_STORAGE_REPLICATION_RECOVERY = CollectionUtils.set(VcloudConstants.TYPE.VCLOUD_VDC_STORAGE_PROFILE.getTypeName());
    /**
     * The network slot accepts both VDC networks and vApp networks; special network targets are
     * accepted before this set is consulted.
     */
    private static final Set<String> VALID_TARGET_NETWORK_REPLICATION_RECOVERY = CollectionUtils.set(VcloudConstants.TYPE.VCLOUD_VDC_NETWORK.getTypeName(),
            VcloudConstants.TYPE.VCLOUD_VAPP_NETWORK.getTypeName());

    /* *****************************************************************
     |  Instance
    *******************************************************************/

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;
    
    /**
     * Used to load entities by id or by attribute and to reattach a backup object's repository
     * before its uuid is read.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Supplies the virtual machines of a vApp, whose order decides the child positions of a backup
     * job.
     */
    @Autowired
    private VirtualMachineService virtualMachineService;

    @Autowired
    private BackupObjectService backupObjectService;

    /**
     * Queried for jobs that block reuse of a seeding target before that target is assigned.
     */
    @Autowired
    private JobService jobService;

    /**
     * Builds target names for recovery children from the job type and naming option.
     */
    @Autowired
    private JobOperationUtilityService jobOperationUtilityService;

    /* *****************************************************************
     |  Initialization
    *******************************************************************/

    @PostConstruct
    private void init() {
        // Runs after injection, so the alerter is already set when this instance registers its
        // listeners with it.
        alerter.addListenersForInstance(this);
    }

    /* *****************************************************************
     |  JobManagementIntegration
    *******************************************************************/

    @Override
    public void populateJobContainerTargets(Job.TYPE jobType, List<String> vidList, String[] rawTargets, boolean fromBackup, boolean toOriginalLocation) {
        // Failover needs no container targets; the method returns without touching vidList, so the
        // caller gets no entries for this type.
        if (jobType == Job.TYPE.REPLICA_FAILOVER) return;
        // Only replication, VM recovery, tape recovery, flash boot and failback are handled; any
        // other type, including backup, is rejected.
        if (jobType != Job.TYPE.REPLICATION && jobType != Job.TYPE.RECOVERY_VMS && jobType != Job.TYPE.RECOVERY_VMS_FROM_TAPE
                && jobType != Job.TYPE.FLASH_BOOT && jobType != Job.TYPE.REPLICA_FAILBACK) {
            throw new FeatureNotSupportedException(Lang.get("vcloud.services.job.type.not.supported"));
        }

        // A null array is reported as count 0. Exactly four slots are required even when some are
        // blank, so the index constants below are always in range.
        if (rawTargets == null || rawTargets.length != VALID_RECOVERY_TARGET_COUNT) {
            throw new FeatureNotSupportedException(Lang.get("vcloud.services.job.bad.job.source.target.count",
                    (rawTargets == null ? 0 : rawTargets.length), VALID_RECOVERY_TARGET_COUNT));
        }

        // Slots are read by their constants rather than in array order, since the vApp slot sits
        // at index 1 between the organisation unit and storage slots.
        String targetLuVid = rawTargets[JS_LU_INDEX];
        String targetStorageVid = rawTargets[JS_SP_INDEX];
        String targetNetVid = rawTargets[JS_NETWORK_INDEX];
        String targetVappVid = rawTargets[JS_VAPP_INDEX];

        // A blank slot skips validation and is passed through as is; only a filled slot must carry
        // one of the allowed type names.
        if (isNotBlank(targetLuVid) && !VALID_TARGET_LU_REPLICATION_RECOVERY.contains(fromVid(targetLuVid).getOne())) {
            throw new FeatureNotSupportedException(Lang.get("vcloud.services.job.bad.job.source.target.lu"));
        }

        //if vapp selected in target, lets check if it is valid
        if (isNotBlank(targetVappVid) && !VALID_TARGET_VAPP_REPLICATION_RECOVERY.contains(fromVid(targetVappVid).getOne())) {
            throw new FeatureNotSupportedException(Lang.get("vcloud.services.job.bad.job.source.target.vapp"));
        }

        if (isNotBlank(targetStorageVid) && !VALID_TARGET_STORAGE_REPLICATION_RECOVERY.contains(fromVid(targetStorageVid).getOne())) {
            throw new FeatureNotSupportedException(Lang.get("vcloud.services.job.bad.job.source.target.storage"));
        }

        // Special network targets are checked first so their values never reach fromVid.
        if (isNotBlank(targetNetVid) && !NetworkUtils.isSpecialTarget(targetNetVid)
                && !VALID_TARGET_NETWORK_REPLICATION_RECOVERY.contains(fromVid(targetNetVid).getOne())) {
            throw new FeatureNotSupportedException(Lang.get("vcloud.services.job.bad.job.source.target.network"));
        }

        //at the end, add validated values into the list
        vidList.add(targetLuVid);
        // Of the four slots only a null vApp is normalised, to an empty string; null organisation
        // unit, storage or network values are added as null.
        vidList.add(isNull(targetVappVid) ? "" : targetVappVid);
        vidList.add(targetStorageVid);
        vidList.add(targetNetVid);
    }

    /**
     * These hooks need no vCloud-specific work; each returns without changing its arguments.
     */
    @Override
    public void updateJobObjectTargetStorages(Job.TYPE jobType, JobObject jo) {
    }

    @Override
    public void createSiteRecoveryActionDetails(SiteRecoveryAction action, SiteRecoveryActionDto actionDto) {
    }

    @Override
    public void updateSiteRecoveryActionDetails(SiteRecoveryAction existingAction, SiteRecoveryActionDto actionDto) {
    }

    @Override
    public void removeSiteRecoveryActionDetails(SiteRecoveryAction existingAction, boolean keepPhysicalItems) {
    }

    @Override
    public void createSiteRecoveryActionDetailsDto(SiteRecoveryAction action, SiteRecoveryActionDto actionDto) {
    }

    @Override
    public void updateOriginalLocationByLastSavepoint(Job.TYPE jobType, JobObject jo) {
    }

    @Override
    public void createOrUpdateChildJobObject(Job job, JobObject jo, JobDto joDto) {
        // Any Throwable from the three handlers is reported through the alerter and rethrown,
        // so the caller does not return normally. Children already added to the job object and job before
        // the failure stay there. This includes the blocking-jobs Exception and every
        // FeatureNotSupportedException.
        try {
            // Job types other than backup, recovery and tape recovery fall through all three
            // checks and leave the job object unchanged.
            if (Job.TYPE.BACKUP.equals(job.getType())) {
                runForBackupJob(job, jo, joDto);
                return;
            }

            if (Job.TYPE.RECOVERY_VMS.equals(job.getType())) {
                runForRecoveryJob(job, jo);
                return;
            }

            if (Job.TYPE.RECOVERY_VMS_FROM_TAPE.equals(job.getType())) {
                forTapeRecoveryJob(job, jo, joDto);
            }
        } catch (Throwable ex) {
            alerter.error(ex);
            if (ex instanceof RuntimeException) throw (RuntimeException) ex;
            if (ex instanceof Error) throw (Error) ex;
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }

    /**
     * Only a job object whose source is a vApp gets children, one per VM of that vApp; a plain VM
     * source returns at once.
     */
    private void runForBackupJob(Job job, JobObject jo, JobDto joDto) throws Exception {
        if (!VcloudJobUtils.isVapp(jo.getSourceVid())) {
            return;
        }
        
        // Existing children keyed by source vid, so a re-run updates the same child for a VM
        // instead of creating a new one.
        Map<String, SourceObject> currentChildren = jo.getChildJobObjectVidToMapping();
        Vapp vApp = gr.get(Vapp.class, getIdFromVid(jo.getSourceVid()));
        List<VirtualMachine> virtualMachines = virtualMachineService.getByVapp(vApp);

        // Per-VM settings come from the DTO's children across all of its job objects, keyed by
        // source vid.
        Map<String, ChildJobObjectDto> childJobObjectDtoMap = collectChildJobObjectDtos(joDto);

        List<BackupObject> childBoList = new ArrayList<>();
        // A target vid on the vApp job object means seeding onto an existing vApp backup; its
        // child backups, from the same repository, become the candidates matched to VMs by name.
        if (jo.getTargetVid() != null) {
            BackupObject backupObject = gr.get(BackupObject.class, getIdFromVid(jo.getTargetVid()));
            // Seeding needs a vApp backup as target; any other source type fails the whole update.
            if (backupObject.getSourceType() != BackupObject.SOURCE_TYPE.VCLOUD_VAPP) {
                throw new FeatureNotSupportedException(Lang.get("vcloud.services.job.bad.job.target.vapp.backup.seeding"));
            }
            
            BackupRepository br = gr.reattach(backupObject.getRepository());
            for (String uuid : backupObject.getChildBackupObjectUuidList()) {
                BackupObject childBo = backupObjectService.getByBoUuidAndBrUuid(uuid, br.getUuid());
                // Child uuids with no backup object in that repository are skipped, so some VMs
                // may find no seeding candidate.
                if (childBo != null) {
                    childBoList.add(childBo);
                }
            }
        }

        // Position follows the order of VMs returned for the vApp, counting from 0.
        int position = 0;
        for (VirtualMachine vm : virtualMachines) {
            ChildJobObject childJobObject = null;
            
            String vmVid = toVid(vm);
            if (currentChildren.containsKey(vmVid)) {
                childJobObject = (ChildJobObject) currentChildren.get(vmVid);
            }
            
            if (childJobObject == null) {
                childJobObject = new ChildJobObject();
                childJobObject.setParentJob(job);
                childJobObject.setParentJobObject(jo);
                childJobObject.setFlags(0L);
                childJobObject.setSourceVid(vmVid);
                childJobObject.setComponentMappings(new ArrayList<ChildJobObjectComponentMapping>(5));
            }

            // Position is reassigned on every run, so a reused child takes the index of its VM in
            // the current VM list.
            childJobObject.setPosition(position);

            // handle seeding - seeding target is resolved by name
            boolean seedingWasApplied = false;
            BackupObject candidateTarget = null;
            // With candidates present, a VM without a name match keeps whatever target it already
            // had; only when there are no candidates at all is the target cleared.
            if (childBoList.size() > 0) {
                candidateTarget = resolveBackup(childBoList, vm.getName());
                if (candidateTarget != null) {
                    // a changed target must not be used by other jobs
                    if (childJobObject.getTargetVid() == null || !childJobObject.getTargetVid().equals(toVid(candidateTarget))) {

                        GetDependentJobsRequest dependentJobsRequest = GetDependentJobsRequest.create(candidateTarget, Job.FILTER_TYPE.TARGETS);
                        GetDependentJobsResponse dependentJobsResponse = jobService.getDependentJobs(dependentJobsRequest);
                        List<Job> blockingJobs = dependentJobsResponse.getBlockingJobs();

                        if (!blockingJobs.isEmpty()) {
                            String message = Lang.get("services.job.seeding.vm.has.jobs", candidateTarget.getName(),
                                    vm.getName(), CommonUtils.toString(CommonUtils.extractNames(blockingJobs)));
                            // A plain checked Exception is thrown here; the caller wraps it in a
                            // RuntimeException after alerting.
                            throw new Exception(message);
                        }

                        childJobObject.setTargetVid(toVid(candidateTarget)).setCustomState(null);
                        seedingWasApplied = true;
                        alerter.l7info(Options.prefixedBy(job),"services.job.seeding.set",
                                vm.getName(),candidateTarget.getName());
                    }
                }
            } else {
                childJobObject.setTargetVid(null).setCustomState(null);
            }

            // Target name is always the VM name; the current name becomes the backup's name only
            // when seeding was applied in this run, so an unchanged seeding target leaves it as
            // the VM name.
            childJobObject.setTargetName(vm.getName());
            childJobObject.setTargetCurrentName(vm.getName());
            if (seedingWasApplied) {
                childJobObject.setTargetCurrentName(candidateTarget.getName());
            }

            ChildJobObjectDto childJobObjectDto = childJobObjectDtoMap.get(childJobObject.getSourceVid());
            // Boolean settings that are null in the DTO count as false. Without a DTO entry all
            // feature flags are turned off, but the credential vids already on the child are kept.
            if (childJobObjectDto != null) {
                childJobObject.setCredentialVid(childJobObjectDto.getCredentialVid());
                childJobObject.setExchangeLogTruncationCredentialVid(childJobObjectDto.getExchangeLogTruncationCredentialVid());
                childJobObject.setSqlLogTruncationCredentialVid(childJobObjectDto.getSqlLogTruncationCredentialVid());
                childJobObject.setFileIndexingCredentialVid(childJobObjectDto.getFileIndexingCredentialVid());
                childJobObject.setReipCredentialVid(childJobObjectDto.getReipCredentialVid());
                childJobObject.setAppAwareEnabled(childJobObjectDto.getAppAwareEnabled() != null && childJobObjectDto.getAppAwareEnabled());
                childJobObject.setExchangeLogTruncationEnabled(childJobObjectDto.getExchangeLogTruncationEnabled() != null && childJobObjectDto.getExchangeLogTruncationEnabled());
                childJobObject.setSqlLogTruncationEnabled(childJobObjectDto.getSqlLogTruncationEnabled() != null && childJobObjectDto.getSqlLogTruncationEnabled());
                childJobObject.setReipEnabled(childJobObjectDto.getReipEnabled() != null && childJobObjectDto.getReipEnabled());
                childJobObject.setFileIndexingEnabled(childJobObjectDto.getFileIndexingEnabled() != null && childJobObjectDto.getFileIndexingEnabled());
            } else {
                childJobObject.setAppAwareEnabled(false);
                childJobObject.setExchangeLogTruncationEnabled(false);
                childJobObject.setSqlLogTruncationEnabled(false);
                childJobObject.setReipEnabled(false);
                childJobObject.setFileIndexingEnabled(false);
            }

            // Every child inherits the parent's target storage as both the chosen and the current
            // value.
            childJobObject.setTargetStorageVid(jo.getTargetStorageVid()).setTargetStorageCurrentVid(jo.getTargetStorageVid());

            // Mappings are rebuilt from scratch each run. Only the first mapping of the parent is
            // used, and every virtual disk of the VM is mapped to its target and type; if the
            // parent has no mappings the child keeps none.
            childJobObject.getComponentMappings().clear();
            ComponentMapping parentCm;
            
            if (jo.getComponentMappings().size() > 0) {
                parentCm = (ComponentMapping) jo.getComponentMappings().get(0);

                ChildJobObjectComponentMapping cm;
                for (VirtualDisk disk : vm.getVirtualDisks()) {
                    cm = createDiskMapping(parentCm, disk);
                    childJobObject.getComponentMappings().add(cm);
                }
            }

            // The child, reused or new, is appended to both collections on every run.
            jo.getChildren().add(childJobObject);
            job.getChildObjects().add(childJobObject);
            
            position++;
        }
    }

    /**
     * Copies the parent's target vid and type into both the chosen and the current fields, so a
     * new mapping starts with no difference between them.
     */
    private ChildJobObjectComponentMapping createDiskMapping(ComponentMapping parentCm, VirtualDisk disk){
        ChildJobObjectComponentMapping cm = new ChildJobObjectComponentMapping();
        cm.setSourceVid(toVid(disk))
                .setSourceComponent(disk)
                .setTargetVid(parentCm.getTargetVid())
                .setTargetCurrentVid(parentCm.getTargetVid())
                .setType(parentCm.getType())
                .setTypeCurrent(parentCm.getType());
        return cm;
    }

    /**
     * Recovery jobs start from a backup object; only a vApp backup gets children, one per child
     * backup found in the same repository.
     */
    private void runForRecoveryJob(Job job, JobObject jo) throws BackupObjectServiceException {
        BackupObject backupObject = gr.get(BackupObject.class, getIdFromVid(jo.getSourceVid()));
        if (backupObject.getSourceType() != BackupObject.SOURCE_TYPE.VCLOUD_VAPP) {
            return;
        }
        
        // Children here are keyed by the child backup object's vid, not by a VM vid.
        Map<String, SourceObject> currentChildren = jo.getChildJobObjectVidToMapping();
        List<BackupObject> childBoList = new ArrayList<>();

        BackupRepository br = gr.reattach(backupObject.getRepository());
        for (String uuid : backupObject.getChildBackupObjectUuidList()) {
            BackupObject childBo = backupObjectService.getByBoUuidAndBrUuid(uuid, br.getUuid());
            if (childBo != null) {
                childBoList.add(childBo);
            }
        }

        // at this point selected savepoint must be child of parent object savepoint - otherwise it fails
        String savepointVid = jo.getSavepointVid();
        int position = 0;
        for (BackupObject bo : childBoList) {
            ChildJobObject childJobObject = null;

            String boVid = toVid(bo);

            if (currentChildren.containsKey(boVid)) {
                childJobObject = (ChildJobObject) currentChildren.get(boVid);
            }

            if (childJobObject == null) {
                childJobObject = new ChildJobObject();
                childJobObject.setParentJob(job);
                childJobObject.setParentJobObject(jo);
                childJobObject.setFlags(0L);
                childJobObject.setSourceVid(boVid);
                childJobObject.setComponentMappings(new ArrayList<ChildJobObjectComponentMapping>(5));
            }

            childJobObject.setPosition(position);

            Savepoint sp = null;
            if (savepointVid == null) {
                sp = bo.getLastSavepoint();
                childJobObject.setSavepointVid(null);
            } else {
                Savepoint parentSavepoint = gr.get(Savepoint.class, getIdFromVid(savepointVid));
                if (parentSavepoint == null) {
                    throw new FeatureNotSupportedException(Lang.get("vcloud.services.job.parent.savepoint.not.found", savepointVid));
                }

                // The parent savepoint's metadata is JSON holding the uuids of the child
                // savepoints it groups; Gson maps it onto VappMetadata.
                VappMetadata vappMetadata = SerializationUtils.getSharedGsonInstance().fromJson(parentSavepoint.getMetadata(), VappMetadata.class);
                List<Savepoint> savepoints = backupObjectService.getSavepoints(bo);

                // Picks the first savepoint of this child backup, in the order getSavepoints
                // returns them, whose uuid is in the parent's list. Example: list {u1, u2} and
                // savepoints [u3, u2, u1] give u2.
                if (!vappMetadata.getChildSavepointUuidList().isEmpty() && !savepoints.isEmpty()) {
                    for (Savepoint childSp : savepoints) {
                        if (vappMetadata.getChildSavepointUuidList().contains(childSp.getUuid())) {
                            sp = childSp;
                            break;
                        }
                    }
                }

                // A child backup with no savepoint belonging to the chosen parent stops the whole
                // recovery setup.
                if (sp == null) {
                    throw new FeatureNotSupportedException(Lang.get("vcloud.services.job.child.savepoint.not.found", parentSavepoint.getUuid(), savepointVid));
                }

                childJobObject.setSavepointVid(toVid(sp));
            }

            // The backup's name is passed as both name arguments, so the naming option alone
            // decides how the target name differs from it.
            String targetName = jobOperationUtilityService.createTargetObjectName(job.getType(),
                    job.getJobOptions().getNamingType(), bo.getName(), bo.getName());

            childJobObject.setTargetName(targetName);
            childJobObject.setTargetCurrentName(targetName);

            // Application-aware processing, log truncation and re-IP are switched off for every
            // recovered child.
            childJobObject.setAppAwareEnabled(false);
            childJobObject.setExchangeLogTruncationEnabled(false);
            childJobObject.setSqlLogTruncationEnabled(false);
            childJobObject.setReipEnabled(false);

            // Target vApp, organisation unit and storage are copied from the parent, with the
            // current values set equal to the chosen ones.
            childJobObject.setTargetVappVid(jo.getTargetVappVid());
            childJobObject.setTargetLuVid(jo.getTargetLuVid()).setTargetStorageVid(jo.getTargetStorageVid());
            childJobObject.setTargetLuCurrentVid(jo.getTargetLuVid()).setTargetStorageCurrentVid(jo.getTargetStorageVid());

            childJobObject.getComponentMappings().clear();
            Map<String, ComponentMapping> mappings;
            // Disk mappings come from the selected savepoint's disks, looked up in the parent's
            // component mappings by disk vid.
            if (jo.getComponentMappings().size() > 0) {
                mappings = jo.getComponentVidToMapping();
                createDiskMapping(childJobObject, mappings, sp.getVirtualDisks());
            }

            jo.getChildren().add(childJobObject);
            job.getChildObjects().add(childJobObject);

            position++;
        }
    }

    /**
     * Tape recovery builds children only from the DTO's child entries that point to child backups
     * of the source vApp backup; a missing DTO list or an empty child uuid list means no children
     * at all.
     */
    private void forTapeRecoveryJob(Job job, JobObject jo, JobDto joDto) throws Exception {
        BackupObject bo = gr.getSingleByAttribute(BackupObject.class, null, "id", getIdFromVid(jo.getSourceVid()));
        if (bo.getSourceType() != BackupObject.SOURCE_TYPE.VCLOUD_VAPP) {
            return;
        }

        Map<String, ChildJobObjectDto> childJobObjectDtoMap = collectChildJobObjectDtos(joDto);
        if (childJobObjectDtoMap.size() > 0 && bo.getChildBackupObjectUuidList().size() > 0) {
            List<BackupObject> childBoList = new ArrayList<>();
            if (jo.getTargetVid() != null) {
                BackupObject backupObject = gr.get(BackupObject.class, getIdFromVid(jo.getTargetVid()));
                if (backupObject.getSourceType() != BackupObject.SOURCE_TYPE.VCLOUD_VAPP) {
                    throw new FeatureNotSupportedException(Lang.get("vcloud.services.job.bad.job.target.vapp.backup.seeding"));
                }
                // Stays null when the seeding backup has no repository, which switches the lookup
                // below to uuid only.
                BackupRepository br = null;

                // the seeding backup object may have no repository; then children are looked up by uuid only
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

            // Children are numbered in the iteration order of the HashMap of DTOs, which need not
            // match the order of the DTOs in the request.
            int position = 0;

            Map<String, SourceObject> currentChildren = jo.getChildJobObjectVidToMapping();
            List<String> childBackupObjectUuidList = bo.getChildBackupObjectUuidList();

            for (ChildJobObjectDto childJoDto : childJobObjectDtoMap.values()) {
                BackupObject childBo = gr.getSingleByAttribute(BackupObject.class, null, "id", getIdFromVid(childJoDto.getSourceVid()));

                // DTO entries whose source vid resolves to no backup object are skipped without
                // error.
                if (childBo == null) continue;

                // only children of the source backup object are mapped
                if (!childBackupObjectUuidList.contains(childBo.getUuid())) continue;

                ChildJobObject childJobObject = null;

                // Existing children are matched by the DTO's source vid, which is the child backup
                // object's vid.
                if (currentChildren.containsKey(childJoDto.getSourceVid())) {
                    childJobObject = (ChildJobObject) currentChildren.get(childJoDto.getSourceVid());
                }

                if (childJobObject == null) {
                    childJobObject = new ChildJobObject();
                    childJobObject.setParentJob(job);
                    childJobObject.setParentJobObject(jo);

                    childJobObject.setFlags(0L);

                    childJobObject.setSourceVid(childJoDto.getSourceVid());

                    childJobObject.setComponentMappings(new ArrayList<ChildJobObjectComponentMapping> (5));
                }

                childJobObject.setPosition(position);

                // handle seeding
                boolean seedingWasApplied = false;
                BackupObject candidateTarget = null;
                // Same seeding rule as for backup jobs, matched by the child backup's name: no
                // candidates clears the target, no name match keeps the current one.
                if (childBoList.size() > 0) {
                    candidateTarget = resolveBackup(childBoList, childBo.getName());
                    if (candidateTarget != null) {
                        if (childJobObject.getTargetVid() == null || !childJobObject.getTargetVid().equals(toVid(candidateTarget))) {

                            GetDependentJobsRequest dependentJobsRequest = GetDependentJobsRequest.create(candidateTarget, Job.FILTER_TYPE.TARGETS);
                            GetDependentJobsResponse dependentJobsResponse = jobService.getDependentJobs(dependentJobsRequest);
                            List<Job> blockingJobs = dependentJobsResponse.getBlockingJobs();

                            if (!blockingJobs.isEmpty()) {
                                String message = Lang.get("services.job.seeding.vm.has.jobs", candidateTarget.getName(),
                                        childBo.getName(), CommonUtils.toString(CommonUtils.extractNames(blockingJobs)));
                                throw new Exception(message);
                            }

                            childJobObject.setTargetVid(toVid(candidateTarget)).setCustomState(null);
                            seedingWasApplied = true;
                            alerter.l7info(Options.prefixedBy(job), "services.job.seeding.set",
                                    childBo.getName(), candidateTarget.getName());
                        }
                    }
                } else {
                    childJobObject.setTargetVid(null).setCustomState(null);
                }

                // Target name is the child backup's name, or the seeding backup's name as current
                // name when seeding was applied in this run.
                childJobObject.setTargetName(childBo.getName());
                childJobObject.setTargetCurrentName(childBo.getName());

                if (seedingWasApplied) {
                    childJobObject.setTargetCurrentName(candidateTarget.getName());
                }

                // Credentials are always taken from the DTO, since only children that have a DTO
                // entry are processed here; null booleans count as false.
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

                // Target storage comes from the parent; component mappings of tape children are
                // left as they are.
                childJobObject.setTargetStorageVid(jo.getTargetStorageVid());
                childJobObject.setTargetStorageCurrentVid(jo.getTargetStorageVid());

                jo.getChildren().add(childJobObject);
                job.getChildObjects().add(childJobObject);

                position++;
            }
        }
    }

    /**
     * The first disk, in list order, that has a parent mapping decides the target and type for all
     * disks. Example: disks d1 and d2 with only d2 mapped give both disks d2's target; with no
     * mapped disk the child gets no mappings.
     */
    private void createDiskMapping(ChildJobObject childJobObject, Map<String, ComponentMapping> mappings, List<Disk> disks) {
        List<String> diskVids = toVid(disks);

        ComponentMapping parentCm = null;
        // the first disk with a parent mapping decides the target for all disks
        for (String vid : diskVids) {
            parentCm = mappings.get(vid);
            if (parentCm != null) {
                break;
            }
        }

        if (parentCm != null) {
            String diskVid;
            for (Disk disk : disks) {
                diskVid = toVid(disk);

                ChildJobObjectComponentMapping cm = new ChildJobObjectComponentMapping();

                cm.setSourceVid(diskVid)
                        .setSourceComponent(disk)
                        .setTargetVid(parentCm.getTargetVid())
                        .setTargetCurrentVid(parentCm.getTargetVid())
                        .setType(parentCm.getType())
                        .setTypeCurrent(parentCm.getType());

                childJobObject.getComponentMappings().add(cm);
            }
        }
    }

    /**
     * Flattens the child DTOs of all job objects in the DTO into one map by source vid; a later
     * child with the same vid replaces an earlier one, and a DTO without objects gives an empty
     * map.
     */
    private Map<String, ChildJobObjectDto> collectChildJobObjectDtos(JobDto jobDto) {
        Map<String, ChildJobObjectDto> childJobObjectDtoMap = new HashMap<>();
        if (jobDto.getObjects() != null && jobDto.getObjects().length > 0) {
            for (JobObjectDto jobObjectDto : jobDto.getObjects()) {
                if (jobObjectDto.getChildren() != null && jobObjectDto.getChildren().length > 0) {
                    for (ChildJobObjectDto childJobObjectDto : jobObjectDto.getChildren()) {
                        childJobObjectDtoMap.put(childJobObjectDto.getSourceVid(), childJobObjectDto);
                    }
                }
            }
        }

        return childJobObjectDtoMap;
    }

    /* *****************************************************************
     |  Private
    *******************************************************************/

    private BackupObject resolveBackup(List<BackupObject> childBoList, String backupName) {
        // Linear scan with exact, case-sensitive name comparison; the first backup in list order
        // with that name wins, so duplicate names always resolve to the earlier one.
        for (BackupObject bo : childBoList) {
            if (bo.getName().equals(backupName)) {
                return bo;
            }
        }
        // Null means no seeding candidate for this name; callers then leave the child's current
        // target unchanged.
        return null;
    }
}
