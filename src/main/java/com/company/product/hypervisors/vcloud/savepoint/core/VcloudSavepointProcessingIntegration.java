/*
 * Turns vCloud plugin savepoints, of either vApp or VM kind, into the core Savepoint model, and
 * reads or rewrites the JSON metadata stored with them. Savepoints from a repository backup object
 * and from a tape cartridge both go through the private wrapSavepoint, which differs only in the
 * storage vid passed in. That method copies the basic fields, reads job and retention data from
 * the metadata JSON, and builds the Disk and Nic lists. Metadata is read as VappMetadata first and
 * counts as vApp data only when its vdc name is non-empty; otherwise it is read as VmMetadata. The
 * edit methods decode the metadata, change some fields, and return new UTF-8 JSON bytes, or null
 * when they fail.
 */
package com.company.product.hypervisors.vcloud.savepoint.core;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.features.repository.model.PboDisk;
import com.company.product.api.plugin.features.repository.model.PboNic;
import com.company.product.api.plugin.plugins.vcloud.job.backup.VappMetadata;
import com.company.product.api.plugin.plugins.vcloud.job.backup.VmMetadata;
import com.company.product.api.plugin.plugins.vcloud.repository.model.VcloudPluginSavepoint;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.discovery.core.services.SnapshotService;
import com.company.product.hypervisors.vcloud.util.VcloudJobUtils;
import com.company.product.hypervisors.vcloud.util.VcloudUtils;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.savepoint.core.call.EditSavepointMetadataRequest;
import com.company.product.services.savepoint.core.model.Disk;
import com.company.product.services.savepoint.core.model.Nic;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.processing.AbstractSavepointProcessingIntegration;
import com.company.product.services.savepoint.processing.SavepointMetadata;
import com.company.product.services.savepoint.processing.SavepointProcessingIntegrationException;
import com.company.product.services.savepoint.processing.call.GetMetadataInfoResponse;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.StringUtils;
import com.company.product.utils.serialization.SerializationUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Savepoint processing integration service for vCloud plugin savepoints
 */
@Component
public class VcloudSavepointProcessingIntegration extends AbstractSavepointProcessingIntegration {

    // region SERVICES INJECTIONS

    @Autowired
    private SnapshotService snapshotService;

    /**
     * Used only by editSavepointInfoMetadata to find the backup object that owns the savepoint,
     * whose source type then picks the metadata class to edit.
     */
    @Autowired
    private BackupObjectService backupObjectService;

    /**
     * Receives the warning raised when a plugin savepoint's hardware version cannot be extracted.
     */
    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;

    /**
     * Passed to InventoryUtils.get when getChildBackupObjectUuids resolves child target vids.
     */
    @Autowired
    private GenericResolver gr;

    // endregion SERVICES INJECTIONS

    @Override
    public Savepoint wrapSavepoint(BackupObject bo, AbstractPluginSavepoint psp) {
        // For repository savepoints the storage vid is that of the backup object's repository, and
        // each wrapped disk records it.
        return wrapSavepoint(psp, InventoryTypeService.toVid(bo.getRepository()));
    }

    @Override
    public void updateSavepoint(Savepoint sp, AbstractPluginSavepoint psp) {
    }

    @Override
    public Savepoint wrapTapeSavepoint(TapeCartridge cartridge, AbstractPluginSavepoint psp) {
        // For tape savepoints the cartridge itself is the storage, so its vid goes to the disks
        // and to the migrate-pending check in place of a repository vid.
        return wrapSavepoint(psp, InventoryTypeService.toVid(cartridge));
    }

