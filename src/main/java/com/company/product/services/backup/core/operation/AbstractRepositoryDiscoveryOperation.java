/*
 * Helpers shared by repository operations that run a discovery. They decide how to react to
 * certain discovery results, refresh and re-power the transporter host, build volume mount and
 * delete requests from the repository's transporter deployment data, and update federated
 * repository state. handleSpecialRepositoryResponse may unregister the current operation and hand
 * control to a maintenance run, or try to mount EBS volumes through constructMountRequest; its
 * boolean tells the caller whether to retry discovery. Both request builders fill their request
 * inside a gr.read callback against the reattached repository. Several helpers report failures to
 * the alerter instead of throwing.
 */
package com.company.product.services.backup.core.operation;

import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.transporter.core.model.AwsDeploymentInfo;
import com.company.product.hypervisors.aws.util.AwsEc2Cloud;
import com.company.product.services.backup.core.call.ResumeMaintenanceRequest;
import com.company.product.services.backup.core.call.StartMaintenanceRequest;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.discovery.REPOSITORY_RESULT;
import com.company.product.services.backup.discovery.call.RepositoryCallResponse;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.volume.VolumeManagerService;
import com.company.product.services.backup.volume.call.DeleteRepositoryVolumesRequest;
import com.company.product.services.backup.volume.call.MountRequest;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.operation.model.Operation;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * commonly used by operations requiring repository discovery
 */
public abstract class AbstractRepositoryDiscoveryOperation extends AbstractRepositoryOperation {

	@Autowired
	protected VolumeManagerService volumeManagerService;

	@Autowired
	private RunRepositoryMaintenanceOperation runRepositoryMaintenanceOperation;

	/**
	 * handle certain what-appear-to-be-normal-at-first-sight results
	 * 
	 * @return whether to let the op retry the discovery (true) or not (false)
	 * @throws BackupServiceException
	 */
	protected boolean handleSpecialRepositoryResponse(
			BackupRepository br,
			RepositoryCallResponse resp,
			Operation op,
			boolean allowConsistencyCheck,
			AbstractRequest.INITIATOR initiator) throws BackupServiceException {
		// The state, maintenance and type checks below read from the reattached instance, not from
		// the argument the caller passed.
		br = gr.reattach(br);
		// This check comes first, so a repository with a metadata backup is reverted and retried
		// even if maintenance is also in progress.
		if (resp.isOneOf(REPOSITORY_RESULT.METADATA_BACKUP_EXISTS)) {
			revertRepositoryMetadata(br);
			return true;
		}
		// Maintenance starts on either of two triggers: discovery reports maintenance in progress,
		// or the caller allows a consistency check and the repository is marked inconsistent with
		// self-heal desired.
		if (resp.isOneOf(REPOSITORY_RESULT.MAINTENANCE_IN_PROGRESS) || (allowConsistencyCheck && !br.getStateInfo().getConsistent() && br.getMaintenanceInfo().getSelfHealDesired())) {
			// need to unregister immediately since we're starting another op
			operationService.unregister(op);
			// For example, a MAINTENANCE_IN_PROGRESS result yields a ResumeMaintenanceRequest, and
			// the inconsistency trigger yields a plain StartMaintenanceRequest.
			StartMaintenanceRequest maintenanceRequest = resp.isOneOf(REPOSITORY_RESULT.MAINTENANCE_IN_PROGRESS) ? new ResumeMaintenanceRequest() : new StartMaintenanceRequest();
			// The run is limited to self-healing: backup verification and space reclaim are both
			// switched off.
			maintenanceRequest
							.setBr(br)
							.setSelfHealing(true)
							.setVerifyBackups(false)
							.setSpaceReclaim(false)
							.setInterruptSpaceReclaim(false)
							.setInitiator(initiator);
			// True is returned after the maintenance run, so the caller retries discovery.
			runRepositoryMaintenanceOperation.run(maintenanceRequest);
			return true;
		}
		// A missing path only leads to a mount attempt for repositories whose desired type is
		// Amazon EBS.
		if (resp.isOneOf(REPOSITORY_RESULT.PATH_NOT_EXIST) && br.getTypeDesired() == BackupRepository.TYPE.AMAZON_EBS) {
			try {
				MountRequest mountRequest = constructMountRequest(br);
				// The mount result becomes the retry decision: a successful mount means discovery
				// should be tried again.
				return volumeManagerService.tryToMount(mountRequest);
			} catch (Exception e) {
				// A failure while building the request or mounting is reported, and the method
				// falls through to return false.
				alerter.error(e);
			}
		}
		return false;
	}

