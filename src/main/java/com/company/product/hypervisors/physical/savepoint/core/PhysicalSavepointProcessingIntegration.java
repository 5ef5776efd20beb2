/*
 * Turns plugin savepoints from physical-machine and file-level backups into core Savepoint
 * objects, and reads or rewrites the JSON metadata stored with them. Both public wrap methods
 * resolve a storage vid, from the backup object's repository or from a tape cartridge, and pass it
 * to the private wrapSavepoint. That method copies the plugin fields, decodes the UTF-8 metadata
 * with the shared Gson instance and derives protection, migration state, disks and nics from it.
 * The three edit methods share one pattern: pick a metadata string, parse it or start from an
 * empty object, change selected fields and serialize the result back to UTF-8 bytes. Several hooks
 * are unsupported and either throw FeatureNotSupportedException or return null.
 */
package com.company.product.hypervisors.physical.savepoint.core;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.features.repository.model.PboDisk;
import com.company.product.api.plugin.features.repository.model.PboNic;
import com.company.product.api.plugin.plugins.physical.job.backup.PhysicalMetadata;
import com.company.product.api.plugin.plugins.physical.job.backup.fileLevel.FileLevelMetadata;
import com.company.product.api.plugin.plugins.physical.repository.model.FileLevelPluginSavepoint;
import com.company.product.api.plugin.plugins.physical.repository.model.PhysicalPluginSavepoint;
import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.core.exception.BackupServiceException;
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
import com.company.product.utils.StringUtils;
import com.company.product.utils.serialization.SerializationUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Spring-managed integration that handles two plugin savepoint kinds, PhysicalPluginSavepoint and
 * FileLevelPluginSavepoint, and rejects any other kind with FeatureNotSupportedException.
 */
@Component
public class PhysicalSavepointProcessingIntegration extends AbstractSavepointProcessingIntegration {

  @Override
  public Savepoint wrapSavepoint(BackupObject backupObject, AbstractPluginSavepoint pluginSavepoint) throws BackupServiceException {
    // The vid of the backup object's repository becomes the storage vid that wrapSavepoint stamps
    // on every disk it builds.
    return wrapSavepoint(pluginSavepoint, InventoryTypeService.toVid(backupObject.getRepository()));
  }

  @Override
  public void updateSavepoint(Savepoint savepoint, AbstractPluginSavepoint pluginSavepoint) {
    // Only file-level savepoints need a refresh here: their full size is reset from the plugin's
    // sources size, while a physical savepoint is accepted unchanged and any other kind throws.
    if (pluginSavepoint instanceof FileLevelPluginSavepoint) {
      savepoint.setFullSize(((FileLevelPluginSavepoint) pluginSavepoint).getSourcesSize());
    } else if (!(pluginSavepoint instanceof PhysicalPluginSavepoint)) {
      throw new FeatureNotSupportedException();
    }
  }

  @Override
  public Savepoint wrapTapeSavepoint(TapeCartridge tapeCartridge, AbstractPluginSavepoint pluginSavepoint) {
    // A tape copy goes through the same conversion as a repository copy, but its disks carry the
    // tape cartridge's vid instead of a repository vid.
    return wrapSavepoint(pluginSavepoint, InventoryTypeService.toVid(tapeCartridge));
  }