    /**
     * create a savepoint model from a plugin savepoint
     *
     * @param psp        savepoint from plugin provider
     * @param storageVid the storage the savepoint is on
     * @return the savepoint model
     */
    private Savepoint wrapSavepoint(AbstractPluginSavepoint psp, String storageVid) {
        // Only VcloudPluginSavepoint carries the hardware UUID, core count and memory size read
        // below, so any other plugin savepoint type is rejected before any work is done.
        if (!(psp instanceof VcloudPluginSavepoint))
            throw new FeatureNotSupportedException();

        // Both lists start empty and are handed to the savepoint builder below, and the disk and
        // nic loops fill them afterwards; the capacity of 5 is only a sizing hint.
        List<Disk> disks = new ArrayList<>(5);
        List<Nic> nics = new ArrayList<>(5);

        // getting hwVersion from generic pluginSP
        VcloudPluginSavepoint vcloudPsp = (VcloudPluginSavepoint) psp;
        // A null result means the plugin's version value could not be turned into a number.
        Long hwVersion = VcloudUtils.extractHwVersion(vcloudPsp.getHwVersion());

        // An unreadable version does not stop the wrap: a warning naming the raw value is logged
        // and 0 is stored, so the savepoint still gets built. The memory size set in the builder
        // below is divided by 1048576 with integer division, so 4294967296 bytes gives 4096 and
        // 1572864 bytes gives 1.
        if (hwVersion == null) {
            alerter.l7warn("services.bo.sp.invalid.version", new Object[]{String.valueOf(vcloudPsp.getHwVersion())});
            hwVersion = 0L;
        }

        // creating savepoint with basic information (not disks or nics)
        Savepoint sp = new Savepoint()
                .setUuid(psp.getUuid())
                .setPreviousUuid(psp.getPreviousSavepointUuid())
                .setInternalSavepointIdentifier(psp.getInternalSavepointIdentifier())
                .setHwUuid(vcloudPsp.getHwUuid())
                .setHwVersion(hwVersion)
                .setType(DtoHelperService.convertTo(Savepoint.TYPE.class, psp.getType()))
                .setConsumed(psp.getConsumedSize())
                .setName(psp.getName())
                .setCoreCount(vcloudPsp.getCoreCount())
                // bytes to megabytes
                .setMemorySize(vcloudPsp.getMemorySize() / 1048576L)
                .setCheckState(Savepoint.CHECK_STATE.NEUTRAL)
                .setRemovalState(Savepoint.REMOVAL_STATE.NEUTRAL)
                .setChecked(null)
                .setCreated(psp.getCreated())
                .setVirtualDisks(disks)
                .setVirtualNics(nics)
                .setMetadata(psp.getSourceItemMetadata() == null ? null : new String(psp.getSourceItemMetadata(), StandardCharsets.UTF_8))
                .setImmutableExpired(psp.getRetainUntilDate())
                .setBlockSize(psp.getBlockSize());

        // read job and retention info from the metadata
        if (sp.getMetadata() != null) {
            DateTime copied = null;
            boolean useJobRetention = false;
            String scheduleName = null;
            String migratingDependUuid;

            VappMetadata vappMetadata =
                    SerializationUtils
                            .getSharedGsonInstance()
                            .fromJson(sp.getMetadata(), VappMetadata.class);

            // Gson fills only the fields present in the JSON, so VM metadata read as VappMetadata
            // leaves the vdc name empty; that empty name is the test that sends the data to the
            // VmMetadata branch.
            if (vappMetadata != null && !StringUtils.isEmpty(vappMetadata.getVdcName())) {
                copied = vappMetadata.getCopied();
                useJobRetention = vappMetadata.getUseJobRetention();
                scheduleName = vappMetadata.getJobScheduleName();

                // An expiry date in the metadata both sets the expiration date and switches the
                // protection policy to PROTECT_UNTIL; without one, neither is set here.
                if (vappMetadata.getExpired() != null) {
                    sp.setExpirationDate(vappMetadata.getExpired());
                    sp.setProtectedPolicy(Savepoint.PROTECTED_POLICY.PROTECT_UNTIL);
                }

                // Read in both branches so that the migrate-pending check below sees a value
                // whichever format matched.
                migratingDependUuid = vappMetadata.getMigratedByFederatedRepositoryUuid();
            } else {
                // Anything without a vdc name is treated as VM metadata, with no further format
                // check.
                VmMetadata vmMetadata =
                        SerializationUtils
                                .getSharedGsonInstance()
                                .fromJson(sp.getMetadata(), VmMetadata.class);

                copied = vmMetadata.getCopied();
                useJobRetention = vmMetadata.getUseJobRetention();
                scheduleName = vmMetadata.getJobScheduleName();

                if (vmMetadata.getExpired() != null) {
                    sp.setExpirationDate(vmMetadata.getExpired());
                    sp.setProtectedPolicy(Savepoint.PROTECTED_POLICY.PROTECT_UNTIL);
                }

                migratingDependUuid = vmMetadata.getMigratedByFederatedRepositoryUuid();
            }

            // Run after the metadata is read, so a matching federated repository UUID replaces the
            // NEUTRAL check state set by the builder with MIGRATE_PENDING.
            if (isMigratingPendingSavepoint(migratingDependUuid, storageVid)) {
                sp.setCheckState(Savepoint.CHECK_STATE.MIGRATE_PENDING);
            }

            // These three values are applied only when metadata exists; a savepoint with no
            // metadata keeps the builder defaults for copy date, retention flag and schedule name.
            sp.setCopyDate(copied);
            sp.setUseJobRetention(useJobRetention);
            sp.setScheduleName(scheduleName);
        }

        // create a disk record from plugin savepoint disks
        if (psp.getVirtualDisks() != null) {

            // Each plugin disk becomes one Disk with the same identifier, capacity in KB and name,
            // linked back to the new savepoint.
            for (PboDisk pboDisk : psp.getVirtualDisks()) {

                Disk disk =
                        new Disk()
                                .setIdentifier(pboDisk.getIdentifier())
                                .setCapacityInKb(pboDisk.getCapacityKb())
                                .setName(pboDisk.getName())
                                .setSavepoint(sp);

                // This records where the disk's data lives: the repository vid or the cartridge
                // vid chosen by the public wrap method.
                disk.setStorageVid(storageVid);

                disks.add(disk);
            }
        }

        // create a nic entity from plugin savepoint nics
        if (psp.getVirtualNics() != null) {

            for (PboNic pboNic : psp.getVirtualNics()) {

                // A null plugin nic identifier is stored as an empty string, and the network vid
                // is left null, so no network is linked when wrapping.
                Nic nic =
                        new Nic()
                                .setIdentifier(pboNic.getIdentifier() != null ? pboNic.getIdentifier() : "")
                                .setName(pboNic.getName())
                                .setNetworkVid(null)
                                .setSavepoint(sp);

                nics.add(nic);
            }
        }

        // Disks and nics are filled after the builder call, so the savepoint returned here holds
        // the lists that the loops above filled.
        return sp;
    }