	/**
	 * Refreshes the repository's transporter host, then powers it on if it had been powered off
	 * automatically; any Throwable is reported, not thrown.
	 */
	protected void refreshTransporterInfo(BackupRepository br, AbstractRequest.INITIATOR initiator) {
		try {
			TransporterHost th = br.getTransporterHostDesired();
			transporterService.refreshTransporterInfo(th);
			// The auto-power-off flag is read from the host reattached after the refresh call.
			th = gr.reattach(th);
			// power the transporter on again if it was powered off automatically
			if (th.getStateInfo().getWasAutoPoweredOff()) {
				transporterService.powerOnTransporter(th);
			}
		} catch (Throwable t) {
			alerter.error(t);
		}
	}

	/**
	 * Assumes the desired transporter host has AWS deployment info with an EC2 instance; the
	 * request is filled by the gr.read lambda and returned once the call completes.
	 */
	protected DeleteRepositoryVolumesRequest constructDeleteVolumesRequest(BackupRepository repository) throws Exception {
		DeleteRepositoryVolumesRequest request = new DeleteRepositoryVolumesRequest();
		gr.read(() -> {
			BackupRepository br = gr.reattach(repository);
			TransporterHost th = br.getTransporterHostDesired();
			Region region = th.getAwsDeploymentInfo().getEc2Instance().getRegion();
			AwsDiscoveryItem di = region.getDiscoveryItem();
			// The cloud client is built from the instance region's discovery item and region uuid.
			AwsEc2Cloud cloud = new AwsEc2Cloud(di, region.getUuid(), alerter, brandingResolver, volatileObjectService);
			AwsDeploymentInfo deploymentInfo = th.getAwsDeploymentInfo();
			request
							.setOsPath(br.getPathDesired())
							.setHost(th.getHost())
							.setInstance(deploymentInfo.getEc2Instance())
							.setKeyMaterial(deploymentInfo.getKeyMaterial())
							.setEncrypted(br.getEncryption())
							.setCloud(cloud)
							.setUserName(deploymentInfo.getUserName())
							.setSshPort(deploymentInfo.getSshPort())
							.setRepositoryName(br.getNameDesired());
		});
		return request;
	}

	/**
	 * Fills only the SSH and encryption fields; unlike the delete request, it has no path,
	 * instance or cloud.
	 */
	protected MountRequest constructMountRequest(BackupRepository repository) throws Exception {
		MountRequest request = new MountRequest();
		gr.read(() -> {
			BackupRepository br = gr.reattach(repository);
			TransporterHost th = br.getTransporterHostDesired();
			AwsDeploymentInfo deploymentInfo = th.getAwsDeploymentInfo();
			request
							.setHost(th.getHost())
							.setKeyMaterial(deploymentInfo.getKeyMaterial())
							.setEncrypted(br.getEncryption())
							.setUserName(deploymentInfo.getUserName())
							.setSshPort(deploymentInfo.getSshPort());
		});
		return request;
	}

	/**
	 * Does nothing for repositories that are neither federated nor federation members; errors are
	 * reported, not thrown.
	 */
	protected void updateFederatedRepositoryState(BackupRepository repository) {
		try {
			if (!repository.isFederatedRepository() && !repository.isFederatedRepositoryMember()) {
				return;
			}
			if (repository.isFederatedRepository()) {
				repositoryService.updateFederatedRepositoryState(repository);
			} else {
				// A member repository updates its parent, which is looked up by the federated
				// repository id.
				repositoryService.updateFederatedRepositoryState(gr.get(BackupRepository.class, repository.getFederatedRepositoryId()));
			}
		} catch (Throwable t) {
			alerter.error(t);
		}
	}

}