  /**
   * Builds one Savepoint with an explicit branch per plugin kind, because the two kinds expose
   * different fields and parse their metadata into different classes. Check state and removal
   * state start as NEUTRAL, and the metadata parsing may then override the check state.
   */
  private Savepoint wrapSavepoint(AbstractPluginSavepoint pluginSavepoint, String storageVid) {
    Savepoint savepoint = new Savepoint();

    // build virtual disks
    List<Disk> disks = new ArrayList<>(5);

    // build virtual nics
    List<Nic> nics = new ArrayList<>(5);

    // Physical savepoints also carry hardware details (BIOS GUID, core count, memory, OS) and are
    // the only kind that fills the disk and nic lists.
    if (pluginSavepoint instanceof PhysicalPluginSavepoint) {
      // build savepoint object
      PhysicalPluginSavepoint psp = (PhysicalPluginSavepoint) pluginSavepoint;
      // Memory size is divided by 1,048,576, so a plugin value of 8,589,934,592 is stored as
      // 8,192. Metadata bytes are decoded as UTF-8, and a null byte array stays null, which skips
      // all the metadata-driven steps below.
      savepoint
        .setUuid(pluginSavepoint.getUuid())
        .setPreviousUuid(pluginSavepoint.getPreviousSavepointUuid())
        .setInternalSavepointIdentifier(pluginSavepoint.getInternalSavepointIdentifier())
        .setHwUuid(psp.getBiosGuid())
        .setType(DtoHelperService.convertTo(Savepoint.TYPE.class, pluginSavepoint.getType()))
        .setConsumed(pluginSavepoint.getConsumedSize())
        .setName(pluginSavepoint.getName())
        .setCoreCount(psp.getCoreCount())
        .setMemorySize(psp.getMemorySize() / (1024 * 1024))
        .setOs(psp.getOs())
        .setCheckState(Savepoint.CHECK_STATE.NEUTRAL)
        .setRemovalState(Savepoint.REMOVAL_STATE.NEUTRAL)
        .setChecked(null)
        .setCreated(pluginSavepoint.getCreated())
        .setVirtualDisks(disks)
        .setVirtualNics(nics)
        .setMetadata(pluginSavepoint.getSourceItemMetadata() == null ? null : new String(pluginSavepoint.getSourceItemMetadata(), StandardCharsets.UTF_8))
        .setImmutableExpired(pluginSavepoint.getRetainUntilDate())
        .setBlockSize(pluginSavepoint.getBlockSize());

      // Stays null when the savepoint has no metadata, and the disk loop then falls back to a null
      // controller type and a non-boot flag for every disk.
      PhysicalMetadata physicalMetadata = null;
      if (savepoint.getMetadata() != null) {
        physicalMetadata = SerializationUtils.getSharedGsonInstance().fromJson(savepoint.getMetadata(), PhysicalMetadata.class);
        // An expiry date wins over the stored policy: any non-null expiry sets PROTECT_UNTIL.
        // Without one, only KEEP_FOREVER is carried across, and any other stored policy leaves the
        // savepoint's policy untouched.
        if (physicalMetadata.getExpired() != null) {
          savepoint.setExpirationDate(physicalMetadata.getExpired());
          savepoint.setProtectedPolicy(Savepoint.PROTECTED_POLICY.PROTECT_UNTIL);
        } else if (PluginConstants.SAVEPOINT_PROTECTED_POLICY.KEEP_FOREVER.equals(physicalMetadata.getProtectedPolicy())) {
          savepoint.setProtectedPolicy(DtoHelperService.convertTo(Savepoint.PROTECTED_POLICY.class, physicalMetadata.getProtectedPolicy()));
        }
        savepoint.setUseJobRetention(physicalMetadata.getUseJobRetention());
        savepoint.setCopyDate(physicalMetadata.getCopied());
        savepoint.setScheduleName(physicalMetadata.getJobScheduleName());
        // The migrating repository uuid from the metadata is checked against the storage vid of
        // this copy. A positive result replaces the NEUTRAL check state set above with
        // MIGRATE_PENDING.
        if(isMigratingPendingSavepoint(physicalMetadata.getMigratedByFederatedRepositoryUuid(),storageVid))
        {
          savepoint.setCheckState(Savepoint.CHECK_STATE.MIGRATE_PENDING);
        }
        // Copied only when present, so an absent value leaves whatever the Savepoint already
        // holds.
        if (physicalMetadata.getCoreCountPerSocket() != null) {
          savepoint.setCoreCountPerSocket(physicalMetadata.getCoreCountPerSocket());
        }
      }

      // build virtual disks
      if (pluginSavepoint.getVirtualDisks() != null) {
        // Each plugin disk becomes a core Disk tied to this savepoint and to the storage vid. The
        // disk is then enriched from the first disk-metadata entry whose name matches it.
        for (PboDisk pboDisk : pluginSavepoint.getVirtualDisks()) {
          Disk disk = new Disk()
            .setIdentifier(pboDisk.getIdentifier())
            .setStorageVid(storageVid)
            .setCapacityInKb(pboDisk.getCapacityKb())
            .setName(pboDisk.getName())
            .setSavepoint(savepoint);

          String controllerType = null;
          Boolean isBoot = false;
          if (physicalMetadata != null && physicalMetadata.getDiskMetadataList() != null) {
            for (PhysicalMetadata.DiskMetadata diskMetadata : physicalMetadata.getDiskMetadataList()) {
              // Metadata disk names use '_' where the identifier uses '/'. An identifier
              // "/dev/sda" therefore matches a metadata entry named "_dev_sda", and the loop stops
              // at the first such match. A metadata entry with a null name would fail here with a
              // NullPointerException.
              if (diskMetadata.getName().equals(disk.getIdentifier().replaceAll("/", "_"))) {
                controllerType = diskMetadata.getControllerType();
                isBoot = diskMetadata.getIsBoot();
                break;
              }
            }
          }
          // When no entry matches, the disk keeps a null controller type and isBoot false.
          disk.setControllerType(controllerType);
          disk.setIsBoot(isBoot);
          disks.add(disk);
        }
      }

      // build virtual nics
      if (pluginSavepoint.getVirtualNics() != null) {
        // Nics are copied with only identifier and name. The network vid is always left null
        // because the savepoint records no network mapping.
        for (PboNic pboNic : pluginSavepoint.getVirtualNics()) {
          Nic nic = new Nic()
            .setIdentifier(pboNic.getIdentifier())
            .setName(pboNic.getName())
            .setNetworkVid(null)
            .setSavepoint(savepoint);
          nics.add(nic);
        }
      }
    } else if (pluginSavepoint instanceof FileLevelPluginSavepoint) {
      // build savepoint object
      savepoint
        .setUuid(pluginSavepoint.getUuid())
        .setPreviousUuid(pluginSavepoint.getPreviousSavepointUuid())
        .setInternalSavepointIdentifier(pluginSavepoint.getInternalSavepointIdentifier())
        .setType(DtoHelperService.convertTo(Savepoint.TYPE.class, pluginSavepoint.getType()))
        .setConsumed(pluginSavepoint.getConsumedSize())
        .setFullSize(((FileLevelPluginSavepoint) pluginSavepoint).getSourcesSize())
        .setName(pluginSavepoint.getName())
        .setCheckState(Savepoint.CHECK_STATE.NEUTRAL)
        .setRemovalState(Savepoint.REMOVAL_STATE.NEUTRAL)
        .setChecked(null)
        .setCreated(pluginSavepoint.getCreated())
        .setVirtualDisks(disks)
        .setVirtualNics(nics)
        .setMetadata(pluginSavepoint.getSourceItemMetadata() == null ? null : new String(pluginSavepoint.getSourceItemMetadata(), StandardCharsets.UTF_8))
        .setImmutableExpired(pluginSavepoint.getRetainUntilDate())
        .setBlockSize(pluginSavepoint.getBlockSize());

      // File-level savepoints have no hardware fields, and the empty disk and nic lists set above
      // stay empty. Their full size comes from the sources size, and core count per socket is not
      // read for this kind.
      FileLevelMetadata fileLevelMetadata = null;
      if (savepoint.getMetadata() != null) {
        fileLevelMetadata = SerializationUtils.getSharedGsonInstance().fromJson(savepoint.getMetadata(), FileLevelMetadata.class);
        // Same protection, retention, copy-date, schedule and migration rules as the physical
        // branch, applied to the file-level metadata class.
        if (fileLevelMetadata.getExpired() != null) {
          savepoint.setExpirationDate(fileLevelMetadata.getExpired());
          savepoint.setProtectedPolicy(Savepoint.PROTECTED_POLICY.PROTECT_UNTIL);
        } else if (PluginConstants.SAVEPOINT_PROTECTED_POLICY.KEEP_FOREVER.equals(fileLevelMetadata.getProtectedPolicy())) {
          savepoint.setProtectedPolicy(DtoHelperService.convertTo(Savepoint.PROTECTED_POLICY.class, fileLevelMetadata.getProtectedPolicy()));
        }
        savepoint.setUseJobRetention(fileLevelMetadata.getUseJobRetention());
        savepoint.setCopyDate(fileLevelMetadata.getCopied());
        savepoint.setScheduleName(fileLevelMetadata.getJobScheduleName());
        if(isMigratingPendingSavepoint(fileLevelMetadata.getMigratedByFederatedRepositoryUuid(),storageVid)){
          savepoint.setCheckState(Savepoint.CHECK_STATE.MIGRATE_PENDING);
        }
      }
    } else {
      // Any other plugin savepoint kind is rejected rather than turned into a partial Savepoint.
      throw new FeatureNotSupportedException();
    }
    return savepoint;
  }


