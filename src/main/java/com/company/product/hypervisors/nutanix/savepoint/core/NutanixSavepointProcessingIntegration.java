/*
 * Turns Nutanix plugin savepoints, read from a repository backup object or a tape cartridge, into
 * Savepoint models with their disks and NICs, and reads and rewrites the JSON metadata stored with
 * a savepoint. Wrapping checks the plugin type, reads the hardware version, copies the plain
 * fields, and then decodes the UTF-8 metadata as NutanixMetadata. That metadata sets expiration,
 * protection policy, retention, copy date, schedule name and the migrate-pending state. The three
 * edit methods share one sequence: take the request's original metadata when it is non-empty, else
 * the savepoint's stored metadata; parse it, or start from an empty NutanixMetadata when there is
 * none; change selected fields; and return the result as UTF-8 JSON bytes. Removal is delegated to
 * the inherited removeBackupObjectSavepoints and only for backup-object targets.
 */
package com.company.product.hypervisors.nutanix.savepoint.core;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.features.repository.model.PboDisk;
import com.company.product.api.plugin.features.repository.model.PboNic;
import com.company.product.api.plugin.plugins.nutanix.job.backup.NutanixMetadata;
import com.company.product.api.plugin.plugins.nutanix.repository.model.NutanixPluginSavepoint;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nutanix.util.NutanixUtils;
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

/**
 * Spring bean that serves the savepoint processing service for Nutanix backups.
 */
@Component
public class NutanixSavepointProcessingIntegration extends AbstractSavepointProcessingIntegration {

   /**
    * Alerter for logging backup specific messages
    */
   @Autowired
   @Qualifier("AlerterBackup")
   private Alerter alerter;

   @Override
   public Savepoint wrapSavepoint(BackupObject bo, AbstractPluginSavepoint psp) {
      // The storage vid given to each disk is the backup object's repository.
      return wrapSavepoint(psp, InventoryTypeService.toVid(bo.getRepository()));
   }

   @Override
   public void updateSavepoint(Savepoint sp, AbstractPluginSavepoint psp) {

   }

   @Override
   public Savepoint wrapTapeSavepoint(TapeCartridge cartridge, AbstractPluginSavepoint psp) {
      // For tape, the cartridge itself stands in as the storage vid of every disk.
      return wrapSavepoint(psp, InventoryTypeService.toVid(cartridge));
   }

