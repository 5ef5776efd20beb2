/*
 * Converts Proxmox plugin savepoints, read from a repository backup object or a tape cartridge,
 * into core Savepoint objects with their disks and NICs, filling retention, copy and migration
 * details from the JSON metadata stored with each savepoint. It also routes savepoint removal to
 * either backup-object removal or VM snapshot removal, and rewrites that metadata JSON for edit
 * requests. The edit methods share one pattern: pick the source JSON, parse it with the shared
 * Gson instance or start from an empty ProxmoxMetadata, change selected fields, and return the
 * result as UTF-8 JSON bytes.
 */
package com.company.product.hypervisors.proxmox.savepoint.core;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.features.repository.model.PboDisk;
import com.company.product.api.plugin.features.repository.model.PboNic;
import com.company.product.api.plugin.plugins.proxmox.job.backup.ProxmoxMetadata;
import com.company.product.api.plugin.plugins.proxmox.repository.model.ProxmoxPluginSavepoint;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.discovery.core.services.snapshot.SnapshotService;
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
public class ProxmoxSavepointProcessingIntegration extends AbstractSavepointProcessingIntegration {

	/**
	 * Logs a warning when a savepoint's hardware version falls back to 0 during wrapping.
	 */
	@Autowired
	@Qualifier("AlerterBackup")
	private Alerter alerter;
	/**
	 * Removes savepoints when the removal target is a discovered VirtualMachine rather than a
	 * backup object.
	 */
	@Autowired
	private SnapshotService snapshotService;


	@Override
	public Savepoint wrapSavepoint(BackupObject bo, AbstractPluginSavepoint psp) {
		// The storage VID comes from the backup object's repository, so every wrapped disk points
		// at that repository.
		return wrapSavepoint(psp, InventoryTypeService.toVid(bo.getRepository()));
	}

	@Override
	public void updateSavepoint(Savepoint sp, AbstractPluginSavepoint psp) {
	}

	@Override
	public Savepoint wrapTapeSavepoint(TapeCartridge cartridge, AbstractPluginSavepoint psp) {
		// Same conversion as for repository savepoints, but each disk's storage VID names the tape
		// cartridge instead.
		return this.wrapSavepoint(psp, InventoryTypeService.toVid(cartridge));
	}

