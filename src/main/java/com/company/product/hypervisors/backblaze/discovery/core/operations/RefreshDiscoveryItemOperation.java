/*
 * Runs one discovery pass for a single Backblaze discovery item: it locks the item, reattaches it,
 * marks it UPDATING, rejects it if another item has the same access key, discovers its buckets and
 * stores the result. A new item (create pending) simply has its discovered buckets saved; an
 * existing one is compared with the buckets already stored, updated and inserted buckets are
 * saved, missing ones are first marked NOT_FOUND and then deleted after filtering, and ICT is run
 * on all jobs. A start event and an end event bracket the pass and carry progress and duration. On
 * failure the root cause is mapped to a specific alarm or to an alert attached to the item, the
 * item is set INACCESSIBLE and a new item's contents are removed.
 */
package com.company.product.hypervisors.backblaze.discovery.core.operations;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.aws.discovery.core.util.AwsUtils;
import com.company.product.hypervisors.backblaze.discovery.core.BackblazeDiscoveryService;
import com.company.product.hypervisors.backblaze.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.backblaze.discovery.core.event.BackblazeCredentialsIncorrectAlarm;
import com.company.product.hypervisors.backblaze.discovery.core.event.BackblazeIncorrectTimestampAlarm;
import com.company.product.hypervisors.backblaze.discovery.core.event.BackblazeInsufficientPermissionsAlarm;
import com.company.product.hypervisors.backblaze.discovery.core.event.BackblazeInternetConnectionAlarm;
import com.company.product.hypervisors.backblaze.discovery.core.exception.BackblazeBucketServiceException;
import com.company.product.hypervisors.backblaze.discovery.core.exception.BackblazeDiscoveryServiceException;
import com.company.product.hypervisors.backblaze.discovery.core.exception.BackblazeDuplicateAccountException;
import com.company.product.hypervisors.backblaze.discovery.core.exception.BackblazeExpiredCertificateException;
import com.company.product.hypervisors.backblaze.discovery.core.exception.BackblazeInsufficientPermissionsException;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeBucket;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeDiscoveryItem;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeStateInfo;
import com.company.product.hypervisors.backblaze.discovery.core.services.BackblazeDiscoveryItemService;
import com.company.product.hypervisors.backblaze.discovery.core.util.BackblazeComparedContext;
import com.company.product.hypervisors.backblaze.discovery.core.util.BackblazeDiscoveryContext;
import com.company.product.hypervisors.backblaze.discovery.core.util.BackblazeDiscoveryUtils;
import com.company.product.hypervisors.backblaze.discovery.core.util.BackblazeUtils;
import com.company.product.services.backup.core.event.EventError343;
import com.company.product.services.core.event.EventError63;
import com.company.product.services.core.event.EventError64;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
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
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.serialization.SerializationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * <p> Operation for discovery item refresh call of one single Discovery Item </p>
 * <p> Used for both "initial discover" and "incremental (delta) discovery" scenarios </p>
 */
@Component("BackblazeRefreshDiscoveryItemOperation")
public class RefreshDiscoveryItemOperation extends AbstractBackblazeDiscoveryOperation {
    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    @Autowired
    private BackblazeDiscoveryService backblazeDiscoveryService;

    @Autowired
    private BackblazeDiscoveryItemService backblazeDiscoveryItemService;

    @Autowired
    private IctService ictService;

    @Autowired
    @Qualifier("BackblazeFilterRemoveListOperation")
    private FilterRemoveListOperation filterRemoveListOperation;

    @Autowired
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;

