/*
 * Converts AWS plugin savepoints, from a repository or a tape cartridge, into the core Savepoint
 * model with its disks and network interfaces. It also routes savepoint removal to backup-object
 * handling or to the AMI service, and rewrites the JSON instance metadata stored with a savepoint.
 * The private wrapSavepoint copies plugin fields, parses the metadata JSON with the shared Gson
 * instance to set expiry, protection and migration state, and uses the per-NIC entries in that
 * metadata to fill each NIC's network details. The three edit methods share one pattern: pick the
 * original or current metadata string, parse it or start empty, change fields, and return the JSON
 * as UTF-8 bytes.
 */
package com.company.product.hypervisors.aws.savepoint.core;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.features.repository.model.PboDisk;
import com.company.product.api.plugin.features.repository.model.PboNic;
import com.company.product.api.plugin.plugins.aws.job.backup.Ec2InstanceMetadata;
import com.company.product.api.plugin.plugins.aws.repository.model.AwsPluginSavepoint;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.services.AmiService;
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

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AwsSavepointProcessingIntegration extends AbstractSavepointProcessingIntegration {

	@Autowired
	private AmiService amiService;
	
	@Override
	public Savepoint wrapSavepoint(BackupObject bo, AbstractPluginSavepoint psp) {
		// Backup-object savepoints use the repository's vid as the storage vid, which each disk
		// records and the migration check compares against.
		return wrapSavepoint(psp, InventoryTypeService.toVid(bo.getRepository()));
	}
	
	@Override
	public void updateSavepoint(Savepoint sp, AbstractPluginSavepoint psp) {
	}

	@Override
	public Savepoint wrapTapeSavepoint(TapeCartridge cartridge, AbstractPluginSavepoint psp) {
		// Tape savepoints use the cartridge vid in the same role.
		return wrapSavepoint(psp, InventoryTypeService.toVid(cartridge));		
	}
	
	private Savepoint wrapSavepoint(AbstractPluginSavepoint psp, String storageVid) {
		// Any plugin savepoint that is not an AWS one is rejected with
		// FeatureNotSupportedException.
		if (!(psp instanceof AwsPluginSavepoint))
			throw new FeatureNotSupportedException();
		List<Disk> disks = new ArrayList<>(5);
		List<Nic> nics = new ArrayList<>(5);
		AwsPluginSavepoint awsPsp = (AwsPluginSavepoint)psp;
		// Every wrapped savepoint starts with neutral check and removal states and no checked
		// time. The raw metadata bytes, when present, are decoded as UTF-8 and kept as the
		// savepoint's metadata string.
		Savepoint sp = new Savepoint().
				setVirtualizationType(awsPsp.getVirtualizationType()).
				setInstanceType(awsPsp.getInstanceType()).
				setVpcId(awsPsp.getVpcId()).
				setVpcCidrBlock(awsPsp.getVpcCidrBlock()).
				setSubnetId(awsPsp.getSubnetId()).
				setSubnetCidrBlock(awsPsp.getSubnetCidrBlock()).
				setAvailabilityZoneId(awsPsp.getAvailabilityZoneId()).
				setSecurityGroupIds(awsPsp.getSecurityGroupIds()).
				setUuid(psp.getUuid()).
				setPreviousUuid(psp.getPreviousSavepointUuid()).
				setInternalSavepointIdentifier(psp.getInternalSavepointIdentifier()).
				setType(DtoHelperService.convertTo(Savepoint.TYPE.class, psp.getType())).
				setConsumed(psp.getConsumedSize()).setName(psp.getName()).
				setCheckState(com.company.product.services.savepoint.core.model.Savepoint.CHECK_STATE.NEUTRAL).
				setRemovalState(com.company.product.services.savepoint.core.model.Savepoint.REMOVAL_STATE.NEUTRAL).
				setChecked(null).
				setCreated(psp.getCreated()).
				setVirtualDisks(disks).
				setVirtualNics(nics).
				setMetadata(psp.getSourceItemMetadata() == null ? null : new String(psp.getSourceItemMetadata(), StandardCharsets.UTF_8)).
				setImmutableExpired(psp.getRetainUntilDate()).
				setBlockSize(psp.getBlockSize());
		Ec2InstanceMetadata metadata = null;
		// Savepoints without metadata get no expiration, protection policy, schedule name or copy
		// date, and their NICs get no per-NIC network details.
		if (sp.getMetadata() != null) {
			metadata = SerializationUtils.getSharedGsonInstance().fromJson(sp.getMetadata(), Ec2InstanceMetadata.class);
			// An expiry date wins: it sets the expiration and PROTECT_UNTIL. Without one, only
			// KEEP_FOREVER is carried over, and any other policy leaves the protected policy
			// unset.
			if (metadata.getExpired() != null) {
				sp.setExpirationDate(metadata.getExpired());
				sp.setProtectedPolicy(com.company.product.services.savepoint.core.model.Savepoint.PROTECTED_POLICY.PROTECT_UNTIL);
			} else if (PluginConstants.SAVEPOINT_PROTECTED_POLICY.KEEP_FOREVER.equals(metadata.getProtectedPolicy()))
				sp.setProtectedPolicy(DtoHelperService.convertTo(com.company.product.services.savepoint.core.model.Savepoint.PROTECTED_POLICY.class, metadata.getProtectedPolicy()));
			sp.setUseJobRetention(metadata.getUseJobRetention());
			sp.setCopyDate(metadata.getCopied());
			sp.setScheduleName(metadata.getJobScheduleName());
			// Runs after the neutral check state was set, so MIGRATE_PENDING replaces it;
			// savepoints without metadata never reach this check.
			if (isMigratingPendingSavepoint(metadata.getMigratedByFederatedRepositoryUuid(), storageVid)) 
				sp.setCheckState(Savepoint.CHECK_STATE.MIGRATE_PENDING);
		}
		if (psp.getVirtualDisks() != null) {
			for (PboDisk pboDisk : psp.getVirtualDisks()) {
				Disk disk = new Disk().
						setIdentifier(pboDisk.getIdentifier()).
						setIsRoot(pboDisk.getIsRoot()).
						setCapacityInKb(pboDisk.getCapacityKb()).
						setName(pboDisk.getName()).
						setSavepoint(sp);
				// Each disk records the storage vid passed in, so the same plugin disk gets the
				// repository vid or the cartridge vid depending on the caller.
				disk.setStorageVid(storageVid);
				disks.add(disk);
			}
		}
		if (psp.getVirtualNics() != null) {
			for (PboNic pboNic : psp.getVirtualNics()) {
				// A null or empty identifier falls back to the NIC name, e.g. identifier "" with
				// name "nic0" gives identifier "nic0". The name also serves as the network
				// interface id.
				Nic nic = new Nic().
						setIdentifier(pboNic.getIdentifier() == null || pboNic.getIdentifier().isEmpty() ? pboNic.getName() : pboNic.getIdentifier()).
						setName(pboNic.getName()).
						setNetworkInterfaceId(pboNic.getName()).
						setPrimaryIp(pboNic.getPrivateIp()).
						setNetworkVid(null).
						setSavepoint(sp);
				String availabilityZoneId = null;
				String securityGroupIds = null;
				String subnetId = null;
				String vpcId = null;
				// Network details come from the first NIC metadata entry whose MAC equals this
				// NIC's identifier. With no match, or no metadata, all four stay null.
				if (metadata != null && metadata.getNicMetadataList() != null) {
					for (Ec2InstanceMetadata.NicMetadata nicMetadata : metadata.getNicMetadataList()) {
						if (nicMetadata.getMac().equals(nic.getIdentifier())) {
							vpcId = nicMetadata.getVpcId();
							availabilityZoneId = nicMetadata.getAvailabilityZoneId();
							securityGroupIds = nicMetadata.getSecurityGroupIds();
							subnetId = nicMetadata.getSubnetId(); 
							break;
						}
					}
				}				
				nic.setVpcId(vpcId).
					setSubnetId(subnetId).
					setAvailabilityZoneId(availabilityZoneId).
					setSecurityGroupIds(securityGroupIds);
				nics.add(nic);
			}
		}
		if (nics.isEmpty()) { // no NICs recorded - fall back to a single "classic" network entry
			// The fallback NIC takes zone and security groups from the instance-level metadata,
			// since there is no per-NIC entry to match; subnet, VPC and IP stay null.
			String availabilityZoneId = null;
			String securityGroupIds = null;
			if (metadata != null) {
				availabilityZoneId = metadata.getAvailabilityZoneId();
				securityGroupIds = metadata.getSecurityGroupIds();
			}
			Nic nic = new Nic().
					setIdentifier("classic").
					setName("classic").
					setAvailabilityZoneId(availabilityZoneId).
					setNetworkInterfaceId("classic").
					setPrimaryIp(null).
					setSecurityGroupIds(securityGroupIds).
					setSubnetId(null).
					setVpcId(null).
					setNetworkVid(null).
					setSavepoint(sp);
			nics.add(nic);
		}
		return sp;
	}
	
	@Override
	public SavepointMetadata getSavepointMetadata(Savepoint savepoint) {
		throw new FeatureNotSupportedException("todo");
	}

	/**
	 * Null or empty candidates return an empty list before the target is inspected. Backup objects
	 * go to removeBackupObjectSavepoints with the remove action, and AMIs go to AmiService, which
	 * is not given the action. Any other target, and any failure on either path, ends as
	 * SavepointProcessingIntegrationException.
	 */
	@Override
	public Collection<String> removeSavepoints(Identifiable targetObject, List<Savepoint> candidates, BackupObject.REMOVE_ACTION removeAction) throws SavepointProcessingIntegrationException {
		try {
			if (candidates == null || candidates.size() == 0) 
				return Collections.<String>emptyList();
			if (targetObject instanceof BackupObject)
				return removeBackupObjectSavepoints((BackupObject)targetObject, candidates, removeAction);
			if (targetObject instanceof Ami) {
				Ami ami = (Ami)targetObject;
				return amiService.removeSavepoints(ami, candidates);
			}
			throw new FeatureNotSupportedException("unknown target for savepoint removal");
		} catch (Throwable t) {
			throw new SavepointProcessingIntegrationException(t);
		}
	}

	@Override
	public GetMetadataInfoResponse getMetadataInfo(String metadataString, BackupObject.SOURCE_TYPE sourceType) {
		// Parses the stored metadata JSON and reports its job name, job uuid and migrating
		// repository uuid, with the third argument fixed to false.
		Ec2InstanceMetadata md = SerializationUtils.getSharedGsonInstance().fromJson(metadataString, Ec2InstanceMetadata.class);
		return new GetMetadataInfoResponse(
				md.getJobName(), md.getJobUuid(), false, md.getMigratedByFederatedRepositoryUuid());
	}
	
	@Override
	public byte[] editSavepointInfoMetadata(EditSavepointMetadataRequest request, BackupObject.SOURCE_TYPE sourceType) {
		// The original metadata sent with the request takes precedence when non-empty; otherwise
		// the savepoint's current metadata is edited.
		String metadataString;
		if (!StringUtils.isEmpty(request.getOriginalSavepointMetadata()))
			metadataString = request.getOriginalSavepointMetadata();
		else metadataString = request.getSavepoint().getMetadata();
		Ec2InstanceMetadata ec2InstanceMetadata;
		if (metadataString == null) // metadata can be null - start from empty metadata
			ec2InstanceMetadata = new Ec2InstanceMetadata();
		else ec2InstanceMetadata = SerializationUtils.getSharedGsonInstance().fromJson(metadataString, Ec2InstanceMetadata.class);
		// Job, schedule, copy, retention, migration and encryption fields change only when the
		// request supplies them, so a null value means keep the stored one.
		if (request.getJobUuid() != null)
			ec2InstanceMetadata.setJobUuid(request.getJobUuid());
		if (request.getJobName() != null)
			ec2InstanceMetadata.setJobName(request.getJobName());
		if (request.getJobScheduleName() != null)
			ec2InstanceMetadata.setJobScheduleName(request.getJobScheduleName());
		if (request.getCopied() != null)
			ec2InstanceMetadata.setCopied(request.getCopied());
		if (request.getUseJobRetention() != null)
			ec2InstanceMetadata.setUseJobRetention(request.getUseJobRetention());
		if (request.getMigratedByFederatedRepositoryUuid() != null)
			ec2InstanceMetadata.setMigratedByFederatedRepositoryUuid(request.getMigratedByFederatedRepositoryUuid());
		if (request.getBackupEncryptionInfo() != null)
			ec2InstanceMetadata.setBackupEncryptionInfo(request.getBackupEncryptionInfo());
		// Expiry and protection policy are always overwritten, so a request with no expiry clears
		// an existing one.
		ec2InstanceMetadata.setExpired(request.getExpired());
		ec2InstanceMetadata.setProtectedPolicy(DtoHelperService.convertTo(PluginConstants.SAVEPOINT_PROTECTED_POLICY.class, request.getProtectedPolicy()));
		String metadataJson = SerializationUtils.getSharedGsonInstance().toJson(ec2InstanceMetadata);
		return metadataJson.getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public byte[] editSavepointExpiredDateMetadata(EditSavepointMetadataRequest request, CommonConstants.JobType jobType) {
		String metadataString;
		if (!StringUtils.isEmpty(request.getOriginalSavepointMetadata()))
			metadataString = request.getOriginalSavepointMetadata();
		else metadataString = request.getSavepoint().getMetadata();
		Ec2InstanceMetadata ec2InstanceMetadata;
		if (metadataString == null) // metadata can be null - start from empty metadata
			ec2InstanceMetadata = new Ec2InstanceMetadata();
		else ec2InstanceMetadata = SerializationUtils.getSharedGsonInstance().fromJson(metadataString, Ec2InstanceMetadata.class);
		// Adds the requested extension only to an expiry that already exists. A savepoint with no
		// expiry gets none, a null extension changes nothing, and all other fields are
		// re-serialised unchanged.
		if (ec2InstanceMetadata.getExpired() != null)
			if (request.getExtendedExpiredDate() != null)
				ec2InstanceMetadata.setExpired(ec2InstanceMetadata.getExpired().plus(request.getExtendedExpiredDate()));
		String metadata = SerializationUtils.getSharedGsonInstance().toJson(ec2InstanceMetadata);
		return metadata.getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public byte[] editSavepointBackupEncryptionMetadata(EditSavepointMetadataRequest request, CommonConstants.JobType jobType) {
		String metadataString;
		if (!StringUtils.isEmpty(request.getOriginalSavepointMetadata()))
			metadataString = request.getOriginalSavepointMetadata();
		else metadataString = request.getSavepoint().getMetadata();
		Ec2InstanceMetadata ec2InstanceMetadata;
		if (metadataString == null) // metadata can be null - start from empty metadata
			ec2InstanceMetadata = new Ec2InstanceMetadata();
		else ec2InstanceMetadata = SerializationUtils.getSharedGsonInstance().fromJson(metadataString, Ec2InstanceMetadata.class);
		// Only the backup encryption info changes, and only when the request carries one.
		if (request.getBackupEncryptionInfo() != null)
			ec2InstanceMetadata.setBackupEncryptionInfo(request.getBackupEncryptionInfo());
		String metadata = SerializationUtils.getSharedGsonInstance().toJson(ec2InstanceMetadata);
		return metadata.getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public List<String> getChildBackupObjectUuidsFromPluginSavepoint(AbstractPluginSavepoint savepoint) {
		return null;
	}

	/**
	 * Every item vid maps to the same column name; the argument is not read.
	 */
	@Override
	public String getSavepointColumnName(String itemVid) {
		return "amiId";
	}

	@Override
	public String getStatisticsFromJson(AbstractPluginSavepoint savepoint) {
		return null;
	}
	
}
