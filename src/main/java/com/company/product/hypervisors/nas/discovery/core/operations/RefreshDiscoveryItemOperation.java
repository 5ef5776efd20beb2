/*
 * Refreshes a NAS discovery item under an exclusive lock. It checks that the item's share
 * identifies the expected NAS, creates or updates the matching NasFileShare, runs share discovery,
 * marks the item OK and reruns ICT for NAS jobs. Progress and start, finish or failure events are
 * reported along the way. A failure inside the refresh becomes a specific alarm or an alert
 * attached to the item, chosen by the request's preferred error target, and the item is set
 * INACCESSIBLE; a new item also has its contents removed. Failures around the refresh, such as
 * locking, are reported by run and rethrown wrapped.
 */
package com.company.product.hypervisors.nas.discovery.core.operations;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nas.discovery.core.call.DiscoverNasFileShareRequest;
import com.company.product.hypervisors.nas.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.nas.discovery.core.event.EventError304;
import com.company.product.hypervisors.nas.discovery.core.event.EventError305;
import com.company.product.hypervisors.nas.discovery.core.event.EventError306;
import com.company.product.hypervisors.nas.discovery.core.event.EventError307;
import com.company.product.hypervisors.nas.discovery.core.exception.AssignedTransporterInaccessibleException;
import com.company.product.hypervisors.nas.discovery.core.exception.DifferentNasException;
import com.company.product.hypervisors.nas.discovery.core.exception.DuplicateNasException;
import com.company.product.hypervisors.nas.discovery.core.exception.ShareIncorrectCredentialsException;
import com.company.product.hypervisors.nas.discovery.core.exception.ShareInsufficientPermissionsException;
import com.company.product.hypervisors.nas.discovery.core.exception.ShareUnreachableException;
import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.hypervisors.nas.discovery.core.model.NasGroup;
import com.company.product.hypervisors.nas.discovery.core.model.StateInfo;
import com.company.product.hypervisors.nas.discovery.core.parse.NasUniquenessDetector;
import com.company.product.hypervisors.nas.discovery.core.parse.UniquenessAssessmentResult;
import com.company.product.hypervisors.nas.discovery.core.services.NasFileShareService;
import com.company.product.hypervisors.nas.discovery.core.services.exception.NasDiscoveryItemServiceException;
import com.company.product.hypervisors.nas.discovery.core.services.exception.NasDiscoveryServiceException;
import com.company.product.hypervisors.nas.util.NasUtils;
import com.company.product.services.core.event.EventError63;
import com.company.product.services.core.event.EventError64;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.dto.DiscoveryItemEventInfo;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdateFailedEvent;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdateStartedEvent;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdatedEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.call.RunIctOnAllJobsRequest;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Discovers NasDiscoveryItem
 */
@Component("NasRefreshDiscoveryItemOperation")
public class RefreshDiscoveryItemOperation extends AbstractNasDiscoveryOperation {
	@Autowired
	private IctService ictService;

	@Autowired
	private HypervisorDiscoveryService hypervisorDiscoveryService;

	/**
	 * Used to remove the contents of a new item whose first refresh failed.
	 */
	@Autowired
	private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;

	@Autowired
	private NasFileShareService nasFileShareService;

	@Autowired
	@Qualifier("SettingsService")
	protected SettingsService settingsService;

	/**
	 * Reports whether the item matches a known NAS, duplicates another item, or matches nothing.
	 */
	@Autowired
	private NasUniquenessDetector nasUniquenessDetector;