    /**
     * <p> Refreshes one single Discovery Item </p>
     * <p> The entry Discovery Item is assumed to be detached; it is reattached before the refresh </p>
     * 
     * @throws BackblazeDiscoveryServiceException
     */
    public void run(RefreshDiscoveryItemRequest request) throws BackblazeDiscoveryServiceException {

        // Stays null until lockExclusively succeeds, which lets the catch tell a lock failure from
        // a later one; finally passes it to unlock even when still null.
        LockResult lock = null;
        BackblazeDiscoveryItem di = request.getDiscoveryItem();
        // Read from the item as passed in, before doRefresh reattaches it, so the alert title
        // reflects the state the request was made in.
        boolean hasChanges = di.getStateInfo().getChangeStatus().hasChanges(); // edit, rollback, refresh
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending(); // create

        try {
            lock = lockExclusively(di, LockOwner.create(Lang.get("backblaze.services.discovery.item.lock.discovery")), LockingConstants.LOCK_REASON.REFRESH);
            
            // doRefresh catches its own failures and reports them, except one from its closing
            // handleAlerter call, so the catch below mostly handles lock failures.
            doRefresh(di, request.getPreferredErrorTarget()); // may be long running on huge amount of discovered items
        }
        catch (Throwable t) {
            // if failed on lock and we are allowed to skip in such situation - return quietly
            if (lock == null && (t instanceof LockServiceException) && request.isSkipOnLockFail()) {
                // Only a failed lock combined with skipOnLockFail is silent; any other failure, or
                // a lock failure without the flag, is reported and rethrown.
                return;
            }

            // don't bother with inner exceptions here - just log them
            try {
                // A generic error event is used here because the failure is not classified as in
                // handleFailure.
                AbstractEvent alarm = new EventError63(di, getDiTypeName(), Utils.getDescription(t)); //NOSONAR
                if (request.getPreferredErrorTarget().isAlarm()) // raising an alert by default
                    alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
                else {
                    // Create pending wins over other changes: a new item gets the add title even
                    // if hasChanges is also true, an edited one gets the edit title, and an
                    // unchanged one the refresh title.
                    String title = Lang.get(
                        isNew 
                            ? "backblaze.event.di.cannot.add.title"
                            : hasChanges 
                                ? "backblaze.event.di.cannot.edit.title"
                                : "backblaze.event.di.cannot.refresh.title"
                    );
                    // With a non-alarm target the failure is shown as an alert on the item itself
                    // instead of a discovery alarm.
                    hypervisorDiscoveryService.attachAlert(di, new Alert(0L, title, alarm.getDescription()));
                }
            }
            catch (Exception e) { // NOSONAR
                alerter.error(e);
            }

		    // The state is changed only when this call owns the lock; after a lock failure the
		    // item belongs to another operation and is left untouched.
		    if (lock != null) { // If already locked for Discovery, modify DI state 
    		    try {
                    backblazeDiscoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE, false);
    		    }
    		    catch (Exception e) { // NOSONAR
                    alerter.error(e);
    		    }
    		}
            // Rethrown after reporting; the bulk refresh catches it and only logs it.
            throw new BackblazeDiscoveryServiceException(t);
        }
        finally {
            lockService.unlock(lock);
        }
    }

    private void doRefresh(BackblazeDiscoveryItem di, AbstractRequest.ERROR_TARGET preferredErrorTarget) {
        // Used both as the discovery start time and as the base for the duration in the end event.
        DateTime startTime = DatetimeUtils.getCurrentDatetime();
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
        // Captured before reattach so the duplicate check uses the key the item had when the
        // refresh started.
        String accessKey = di.getAccessKey(); // cache the key for later retrieval (may be different if changed later)

        try {
            // Later changes must apply to the persistent copy, so the item is reattached before
            // anything is written.
            di = gr.reattach(di);

            // The start event is kept for progress updates at the end; the later call with this
            // event produces the end event.
            Event event = handleAlerter(startTime, di, isNew, null, false);

            backblazeDiscoveryItemService.setStatus(di, BackblazeStateInfo.STATUS.UPDATING);

            // verify discoveryItem
            verifyExistedDiscoveryItem(di, backblazeDiscoveryItemService.getByAccessKey(accessKey));

            // Discovery runs before and outside the gr.write block, so remote calls finish before
            // any stored data is changed.
            BackblazeDiscoveryContext newContext = BackblazeDiscoveryUtils.discover(di, hypervisorDiscoveryService, startTime, alerter);

            // A local copy is needed because the lambda can only capture an effectively final
            // variable.
            final BackblazeDiscoveryItem finalDi = di;
            // All storing for one pass happens in this single write so it finishes as one unit.
            gr.write(() -> {
				// application of these results is a single gr.write - if we go out from the write context - all will be finished
				gr.save(finalDi); // saving discovery item to store all alert info
				// newly created DI - nothing stored yet
				if (isNew) {
					// save created data by context
					saveData(newContext);
				} else {
				    // create context from current DB data (updating case)
					BackblazeDiscoveryContext initialContext = createInitialContext(finalDi);
						
					// compare discovered and DB data
					BackblazeComparedContext comparedModel = BackblazeDiscoveryUtils.compare(newContext, initialContext);		
					
					// update, insert, delete data by context 
					handleContext(comparedModel);
					
					// Resets the state to OK only when the item was inaccessible or has critical
					// changes; the normal OK state is set after the write.
					if (!finalDi.isAccessible() || finalDi.areCriticalChanges())  // DI was inaccessible or has critical changes
						backblazeDiscoveryItemService.setState(finalDi, Stateful.STATE.OK, true);
					
					try {
						// An ICT failure is only logged so that deleteData below still runs inside
						// the same write.
						ictService.runIctOnAllJobs(
								RunIctOnAllJobsRequest
									.sync(IctService.REASON.AFTER_HYPERVISOR_DISCOVERY, CommonConstants.HvType.BACKBLAZE)
						);
					} 
					catch (Throwable t) {
						alerter.error(t);
					}
					
					// Deletion comes last, after handleContext has already saved the NOT_FOUND
					// marks for the same buckets.
					deleteData(finalDi, comparedModel);
				}
			});
            
            // a safe operation outside of the discovery transaction
			di = backblazeDiscoveryItemService.setState(di, Stateful.STATE.OK, false);
            // Passing the start event with isRefreshFailed false emits DiscoveryItemUpdatedEvent
            // with the elapsed seconds.
            handleAlerter(startTime, di, isNew, event, false);
            // Completes the start event's progress at 100 percent.
            alerter.updateProgressAndDescription(event, 100, null); // all done
        }
        catch (Throwable t) {
		    // A null event with isRefreshFailed true still takes the end branch and emits
		    // DiscoveryItemUpdateFailedEvent.
		    handleAlerter(startTime, di, isNew, null, true);
           
		    // handle DI state - separate transaction
		    try {
			    // Each failure step has its own try so that a failed report does not prevent
			    // setting the item INACCESSIBLE.
			    handleFailure(di, preferredErrorTarget, t);
		    }
		    catch (Throwable inner) {
		        alerter.error(inner); // NOSONAR
			}
		    
		    try {
		        backblazeDiscoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE, false);
		    }
		    catch (Throwable inner) {
                alerter.error(inner); // NOSONAR
            }
        }
    }
    
    private void saveData(BackblazeDiscoveryContext context) {
		// Saves every bucket of the context in one call; an empty context saves nothing.
		gr.save(context.getBuckets());
    }
        
    private void markNotFound(BackblazeDiscoveryContext context) {
        for (BackblazeBucket bucket : context.getBuckets()) {
            // Buckets missing from the new discovery are kept with NOT_FOUND so they stay visible
            // until deleteData removes them.
            bucket.setCondition(Hierarchical.CONDITION.NOT_FOUND); // mark for visibility in UI
        }
    	gr.save(context.getBuckets());
    }

    private void deleteData(BackblazeDiscoveryItem di, BackblazeComparedContext context) {
        try {
            BackblazeDiscoveryContext deleteContext = context.getDeleteContext();
            // Maps each inventory type to the ids planned for removal; the filter below may shrink
            // it.
            Map<HasTypeId, Set<Long>> plannedForRemoval = deleteContext.toMap();
            if (!plannedForRemoval.isEmpty()) {
                // Dumped both before and after filtering so the logs show what the filter kept
                // out.
                alerter.l7info(Options.prefixedBy(di), "backblaze.services.discovery.removal.dump1", new SerializationUtils.PrettyPrintingMap(plannedForRemoval).toString());
            }

            // filter the removal list
            filterRemoveListOperation.run(plannedForRemoval);

            if (!plannedForRemoval.isEmpty()) {
                alerter.l7info(Options.prefixedBy(di), "backblaze.services.discovery.removal.dump2", new SerializationUtils.PrettyPrintingMap(plannedForRemoval).toString());
            }

            for (Map.Entry<HasTypeId, Set<Long>> entry : plannedForRemoval.entrySet()) {
                Set<Long> list = entry.getValue();
                // Null or empty id sets are skipped so gr.remove is only called with ids to
                // delete.
                if (list != null && !list.isEmpty())
                    gr.remove(InventoryTypeService.getTypeInfo(entry.getKey()).getClazz(), entry.getValue());
            }
        }
        catch (Throwable t) {
            // Only logged, so a failed deletion leaves the NOT_FOUND buckets in place and does not
            // abort the write.
            alerter.error(t);
        }
    }

    private BackblazeDiscoveryContext createInitialContext(BackblazeDiscoveryItem di) throws BackblazeBucketServiceException {
        // Copied into a new list so the context does not share the collection returned by the
        // service.
        List<BackblazeBucket> oldBuckets = new ArrayList<>(backblazeDiscoveryService.getByDiscovery(di));
        return new BackblazeDiscoveryContext().setBuckets(oldBuckets);
    }

    /**
     * Reads the change flags before reattaching, so they describe the item as it was passed into
     * doRefresh.
     */
    private void handleFailure(BackblazeDiscoveryItem di, AbstractRequest.ERROR_TARGET preferredErrorTarget, Throwable t) {
        boolean hasChanges = di.getStateInfo().getChangeStatus().hasChanges(); // edit, rollback, refresh
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending(); // create

    	// Classification uses the root cause, so a wrapped exception still maps to its specific
    	// alarm.
    	Throwable rootCause = Utils.getRootCause(t);
        // Context may be broken in case of exception 
        try {
            // The persistence context may be broken after the failure; a reattach failure is only
            // logged and the item as passed is used.
            di = gr.reattach(di);
        }
        catch (Throwable tt) {
            alerter.error(tt);
        }

        AbstractEvent alarm;
        // Checks run from the most specific cause to the generic EventError63, so the first match
        // wins; e.g. a duplicate account yields EventError64 naming the existing item.
        if (rootCause instanceof BackblazeDuplicateAccountException) {
            alarm = new EventError64(di, getDiTypeName(), (((BackblazeDuplicateAccountException) rootCause).getExistingDi()));
		} else if (rootCause instanceof BackblazeExpiredCertificateException) {
			alarm = new EventError343(di);
		} else if (rootCause instanceof BackblazeInsufficientPermissionsException) {
            alarm = new BackblazeInsufficientPermissionsAlarm(di);
        } else if (AwsUtils.isNotAuthorizedException(rootCause) || BackblazeUtils.isNotAuthorizedException(rootCause)) {
            alarm = new BackblazeCredentialsIncorrectAlarm(di);
        } else if (AwsUtils.isInsufficientPermissionsException(rootCause)) {
            alarm = new BackblazeInsufficientPermissionsAlarm(di);
        } else if (AwsUtils.isIncorrectTimestampException(rootCause)) {
            alarm = new BackblazeIncorrectTimestampAlarm(di);
        } else if (Utils.isConnectionException(rootCause)) {
            alarm = new BackblazeInternetConnectionAlarm(di);
        } else {
            alarm = new EventError63(di, getDiTypeName(), Utils.getDescription(rootCause)); //NOSONAR
        }

        // The alarm or alert is raised first, and a new item's contents are removed afterwards in
        // the same try.
        try {
            if (preferredErrorTarget.isAlarm()) // raising an alert by default
                alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
            else {
                hypervisorDiscoveryService.attachAlert(
                    di,
                    new Alert(
                        0L,
                        Lang.get(
                            isNew 
                                ? "backblaze.event.di.cannot.add.title"
                                : hasChanges
                                    ? "backblaze.event.di.cannot.edit.title"
                                    : "backblaze.event.di.cannot.refresh.title"
                        ),
                        alarm.getDescription()
                    )
                );
            }

            // remove the contents of a newly created DI
            if (isNew)
                removeDiscoveryItemOperation.removeDiscoveryItemContents(di);
        }
        catch (Exception e) { // NOSONAR
            // Any failure in reporting or content removal is only logged so the caller can still
            // set the item INACCESSIBLE.
            alerter.error(e);
        }
    }

    /**
     * Updated and inserted buckets are saved, while deleted ones are only marked NOT_FOUND; actual
     * removal happens in deleteData.
     */
    private void handleContext(BackblazeComparedContext comparedModel) {
        saveData(comparedModel.getUpdateContext());
        saveData(comparedModel.getInsertContext());
        markNotFound(comparedModel.getDeleteContext());
    }
    
	/**
	 * With a null event and no failure, this logs and emits the start event and returns it;
	 * otherwise it emits an end event and returns the event passed in.
	 */
	private Event handleAlerter(DateTime startTime, BackblazeDiscoveryItem di, boolean isNew, Event event, boolean isRefreshFailed) {
		AbstractEvent discoveryItemEvent;
		
		String accountName = di.getName();

		DiscoveryItemEventInfo discoveryItemEventInfo = new DiscoveryItemEventInfo();
		discoveryItemEventInfo	
			.setItemType(Lang.get("name.backblaze.di"))
			.setName(accountName)
			.setTitle(Lang.get("name.backblaze"));
		
		if (event == null && !isRefreshFailed) { // start
			alerter.l7info(
				Options.prefixedBy(di), 
				"backblaze.services.discovery.starting", 
				accountName, 
				di.getAccessKey(),
				di.getId()
			);
			
			discoveryItemEvent = new DiscoveryItemUpdateStartedEvent(discoveryItemEventInfo);
			// The returned event is the handle used for later progress updates.
			event = alerter.eventInfo(EventConstants.SOURCE.DISCOVERY, discoveryItemEvent); // allows progress handling
		} else { // end
		    DateTime endTime = DatetimeUtils.getCurrentDatetime();
	        // The duration is whole seconds between start and now; e.g. 10:00:00 to 10:00:42 gives
	        // 42.
	        discoveryItemEvent = isRefreshFailed ?
	        	new DiscoveryItemUpdateFailedEvent(discoveryItemEventInfo, Seconds.secondsBetween(startTime, endTime).getSeconds(), di, isNew) :
	        	new DiscoveryItemUpdatedEvent(discoveryItemEventInfo, Seconds.secondsBetween(startTime, endTime).getSeconds(), di, isNew);
	        alerter.eventInfo(EventConstants.SOURCE.DISCOVERY, discoveryItemEvent);
		}
		
		return event;
	}
	
	/**
	 * Any item with the same access key but a different id counts as a duplicate; the item itself,
	 * or an empty list, passes.
	 */
	private void verifyExistedDiscoveryItem(BackblazeDiscoveryItem di, List<BackblazeDiscoveryItem> sameKeyItemList) throws BackblazeDuplicateAccountException {
		for (BackblazeDiscoveryItem candidate : sameKeyItemList) {
		    if (!candidate.getId().equals(di.getId()))
             throw new BackblazeDuplicateAccountException(candidate);
		}
	}

	private static String getDiTypeName() {
		// The same localized type name is used for every error event raised in this class.
		return Lang.get("name.backblaze.di");
	}

}