	/**
	 * Any savepoint that is not a ProxmoxPluginSavepoint is rejected with
	 * FeatureNotSupportedException before anything is built. The disk and NIC lists are handed to
	 * the savepoint first and filled at the end, and each Disk and Nic keeps a back-reference to
	 * the returned savepoint.
	 */
	private Savepoint wrapSavepoint(AbstractPluginSavepoint psp, String storageVid) {
		if (!(psp instanceof ProxmoxPluginSavepoint)) {
			throw new FeatureNotSupportedException();
		}

		List<Disk> disks = new ArrayList<>(5);
		List<Nic> nics = new ArrayList<>(5);
		ProxmoxPluginSavepoint proxmoxPsp = (ProxmoxPluginSavepoint) psp;
		// the hardware version is not parsed, so it always falls back to 0 with a warning
		Long hwVersion = null;

		if (hwVersion == null) {
			alerter.l7warn("services.bo.sp.invalid.version", new Object[]{String.valueOf(proxmoxPsp.getHwVersion())});
			hwVersion = 0L;
		}

		// Check and removal states start as NEUTRAL; the metadata block below may raise the check
		// state to MIGRATE_PENDING. Memory is divided by 1048576 with integer division, so
		// 4294967296 becomes 4096 and any remainder is dropped.
		Savepoint sp = new Savepoint()
				.setUuid(psp.getUuid())
				.setPreviousUuid(psp.getPreviousSavepointUuid())
				.setInternalSavepointIdentifier(psp.getInternalSavepointIdentifier())
				.setHwUuid(proxmoxPsp.getHwUuid())
				.setHwVersion(hwVersion)
				.setType(DtoHelperService.convertTo(Savepoint.TYPE.class, psp.getType()))
				.setConsumed(psp.getConsumedSize())
				.setName(psp.getName())
				.setCoreCount(proxmoxPsp.getCoreCount())
				.setMemorySize(proxmoxPsp.getMemorySize() / (1024 * 1024))
				.setCheckState(Savepoint.CHECK_STATE.NEUTRAL)
				.setRemovalState(Savepoint.REMOVAL_STATE.NEUTRAL)
				.setChecked(null)
				.setCreated(psp.getCreated())
				.setVirtualDisks(disks)
				.setVirtualNics(nics)
				.setMetadata(psp.getSourceItemMetadata() == null ? null : new String(psp.getSourceItemMetadata(), StandardCharsets.UTF_8))
				.setImmutableExpired(psp.getRetainUntilDate())
				.setBlockSize(psp.getBlockSize());
		// Metadata is present only when the plugin savepoint carried source-item bytes, decoded as
		// UTF-8 above; it is parsed as ProxmoxMetadata JSON.
		if (sp.getMetadata() != null) {
			ProxmoxMetadata metadata = SerializationUtils.getSharedGsonInstance().fromJson(sp.getMetadata(), ProxmoxMetadata.class);
			// A stored expiry date both sets the expiration and switches the protection policy to
			// PROTECT_UNTIL; without one, the policy is left unset by this method.
			if (metadata.getExpired() != null) {
				sp.setExpirationDate(metadata.getExpired());
				sp.setProtectedPolicy(Savepoint.PROTECTED_POLICY.PROTECT_UNTIL);
			}
			sp.setUseJobRetention(metadata.getUseJobRetention());
			sp.setCopyDate(metadata.getCopied());
			sp.setScheduleName(metadata.getJobScheduleName());
			// The inherited check receives the federated repository UUID that migrated this
			// savepoint, together with the VID of the storage being read.
			if (isMigratingPendingSavepoint(metadata.getMigratedByFederatedRepositoryUuid(), storageVid)) {
				sp.setCheckState(Savepoint.CHECK_STATE.MIGRATE_PENDING);
			}
		}

		// A null disk list leaves the savepoint with an empty disk list rather than null.
		if (psp.getVirtualDisks() != null) {
			for (PboDisk pboDisk : psp.getVirtualDisks()) {
				Disk disk = new Disk()
						.setIdentifier(pboDisk.getIdentifier())
						.setCapacityInKb(pboDisk.getCapacityKb())
						.setName(pboDisk.getName())
						.setSavepoint(sp);
				disk.setStorageVid(storageVid);
				disks.add(disk);
			}
		}

		if (psp.getVirtualNics() != null) {
			for (PboNic pboNic : psp.getVirtualNics()) {
				// Network VIDs are always null, so wrapped NICs are not linked to any inventory
				// network.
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
			// Null or empty candidate lists return an empty list before the target type is
			// checked, so even an unsupported target does not fail in that case.
			if (candidates == null || candidates.size() == 0) {
				return Collections.emptyList();
			}

			if (targetObject instanceof BackupObject) {
				return this.removeBackupObjectSavepoints((BackupObject) targetObject, candidates, removeAction);
			} else if (targetObject instanceof VirtualMachine) {
				return this.snapshotService.remove((VirtualMachine) targetObject, candidates);
			} else {
				throw new FeatureNotSupportedException("unknown target for savepoint removal");
			}
		} catch (Throwable t) {
			// Every failure, including the unsupported-target exception above, reaches callers as
			// SavepointProcessingIntegrationException.
			throw new SavepointProcessingIntegrationException(t);
		}
	}

	@Override
	public GetMetadataInfoResponse getMetadataInfo(String metadataString, BackupObject.SOURCE_TYPE sourceType) {
		// The source type is ignored; the string is always parsed as Proxmox metadata.
		ProxmoxMetadata md = SerializationUtils.getSharedGsonInstance().fromJson(metadataString, ProxmoxMetadata.class);
		return new GetMetadataInfoResponse(md.getJobName(), md.getJobUuid(), md.isVmTemplate(), md.getMigratedByFederatedRepositoryUuid());
	}

	@Override
	public byte[] editSavepointInfoMetadata(EditSavepointMetadataRequest request, BackupObject.SOURCE_TYPE sourceType) {
		String metadataString;
		// A non-empty original metadata string from the request takes priority over the metadata
		// already on the savepoint.
		if (!StringUtils.isEmpty(request.getOriginalSavepointMetadata())) {
			metadataString = request.getOriginalSavepointMetadata();
		} else {
			metadataString = request.getSavepoint().getMetadata();
		}

		ProxmoxMetadata proxmoxMetadata;
		// With no metadata from either source, the edit starts from an empty ProxmoxMetadata.
		if (metadataString == null) {
			proxmoxMetadata = new ProxmoxMetadata();
		} else {
			proxmoxMetadata = SerializationUtils.getSharedGsonInstance().fromJson(metadataString, ProxmoxMetadata.class);
		}

		if (request.getJobUuid() != null) {
			proxmoxMetadata.setJobUuid(request.getJobUuid());
		}
		if (request.getJobName() != null) {
			proxmoxMetadata.setJobName(request.getJobName());
		}
		if (request.getJobScheduleName() != null) {
			proxmoxMetadata.setJobScheduleName(request.getJobScheduleName());
		}
		if (request.getCopied() != null) {
			proxmoxMetadata.setCopied(request.getCopied());
		}
		if (request.getUseJobRetention() != null) {
			proxmoxMetadata.setUseJobRetention(request.getUseJobRetention());
		}
		if (request.getMigratedByFederatedRepositoryUuid() != null) {
			proxmoxMetadata.setMigratedByFederatedRepositoryUuid(request.getMigratedByFederatedRepositoryUuid());
		}
		if (request.getBackupEncryptionInfo() != null) {
			proxmoxMetadata.setBackupEncryptionInfo(request.getBackupEncryptionInfo());
		}
		// These two are copied even when null, so a request without an expiry or policy clears the
		// stored ones.
		proxmoxMetadata.setExpired(request.getExpired());
		proxmoxMetadata.setProtectedPolicy(DtoHelperService.convertTo(PluginConstants.SAVEPOINT_PROTECTED_POLICY.class, request.getProtectedPolicy()));

		String metadataJson = SerializationUtils.getSharedGsonInstance().toJson(proxmoxMetadata);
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

		ProxmoxMetadata proxmoxMetadata;
		if (metadataString == null) {
			proxmoxMetadata = new ProxmoxMetadata();
		} else {
			proxmoxMetadata = SerializationUtils.getSharedGsonInstance().fromJson(metadataString, ProxmoxMetadata.class);
		}

		// The extension is added only when the metadata already holds an expiry; a savepoint with
		// no expiry is re-serialized unchanged.
		if (proxmoxMetadata.getExpired() != null && request.getExtendedExpiredDate() != null) {
			proxmoxMetadata.setExpired(proxmoxMetadata.getExpired().plus(request.getExtendedExpiredDate()));
		}

		String metadata = SerializationUtils.getSharedGsonInstance().toJson(proxmoxMetadata);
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

		ProxmoxMetadata proxmoxMetadata;
		if (metadataString == null) {
			proxmoxMetadata = new ProxmoxMetadata();
		} else {
			proxmoxMetadata = SerializationUtils.getSharedGsonInstance().fromJson(metadataString, ProxmoxMetadata.class);
		}

		if (request.getBackupEncryptionInfo() != null) {
			proxmoxMetadata.setBackupEncryptionInfo(request.getBackupEncryptionInfo());
		}

		String metadata = SerializationUtils.getSharedGsonInstance().toJson(proxmoxMetadata);
		return metadata.getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public List<String> getChildBackupObjectUuidsFromPluginSavepoint(AbstractPluginSavepoint savepoint) {
		// Callers receive null here, not an empty list.
		return null;
	}

	@Override
	public String getSavepointColumnName(String itemVid) {
		// Column names are not supported for Proxmox items; any call throws
		// FeatureNotSupportedException.
		throw new FeatureNotSupportedException();
	}

	@Override
	public String getStatisticsFromJson(AbstractPluginSavepoint savepoint) {
		// No statistics are extracted; callers receive null.
		return null;
	}
}