	public void run(RefreshDiscoveryItemRequest request) throws NasDiscoveryServiceException {
		LockResult lock = null;
		NasDiscoveryItem di = request.getDiscoveryItem();
		// Both flags are read from the item as passed in, before locking, and only serve to pick
		// the alert title if run fails.
		boolean hasChanges = di.getStateInfo().getChangeStatus().hasChanges();
		boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();

		try {
			lock = lockExclusively(di,
					LockOwner.create(Lang.get("nas.services.discovery.item.lock.discovery")),
					LockingConstants.LOCK_REASON.REFRESH);

			// Reattaches only once the lock is held.
			di = gr.reattach(di);
			// doRefresh catches failures of its discovery steps itself and does not rethrow them.
			// The catch below therefore mainly sees failures from locking or reattaching.
			doRefresh(di, request.getPreferredErrorTarget());
		} catch (final Throwable t) {
			// When locking failed and the request allows skipping, the refresh is dropped
			// silently, with no alarm, alert or exception.
			if (lock == null && t instanceof LockServiceException && request.isSkipOnLockFail()) {
				return;
			}

			try {
				AbstractEvent alarm = new EventError63(di, getDiTypeName(), Utils.getDescription(t));
				if (request.getPreferredErrorTarget().isAlarm()) {
					alerter.alarmError(
							EventConstants.SOURCE.DISCOVERY,
							alarm
					);
				} else {
					// A pending create gives the add title; otherwise any pending change gives the
					// edit title; otherwise the refresh title is used.
					String title = Lang.get(isNew ? "nas.event.di.cannot.add.title" : (hasChanges ? "nas.event.di.cannot.edit.title" : "nas.event.di.cannot.refresh.title"));
					hypervisorDiscoveryService.attachAlert(di, new Alert(
							0L,
							title,
							alarm.getDescription() // Not the same as alarm.getTitle()
					));
				}
			} catch (final Exception e) {
				// Reporting problems are only logged, so the original failure is still rethrown
				// below.
				alerter.error(e);
			}

			// The state is changed only when this call holds the lock; without the lock, this call
			// never touched the item.
			if (lock != null) {
				try {
					nasDiscoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE, false);
				} catch (final NasDiscoveryItemServiceException e) {
					alerter.error(e);
				}
			}

			throw new NasDiscoveryServiceException(t);
		} finally {
			lockService.unlock(lock);
		}
	}

	private static String getDiTypeName() {
		return Lang.get("name.nas.di");
	}

	private void doRefresh(NasDiscoveryItem di, AbstractRequest.ERROR_TARGET preferredErrorTarget) {
		// Start time for the elapsed seconds carried by the updated and failed events.
		DateTime startDate = DatetimeUtils.getCurrentDatetime();
		boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
		DiscoveryItemEventInfo discoveryItemEventInfo = new DiscoveryItemEventInfo();
		discoveryItemEventInfo
				.setItemType(getDiTypeName())
				.setName(di.getName())
				.setTitle(Lang.get("name.nas"));
		try {
			// Connection type and transporter host must be set. A NullPointerException here is
			// handled by the catch below like any other refresh failure.
			alerter.l7info(Options.prefixedBy(new Identifiable[]{di}), "nas.services.discovery.starting",
					di.getName(), di.getPath(), di.getConnectionType().toString(), di.getTransporterHost().getName());
			Event event = alerter.eventInfo(EventConstants.SOURCE.DISCOVERY, new DiscoveryItemUpdateStartedEvent(discoveryItemEventInfo));
			// The listener is driven to 30 after the uniqueness check and 85 after share
			// discovery; the start event is completed at 100 at the end.
			ProgressListener pl = getProgressListener(event, di);

			// Marks the item UPDATING before the checks; success later sets OK and failure sets
			// INACCESSIBLE.
			nasDiscoveryItemService.setStatus(di, StateInfo.STATUS.UPDATING);

			// Check the uniqueness of the given Nas DI
			checkUniqueness(di, isNew);

			// A duplicate or mismatched NAS throws before this point, so no file share is created
			// or changed in that case.
			pl.report(30);

			NasFileShare nasFileShare = createOrUpdateNasFileShare(di);

			DiscoverNasFileShareRequest discoverNasFileShareRequest = new DiscoverNasFileShareRequest(nasFileShare);
			nasFileShareService.discover(discoverNasFileShareRequest);

			pl.report(85);

			nasDiscoveryItemService.setState(di, Stateful.STATE.OK, false);

			// ICT failures are only logged and do not turn a successful discovery into a failure.
			try {
				ictService.runIctOnAllJobs(RunIctOnAllJobsRequest.sync(IctService.REASON.AFTER_HYPERVISOR_DISCOVERY, CommonConstants.HvType.NAS));
			} catch (Throwable t) {
				alerter.error(t);
			}

			DateTime finishDate = DatetimeUtils.getCurrentDatetime();
			// Seconds.secondsBetween counts whole seconds only, so a refresh of 4.9 seconds is
			// reported as 4.
			alerter.updateProgressAndDescription(event, 100, null);
			alerter.eventInfo(
					EventConstants.SOURCE.DISCOVERY,
					new DiscoveryItemUpdatedEvent(
							discoveryItemEventInfo,
							Seconds.secondsBetween(startDate, finishDate).getSeconds(),
							di,
							isNew
					)
			);
		} catch (Throwable t) {
			// Each later step is wrapped on its own, so a failure while posting the alarm cannot
			// stop the INACCESSIBLE state from being set.
			alerter.error(t);
			alerter.eventInfo(
					EventConstants.SOURCE.DISCOVERY,
					new DiscoveryItemUpdateFailedEvent(
							discoveryItemEventInfo,
							Seconds.secondsBetween(startDate, DatetimeUtils.getCurrentDatetime()).getSeconds(),
							di,
							isNew
					)
			);

			try {
				handleFailure(di, preferredErrorTarget, t);
			} catch (Throwable t1) {
				alerter.error(t1);
			}

			try {
				nasDiscoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE, false);
			} catch (Throwable t1) {
				alerter.error(t1);
			}
		}
	}

	/**
	 * DUPLICATE_FOUND throws with the existing item, which handleFailure turns into EventError64.
	 * NOTHING_FOUND is accepted only for a new item; for an existing item it throws
	 * DifferentNasException. MATCH_FOUND passes, and any other result throws
	 * FeatureNotSupportedException.
	 */
	private void checkUniqueness(NasDiscoveryItem di, boolean isNew) throws Exception {
		// Check the uniqueness of the given Nas DI
		UniquenessAssessmentResult result = nasUniquenessDetector.isNasUnique(di);

		switch (result.getResult()) {
			case DUPLICATE_FOUND:
				throw new DuplicateNasException(result.getExistingDi());
			case NOTHING_FOUND:
				if (!isNew) {
					throw new DifferentNasException();
				}
				break;
			case MATCH_FOUND:
				break;
			default:
				throw new FeatureNotSupportedException();
		}
	}

	private void handleFailure(NasDiscoveryItem di, AbstractRequest.ERROR_TARGET preferredErrorTarget, Throwable originalException) {
		boolean isDuplicate = false;
		boolean isTransporterInaccessible = false;
		boolean isShareUnreachable = false;
		boolean isInvalidShareCredentials = false;
		boolean isShareInsufficientPermissions = false;
		boolean hasChanges = di.getStateInfo().getChangeStatus().hasChanges();
		boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
		NasDiscoveryItem existingDi = null;
		// Classifies by root cause, so an exception wrapped by intermediate layers still maps to
		// its specific event.
		Throwable rootCause = Utils.getRootCause(originalException);

		// The first matching type wins. Any other cause falls through to EventError63, which
		// carries the root cause's description.
		if (rootCause instanceof DuplicateNasException) {
			isDuplicate = true;
			existingDi = ((DuplicateNasException) rootCause).getExistingDi();
		} else if (rootCause instanceof AssignedTransporterInaccessibleException) {
			isTransporterInaccessible = true;
		} else if (rootCause instanceof ShareUnreachableException) {
			isShareUnreachable = true;
		} else if (rootCause instanceof ShareIncorrectCredentialsException) {
			isInvalidShareCredentials = true;
		} else if (rootCause instanceof ShareInsufficientPermissionsException) {
			isShareInsufficientPermissions = true;
		}

		boolean preserveTitle = false;
		AbstractEvent alarm;
		if (isDuplicate) {
			alarm = new EventError64(di, getDiTypeName(), existingDi);
		} else if (isTransporterInaccessible) {
			alarm = new EventError304(di);
		} else if (isShareUnreachable) {
			alarm = new EventError305(di);
		} else if (isInvalidShareCredentials) {
			alarm = new EventError306(di);
		} else if (isShareInsufficientPermissions) {
			alarm = new EventError307(di);
		} else {
			alarm = new EventError63(di, getDiTypeName(), Utils.getDescription(rootCause));
		}

		try {
			if (preferredErrorTarget.isAlarm()) {
				alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
			} else {
				String title = alarm.getTitle();
				// With preserveTitle false, the state-based title replaces the event's own title;
				// the description always comes from the event.
				if (!preserveTitle) {
					title = Lang.get(isNew ? "nas.event.di.cannot.add.title" : (hasChanges ? "nas.event.di.cannot.edit.title" : "nas.event.di.cannot.refresh.title"));
				}
				hypervisorDiscoveryService.attachAlert(di, new Alert(
						0L,
						title,
						alarm.getDescription()
				));
			}

			// When the first refresh of a new item fails, the item's contents are removed.
			if (isNew) {
				removeDiscoveryItemOperation.removeDiscoveryItemContents(di);
			}
		} catch (final Exception e) { // Prevent any fatal errors
			// Errors while reporting or removing are logged and swallowed, so doRefresh still goes
			// on to set the state.
			alerter.error(e);
		}
	}

	/**
	 * Creates or updates the NasFileShare object for the given NasDiscoveryItem
	 *
	 * @return NasFileShare
	 */
	private NasFileShare createOrUpdateNasFileShare(NasDiscoveryItem di) {
		// Looks up the share already linked to the item; a share is created only if none exists.
		NasFileShare nasFileShare = nasFileShareService.getByDi(di);

		if (nasFileShare == null) {
			// A new share starts with capacity 0 and condition INACCESSIBLE. Its type is CIFS only
			// for a CIFS item; every other connection type gives NFS.
			NasGroup group = NasUtils.getNasGroup(di);

			// Creating new File Share
			nasFileShare = new NasFileShare()
					.setConnectionType(di.getConnectionType().equals(NasDiscoveryItem.CONNECTION_TYPE.CIFS) ? NasFileShare.CONNECTION_TYPE.CIFS : NasFileShare.CONNECTION_TYPE.NFS)
					.setNasGroup(group)
					.setDiscoveryItem(di)
					.setCapacity(0L)
					.setAdded(DatetimeUtils.getCurrentDatetime());
			nasFileShare.setCondition(Hierarchical.CONDITION.INACCESSIBLE);
		}

		// Updating the NasFileShare object
		nasFileShare
				.setName(di.getName())
				.setPath(di.getPath());
		// Name and path are copied from the item on every refresh, so edits reach an existing
		// share. The saved instance is returned for the discovery request.
		nasFileShare = gr.save(nasFileShare);

		return nasFileShare;
	}
}