    @Override
    public SavepointMetadata getSavepointMetadata(Savepoint savepoint) throws SavepointProcessingIntegrationException {
        throw new FeatureNotSupportedException("todo");
    }

    /**
     * Removal depends on the target type: a null or empty candidate list returns an empty list at
     * once, a BackupObject goes to removeBackupObjectSavepoints, a VirtualMachine goes to the
     * snapshot service, and any other target is rejected.
     */
    @Override
    public Collection<String> removeSavepoints(Identifiable targetObject, List<Savepoint> candidates, BackupObject.REMOVE_ACTION removeAction) throws SavepointProcessingIntegrationException {
        try {
            if (candidates == null || candidates.size() == 0)
                return Collections.emptyList();

            if (targetObject instanceof BackupObject)
                return removeBackupObjectSavepoints((BackupObject) targetObject, candidates, removeAction);

            if (!(targetObject instanceof VirtualMachine))
                throw new FeatureNotSupportedException("unknown target for savepoint removal");

            // The snapshot service decides which candidates were actually removed, and its
            // returned list is passed through unchanged.
            List<String> removedList =
                    snapshotService.remove((VirtualMachine) targetObject, candidates);

            return removedList;
        } catch (Throwable t) {
            // Every Throwable, including the FeatureNotSupportedException above and any Error, is
            // wrapped, so callers only ever see SavepointProcessingIntegrationException.
            throw new SavepointProcessingIntegrationException(t);
        }
    }