  @Override
  public SavepointMetadata getSavepointMetadata(Savepoint savepoint) {
    // Metadata lookup by savepoint is not offered for physical backups. Callers receive
    // FeatureNotSupportedException.
    throw new FeatureNotSupportedException();
  }

  @Override
  public Collection<String> removeSavepoints(Identifiable targetObject, List<Savepoint> savepointsInRepository, BackupObject.REMOVE_ACTION removeAction) throws SavepointProcessingIntegrationException {
    // Every failure, including the unsupported-target case and even Errors, since Throwable is
    // caught, reaches the caller wrapped in SavepointProcessingIntegrationException.
    try {
      // A null or empty list returns an empty result before the target type is inspected, so even
      // an unsupported target does not throw in that case.
      if (savepointsInRepository == null || savepointsInRepository.size() == 0) {
        return Collections.emptyList();
      }
      if (targetObject instanceof BackupObject) {
        BackupObject backupObject = (BackupObject) targetObject;
        // Only backup objects are valid targets; the inherited removal helper produces the
        // returned collection.
        return removeBackupObjectSavepoints(backupObject, savepointsInRepository, removeAction);
      } else {
        throw new FeatureNotSupportedException("unknown target for savepoint removal");
      }
    } catch (Throwable t) {
      throw new SavepointProcessingIntegrationException(t);
    }
  }

