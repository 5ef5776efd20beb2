/*
 * Refreshes the backup repository behind a recovery session and fails the session early if that
 * repository can't be used. run resolves the repository, switching to the savepoint's actual
 * repository when the repository is federated. checkAttached then rejects a detached repository,
 * and a silent synchronous discovery follows. Each failure path records an event with setLastEvent
 * on the RecoveryInfo before throwing BareMetalRecoveryServiceException, so the caller can read
 * from the session what went wrong.
 */
package com.company.product.hypervisors.physical.bmr.core.operations;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.physical.bmr.core.events.BmrEventError1;
import com.company.product.hypervisors.physical.bmr.core.events.BmrEventError5;
import com.company.product.hypervisors.physical.bmr.core.events.BmrEventError8;
import com.company.product.hypervisors.physical.bmr.core.model.RecoveryInfo;
import com.company.product.hypervisors.physical.bmr.core.services.exception.BareMetalRecoveryServiceException;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.DiscoverBackupRepositoryRequest;
import com.company.product.services.backup.core.event.BackupRepositoryUpdateFailedAlarm;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.discovery.REPOSITORY_RESULT;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class RefreshResourcesOperation {

	@Autowired
	private BackupService backupService;

	@Autowired
	private BackupObjectService backupObjectService;

	@Autowired
	private GenericResolver gr;

	@Autowired
	private EventRenderingService eventRenderingService;

	@Autowired
	@Qualifier("AlerterJobs")
	private Alerter alerter;

	public void run(RecoveryInfo recoveryInfo)
		throws BackupServiceException, BackupObjectServiceException, BareMetalRecoveryServiceException {

		BackupObject backupObject =
			(BackupObject) InventoryUtils.getExisting(gr, recoveryInfo.getBackupObjectVid());

		BackupRepository backupRepository = gr.reattach(backupObject.getRepository());

		// For a federated repository, the repository named by the savepoint's actual repository id
		// is refreshed instead, so the savepoint vid must resolve here.
		if (backupRepository.isFederatedRepository()) {
			Savepoint savepoint = (Savepoint) InventoryUtils.get(gr, recoveryInfo.getSavepointVid());
			backupRepository =
				gr.get(BackupRepository.class, savepoint.getActualRepositoryId());
		}

		alerter.l7info("physical.bmr.refresh.repository", recoveryInfo.getSessionUuid(), backupRepository.getName());

		// The boolean result is ignored; only the exception it may throw matters.
		checkAttached(EventConstants.ACTIVITY.RECOVER_BACKUP, backupObject, backupRepository, recoveryInfo);

		try {

			backupService.discover(DiscoverBackupRepositoryRequest.buildSilentSyncRefresh(backupRepository));

		} catch (Exception e) {

			// The transporter-unavailable case is recognised only by the message ending with that
			// enum constant's name. Any other exception, including other BackupServiceException
			// messages, becomes a repository update failed alarm.
			if (e instanceof BackupServiceException && e.getMessage()
				.endsWith(REPOSITORY_RESULT.TRANSPORTER_UNAVAILABLE.name())) {

				// The event reports the first transporter returned for the backup object and the
				// savepoint.
				TransporterHost sTransporterHost = (TransporterHost) backupObjectService
					.getTransporters(backupObject, recoveryInfo.getSavepointVid())
					.toArray()[0];

				recoveryInfo.setLastEvent(new BmrEventError1(
						backupRepository,
						sTransporterHost,
						backupObject,
						describe(
							EventConstants.ACTIVITY.RECOVER_BACKUP,
							CommonConstants.HvType.PHYSICAL,
							InventoryTypeService.toVid(backupObject)
						)
					)
				);

			} else {
				recoveryInfo.setLastEvent(new BackupRepositoryUpdateFailedAlarm(backupRepository, e));
			}

			// Both paths wrap the exception the same way, so the original failure stays as the
			// cause.
			throw new BareMetalRecoveryServiceException(e);
		}
	}

	/**
	 * Returns true whenever it returns at all; a detached repository leads to an exception
	 * instead.
	 */
	private boolean checkAttached(
		EventConstants.ACTIVITY activity,
		Identifiable sourceItem,
		BackupRepository repository,
		RecoveryInfo recoveryInfo) throws BareMetalRecoveryServiceException {

		// no check when auto powered-off
		if (repository.getTransporterHost() != null
			&& repository.getTransporterHost().getStateInfo().getWasAutoPoweredOff()) {
			return true;
		}

		if (!repository.getStateInfo().getAttached()) {

			// A detach done by the user records BmrEventError8; any other detach records
			// BmrEventError5 with the stored detach reason.
			if (repository.getStateInfo().isDetachedByUser()) {
				recoveryInfo.setLastEvent(new BmrEventError8(
					sourceItem,
					repository,
					describe(activity, CommonConstants.HvType.PHYSICAL, InventoryTypeService.toVid(sourceItem))
				));
			} else {
				recoveryInfo.setLastEvent(new BmrEventError5(
						sourceItem,
						repository,
						describe(activity, CommonConstants.HvType.PHYSICAL, InventoryTypeService.toVid(sourceItem)),
						repository.getStateInfo().getDetachReason()
					)
				);
			}

			// The exception message is the description of whichever event was just set.
			throw new BareMetalRecoveryServiceException(recoveryInfo.getLastEvent().getDescription());
		}

		return true;
	}

	/**
	 * Delegates to the event rendering service. Every event built in this class passes PHYSICAL as
	 * the hypervisor type.
	 */
	protected JobTypeDescriptor describe(EventConstants.ACTIVITY activity, CommonConstants.HvType hvType,
		String sourceVid) {
		return eventRenderingService.describe(activity, hvType, sourceVid);
	}
}