    /**
     * Finds the job name, job UUID and federated repository UUID by trying the vApp format and
     * then the VM format. The third argument of the response is always false here.
     */
    @Override
    public GetMetadataInfoResponse getMetadataInfo(String metadataString, BackupObject.SOURCE_TYPE sourceType) {
        // 1. version vApp
        try {
            // Parse errors are swallowed so that a string that fails as vApp JSON still gets a VM
            // attempt.
            VappMetadata md =
                    SerializationUtils
                            .getSharedGsonInstance()
                            .fromJson(metadataString, VappMetadata.class);

            // Only a non-empty vdc name makes this a vApp answer; VM JSON also parses as
            // VappMetadata, so the parse succeeding is not enough.
            if (md != null && !StringUtils.isEmpty(md.getVdcName())) {
                return new GetMetadataInfoResponse(md.getJobName(), md.getJobUuid(), false,
                        md.getMigratedByFederatedRepositoryUuid());
            }
        } catch (Exception e) {
        }

        // 2. version vm
        try {
            VmMetadata md =
                    SerializationUtils
                            .getSharedGsonInstance()
                            .fromJson(metadataString, VmMetadata.class);

            // Gson returns null for null input, so a null metadata string gets past both attempts
            // and ends at EMPTY.
            if (md != null) {
                return new GetMetadataInfoResponse(md.getJobName(), md.getJobUuid(), false,
                        md.getMigratedByFederatedRepositoryUuid());
            }
        } catch (Exception e) {
        }

        // no info found
        return GetMetadataInfoResponse.EMPTY;
    }