   /**
    * Any plugin savepoint other than NutanixPluginSavepoint is rejected with
    * FeatureNotSupportedException before any work is done.
    */
   private Savepoint wrapSavepoint(AbstractPluginSavepoint psp, String storageVid) {
      if (!((Object) psp instanceof NutanixPluginSavepoint)) {
         throw new FeatureNotSupportedException();
      }
      // The lists are handed to the savepoint first and filled afterwards, because each Disk and
      // Nic needs a reference back to sp.
      List<Disk> disks = new ArrayList<>(5);
      List<Nic> nics = new ArrayList<>(5);

      NutanixPluginSavepoint pluginSavepoint = (NutanixPluginSavepoint) (Object) psp;

      // A hardware version that cannot be extracted, whether the call throws or returns null, ends
      // in a warning with the raw value and a stored version of 0.
      Long hwVersion = null;
      try {
         hwVersion = NutanixUtils.extractHwVersion(pluginSavepoint.getHwVersion());
      } catch (Throwable t){
         t.printStackTrace();
      }

      if (hwVersion == null) {
         alerter.l7warn("nutanix.services.bo.sp.invalid.version", String.valueOf(pluginSavepoint.getHwVersion()));
         hwVersion = 0L;
      }

      // Memory size is divided by 1048576 (1024 × 1024), so 4294967296 becomes 4096. Check and
      // removal states start NEUTRAL, and the metadata bytes are decoded as UTF-8, with null
      // metadata staying null.
      Savepoint sp = new Savepoint()
            .setUuid(psp.getUuid()).setPreviousUuid(psp.getPreviousSavepointUuid()).setInternalSavepointIdentifier(psp.getInternalSavepointIdentifier())
            .setHwUuid(pluginSavepoint.getHwUuid()).setHwVersion(hwVersion).setType(DtoHelperService.convertTo(Savepoint.TYPE.class, psp.getType()))
            .setConsumed(psp.getConsumedSize()).setName(psp.getName()).setCoreCount(pluginSavepoint.getCoreCount())
            .setMemorySize(pluginSavepoint.getMemorySize() / 1048576L).setCheckState(Savepoint.CHECK_STATE.NEUTRAL).setRemovalState(Savepoint.REMOVAL_STATE.NEUTRAL)
            .setChecked(null).setCreated(psp.getCreated())
            .setVirtualDisks(disks).setVirtualNics(nics)
            .setMetadata(psp.getSourceItemMetadata() == null ? null : new String(psp.getSourceItemMetadata(), StandardCharsets.UTF_8))
            .setImmutableExpired(psp.getRetainUntilDate()).setBlockSize(psp.getBlockSize());
      if (sp.getMetadata() != null) {
         // Expiration takes precedence. A set expiry date means PROTECT_UNTIL. Without one, only
         // KEEP_FOREVER is carried over, and any other stored policy leaves the savepoint's policy
         // unset.
         NutanixMetadata metadata = SerializationUtils.getSharedGsonInstance().fromJson(sp.getMetadata(), NutanixMetadata.class);
         if (metadata.getExpired() != null) {
            sp.setExpirationDate(metadata.getExpired());
            sp.setProtectedPolicy(Savepoint.PROTECTED_POLICY.PROTECT_UNTIL);
         } else if (PluginConstants.SAVEPOINT_PROTECTED_POLICY.KEEP_FOREVER.equals(metadata.getProtectedPolicy())) {
            sp.setProtectedPolicy(DtoHelperService.convertTo(Savepoint.PROTECTED_POLICY.class, metadata.getProtectedPolicy()));
         }
         sp.setUseJobRetention(metadata.getUseJobRetention());
         sp.setCopyDate(metadata.getCopied());
         sp.setScheduleName(metadata.getJobScheduleName());

         // check if SP is pending migrate target
         if (isMigratingPendingSavepoint(metadata.getMigratedByFederatedRepositoryUuid(), storageVid)) {
            sp.setCheckState(Savepoint.CHECK_STATE.MIGRATE_PENDING);
         }
      }
      // Disks and NICs may be absent in the plugin savepoint; the lists then stay empty. NICs get
      // no network vid.
      if(psp.getVirtualDisks() != null) {
         for(PboDisk pboDisk : psp.getVirtualDisks()) {
            Disk disk = new Disk().setIdentifier(pboDisk.getIdentifier()).setCapacityInKb(pboDisk.getCapacityKb()).setStorageVid(storageVid)
                  .setName(pboDisk.getName()).setSavepoint(sp);
            disks.add(disk);
         }
      }
      if(psp.getVirtualNics() != null) {
         for(PboNic pboNic : psp.getVirtualNics()) {
            Nic nic = new Nic().setIdentifier(pboNic.getIdentifier()).setName(pboNic.getName()).setNetworkVid(null).setSavepoint(sp);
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
         // A null or empty candidate list returns an empty result without inspecting the target.
         if (candidates == null || candidates.size() == 0) return Collections.emptyList();

         if (targetObject instanceof BackupObject) {
            return removeBackupObjectSavepoints((BackupObject)targetObject, candidates, removeAction);
         }
         // Non-backup-object targets fail here, and this, like any other failure in the block,
         // reaches the caller wrapped in SavepointProcessingIntegrationException.
         throw new FeatureNotSupportedException("unknown target for savepoint removal");
      } catch (Throwable t) {
         throw new SavepointProcessingIntegrationException(t);
      }
   }

   @Override
   public GetMetadataInfoResponse getMetadataInfo(String metadataString, BackupObject.SOURCE_TYPE sourceType) {
      // Only job name, job uuid and the migrating repository uuid are read from the metadata; the
      // third response value is always false.
      NutanixMetadata md = SerializationUtils.getSharedGsonInstance().fromJson(metadataString, NutanixMetadata.class);
      return new GetMetadataInfoResponse(md.getJobName(), md.getJobUuid(), false, md.getMigratedByFederatedRepositoryUuid());
   }

   @Override
   public byte[] editSavepointInfoMetadata(EditSavepointMetadataRequest request, BackupObject.SOURCE_TYPE sourceType) {
      String metadataString;
      // An empty original metadata string counts as missing, so the savepoint's stored metadata is
      // used; the request must then carry a savepoint.
      if (!StringUtils.isEmpty(request.getOriginalSavepointMetadata())) {
         metadataString = request.getOriginalSavepointMetadata();
      } else {
         metadataString = request.getSavepoint().getMetadata();
      }

      NutanixMetadata nutanixMetadata;
      if (metadataString == null) {
         nutanixMetadata = new NutanixMetadata();
      } else {
         nutanixMetadata = SerializationUtils.getSharedGsonInstance().fromJson(metadataString, NutanixMetadata.class);
      }

      // only overwrite the fields the request provides
      if (request.getJobUuid() != null) {
         // Null request fields keep the stored values, so a caller can change one field without
         // resending the rest.
         nutanixMetadata.setJobUuid(request.getJobUuid());
      }
      if(request.getJobName() != null) {
         nutanixMetadata.setJobName(request.getJobName());
      }
      if(request.getJobScheduleName() != null) {
         nutanixMetadata.setJobScheduleName(request.getJobScheduleName());
      }
      if (request.getCopied() != null) {
         nutanixMetadata.setCopied(request.getCopied());
      }
      if (request.getUseJobRetention() != null) {
         nutanixMetadata.setUseJobRetention(request.getUseJobRetention());
      }
      if (request.getMigratedByFederatedRepositoryUuid() != null) {
         nutanixMetadata.setMigratedByFederatedRepositoryUuid(request.getMigratedByFederatedRepositoryUuid());
      }
      if (request.getBackupEncryptionInfo() != null) {
         nutanixMetadata.setBackupEncryptionInfo(request.getBackupEncryptionInfo());
      }

      // expiration date and protected status
      nutanixMetadata.setExpired(request.getExpired());
      nutanixMetadata.setProtectedPolicy(DtoHelperService.convertTo(PluginConstants.SAVEPOINT_PROTECTED_POLICY.class, request.getProtectedPolicy()));

      String metadataJson = SerializationUtils.getSharedGsonInstance().toJson(nutanixMetadata);
      return metadataJson.getBytes(StandardCharsets.UTF_8);
   }

   @Override
   public byte[] editSavepointExpiredDateMetadata(EditSavepointMetadataRequest request, CommonConstants.JobType jobType) {
      String metadataString;
      // Same metadata source choice as editSavepointInfoMetadata.
      if (!StringUtils.isEmpty(request.getOriginalSavepointMetadata())) {
         metadataString = request.getOriginalSavepointMetadata();
      } else {
         metadataString = request.getSavepoint().getMetadata();
      }

      NutanixMetadata nutanixMetadata;
      if (metadataString == null) {
         nutanixMetadata = new NutanixMetadata();
      } else {
         nutanixMetadata = SerializationUtils.getSharedGsonInstance().fromJson(metadataString, NutanixMetadata.class);
      }


      // The expiry is extended only when the savepoint already has one and the request gives an
      // extension; the extension is added to the stored date, and every other field is written
      // back unchanged.
      if (nutanixMetadata.getExpired() != null && request.getExtendedExpiredDate() != null) {
         nutanixMetadata.setExpired(nutanixMetadata.getExpired().plus(request.getExtendedExpiredDate()));
      }

      String metadata = SerializationUtils.getSharedGsonInstance().toJson(nutanixMetadata);
      return metadata.getBytes(StandardCharsets.UTF_8);
   }

   @Override
   public byte[] editSavepointBackupEncryptionMetadata(EditSavepointMetadataRequest request, CommonConstants.JobType jobType) {
      String metadataString;
      // Same metadata source choice as editSavepointInfoMetadata.
      if (!StringUtils.isEmpty(request.getOriginalSavepointMetadata())) {
         metadataString = request.getOriginalSavepointMetadata();
      } else {
         metadataString = request.getSavepoint().getMetadata();
      }

      NutanixMetadata nutanixMetadata;
      if (metadataString == null) {
         nutanixMetadata = new NutanixMetadata();
      } else {
         nutanixMetadata = SerializationUtils.getSharedGsonInstance().fromJson(metadataString, NutanixMetadata.class);
      }

      // Only the encryption info may change here; a null value keeps the stored one.
      if (request.getBackupEncryptionInfo() != null) {
         nutanixMetadata.setBackupEncryptionInfo(request.getBackupEncryptionInfo());
      }

      String metadata = SerializationUtils.getSharedGsonInstance().toJson(nutanixMetadata);
      return metadata.getBytes(StandardCharsets.UTF_8);
   }

   @Override
   public List<String> getChildBackupObjectUuidsFromPluginSavepoint(AbstractPluginSavepoint savepoint) {
      return null;
   }

   @Override
   public String getSavepointColumnName(String itemVid) {
      // The same column name is returned for every item vid.
      return "nutanixVmSavepointId";
   }

   @Override
   public String getStatisticsFromJson(AbstractPluginSavepoint savepoint) {
      return null;
   }

}