  @Override
  public GetMetadataInfoResponse getMetadataInfo(String metadata, BackupObject.SOURCE_TYPE sourceType) {
    // The source type selects the metadata class the JSON is parsed into. A null source type
    // throws a NullPointerException on this equals call.
    if(sourceType.equals(BackupObject.SOURCE_TYPE.VM_BACKUP)){
      PhysicalMetadata md = SerializationUtils.getSharedGsonInstance().fromJson(metadata, PhysicalMetadata.class);
      // Both supported branches pass false as the third response argument; the job name, job uuid
      // and migrating repository uuid come from the parsed metadata.
      return new GetMetadataInfoResponse(md.getJobName(), md.getJobUuid(), false, md.getMigratedByFederatedRepositoryUuid());
    }

    if (sourceType.equals(BackupObject.SOURCE_TYPE.FILE_LEVEL)){
      FileLevelMetadata md = SerializationUtils.getSharedGsonInstance().fromJson(metadata, FileLevelMetadata.class);
      return new GetMetadataInfoResponse(md.getJobName(),md.getJobUuid(),false, md.getMigratedByFederatedRepositoryUuid());
    }
    // Source types other than VM_BACKUP and FILE_LEVEL get the shared EMPTY response and the
    // metadata string is never parsed.
    return GetMetadataInfoResponse.EMPTY;
  }

  @Override
  public byte[] editSavepointBackupEncryptionMetadata(EditSavepointMetadataRequest request,
                                                      CommonConstants.JobType jobType) {
    PhysicalMetadata physicalMetadata = null;
    FileLevelMetadata fileLevelMetadata = null;
    byte[] ret = null;

    String metadataString;

    // The request's original metadata takes priority whenever it is non-empty. Otherwise the
    // savepoint's stored metadata is used, so the request must then carry a savepoint. The same
    // selection opens all three edit methods.
    if(!StringUtils.isEmpty(request.getOriginalSavepointMetadata())) {
      metadataString = request.getOriginalSavepointMetadata();
    } else {
      metadataString = request.getSavepoint().getMetadata();
    }

    // Job type BACKUP maps to PhysicalMetadata and FILE_LEVEL to FileLevelMetadata. Any other job
    // type leaves ret null, and null is returned.
    if (jobType.equals(CommonConstants.JobType.BACKUP)) {
      if(metadataString == null) {
        physicalMetadata = new PhysicalMetadata();
      } else {
        physicalMetadata = SerializationUtils.getSharedGsonInstance().fromJson(metadataString, PhysicalMetadata.class);
      }

      // Only the encryption info changes; every other field is round-tripped through Gson, and a
      // null value in the request leaves the existing info in place.
      if (request.getBackupEncryptionInfo() != null) {
        physicalMetadata.setBackupEncryptionInfo(request.getBackupEncryptionInfo());
      }

      String metadata = SerializationUtils.getSharedGsonInstance().toJson(physicalMetadata);
      ret = metadata.getBytes(StandardCharsets.UTF_8);
    } else if (jobType.equals(CommonConstants.JobType.FILE_LEVEL)) {
      if(metadataString == null) {
        fileLevelMetadata = new FileLevelMetadata();
      } else {
        fileLevelMetadata = SerializationUtils.getSharedGsonInstance().fromJson(metadataString, FileLevelMetadata.class);
      }

      if (request.getBackupEncryptionInfo() != null) {
        fileLevelMetadata.setBackupEncryptionInfo(request.getBackupEncryptionInfo());
      }
      String metadata = SerializationUtils.getSharedGsonInstance().toJson(fileLevelMetadata);
      ret = metadata.getBytes(StandardCharsets.UTF_8);
    }

    return ret;
  }

