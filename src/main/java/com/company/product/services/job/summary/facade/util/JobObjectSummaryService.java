/*
 * Builds the JobObjectSummaryDto for one job source object, holding a source MappedItemDto and a
 * target one, each looked up by vid through the GenericResolver. An item whose vid does not
 * resolve gets a placeholder entry. A resolved item gets size, savepoint, parent, power, network,
 * storage and replication fields, chosen by the job type and the interfaces the item implements.
 * Disk sizes come from the per-hypervisor JobSummaryIntegration chosen in getMarkedComponentsInfo,
 * and fallback network names come from the component mappings. The service keeps no state beyond
 * its injected collaborators, so calls do not depend on one another.
 */
package com.company.product.services.job.summary.facade.util;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.summary.dto.JobObjectSummaryDto;
import com.company.product.api.services.job.summary.dto.MappedItemDto;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalMachineService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.HasCreateDate;
import com.company.product.services.hypervisor.interfaces.HasSavepoints;
import com.company.product.services.hypervisor.interfaces.HypervisorTypeAware;
import com.company.product.services.hypervisor.interfaces.Net;
import com.company.product.services.hypervisor.interfaces.RealtimeReplicationAware;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.summary.facade.integration.JobSummaryIntegration;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.tape.backup.core.TapeBackupService;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.model.TargetTapeBackupStorage;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.NetworkUtils;
import com.company.product.utils.ValidationUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class JobObjectSummaryService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private TapeCartridgeService tapeCartridgeService;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    protected PhysicalMachineService physicalMachineService;

    @Autowired
    private TapeBackupService tapeBackupService;

    /**
     * Source and target are both built against the source object's savepoint vid. newTargetDto is
     * used as given, and only when the source object carries no target vid.
     */
    public JobObjectSummaryDto createJobObjectSummary(SourceObject sourceObject,
                                                      MappedItemDto newTargetDto,
                                                      String jeStepVid) {
        JobObjectSummaryDto dto = new JobObjectSummaryDto();
        String savepointVid = sourceObject.getSavepointVid();
        MappedItemDto sourceDto =
                createMappedItemDtoForExisting(sourceObject.getSourceVid(), savepointVid, sourceObject, jeStepVid);
        dto.setSource(sourceDto);

        MappedItemDto targetDto = null != sourceObject.getTargetVid() ?
                createMappedItemDtoForExisting(sourceObject.getTargetVid(), savepointVid, sourceObject, jeStepVid) : newTargetDto;

        dto.setTarget(targetDto);

        return dto;
    }

    /**
     * Every resolved object is cast to Identifiable, so the inventory must hand back such an
     * object or a ClassCastException results. Both branches write into the same fresh dto.
     */
    private MappedItemDto createMappedItemDtoForExisting(String itemVid, @N String savepointVid,
                                                         SourceObject sourceObject, @N String jeStepVid) {
        MappedItemDto mappedItemDto = new MappedItemDto();
        Identifiable jobItem = (Identifiable) InventoryUtils.get(gr, itemVid);
        if (jobItem == null) {
            createMappedItemDtoForMissingItem(itemVid, mappedItemDto);
        } else {
            createMappedItemDtoForExistingItem(itemVid, savepointVid, sourceObject, mappedItemDto, jobItem, jeStepVid);
        }
        return mappedItemDto;
    }

    /**
     * The vid doubles as the display name, so the summary can still list an unresolved item. Sizes
     * and counts are zero and the power state is UNKNOWN.
     */
    private void createMappedItemDtoForMissingItem(String itemVid, MappedItemDto mappedItemDto) {
        mappedItemDto.setVid(itemVid)
                .setName(itemVid)
                .setSizeKb(0L)
                .setPowerState(ApiConstants.JOB_OBJECT_POWER_STATE.UNKNOWN)
                .setSavepointCount(0)
                .setSelectedItemsCount(0);
    }

    /**
     * Fills the dto in stages: size figures by job type, then savepoint data, then parent or
     * discovery item, then fields for each item type. savepointCount is held in a local and
     * written last, because the tape branches below replace the count taken from HasSavepoints.
     */
    private void createMappedItemDtoForExistingItem(String itemVid, @N String savepointVid,
                                                    SourceObject sourceObject, MappedItemDto mappedItemDto,
                                                    Identifiable jobItem, @N String jeStepVid) {
        // The resolved item is also cast to Hierarchical, so an item that is not hierarchical
        // throws here. The parent may be null.
        Identifiable sourceParent = (Identifiable) ((Hierarchical) jobItem).getParent();
        long capacityKb = 0;
        long allocatedKb = 0;
        // For backup copies the item is cast to BackupObject. A forever-incremental repository
        // reports NO_DATA as the allocated size. Otherwise the consumed value is divided by 1024
        // with truncation, so 5242880 gives 5120. The capacity is always taken from the backup
        // object.
        if (sourceObject.getJob().getType() == Job.TYPE.BACKUP_COPY) {
            BackupObject bo = (BackupObject) jobItem;
            if (bo.getRepository() != null &&
                    bo.getRepository().getDataStorageType().equals(BackupRepository.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL)) {
                allocatedKb = CommonConstants.NO_DATA;
            } else if (bo.getStats() != null && bo.getStats().getConsumed() != null) {
                allocatedKb = (bo.getStats().getConsumed() / 1024);
            }
            capacityKb = bo.getCapacityKb();
        } else if (sourceObject.getJob().getType() == Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE) {
            capacityKb = CommonConstants.NO_DATA;
            allocatedKb = CommonConstants.NO_DATA;
        } else {
            // All other job types ask the hypervisor integration for the marked disks. This throws
            // FeatureNotSupportedException when the source type has no handling.
            GetMarkedComponentsInfoResponse disksInfoResponse = getMarkedComponentsInfo(InventoryTypeService.toVid(sourceObject), sourceObject.getSourceVid(),
                    sourceObject.getTargetVid(), savepointVid, sourceObject.getJob().getType());
            capacityKb = disksInfoResponse.getCapacityInKb();
            allocatedKb = disksInfoResponse.getAllocatedInKb();
        }

        // A null or unresolved savepoint vid leaves the savepoint timestamp null.
        HasCreateDate savepointToUse = (HasCreateDate) InventoryUtils.get(gr, savepointVid);
        DateTime savepointName = null == savepointToUse ? null : savepointToUse.getCreated();
        DateTime lastSavePoint = null;
        int savepointCount = 0;
        // The type text stays empty unless the target storage is tape or a repository doing
        // incremental backups with fulls.
        String localizedLastSavepointBackupType = "";
        if (jobItem instanceof HasSavepoints) {
            List<Savepoint> savepoints = ((HasSavepoints) jobItem).getSavepoints();
            savepointCount = savepoints == null ? 0 : savepoints.size();
            if (null != savepoints && !savepoints.isEmpty()) {
                // The list is non-empty here, which resolveLastSavepoint relies on for its
                // fallback.
                Savepoint lastSp = resolveLastSavepoint(jeStepVid, savepoints);
                lastSavePoint = lastSp.getCreated();
                Identifiable backupStorage = (Identifiable) InventoryUtils.get(gr, sourceObject.getTargetStorageVid());
                if (backupStorage instanceof TargetTapeBackupStorage ||
                        (backupStorage instanceof BackupRepository && ((BackupRepository) backupStorage).isIncrementalWithFullBackup())) {
                    // Any savepoint type other than these three leaves the text empty.
                    if (Savepoint.TYPE.FULL == lastSp.getType()) {
                        localizedLastSavepointBackupType = Lang.get("common.backup.type.full");
                    } else if (Savepoint.TYPE.INCREMENTAL == lastSp.getType()) {
                        localizedLastSavepointBackupType = Lang.get("common.backup.type.incremental");
                    } else if (Savepoint.TYPE.UNKNOWN == lastSp.getType()) {
                        localizedLastSavepointBackupType = Lang.get("common.unknown");
                    }
                }
            }
        }

        mappedItemDto.setVid(itemVid)
                .setName(jobItem.getName())
                .setSizeKb(capacityKb)
                .setAllocatedKb(allocatedKb)
                .setSavepointTimestamp(savepointName)
                .setLastSavepointTimestamp(lastSavePoint)
                .setLocalizedLastSavepointBackupType(localizedLastSavepointBackupType);

        // The target storage is resolved again here, solely for the parent of backup copies from
        // tape. It is null when the storage vid does not resolve.
        Identifiable targetStorageType = (Identifiable) InventoryUtils.get(gr, sourceObject.getTargetStorageVid());
        boolean isRecoveryTapeBackup = sourceObject.getJob().isRecoveryTapeBackup();

        // For tape recovery the parent name lists every cartridge holding the backup object, made
        // by stripping the brackets from Set.toString. For example, [T1, T2] becomes "T1, T2". The
        // order follows the HashSet, and cartridges without a name are left out.
        if (isRecoveryTapeBackup && sourceParent instanceof TapeCartridge) {
            Set<String> parentNames = new HashSet<>();
            BackupObject bo = (BackupObject) jobItem;
            Set<TapeCartridge> cartridges = tapeCartridgeService.getListByBo(bo);
            for (TapeCartridge cartridge : cartridges) {
                if (cartridge.getName() != null) {
                    parentNames.add(cartridge.getName());
                }
            }
            String parentName = parentNames.toString().replace("[", "").replace("]", "");
            mappedItemDto.setParentVid(InventoryTypeService.toVid(sourceParent))
                    .setParentName(parentName);
            // This count replaces the one taken from HasSavepoints above.
            savepointCount = bo.getSavepoints().size();
        } else if ((sourceObject.getJob().getType() == Job.TYPE.BACKUP_COPY) && (sourceParent instanceof TapeCartridge)) {
            mappedItemDto.setParentVid((targetStorageType != null) ? InventoryTypeService.toVid(targetStorageType) : null)
                    .setParentName((targetStorageType != null) ? targetStorageType.getName() : null);
            savepointCount = ((BackupObject) jobItem).getSavepoints().size();
        } else {
            // A root item with no parent leaves the parent fields unset.
            if (sourceParent != null) {
                mappedItemDto.setParentVid(InventoryTypeService.toVid(sourceParent))
                        .setParentName(sourceParent.getDisplayName());
            }

            // The discovery item is used without a null check, so DiscoveryItemAware items must
            // supply one.
            if (jobItem instanceof DiscoveryItemAware) {
                DiscoveryItem di = ((DiscoveryItemAware) jobItem).getDiscoveryItem();
                String diVid = InventoryTypeService.toVid(di);
                String diName = di.getName();
                mappedItemDto.setDiVid(diVid)
                        .setDiName(diName);
            }
        }

        // The item's power state is converted into the API enum. For tape recovery of a backup
        // object, the storage names come from the tape backup service instead of the item.
        if (jobItem instanceof VmSummaryProvider) {
            ApiConstants.JOB_OBJECT_POWER_STATE powerState = DtoHelperService.convertTo(ApiConstants.JOB_OBJECT_POWER_STATE.class, ((VmSummaryProvider) jobItem).getPowerState());
            mappedItemDto.setPowerState(powerState)
                    .setNetworks(((VmSummaryProvider) jobItem).getNetworks())
                    .setStorages(getStorages(isRecoveryTapeBackup, (VmSummaryProvider)jobItem))
                    .setSubType(((VmSummaryProvider) jobItem).getSubType());
        }

        // This fallback applies when a VM reports no networks: network names are taken from the
        // component mappings. The set it sets may be empty but is never null.
        if (jobItem instanceof VirtualMachine && CollectionUtils.isNullOrEmpty(mappedItemDto.getNetworks())) {
            Map<ApiConstants.MAPPED_COMPONENT_TYPE, Set<String>> mappedComponents = getMappedComponentType(sourceObject.getComponentMappings());
            mappedItemDto.setNetworks(mappedComponents.get(ApiConstants.MAPPED_COMPONENT_TYPE.MAPPED_NETWORKS));
        }

        // For a NAS share, the selected-items count is the number of component mappings, one per
        // selected entry.
        if (jobItem instanceof NasFileShare) {
            mappedItemDto.setPath(((NasFileShare) jobItem).getPath()).setConnectionType(((NasFileShare) jobItem).getConnectionType().toString())
                    .setSelectedItemsCount(sourceObject.getComponentMappings().size());
        }

        // Physical machines get a host and a selected-items count only in file-level jobs.
        if (jobItem instanceof PhysicalMachine && sourceObject.getJob().getType().equals(Job.TYPE.FILE_LEVEL)) {
            mappedItemDto.setHostnameOrIp(((PhysicalMachine) jobItem).getHostnameOrIp());
            mappedItemDto.setSelectedItemsCount(sourceObject.getComponentMappings().size());
        }

        // For real-time replication, the replica's RPO is shown only while the job is RUNNING and
        // is -1 otherwise. A missing journal size becomes 0.
        if (sourceObject.getJob().getType() == Job.TYPE.REAL_TIME_REPLICATION && sourceObject.getTargetVid() != null) {
            RealtimeReplicationAware targetVm = (RealtimeReplicationAware) InventoryUtils.get(gr, sourceObject.getTargetVid());
            if (targetVm != null) {
                Integer rpo = targetVm.getRpo();
                Long journalSize = targetVm.getJournalSize();
                mappedItemDto.setJournalSize(journalSize == null ? 0 : journalSize)
                        .setRpo(rpo != null && Job.STATUS.RUNNING.equals(sourceObject.getJob().getStatus()) ? rpo : -1);
            }
        }
        mappedItemDto.setSavepointCount(savepointCount);
    }

    /**
     * Scans the whole list and keeps the last savepoint whose job execution step id matches the
     * step parsed from jeStepVid. With no step given, or no match, it falls back to the list's
     * last element. For step ids 7, 9, 7, step 7 picks the third entry, and step 8 also ends on
     * the third entry through the fallback. The list must be non-empty.
     */
    private Savepoint resolveLastSavepoint(String jeStepVid, List<Savepoint> savepoints) {
        Savepoint lastSp = null;
        if (jeStepVid != null) {
            Long jeStepId = InventoryTypeService.getIdFromVid(jeStepVid);
            for (Savepoint sp : savepoints) {
                if (Objects.equals(sp.getJobExecutionStepId(), jeStepId)) {
                    lastSp = sp;
                }
            }
        }
        if (lastSp == null) {
            lastSp = savepoints.get(savepoints.size() - 1);
        }
        return lastSp;
    }

    /**
     * Takes every argument of the main overload from the source object itself, including its own
     * vid and its savepoint.
     */
    public GetMarkedComponentsInfoResponse getMarkedComponentsInfo(SourceObject sourceObject) {
        return getMarkedComponentsInfo(InventoryTypeService.toVid(sourceObject), sourceObject.getSourceVid(),
                sourceObject.getTargetVid(), sourceObject.getSavepointVid(), sourceObject.getJob().getType());
    }

    /**
     * Sources that know their hypervisor type go to the integration registered for that type, with
     * the backup object's source type passed along when the source is a backup. An unresolved
     * source yields NO_DATA. For a non-master tenant in multitenant mode, a valid vid whose type
     * is a tenant-assignable VM yields EMPTY. Every other case ends in
     * FeatureNotSupportedException.
     */
    public GetMarkedComponentsInfoResponse getMarkedComponentsInfo(String vid, String sourceVid,
                                                                   String targetVid, String savepointVid, Job.TYPE jobType) {
        Identifiable sourceItem = (Identifiable) InventoryUtils.get(gr, sourceVid);
        if (sourceItem instanceof HypervisorTypeAware) {
            CommonConstants.HvType hvType = ((HypervisorTypeAware) sourceItem).getHvType();
            BackupObject.SOURCE_TYPE sourceType = sourceItem instanceof BackupObject ? ((BackupObject) sourceItem).getSourceType() : null;
            // The map lookup is used without a null check, so an integration must be registered
            // for every hypervisor type that reaches here.
            JobSummaryIntegration integration = integrationLocatorService.getIntegrations(JobSummaryIntegration.class).get(hvType);
            return integration.collectComponentsInfo(vid, sourceVid, targetVid, savepointVid, jobType, sourceType);
        } else if (sourceItem == null) {
            return GetMarkedComponentsInfoResponse.NO_DATA;
        } else if (MultitenancyInfoService.isMultitenancyModeEnabled() && !MultitenancyInfoService.isMasterTenant() && ValidationUtils.isValidVid(sourceVid)) {
            TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(sourceVid);
            if (CanAssignToTenant.class.isAssignableFrom(typeInfo.getClazz())
                    && VirtualMachine.class.isAssignableFrom(typeInfo.getClazz())) {
                return GetMarkedComponentsInfoResponse.EMPTY;
            }
        }
        throw new FeatureNotSupportedException("unsupported source");
    }

    /**
     * Sorts mapping targets into storage names and network names. A mapping with a target vid
     * either gets a localized label, when a virtual NIC maps to a special target, or has its
     * target resolved and filed under Storage or Net. Unresolved and other target types are
     * skipped. A mapping with no target vid adds its text target only when the source is a virtual
     * disk. Both keys are always present in the result, duplicate names collapse, and an empty
     * list gives two empty sets.
     */
    public Map<ApiConstants.MAPPED_COMPONENT_TYPE, Set<String>> getMappedComponentType(List<? extends ComponentMapping> componentMappings) {
        Map<ApiConstants.MAPPED_COMPONENT_TYPE, Set<String>> mappedComponents = new HashMap<>(2);
        Set<String> mappedStorages = new HashSet<>(2);
        Set<String> mappedNetworks = new HashSet<>(2);
        for (ComponentMapping cm : componentMappings) {
            if (cm.getTargetVid() != null) {
                if (InventoryTypeService.isVirtualNic(cm.getSourceVid()) && NetworkUtils.isSpecialTarget(cm.getTargetVid())) {
                    mappedNetworks.add(getSpecialMappedNetworkName(cm.getTargetVid()));
                    continue;
                }
                Identifiable target = (Identifiable) InventoryUtils.get(gr, cm.getTargetVid());
                if (target == null) {
                    continue;
                }
                if (target instanceof Storage) {
                    mappedStorages.add(target.getName());
                } else if (target instanceof Net) {
                    mappedNetworks.add(target.getName());
                }
            } else {
                if (cm.getTarget() == null || cm.getTarget().isEmpty() || !InventoryTypeService.isVirtualDisk(cm.getSourceVid())) {
                    continue;
                }
                // normalize with unixSeparator false rewrites the path with backslash separators
                // and collapses dot segments.
                mappedStorages.add(FilenameUtils.normalize(cm.getTarget(), false));
            }
        }
        mappedComponents.put(ApiConstants.MAPPED_COMPONENT_TYPE.MAPPED_STORAGES, mappedStorages);
        mappedComponents.put(ApiConstants.MAPPED_COMPONENT_TYPE.MAPPED_NETWORKS, mappedNetworks);
        return mappedComponents;
    }

    /**
     * Returns null when the savepoint vid is not a valid vid or does not resolve.
     */
    public DateTime getTargetSavepointTimestamp(SourceObject sourceObject) {
        DateTime timestamp = null;
        String savepointVid = sourceObject.getSavepointVid();
        if (ValidationUtils.isValidVid(savepointVid)) {
            HasCreateDate savepointToUse = (HasCreateDate) InventoryUtils.get(gr, savepointVid);
            if (savepointToUse != null) {
                timestamp = savepointToUse.getCreated();
            }
        }
        return timestamp;
    }

    /**
     * Only isolated and not-connected special targets have labels. Any other special vid throws
     * FeatureNotSupportedException.
     */
    private String getSpecialMappedNetworkName(String targetVid) {
        if (NetworkUtils.isIsolatedNetwork(targetVid)) {
            return Lang.get("network.mapping.services.job.isolated.connect");
        } else if (NetworkUtils.isNotConnectToNetwork(targetVid)) {
            return Lang.get("network.mapping.services.job.not.connect");
        }
        throw new FeatureNotSupportedException("Unsupported special network VID: " + targetVid);
    }

    /**
     * Tape recovery of a backup object asks the tape backup service for storage names. Every other
     * item reports its own storages.
     */
    private Collection<String> getStorages(boolean isRecoveryTapeBackup, VmSummaryProvider jobItem) {
        if (isRecoveryTapeBackup && jobItem instanceof BackupObject) {
            return tapeBackupService.getStorageNames((BackupObject) jobItem);
        } else {
            return jobItem.getStorages();
        }
    }
}
