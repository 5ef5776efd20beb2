/*
 * Builds the summary DTO for one inventory resource. getSummaryInfo decodes the resource vid into
 * a type name and a numeric part, picks a builder for that type and returns that builder's DTO.
 * Every failure on that path is wrapped in JobSummaryServiceException. Job objects that have no
 * target vid get a placeholder target DTO, built from their component mappings and target fields,
 * before jobObjectSummaryService builds their summary. collect and collectJobObjectInfo always
 * throw FeatureNotSupportedException.
 */
package com.company.product.services.job.summary.facade.integration;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.summary.dto.JobInfoDto;
import com.company.product.api.services.job.summary.dto.JobObjectSummaryDto;
import com.company.product.api.services.job.summary.dto.ListJobSavepointsResponse;
import com.company.product.api.services.job.summary.dto.MappedItemDto;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.summary.facade.JobSummaryServiceException;
import com.company.product.services.job.summary.facade.integration.dto.BackupRepositorySummaryDto;
import com.company.product.services.job.summary.facade.integration.dto.TapeDeviceStorageSummaryDto;
import com.company.product.services.job.summary.facade.integration.dto.TapeMediaPoolStorageSummaryDto;
import com.company.product.services.job.summary.facade.util.SummaryContext;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.TapeCartridgeServiceException;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.pool.core.model.TapeMediaPool;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class DefaultJobSummaryIntegration extends AbstractJobSummaryIntegration {

    /**
     * Used only to count cartridges for tape devices and tape media pools.
     */
    @Autowired
    private TapeCartridgeService tapeCartridgeService;

    @Override
    public void collect(Job job, JobInfoDto dto, SummaryContext summaryContext) throws JobSummaryServiceException {
        // Any call to collect on this integration throws.
        throw new FeatureNotSupportedException();
    }

    /**
     * The transaction is read-only, and noRollbackFor = Throwable means no exception thrown here
     * marks it for rollback.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    @Override
    public Object getSummaryInfo(@N String containerVid, String resourceVid, @N String jeStepVid) throws JobSummaryServiceException {
        try {
            // The string part of the pair must match a ResourceConstants.TYPE constant name, and
            // the whole pair is passed on to each builder to load the resource.
            Pair<String, Long> vidInfo = InventoryTypeService.fromVid(resourceVid);
            // valueOf throws IllegalArgumentException for a name with no matching constant; the
            // catch below wraps it.
            ResourceConstants.TYPE resourceType = ResourceConstants.TYPE.valueOf(vidInfo.getOne());
            Object dto = null;
            switch (resourceType) {
                case BACKUP_REPOSITORY:
                    dto = createBackupRepositorySummary(vidInfo);
                    break;
                // Tape libraries and standalone drives share one builder, so both return a
                // TapeDeviceStorageSummaryDto.
                case TAPE_LIBRARY:
                case TAPE_STANDALONE_DRIVE:
                    dto = createTapeDeviceSummary(vidInfo);
                    break;
                case TAPE_MEDIA_POOL:
                    dto = createTapeMediaPoolSummary(vidInfo);
                    break;
                case TRANSPORTER:
                    dto = createTransporterHostSummary(vidInfo);
                    break;
                case JOB_OBJECT:
                case CHILD_JOB_OBJECT:
                    // Both job object types load the SourceObject and share
                    // createJobObjectSummary; jeStepVid is passed through and may be null.
                    SourceObject so = InventoryUtils.getExisting(gr, vidInfo);
                    dto = createJobObjectSummary(so, jeStepVid);
                    break;
                default:
                    // Any other resource type is rejected, and the catch below wraps this
                    // exception too.
                    throw new FeatureNotSupportedException();
            }

            return dto;
        } catch (Throwable t) {
            // Catching Throwable means runtime errors, cartridge service errors and unsupported
            // types all reach callers as JobSummaryServiceException.
            throw new JobSummaryServiceException(t);
        }
    }

    @Override
    public ListJobSavepointsResponse.JobObjectInfo collectJobObjectInfo(Identifiable sourceItem) {
        throw new FeatureNotSupportedException();
    }

    private JobObjectSummaryDto createJobObjectSummary(SourceObject sourceObject, String jeStepVid) {
        MappedItemDto targetDto = null;
        // When the source object already has a target vid, targetDto stays null when handed to the
        // summary service.
        if (null == sourceObject.getTargetVid()) {
            targetDto = createMappedItemDtoForNew(sourceObject);
        }

        return jobObjectSummaryService.createJobObjectSummary(sourceObject, targetDto, jeStepVid);
    }

    /**
     * Builds a target DTO without a vid. Its size, journal size and savepoint count are zero, its
     * power state is UNKNOWN, its rpo is -1, and it has no last savepoint timestamp.
     */
    private MappedItemDto createMappedItemDtoForNew(SourceObject sourceObject) {
        MappedItemDto targetDto = new MappedItemDto();

        Map<ApiConstants.MAPPED_COMPONENT_TYPE, Set<String>> mappedComponents = jobObjectSummaryService.getMappedComponentType(sourceObject.getComponentMappings());
        // A component type missing from the map yields null, which is stored as is in the DTO.
        Set<String> mappedStorages = mappedComponents.get(ApiConstants.MAPPED_COMPONENT_TYPE.MAPPED_STORAGES);
        Set<String> mappedNetworks = mappedComponents.get(ApiConstants.MAPPED_COMPONENT_TYPE.MAPPED_NETWORKS);

        Identifiable mappedTarget = null;
        // The LU vid is preferred; if both the LU and storage vids are set, only the LU vid is
        // used, and the storage vid is used only when the LU vid is null.
        String targetVid = null != sourceObject.getTargetLuVid() ? sourceObject.getTargetLuVid() : sourceObject.getTargetStorageVid();
        if (null != targetVid) {
            mappedTarget = InventoryUtils.get(gr, targetVid);
        }

        // With no target vid, mappedTarget stays null, so both the parent name and the parent vid
        // are set to null.
        String parentName = null == mappedTarget ? null : mappedTarget.getName();
        targetDto.setVid(null).
                setName(sourceObject.getTargetName()).
                setSizeKb(0L).
                setPowerState(ApiConstants.JOB_OBJECT_POWER_STATE.UNKNOWN).
                setParentName(parentName).
                setParentVid(null == mappedTarget ? null : InventoryTypeService.toVid(mappedTarget)).
                setNetworks(mappedNetworks).
                setStorages(mappedStorages).
                setSavepointTimestamp(jobObjectSummaryService.getTargetSavepointTimestamp(sourceObject)).
                setSavepointCount(0).
                setLastSavepointTimestamp(null).
                setJournalSize(0L).
                setRpo(-1);

        return targetDto;
    }

    private BackupRepositorySummaryDto createBackupRepositorySummary(Pair<String, Long> vidInfo) {
        // The repository must exist. Its type and data storage type are stringified directly, so
        // they are expected to be non-null.
        BackupRepository br = InventoryUtils.getExisting(gr, vidInfo);
        BackupRepositorySummaryDto dto = new BackupRepositorySummaryDto();

        TransporterHost transporterHost = br.getTransporterHost();
        // Capacity figures are copied as is. The transporter name and both container fields fall
        // back to null when the transporter or container is absent.
        dto.setAllocated(br.getAllocated()).
                setSize(br.getCapacity()).
                setFree(br.getFreeSpace()).
                setConsumed(br.getConsumedSpace()).
                setAttached(br.getStateInfo().getAttached()).
                setCompression(DtoHelperService.convertTo(ApiConstants.COMPRESSION.class, br.getCompression())).
                setDeduplication(br.getDeduplication()).
                setCompressionRatio(br.getCompressionRatio()).
                setDeduplicationRatio(br.getDeduplicationRatio()).
                setTransporterName(transporterHost == null ? null : transporterHost.getName()).
                setPath(br.getPathDesired()).
                setDataStorageType(br.getDataStorageType().toString()).
                setType(br.getType().toString()).
                setBucket(br.getBucketName()).
                setStorageAccount(br.getContainer() != null ? br.getContainer().getDiscoveryItem().getStorageAccount() : null).
                setStorageContainer(br.getContainer() != null ? br.getContainer().getName() : null);
        return dto;
    }

    private TapeDeviceStorageSummaryDto createTapeDeviceSummary(Pair<String, Long> vidInfo) throws TapeCartridgeServiceException {
        // The returned vid is re-encoded from the loaded device, not copied from the request.
        TapeDevice device = InventoryUtils.get(gr, vidInfo);
        return new TapeDeviceStorageSummaryDto().
                setVid(InventoryTypeService.toVid(device)).
                setLocation(device.getLocationName()).
                setTapeCartridgeCount(tapeCartridgeService.countCartridges(device));
    }

    private TapeMediaPoolStorageSummaryDto createTapeMediaPoolSummary(Pair<String, Long> vidInfo) throws TapeCartridgeServiceException {
        // Same as the device summary, minus the location; it holds only the re-encoded vid and the
        // cartridge count.
        TapeMediaPool mediaPool = InventoryUtils.get(gr, vidInfo);
        return new TapeMediaPoolStorageSummaryDto().
                setVid(InventoryTypeService.toVid(mediaPool)).
                setTapeCartridgeCount(tapeCartridgeService.countCartridges(mediaPool));
    }

}