    /**
     * Rebuilds the metadata bytes from the request, using the owning backup object's source type,
     * not the JSON content, to choose between the vApp and VM formats.
     */
    @Override
    public byte[] editSavepointInfoMetadata(EditSavepointMetadataRequest request, BackupObject.SOURCE_TYPE sourceType) {
        try {
            BackupObject backupObject;
            backupObject = backupObjectService.getBackupObject(request.getSavepoint());
            String metadataString;
            // The original metadata from the request wins when it is non-empty; otherwise the
            // savepoint's current metadata is the base that gets edited.
            if (!StringUtils.isEmpty(request.getOriginalSavepointMetadata())) {
                metadataString = request.getOriginalSavepointMetadata();
            } else {
                metadataString = request.getSavepoint().getMetadata();
            }
            // For a source type that is neither VCLOUD_VAPP nor VCLOUD_VM, neither branch runs and
            // the base metadata is returned as bytes without changes.
            if (backupObject.getSourceType() == BackupObject.SOURCE_TYPE.VCLOUD_VAPP) {

                // With no base metadata, editing starts from a new empty VappMetadata, so the
                // result holds only the fields set by this request.
                VappMetadata vappMetadata = new VappMetadata();
                if (metadataString != null) {
                    vappMetadata = SerializationUtils
                            .getSharedGsonInstance()
                            .fromJson(metadataString, VappMetadata.class);
                }
                // Job and copy fields are changed only when the request carries them, so a null in
                // the request keeps the stored value.
                if (request.getJobUuid() != null) {
                    vappMetadata.setJobUuid(request.getJobUuid());
                }
                if (request.getJobName() != null) {
                    vappMetadata.setJobName(request.getJobName());
                }
                if (request.getJobScheduleName() != null) {
                    vappMetadata.setJobScheduleName(request.getJobScheduleName());
                }
                if (request.getCopied() != null) {
                    vappMetadata.setCopied(request.getCopied());
                }
                if (request.getUseJobRetention() != null) {
                    vappMetadata.setUseJobRetention(request.getUseJobRetention());
                }
                if (request.getMigratedByFederatedRepositoryUuid() != null) {
                    vappMetadata
                            .setMigratedByFederatedRepositoryUuid(request.getMigratedByFederatedRepositoryUuid());
                }
                // Unlike the fields above, expiry and protection policy are always overwritten, so
                // a request with a null expiry clears the stored one.
                vappMetadata.setExpired(request.getExpired());
                vappMetadata.setProtectedPolicy(
                        DtoHelperService.convertTo(PluginConstants.SAVEPOINT_PROTECTED_POLICY.class, request.getProtectedPolicy()));
                if (request.getBackupEncryptionInfo() != null) {
                    vappMetadata.setBackupEncryptionInfo(request.getBackupEncryptionInfo());
                }
                // Child backup object UUIDs are written only for vApp metadata, and only when the
                // source object is a SourceObject whose source vid is a backup.
                Identifiable sourceObject = request.getSourceObject();
                if (sourceObject instanceof SourceObject) {
                    if (InventoryTypeService.isBackup(((SourceObject) sourceObject).getSourceVid())) {
                        vappMetadata.setChildBackupObjectUuids(getChildBackupObjectUuids((SourceObject) sourceObject));
                    }
                }
                metadataString = SerializationUtils.getSharedGsonInstance().toJson(vappMetadata);
            } else if (backupObject.getSourceType() == BackupObject.SOURCE_TYPE.VCLOUD_VM) {

                // VM branch: the same partial update as the vApp branch, but with no child backup
                // object UUIDs.
                VmMetadata vmMetadata = new VmMetadata();
                if (metadataString != null) {
                    vmMetadata =
                            SerializationUtils
                                    .getSharedGsonInstance()
                                    .fromJson(metadataString, VmMetadata.class);
                }
                if (request.getJobUuid() != null) {
                    vmMetadata.setJobUuid(request.getJobUuid());
                }
                if (request.getJobName() != null) {
                    vmMetadata.setJobName(request.getJobName());
                }
                if (request.getJobScheduleName() != null) {
                    vmMetadata.setJobScheduleName(request.getJobScheduleName());
                }
                if (request.getCopied() != null) {
                    vmMetadata.setCopied(request.getCopied());
                }
                if (request.getUseJobRetention() != null) {
                    vmMetadata.setUseJobRetention(request.getUseJobRetention());
                }
                if (request.getMigratedByFederatedRepositoryUuid() != null) {
                    vmMetadata
                            .setMigratedByFederatedRepositoryUuid(request.getMigratedByFederatedRepositoryUuid());
                }
                // As in the vApp branch, a null expiry in the request clears the stored expiry
                // date.
                vmMetadata.setExpired(request.getExpired());
                vmMetadata.setProtectedPolicy(
                        DtoHelperService.convertTo(PluginConstants.SAVEPOINT_PROTECTED_POLICY.class, request.getProtectedPolicy()));
                if (request.getBackupEncryptionInfo() != null) {
                    vmMetadata.setBackupEncryptionInfo(request.getBackupEncryptionInfo());
                }
                metadataString = SerializationUtils.getSharedGsonInstance().toJson(vmMetadata);
            }
            return metadataString == null ? null : metadataString.getBytes(StandardCharsets.UTF_8);
        } catch (BackupObjectServiceException ex) {
            // A failed backup object lookup gives null bytes; other exceptions are not caught here
            // and reach the caller.
            return null;
        }
    }