  @Override
  public byte[] editSavepointInfoMetadata(EditSavepointMetadataRequest request,
                                          BackupObject.SOURCE_TYPE sourceType) {
    PhysicalMetadata physicalMetadata = null;
    FileLevelMetadata fileLevelMetadata = null;
    byte[] ret = null;

    String metadataString;

    // The same source selection as the encryption edit, but this method is keyed by source type
    // instead of job type.
    if(!StringUtils.isEmpty(request.getOriginalSavepointMetadata())) {
      metadataString = request.getOriginalSavepointMetadata();
    } else {
      metadataString = request.getSavepoint().getMetadata();
    }

    if (sourceType.equals(BackupObject.SOURCE_TYPE.VM_BACKUP)) {
      if(metadataString == null) {
        physicalMetadata = new PhysicalMetadata();
      } else {
        physicalMetadata = SerializationUtils.getSharedGsonInstance().fromJson(metadataString, PhysicalMetadata.class);
      }

      // Each optional field is overwritten only when the request supplies a non-null value, so a
      // partial request edits only what it names.
      if (request.getJobUuid() != null) {
        physicalMetadata.setJobUuid(request.getJobUuid());
      }

      if (request.getJobName() != null) {
        physicalMetadata.setJobName(request.getJobName());
      }

      if (request.getJobScheduleName() != null) {
        physicalMetadata.setJobScheduleName(request.getJobScheduleName());
      }

      if (request.getCopied() != null) {
        physicalMetadata.setCopied(request.getCopied());
      }

      if (request.getUseJobRetention() != null) {
        physicalMetadata.setUseJobRetention(request.getUseJobRetention());
      }

      if (request.getMigratedByFederatedRepositoryUuid() != null) {
        physicalMetadata.setMigratedByFederatedRepositoryUuid(request.getMigratedByFederatedRepositoryUuid());
      }

      if (request.getBackupEncryptionInfo() != null) {
        physicalMetadata.setBackupEncryptionInfo(request.getBackupEncryptionInfo());
      }

      // Unlike the optional fields, expiry and protected policy are always overwritten. A request
      // with a null expiry therefore clears any stored date, and the policy is converted into the
      // plugin's enum before it is saved.
      physicalMetadata.setExpired(request.getExpired());
      physicalMetadata.setProtectedPolicy(DtoHelperService.convertTo(PluginConstants.SAVEPOINT_PROTECTED_POLICY.class, request.getProtectedPolicy()));
      String metadata = SerializationUtils.getSharedGsonInstance().toJson(physicalMetadata);
      ret = metadata.getBytes(StandardCharsets.UTF_8);
    } else if (sourceType.equals(BackupObject.SOURCE_TYPE.FILE_LEVEL)) {
      // The file-level branch applies exactly the same field rules as the VM_BACKUP branch, to
      // FileLevelMetadata. Any other source type returns null.
      if(metadataString == null) {
        fileLevelMetadata = new FileLevelMetadata();
      } else {
        fileLevelMetadata = SerializationUtils.getSharedGsonInstance().fromJson(metadataString, FileLevelMetadata.class);
      }

      if (request.getJobUuid() != null) {
        fileLevelMetadata.setJobUuid(request.getJobUuid());
      }

      if (request.getJobName() != null) {
        fileLevelMetadata.setJobName(request.getJobName());
      }

      if (request.getJobScheduleName() != null) {
        fileLevelMetadata.setJobScheduleName(request.getJobScheduleName());
      }

      if (request.getCopied() != null) {
        fileLevelMetadata.setCopied(request.getCopied());
      }

      if (request.getUseJobRetention() != null) {
        fileLevelMetadata.setUseJobRetention(request.getUseJobRetention());
      }

      if (request.getMigratedByFederatedRepositoryUuid() != null) {
        fileLevelMetadata.setMigratedByFederatedRepositoryUuid(request.getMigratedByFederatedRepositoryUuid());
      }

      if (request.getBackupEncryptionInfo() != null) {
        fileLevelMetadata.setBackupEncryptionInfo(request.getBackupEncryptionInfo());
      }

      fileLevelMetadata.setExpired(request.getExpired());
      fileLevelMetadata.setProtectedPolicy(DtoHelperService.convertTo(PluginConstants.SAVEPOINT_PROTECTED_POLICY.class, request.getProtectedPolicy()));
      String metadata = SerializationUtils.getSharedGsonInstance().toJson(fileLevelMetadata);
      ret = metadata.getBytes(StandardCharsets.UTF_8);
    }

    return ret;
  }

