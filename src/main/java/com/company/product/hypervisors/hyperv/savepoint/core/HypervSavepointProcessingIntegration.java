/*
 * Turns Hyper-V plugin savepoints from backup repositories or tape cartridges into the core
 * Savepoint model, including disks, NICs and protection state read from the savepoint's JSON
 * metadata. Removal goes to the inherited backup-object routine or to the snapshot service,
 * depending on the target type. The three metadata-edit methods share one rule: they take the
 * request's original metadata if it is non-empty, else the savepoint's stored metadata, else a new
 * empty HypervMetadata. They then patch it and return it as UTF-8 JSON built with the shared Gson
 * instance.
 */
package com.company.product.hypervisors.hyperv.savepoint.core;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.features.repository.model.PboDisk;
import com.company.product.api.plugin.features.repository.model.PboNic;
import com.company.product.api.plugin.plugins.hyperv.job.backup.HypervMetadata;
import com.company.product.api.plugin.plugins.hyperv.repository.model.HypervPluginSavepoint;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.discovery.core.services.snapshot.SnapshotService;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;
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

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class HypervSavepointProcessingIntegration extends AbstractSavepointProcessingIntegration {

    /**
     * Used only by removeSavepoints, when the removal target is a discovered VirtualMachine.
     */
    @Autowired
    private SnapshotService snapshotService;

    /**
     * Backup alerter, used to warn when a savepoint's hardware version cannot be parsed.
     */
    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;


    @Override
    public Savepoint wrapSavepoint(BackupObject bo, AbstractPluginSavepoint psp) {
        // The storage vid comes from the backup object's repository; it is stamped on every disk
        // and passed to the migration check.
        return wrapSavepoint(psp, InventoryTypeService.toVid(bo.getRepository()));
    }

    @Override
    public void updateSavepoint(Savepoint sp, AbstractPluginSavepoint psp) {

    }

    @Override
    public Savepoint wrapTapeSavepoint(TapeCartridge cartridge, AbstractPluginSavepoint psp) {
        // On the tape path, the cartridge's own vid stands in as the storage vid for the disks and
        // for the migration check.
        return wrapSavepoint(psp, InventoryTypeService.toVid(cartridge));
    }

    private Savepoint wrapSavepoint(AbstractPluginSavepoint psp, String storageVid) {
        // Both wrap paths accept only Hyper-V plugin savepoints; any other kind throws
        // FeatureNotSupportedException.
        if (!(psp instanceof HypervPluginSavepoint)) {
            throw new FeatureNotSupportedException();
        }
        // The lists are given to the Savepoint before they are filled, because each Disk and Nic
        // needs a reference back to the Savepoint built below.
        List<Disk> disks = new ArrayList<>(5);
        List<Nic> nics = new ArrayList<>(5);
        HypervPluginSavepoint hypervPsp = (HypervPluginSavepoint) psp;

        // try to get hw version in internal representation
        Long hwVersion = HypervUtils.extractHwVersion(hypervPsp.getHwVersion());
        // A hardware version that cannot be parsed does not stop wrapping; a warning is logged
        // with the raw value and 0 is stored instead.
        if (hwVersion == null) { // something is wrong in sp metadata, let's write trivial warning
            alerter.l7warn("services.bo.sp.invalid.version", String.valueOf(hypervPsp.getHwVersion()));
            hwVersion = 0L;
        }

        // Memory is divided by 1048576 (1024 × 1024), so for example 4294967296 gives 4096. Check
        // and removal states start as NEUTRAL, and metadata bytes are decoded as UTF-8 text when
        // present.
        Savepoint sp = new Savepoint()
                .setUuid(psp.getUuid())
                .setPreviousUuid(psp.getPreviousSavepointUuid())
                .setInternalSavepointIdentifier(psp.getInternalSavepointIdentifier())
                .setHwUuid(hypervPsp.getHwUuid())
                .setHwVersion(hwVersion)
                .setType(DtoHelperService.convertTo(Savepoint.TYPE.class, psp.getType()))
                .setConsumed(psp.getConsumedSize())
                .setName(psp.getName())
                .setCoreCount(hypervPsp.getCoreCount())
                .setMemorySize(hypervPsp.getMemorySize() / 1048576L)
                .setCheckState(Savepoint.CHECK_STATE.NEUTRAL)
                .setRemovalState(Savepoint.REMOVAL_STATE.NEUTRAL)
                .setChecked(null)
                .setCreated(psp.getCreated())
                .setVirtualDisks(disks)
                .setVirtualNics(nics)
                .setMetadata(psp.getSourceItemMetadata() == null ? null : new String(psp.getSourceItemMetadata(), StandardCharsets.UTF_8))
                .setVmGeneration(hypervPsp.getVmGeneration())
                .setImmutableExpired(psp.getRetainUntilDate())
                .setBlockSize(psp.getBlockSize());
        // Without metadata, protection policy, retention, copy date, schedule name and migration
        // state keep their defaults.
        if (sp.getMetadata() != null) {
            HypervMetadata metadata = SerializationUtils.getSharedGsonInstance().fromJson(sp.getMetadata(), HypervMetadata.class);
            // An explicit expiry date takes precedence and sets PROTECT_UNTIL. Without one, only a
            // stored KEEP_FOREVER policy is copied; any other stored policy leaves the Savepoint's
            // policy unset.
            if (metadata.getExpired() != null) {
                sp.setExpirationDate(metadata.getExpired());
                sp.setProtectedPolicy(Savepoint.PROTECTED_POLICY.PROTECT_UNTIL);
            } else if (PluginConstants.SAVEPOINT_PROTECTED_POLICY.KEEP_FOREVER.equals(metadata.getProtectedPolicy())) {
                sp.setProtectedPolicy(DtoHelperService.convertTo(Savepoint.PROTECTED_POLICY.class, metadata.getProtectedPolicy()));
            }
            sp.setUseJobRetention(metadata.getUseJobRetention());
            sp.setCopyDate(metadata.getCopied());
            sp.setScheduleName(metadata.getJobScheduleName());

            // When the inherited check finds this savepoint pending migration for this storage,
            // the NEUTRAL check state set above is replaced with MIGRATE_PENDING.
            if (isMigratingPendingSavepoint(metadata.getMigratedByFederatedRepositoryUuid(), storageVid)) {
                sp.setCheckState(Savepoint.CHECK_STATE.MIGRATE_PENDING);
            }
        }

        // A null disk or NIC list from the plugin leaves the corresponding list empty instead of
        // failing.
        if (psp.getVirtualDisks() != null) {
            for (PboDisk pboDisk : psp.getVirtualDisks()) {
                Disk disk = new Disk()
                        .setIdentifier(pboDisk.getIdentifier())
                        .setCapacityInKb(pboDisk.getCapacityKb())
                        .setName(pboDisk.getName())
                        .setSavepoint(sp);
                // Each disk records the repository or cartridge vid it was read from.
                disk.setStorageVid(storageVid);
                disks.add(disk);
            }
        }
        if (psp.getVirtualNics() != null) {
            for (PboNic pboNic : psp.getVirtualNics()) {
                // NICs are created without a network vid.
                Nic nic = new Nic()
                        .setIdentifier(pboNic.getIdentifier())
                        .setName(pboNic.getName())
                        .setNetworkVid(null)
                        .setSavepoint(sp);
                nics.add(nic);
            }
        }
        return sp;
    }

    @Override
    public SavepointMetadata getSavepointMetadata(Savepoint savepoint) {
        throw new FeatureNotSupportedException("todo");
    }

    @Override
    public Collection<String> removeSavepoints(Identifiable targetObject, List<Savepoint> candidates, BackupObject.REMOVE_ACTION removeAction) throws SavepointProcessingIntegrationException {
        try {
            // A null or empty candidate list returns at once without looking at the target type.
            if (candidates == null || candidates.size() == 0) {
                return Collections.emptyList();
            }
            // Backup objects use the inherited removal routine with the given remove action; VMs
            // go to the snapshot service, which ignores the remove action. Any other target is
            // rejected.
            if (targetObject instanceof BackupObject) {
                return removeBackupObjectSavepoints((BackupObject) targetObject, candidates, removeAction);
            } else if (targetObject instanceof VirtualMachine) {
                return snapshotService.remove((VirtualMachine) targetObject, candidates);
            } else {
                throw new FeatureNotSupportedException("unknown target for savepoint removal");
            }
        } catch (Throwable t) {
            // Every failure, including the unsupported-target exception just above, reaches the
            // caller wrapped in SavepointProcessingIntegrationException.
            throw new SavepointProcessingIntegrationException(t);
        }
    }

    @Override
    public GetMetadataInfoResponse getMetadataInfo(String metadataString, BackupObject.SOURCE_TYPE sourceType) {
        // The job name, job uuid and federated-repository migration uuid are taken from the parsed
        // metadata; the source type is not used.
        HypervMetadata md = SerializationUtils.getSharedGsonInstance().fromJson(metadataString, HypervMetadata.class);
        return new GetMetadataInfoResponse(md.getJobName(), md.getJobUuid(), false, md.getMigratedByFederatedRepositoryUuid());
    }

    @Override
    public byte[] editSavepointInfoMetadata(EditSavepointMetadataRequest request, BackupObject.SOURCE_TYPE sourceType) {
        String metadataString;
        // Original metadata supplied in the request takes precedence over what the savepoint
        // currently stores.
        if (!StringUtils.isEmpty(request.getOriginalSavepointMetadata())) {
            metadataString = request.getOriginalSavepointMetadata();
        } else {
            metadataString = request.getSavepoint().getMetadata();
        }

        HypervMetadata hypervMetadata;
        // With no metadata at all, editing starts from an empty HypervMetadata, so the result
        // contains only what the request supplies.
        if (metadataString == null) {
            hypervMetadata = new HypervMetadata();
        } else {
            hypervMetadata = SerializationUtils.getSharedGsonInstance().fromJson(metadataString, HypervMetadata.class);
        }
        // Each of these fields is overwritten only when the request supplies it; a null leaves the
        // existing value as it was.
        if (request.getJobUuid() != null) {
            hypervMetadata.setJobUuid(request.getJobUuid());
        }
        if (request.getJobName() != null) {
            hypervMetadata.setJobName(request.getJobName());
        }
        if (request.getJobScheduleName() != null) {
            hypervMetadata.setJobScheduleName(request.getJobScheduleName());
        }
        if (request.getCopied() != null) {
            hypervMetadata.setCopied(request.getCopied());
        }
        if (request.getUseJobRetention() != null) {
            hypervMetadata.setUseJobRetention(request.getUseJobRetention());
        }
        if (request.getMigratedByFederatedRepositoryUuid() != null) {
            hypervMetadata.setMigratedByFederatedRepositoryUuid(request.getMigratedByFederatedRepositoryUuid());
        }
        if (request.getBackupEncryptionInfo() != null) {
            hypervMetadata.setBackupEncryptionInfo(request.getBackupEncryptionInfo());
        }
        // Expiry and protection policy are always replaced, so a null in the request clears them
        // from the metadata.
        hypervMetadata.setExpired(request.getExpired());
        hypervMetadata.setProtectedPolicy(DtoHelperService.convertTo(PluginConstants.SAVEPOINT_PROTECTED_POLICY.class, request.getProtectedPolicy()));
        String metadataJson = SerializationUtils.getSharedGsonInstance().toJson(hypervMetadata);
        return metadataJson.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public byte[] editSavepointExpiredDateMetadata(EditSavepointMetadataRequest request, CommonConstants.JobType jobType) {
        String metadataString;
        if (!StringUtils.isEmpty(request.getOriginalSavepointMetadata())) {
            metadataString = request.getOriginalSavepointMetadata();
        } else {
            metadataString = request.getSavepoint().getMetadata();
        }

        HypervMetadata hypervMetadata;
        if (metadataString == null) {
            hypervMetadata = new HypervMetadata();
        } else {
            hypervMetadata = SerializationUtils.getSharedGsonInstance().fromJson(metadataString, HypervMetadata.class);
        }

        // The extension is added only when both an existing expiry and an extension are present.
        // For example, an expiry plus the requested period becomes the new expiry, while metadata
        // without an expiry is written back unchanged.
        if (hypervMetadata.getExpired() != null && request.getExtendedExpiredDate() != null) {
            hypervMetadata.setExpired(hypervMetadata.getExpired().plus(request.getExtendedExpiredDate()));
        }

        String metadata = SerializationUtils.getSharedGsonInstance().toJson(hypervMetadata);
        return metadata.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public byte[] editSavepointBackupEncryptionMetadata(EditSavepointMetadataRequest request, CommonConstants.JobType jobType) {
        String metadataString;
        if (!StringUtils.isEmpty(request.getOriginalSavepointMetadata())) {
            metadataString = request.getOriginalSavepointMetadata();
        } else {
            metadataString = request.getSavepoint().getMetadata();
        }

        HypervMetadata hypervMetadata;
        if (metadataString == null) {
            hypervMetadata = new HypervMetadata();
        } else {
            hypervMetadata = SerializationUtils.getSharedGsonInstance().fromJson(metadataString, HypervMetadata.class);
        }
        // Only the encryption info can change here; all other fields are written back exactly as
        // they were parsed.
        if (request.getBackupEncryptionInfo() != null) {
            hypervMetadata.setBackupEncryptionInfo(request.getBackupEncryptionInfo());
        }

        String metadata = SerializationUtils.getSharedGsonInstance().toJson(hypervMetadata);
        return metadata.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public List<String> getChildBackupObjectUuidsFromPluginSavepoint(AbstractPluginSavepoint savepoint) {
        return null;
    }

    @Override
    public String getSavepointColumnName(String itemVid) {
        // Every item vid maps to the same column name.
        return "hypervVmSavepointId";
    }

    @Override
    public String getStatisticsFromJson(AbstractPluginSavepoint savepoint) {
        return null;
    }

}