    /**
     * Extends the stored expiry by the request's extension and returns the new JSON bytes. Any
     * failure returns null, including missing metadata and the exceptions thrown on purpose below.
     */
    @Override
    public byte[] editSavepointExpiredDateMetadata(EditSavepointMetadataRequest request, CommonConstants.JobType jobType) {
        try {
            String metadataString = null;
            // Only the request's original metadata is used here; there is no fallback to the
            // savepoint's own metadata as in editSavepointInfoMetadata.
            if (!StringUtils.isEmpty(request.getOriginalSavepointMetadata())) {
                metadataString = request.getOriginalSavepointMetadata();
            }
            if (StringUtils.isEmpty(metadataString)) {
                throw new SavepointProcessingIntegrationException();
            }
            VappMetadata vappMetadata = null;
            VmMetadata vmMetadata = null;
            try {
                vappMetadata = SerializationUtils.getSharedGsonInstance().fromJson(metadataString, VappMetadata.class);
                // The same vdc-name test as in wrapSavepoint decides whether this is vApp
                // metadata.
                if (vappMetadata == null || StringUtils.isEmpty(vappMetadata.getVdcName())) {
                    vappMetadata = null;
                }
            } catch (Exception e) {
                vappMetadata = null;
            }
            if (vappMetadata == null) {
                try {
                    vmMetadata =
                            SerializationUtils.getSharedGsonInstance().fromJson(metadataString, VmMetadata.class);
                } catch (Exception e) {
                    vmMetadata = null;
                }
            }

            // Both formats failing makes the method return null through the outer catch.
            if (vappMetadata == null && vmMetadata == null) {
                throw new SavepointProcessingIntegrationException();
            }

            if (vappMetadata != null) {
                // The extension is added only to an existing expiry, so a savepoint with no expiry
                // keeps none. For example, an expiry on the 10th extended by five days becomes the
                // 15th.
                if (vappMetadata.getExpired() != null && request.getExtendedExpiredDate() != null) {
                    vappMetadata.setExpired(vappMetadata.getExpired().plus(request.getExtendedExpiredDate()));
                }
                metadataString = SerializationUtils.getSharedGsonInstance().toJson(vappMetadata);
            } else if (vmMetadata != null) {
                if (vmMetadata.getExpired() != null && request.getExtendedExpiredDate() != null) {
                    vmMetadata.setExpired(vmMetadata.getExpired().plus(request.getExtendedExpiredDate()));
                }
                metadataString = SerializationUtils.getSharedGsonInstance().toJson(vmMetadata);
            }
            return metadataString == null ? null : metadataString.getBytes(StandardCharsets.UTF_8);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Replaces the backup encryption info in the original metadata, finding the format the same
     * way as editSavepointExpiredDateMetadata, and returns null on any failure.
     */
    @Override
    public byte[] editSavepointBackupEncryptionMetadata(EditSavepointMetadataRequest request, CommonConstants.JobType jobType) {
        try {
            String metadataString = null;
            if (!StringUtils.isEmpty(request.getOriginalSavepointMetadata())) {
                metadataString = request.getOriginalSavepointMetadata();
            }
            if (StringUtils.isEmpty(metadataString)) {
                throw new SavepointProcessingIntegrationException();
            }
            VappMetadata vappMetadata = null;
            VmMetadata vmMetadata = null;
            try {
                vappMetadata = SerializationUtils.getSharedGsonInstance().fromJson(metadataString, VappMetadata.class);
                if (vappMetadata == null || StringUtils.isEmpty(vappMetadata.getVdcName())) {
                    vappMetadata = null;
                }
            } catch (Exception e) {
                vappMetadata = null;
            }
            if (vappMetadata == null) {
                try {
                    vmMetadata =
                            SerializationUtils.getSharedGsonInstance().fromJson(metadataString, VmMetadata.class);
                } catch (Exception e) {
                    vmMetadata = null;
                }
            }

            if (vappMetadata == null && vmMetadata == null) {
                throw new SavepointProcessingIntegrationException();
            }

            if (vappMetadata != null) {
                // A null encryption info in the request leaves the stored value, but the JSON is
                // still serialized again.
                if (request.getBackupEncryptionInfo() != null) {
                    vappMetadata.setBackupEncryptionInfo(request.getBackupEncryptionInfo());
                }
                metadataString = SerializationUtils.getSharedGsonInstance().toJson(vappMetadata);
            } else if (vmMetadata != null) {
                if (request.getBackupEncryptionInfo() != null) {
                    vmMetadata.setBackupEncryptionInfo(request.getBackupEncryptionInfo());
                }
                metadataString = SerializationUtils.getSharedGsonInstance().toJson(vmMetadata);
            }
            return metadataString == null ? null : metadataString.getBytes(StandardCharsets.UTF_8);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Reads the child backup object UUID list from the plugin savepoint's metadata bytes; null
     * metadata, a null parse result or any parse error gives null.
     */
    @Override
    public List<String> getChildBackupObjectUuidsFromPluginSavepoint(AbstractPluginSavepoint savepoint) {
        byte[] metadataString = savepoint.getSourceItemMetadata();
        if (metadataString == null) {
            return null;
        }
        try {
            String childBackupObjectUuids = new String(metadataString, StandardCharsets.UTF_8);
            // No vdc-name test is made here, so VM metadata is also read as VappMetadata and the
            // result is whatever its list getter returns for a missing field.
            VappMetadata vappMetadata = SerializationUtils
                    .getSharedGsonInstance()
                    .fromJson(childBackupObjectUuids, VappMetadata.class);
            if (vappMetadata == null) {
                return null;
            } else {
                return vappMetadata.getChildBackupObjectUuidList();
            }
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Same reading as getChildBackupObjectUuidsFromPluginSavepoint, but it takes the bytes from a
     * core Savepoint instead of a plugin savepoint.
     */
    @Override
    public List<String> getChildBackupObjectUuidsFromSavepoint(Savepoint savepoint) {
        byte[] metadataString = savepoint.getByteArrayMetadata();
        if (metadataString == null) {
            return null;
        }
        try {
            String childBackupObjectUuids = new String(metadataString, StandardCharsets.UTF_8);
            VappMetadata vappMetadata = SerializationUtils
                    .getSharedGsonInstance()
                    .fromJson(childBackupObjectUuids, VappMetadata.class);
            if (vappMetadata == null) {
                return null;
            } else {
                return vappMetadata.getChildBackupObjectUuidList();
            }
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Reads the child savepoint UUID list from the savepoint's metadata bytes; null metadata or a
     * parse error gives null.
     */
    @Override
    public List<String> getChildSavepointUuidsFromSavepoint(Savepoint savepoint) {
        byte[] metadataString = savepoint.getByteArrayMetadata();
        if (metadataString == null) {
            return null;
        }
        try {
            String childSpUuids = new String(metadataString, StandardCharsets.UTF_8);
            VappMetadata vappMetadata = SerializationUtils
                    .getSharedGsonInstance()
                    .fromJson(childSpUuids, VappMetadata.class);
            if (vappMetadata == null) {
                return null;
            } else {
                return vappMetadata.getChildSavepointUuidList();
            }
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Maps the inventory type of the item vid to the savepoint column name: a Vapp gives
     * vcloudVappSavepointId, a VirtualMachine gives vcloudVmSavepointId, and any other type is
     * rejected.
     */
    @Override
    public String getSavepointColumnName(String itemVid) {
        String columnName;
        TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(itemVid);
        if (Vapp.class.equals(typeInfo.getClazz())) {
            columnName = "vcloudVappSavepointId";
        } else if (VirtualMachine.class.equals(typeInfo.getClazz())) {
            columnName = "vcloudVmSavepointId";
        } else {
            throw new FeatureNotSupportedException();
        }
        return columnName;
    }

    @Override
    public String getStatisticsFromJson(AbstractPluginSavepoint savepoint) {
        // No statistics are taken from vCloud plugin savepoints, so callers always get null.
        return null;
    }

    @Override
    public boolean supportsSavepointProtectionPolicy(String sourceVid) {
        // Protection policy support is tied to the source being a vApp, as VcloudJobUtils.isVapp
        // decides from the vid.
        return VcloudJobUtils.isVapp(sourceVid);
    }

    /**
     * Resolves each child's target vid to a BackupObject and joins the UUIDs of those found with
     * commas. Children that do not resolve are skipped, so three children with one missing give
     * "a,b". A null children list gives null, and an empty list gives an empty string.
     */
    private String getChildBackupObjectUuids(SourceObject sourceObject) {
        String joinedUuids = null;
        if (sourceObject.getChildren() != null) {
            List<String> childBackupObjectUuids = new ArrayList<>();
            for (SourceObject child : sourceObject.getChildren()) {
                // The resolved object is cast to BackupObject, so target vids are expected to
                // point at backup objects.
                BackupObject childBackupObject = (BackupObject) InventoryUtils.get(gr, child.getTargetVid());
                if (childBackupObject != null) {
                    childBackupObjectUuids.add(childBackupObject.getUuid());
                }
            }
            joinedUuids = String.join(",", childBackupObjectUuids);
        }
        return joinedUuids;
    }
}
