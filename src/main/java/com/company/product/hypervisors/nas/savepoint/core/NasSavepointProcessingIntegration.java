/*
 * Turns NAS plugin savepoints into generic Savepoint records and rewrites their JSON metadata for
 * the savepoint processing layer. Wrapping for a backup object and for a tape cartridge both
 * resolve a storage vid and then use one private builder. That builder copies the plugin fields,
 * then parses the UTF-8 metadata as NasMetadata to set protection, retention, copy date, schedule
 * and migration state. The three edit methods follow one pattern: take the request's original
 * metadata if it is non-empty, else the savepoint's own, parse it or start empty, change some
 * fields, and write UTF-8 JSON bytes back through the shared Gson instance.
 */
package com.company.product.hypervisors.nas.savepoint.core;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.plugins.nas.job.backup.NasMetadata;
import com.company.product.api.plugin.plugins.nas.model.NasPluginSavepoint;
import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.savepoint.core.call.EditSavepointMetadataRequest;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.processing.AbstractSavepointProcessingIntegration;
import com.company.product.services.savepoint.processing.SavepointMetadata;
import com.company.product.services.savepoint.processing.SavepointProcessingIntegrationException;
import com.company.product.services.savepoint.processing.call.GetMetadataInfoResponse;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.utils.StringUtils;
import com.company.product.utils.serialization.SerializationUtils;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class NasSavepointProcessingIntegration extends AbstractSavepointProcessingIntegration {

    @Override
    public Savepoint wrapSavepoint(BackupObject bo, AbstractPluginSavepoint psp) {
        // The vid of the backup object's repository becomes the storage vid, which the builder
        // uses only for the migrate-pending check.
        return wrapSavepoint(psp, InventoryTypeService.toVid(bo.getRepository()));
    }

    @Override
    public void updateSavepoint(Savepoint sp, AbstractPluginSavepoint psp) {
        // Only NAS plugin savepoints carry a sources size, so any other subtype is rejected rather
        // than cast.
        if (!(psp instanceof NasPluginSavepoint)) {
            throw new FeatureNotSupportedException();
        }
        // Only the full size is refreshed; every other field of the existing savepoint is left as
        // it was.
        sp.setFullSize(((NasPluginSavepoint) psp).getSourcesSize());
    }

    @Override
    public Savepoint wrapTapeSavepoint(TapeCartridge cartridge, AbstractPluginSavepoint psp) {
        // Same builder as the backup-object path, but the storage vid comes from the tape
        // cartridge itself.
        return wrapSavepoint(psp, InventoryTypeService.toVid(cartridge));
    }

    private Savepoint wrapSavepoint(AbstractPluginSavepoint psp, String storageVid) {
        if (!(psp instanceof NasPluginSavepoint)) {
            throw new FeatureNotSupportedException();
        }

        // Check and removal states start as NEUTRAL and checked is null; the metadata block below
        // may later switch the check state to MIGRATE_PENDING.
        Savepoint sp = new Savepoint()
                .setUuid(psp.getUuid())
                .setPreviousUuid(psp.getPreviousSavepointUuid())
                .setInternalSavepointIdentifier(psp.getInternalSavepointIdentifier())
                .setType(DtoHelperService.convertTo(Savepoint.TYPE.class, psp.getType()))
                .setConsumed(psp.getConsumedSize())
                .setFullSize(((NasPluginSavepoint) psp).getSourcesSize())
                .setName(psp.getName())
                .setCheckState(Savepoint.CHECK_STATE.NEUTRAL)
                .setRemovalState(Savepoint.REMOVAL_STATE.NEUTRAL)
                .setChecked(null)
                .setCreated(psp.getCreated())
                .setMetadata(psp.getSourceItemMetadata() == null ? null
                    : new String(psp.getSourceItemMetadata(), StandardCharsets.UTF_8)
                )
                .setBlockSize(psp.getBlockSize());

        if (sp.getMetadata() != null) {
            NasMetadata metadata = SerializationUtils.getSharedGsonInstance().fromJson(sp.getMetadata(), NasMetadata.class);
            // A stored expiry takes priority and forces PROTECT_UNTIL. Without one, only
            // KEEP_FOREVER is copied across; any other policy leaves the savepoint's protected
            // policy unset here.
            if (metadata.getExpired() != null) {
                sp.setExpirationDate(metadata.getExpired());
                sp.setProtectedPolicy(Savepoint.PROTECTED_POLICY.PROTECT_UNTIL);
            } else if (PluginConstants.SAVEPOINT_PROTECTED_POLICY.KEEP_FOREVER.equals(metadata.getProtectedPolicy())) {
                sp.setProtectedPolicy(DtoHelperService.convertTo(Savepoint.PROTECTED_POLICY.class, metadata.getProtectedPolicy()));
            }
            sp.setUseJobRetention(metadata.getUseJobRetention());
            sp.setCopyDate(metadata.getCopied());
            sp.setScheduleName(metadata.getJobScheduleName());
            // The migrating repository uuid recorded in metadata is compared, by the inherited
            // check, against the vid of the storage this savepoint is read from.
            if (isMigratingPendingSavepoint(metadata.getMigratedByFederatedRepositoryUuid(), storageVid)) {
                sp.setCheckState(Savepoint.CHECK_STATE.MIGRATE_PENDING);
            }
        }

        return sp;
    }

    @Override
    public SavepointMetadata getSavepointMetadata(Savepoint savepoint) {
        throw new FeatureNotSupportedException();
    }

    @Override
    public Collection<String> removeSavepoints(Identifiable targetObject,
                                               List<Savepoint> candidates,
                                               BackupObject.REMOVE_ACTION removeAction
    ) throws SavepointProcessingIntegrationException {
        try {
            // A null or empty candidate list returns an empty result before the target type is
            // inspected, so even an unsupported target succeeds here.
            if (candidates == null || candidates.isEmpty()) {
                return Collections.emptyList();
            }
            if (targetObject instanceof BackupObject) {
                return removeBackupObjectSavepoints((BackupObject) targetObject, candidates, removeAction);
            } else {
                throw new FeatureNotSupportedException("unknown target for savepoint removal");
            }
        } catch (Throwable t) {
            // Every failure, including the unsupported-target exception thrown just above, reaches
            // the caller wrapped in SavepointProcessingIntegrationException.
            throw new SavepointProcessingIntegrationException(t);
        }
    }

    @Override
    public GetMetadataInfoResponse getMetadataInfo(String metadataString, BackupObject.SOURCE_TYPE sourceType) {
        NasMetadata md = SerializationUtils.getSharedGsonInstance().fromJson(metadataString, NasMetadata.class);
        // Job name, job uuid and the migrating repository uuid come from the parsed metadata; the
        // third argument is always false for NAS.
        return new GetMetadataInfoResponse(md.getJobName(), md.getJobUuid(), false, md.getMigratedByFederatedRepositoryUuid());
    }

    @Override
    public byte[] editSavepointInfoMetadata(EditSavepointMetadataRequest request, BackupObject.SOURCE_TYPE sourceType) {
        String metadataString;
        // An empty original string counts as absent and falls back to the savepoint's stored
        // metadata; if both are null a blank NasMetadata is edited.
        if (!StringUtils.isEmpty(request.getOriginalSavepointMetadata())) {
            metadataString = request.getOriginalSavepointMetadata();
        } else {
            metadataString = request.getSavepoint().getMetadata();
        }
        NasMetadata nasMetadata;
        if (metadataString == null) {
            nasMetadata = new NasMetadata();
        } else {
            nasMetadata = SerializationUtils.getSharedGsonInstance().fromJson(metadataString, NasMetadata.class);
        }
        // These fields are overwritten only when the request supplies them, so null request values
        // keep the stored ones.
        if (request.getJobUuid() != null) {
            nasMetadata.setJobUuid(request.getJobUuid());
        }
        if (request.getJobName() != null) {
            nasMetadata.setJobName(request.getJobName());
        }
        if (request.getJobScheduleName() != null) {
            nasMetadata.setJobScheduleName(request.getJobScheduleName());
        }
        if (request.getCopied() != null) {
            nasMetadata.setCopied(request.getCopied());
        }
        if (request.getUseJobRetention() != null) {
            nasMetadata.setUseJobRetention(request.getUseJobRetention());
        }
        if (request.getMigratedByFederatedRepositoryUuid() != null) {
            nasMetadata.setMigratedByFederatedRepositoryUuid(request.getMigratedByFederatedRepositoryUuid());
        }
        if (request.getBackupEncryptionInfo() != null) {
            nasMetadata.setBackupEncryptionInfo(request.getBackupEncryptionInfo());
        }

        // Unlike the fields above, expiry and protected policy are always replaced, so a request
        // with no expiry clears any stored one.
        nasMetadata.setExpired(request.getExpired());
        nasMetadata.setProtectedPolicy(DtoHelperService.convertTo(PluginConstants.SAVEPOINT_PROTECTED_POLICY.class, request.getProtectedPolicy()));

        // Serialized with the same shared Gson instance and UTF-8 charset that the wrap path uses
        // to decode, so the bytes round-trip.
        String metadataJson = SerializationUtils.getSharedGsonInstance().toJson(nasMetadata);
        return metadataJson.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public byte[] editSavepointExpiredDateMetadata(EditSavepointMetadataRequest request,
                                                   CommonConstants.JobType jobType) {
        String metadataString;
        if (!StringUtils.isEmpty(request.getOriginalSavepointMetadata())) {
            metadataString = request.getOriginalSavepointMetadata();
        } else {
            metadataString = request.getSavepoint().getMetadata();
        }
        NasMetadata nasMetadata;

        if (metadataString == null) {
            nasMetadata = new NasMetadata();
        } else {
            nasMetadata = SerializationUtils.getSharedGsonInstance()
                    .fromJson(metadataString, NasMetadata.class);
        }
        // The extension is added only to an expiry that already exists; a savepoint with no expiry
        // keeps none even when an extension is sent.
        if (nasMetadata.getExpired() != null) {
            if (request.getExtendedExpiredDate() != null) {
                nasMetadata.setExpired(nasMetadata.getExpired().plus(request.getExtendedExpiredDate()));
            }
        }
        String metadata = SerializationUtils.getSharedGsonInstance().toJson(nasMetadata);
        return metadata.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public byte[] editSavepointBackupEncryptionMetadata(EditSavepointMetadataRequest request,
                                                        CommonConstants.JobType jobType) {
        String metadataString;
        if (!StringUtils.isEmpty(request.getOriginalSavepointMetadata())) {
            metadataString = request.getOriginalSavepointMetadata();
        } else {
            metadataString = request.getSavepoint().getMetadata();
        }
        NasMetadata nasMetadata;

        if (metadataString == null) {
            nasMetadata = new NasMetadata();
        } else {
            nasMetadata = SerializationUtils.getSharedGsonInstance().fromJson(metadataString, NasMetadata.class);
        }

        // Only the encryption info changes; all other parsed fields are written back unchanged.
        if (request.getBackupEncryptionInfo() != null) {
            nasMetadata.setBackupEncryptionInfo(request.getBackupEncryptionInfo());
        }

        String metadata = SerializationUtils.getSharedGsonInstance().toJson(nasMetadata);
        return metadata.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public List<String> getChildBackupObjectUuidsFromPluginSavepoint(AbstractPluginSavepoint savepoint) {
        return null;
    }

    @Override
    public String getSavepointColumnName(String itemVid) {
        return null;
    }

    @Override
    public String getStatisticsFromJson(AbstractPluginSavepoint savepoint) {
        return null;
    }
}