  @Override
  public byte[] editSavepointExpiredDateMetadata(EditSavepointMetadataRequest request, CommonConstants.JobType jobType) {
    PhysicalMetadata physicalMetadata = null;
    FileLevelMetadata fileLevelMetadata = null;
    byte[] ret = null;

    String metadataString;

    // The same source selection as the other edit methods. Only job types BACKUP and FILE_LEVEL
    // produce bytes; any other type returns null.
    if(!StringUtils.isEmpty(request.getOriginalSavepointMetadata())) {
      metadataString = request.getOriginalSavepointMetadata();
    } else {
      metadataString = request.getSavepoint().getMetadata();
    }

    if (jobType.equals(CommonConstants.JobType.BACKUP)) {
      if(metadataString == null) {
        physicalMetadata = new PhysicalMetadata();
      } else {
        physicalMetadata = SerializationUtils.getSharedGsonInstance().fromJson(metadataString, PhysicalMetadata.class);
      }

      // The extension is added to the existing expiry date. If the metadata has no expiry, nothing
      // changes, so this method cannot set a first expiry date, only push an existing one later.
      if (physicalMetadata.getExpired() != null && request.getExtendedExpiredDate() != null) {
        physicalMetadata.setExpired(physicalMetadata.getExpired().plus(request.getExtendedExpiredDate()));
      }

      String metadata = SerializationUtils.getSharedGsonInstance().toJson(physicalMetadata);
      ret = metadata.getBytes(StandardCharsets.UTF_8);
    } else  if (jobType.equals(CommonConstants.JobType.FILE_LEVEL)) {
      if(metadataString == null) {
        fileLevelMetadata = new FileLevelMetadata();
      } else {
        fileLevelMetadata = SerializationUtils.getSharedGsonInstance().fromJson(metadataString, FileLevelMetadata.class);
      }

      // Same extension rule for file-level metadata: a missing stored expiry or a missing
      // extension leaves the date unchanged.
      if (fileLevelMetadata.getExpired() != null && request.getExtendedExpiredDate() != null) {
        fileLevelMetadata.setExpired(fileLevelMetadata.getExpired().plus(request.getExtendedExpiredDate()));
      }


      String metadata = SerializationUtils.getSharedGsonInstance().toJson(fileLevelMetadata);
      ret = metadata.getBytes(StandardCharsets.UTF_8);
    }

    return ret;
  }

  @Override
  public List<String> getChildBackupObjectUuidsFromPluginSavepoint(AbstractPluginSavepoint pluginSavepoint) {
    // Physical savepoints report no child backup objects. The result is null rather than an empty
    // list, so callers have to check for null.
    return null;
  }

  @Override
  public String getSavepointColumnName(String backupObjectVid) {
    // There is no savepoint column name for physical backup objects, so this always throws.
    throw new FeatureNotSupportedException();
  }

  @Override
  public String getStatisticsFromJson(AbstractPluginSavepoint pluginSavepoint) { return null; }
}
