/*
 * Refreshes one S3-compatible discovery item by rediscovering its regions and buckets and
 * reconciling them with the stored inventory. run takes an exclusive lock and calls doRefresh.
 * doRefresh reattaches the item, rejects it if another item shares its endpoint and access key,
 * and discovers. Inside a single gr.write it either saves everything (new item) or compares with
 * stored data, saves updates and inserts, marks vanished buckets NOT_FOUND, runs ICT on all jobs
 * and deletes the filtered removal list. Failures are mapped by root cause to a specific alarm or
 * an attached alert, and the item is set INACCESSIBLE.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.operations;

import com.company.product.api.hypervisors.s3compatible.inventory.S3CompatibleInvalidEndpointException;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.aws.discovery.core.util.AwsUtils;
import com.company.product.hypervisors.s3compatible.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.s3compatible.discovery.core.event.S3CompatibleCredentialsIncorrectAlarm;
import com.company.product.hypervisors.s3compatible.discovery.core.event.S3CompatibleDiscoveryItemUpdateStartedEvent;
import com.company.product.hypervisors.s3compatible.discovery.core.event.S3CompatibleDuplicateAccountAlarm;
import com.company.product.hypervisors.s3compatible.discovery.core.event.S3CompatibleInternetConnectionAlarm;
import com.company.product.hypervisors.s3compatible.discovery.core.event.S3CompatibleInvalidEndpointAlarm;
import com.company.product.hypervisors.s3compatible.discovery.core.event.S3CompatibleInvalidRegionAlarm;
import com.company.product.hypervisors.s3compatible.discovery.core.exception.S3CompatibleBucketServiceException;
import com.company.product.hypervisors.s3compatible.discovery.core.exception.S3CompatibleDiscoveryServiceException;
import com.company.product.hypervisors.s3compatible.discovery.core.exception.S3CompatibleDuplicateAccountException;
import com.company.product.hypervisors.s3compatible.discovery.core.exception.S3CompatibleExpiredCertificateException;
import com.company.product.hypervisors.s3compatible.discovery.core.exception.S3CompatibleInvalidRegionException;
import com.company.product.hypervisors.s3compatible.discovery.core.exception.S3CompatibleRegionServiceException;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleBucket;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleDiscoveryItem;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleRegion;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleStateInfo;
import com.company.product.hypervisors.s3compatible.discovery.core.services.S3CompatibleBucketService;
import com.company.product.hypervisors.s3compatible.discovery.core.services.S3CompatibleDiscoveryItemService;
import com.company.product.hypervisors.s3compatible.discovery.core.services.S3CompatibleRegionService;
import com.company.product.hypervisors.s3compatible.discovery.core.util.S3CompatibleComparedContext;
import com.company.product.hypervisors.s3compatible.discovery.core.util.S3CompatibleDiscoveryContext;
import com.company.product.hypervisors.s3compatible.discovery.core.util.S3CompatibleDiscoveryUtils;
import com.company.product.hypervisors.s3compatible.discovery.core.util.S3CompatibleUtils;
import com.company.product.services.backup.core.event.EventError343;
import com.company.product.services.core.event.EventError63;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.dto.DiscoveryItemEventInfo;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdatedEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.call.RunIctOnAllJobsRequest;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.settings.core.GlobalSettingsService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.serialization.SerializationUtils;

import java.security.cert.CertificateException;
import java.text.MessageFormat;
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
 * Spring singleton; refresh state lives in locals and the item passed in, not in fields, so one
 * instance serves all requests.
 */
@Component
public class RefreshS3CompatibleDiscoveryItemOperation extends AbstractS3CompatibleDiscoveryOperation {

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    @Autowired
    private S3CompatibleDiscoveryItemService s3CompatibleDiscoveryItemService;

    @Autowired
    private S3CompatibleRegionService s3CompatibleRegionService;

    @Autowired
    private S3CompatibleBucketService s3CompatibleBucketService;

    @Autowired
    private IctService ictService;

    /**
     * Receives the removal map in deleteData; the same map is logged before and after this call
     * and then deleted from, so whatever the call leaves in it is what gets removed.
     */
    @Autowired
    @Qualifier("S3CompatibleFilterRemoveListOperation")
    private FilterRemoveListOperation filterRemoveListOperation;

    /**
     * Used only by handleFailure, to clear the contents of an item whose first refresh (pending
     * create) failed.
     */
    @Autowired
    private RemoveS3CompatibleDiscoveryItemOperation removeS3CompatibleDiscoveryItemOperation;

    /**
     * Entry point: locks the item for the whole refresh and releases the lock in finally.
     * doRefresh reports its own failures and does not rethrow them, so this handler mainly sees
     * failures to take the lock.
     */
    public void run(RefreshDiscoveryItemRequest request) throws S3CompatibleDiscoveryServiceException {
        LockResult lock = null;
        S3CompatibleDiscoveryItem di = request.getDiscoveryItem();
        // Both flags are read from the request's item before locking; they only choose the alert
        // title if the refresh fails here.
        boolean hasChanges = di.getStateInfo().getChangeStatus().hasChanges();
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
        try {
            lock = lockExclusively(di,
                    LockOwner.create(Lang.get("s3compatible.services.discovery.item.lock.discovery")),
                    LockingConstants.LOCK_REASON.REFRESH);
            doRefresh(di, request.getPreferredErrorTarget());
        } catch (Throwable t) {
            // A lock failure with skip-on-lock-fail set returns quietly with no alert and no state
            // change; the finally block still runs, calling unlock with a null lock.
            if (lock == null && t instanceof LockServiceException && request.isSkipOnLockFail()) {
                return;
            }
            try {
                // Generic error event built from the caught failure; it is the payload for either
                // target below.
                AbstractEvent alarm = new EventError63(di, getDiTypeName(), Utils.getDescription(t), getLearnMoreLinkForError63());
                if (request.getPreferredErrorTarget().isAlarm()) {
                    alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
                } else {
                    // Title priority: a pending create gives the "cannot add" title, otherwise
                    // pending changes give "cannot edit", otherwise "cannot refresh".
                    String title = Lang.get(isNew ? "s3compatible.event.di.cannot.add.title" :
                            hasChanges ? "s3compatible.event.di.cannot.edit.title" :
                                    "s3compatible.event.di.cannot.refresh.title");
                    hypervisorDiscoveryService.attachAlert(di, new Alert(0L, title, alarm.getDescription()));
                }
            } catch (Exception e) {
                alerter.error(e);
            }
            // The item is marked INACCESSIBLE only if the lock was taken; when locking itself
            // failed, its state is left unchanged.
            if (lock != null) {
                try {
                    s3CompatibleDiscoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE, false);
                } catch (Exception e) {
                    alerter.error(e);
                }
            }
            throw new S3CompatibleDiscoveryServiceException(t);
        } finally {
            // Runs on every path, including the early skip return, so the lock is never left held.
            lockService.unlock(lock);
        }
    }

    /**
     * Does the locked work; every failure is caught here, reported through handleFailure and
     * followed by setting the item INACCESSIBLE, so callers never see an exception from it.
     */
    private void doRefresh(S3CompatibleDiscoveryItem di, AbstractRequest.ERROR_TARGET preferredErrorTarget) {
        // One start time serves as the discovery timestamp and as the base for the duration in the
        // completion event.
        DateTime startTime = DatetimeUtils.getCurrentDatetime();

        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
        try {
            // The item is reassigned to the reattached instance so all later service calls use it.
            di = gr.reattach(di);
            // A null event means "starting": handleEvent logs and emits the start event and
            // returns it for the final progress update.
            Event event = handleEvent(startTime, di, isNew, null);
            s3CompatibleDiscoveryItemService.setStatus(di, S3CompatibleStateInfo.STATUS.UPDATING);

            alerter.l7info(Options.prefixedBy(new Identifiable[]{di}),
                    "s3compatible.services.discovery.verify.existed.di",
                    di.getName(),
                    di.getAccessKey(),
                    di.getId());
            // Throws S3CompatibleDuplicateAccountException if any other stored item has the same
            // endpoint and access key; handleFailure turns that into the duplicate-account alarm.
            verifyExistedDiscoveryItem(di, s3CompatibleDiscoveryItemService.getByEndpointAndAccessKey(di.getEndpoint(), di.getAccessKey()));

            List<String> discoveryRegions = s3CompatibleDiscoveryItemService.getRegions(di);
            S3CompatibleDiscoveryContext newContext = S3CompatibleDiscoveryUtils.discover(di, discoveryRegions, hypervisorDiscoveryService, startTime, alerter);

            // Copy of the reassigned variable so the lambda can capture it.
            S3CompatibleDiscoveryItem finalDi = di;
            // Saving the item, the inventory changes, ICT and deletions all run in one gr.write
            // block.
            gr.write(() -> {
                gr.save(finalDi);
                // A new item has no stored regions or buckets to compare with, so everything
                // discovered is saved and nothing is deleted.
                if (isNew) {
                    saveData(newContext);
                } else {
                    // Stored regions and buckets form the "before" side; compare splits the
                    // difference into update, insert and delete contexts.
                    S3CompatibleDiscoveryContext initialContext = createInitialContext(finalDi);
                    S3CompatibleComparedContext comparedModel = S3CompatibleDiscoveryUtils.compare(newContext, initialContext);
                    handleContext(comparedModel);

                    // An item left inaccessible by an earlier failure is set back to OK as soon as
                    // the new data is stored.
                    if (!finalDi.isAccessible()) {
                        s3CompatibleDiscoveryItemService.setState(finalDi, Stateful.STATE.OK, true);
                    }

                    // ICT failures are only logged, so deletion below still runs and the refresh
                    // still succeeds.
                    try {
                        ictService.runIctOnAllJobs(RunIctOnAllJobsRequest.sync(IctService.REASON.AFTER_HYPERVISOR_DISCOVERY,
                                CommonConstants.HvType.S3_COMPATIBLE));
                    } catch (Throwable t) {
                        alerter.error(t);
                    }

                    // Deletion runs after ICT; handleContext has already marked the same buckets
                    // NOT_FOUND.
                    deleteData(finalDi, comparedModel);
                }
            });
            // setState returns the updated item, which the completion event then uses.
            di = s3CompatibleDiscoveryItemService.setState(di, Stateful.STATE.OK, false);
            // Passing the start event makes handleEvent emit the completion event; for example, a
            // start at 10:00:00 and end at 10:00:42 reports 42 seconds.
            handleEvent(startTime, di, isNew, event);
            alerter.updateProgressAndDescription(event, 100, null);
        } catch (Throwable t) {
            try {
                // Failure reporting and the state change are wrapped separately so one failing
                // does not skip the other.
                handleFailure(di, preferredErrorTarget, t);
            } catch (Throwable t2) {
                alerter.error(t2);
            }
            try {
                s3CompatibleDiscoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE, false);
            } catch (Throwable t3) {
                alerter.error(t3);
            }
        }
    }

    /**
     * Regions are saved first, then any bucket's region that still has no id, then the buckets, so
     * each bucket is saved after its region has been saved.
     */
    private void saveData(S3CompatibleDiscoveryContext context) {
        gr.save(context.getRegions());
        for (S3CompatibleBucket bucket : context.getBuckets()) {
            if (bucket.getRegion().getId() == null) {
                gr.save(bucket.getRegion());
            }
        }
        gr.save(context.getBuckets());
    }

    /**
     * Vanished buckets are only marked NOT_FOUND and saved here; regions in the context are not
     * touched.
     */
    private void markNotFound(S3CompatibleDiscoveryContext context) {
        for (S3CompatibleBucket bucket : context.getBuckets()) {
            bucket.setCondition(Hierarchical.CONDITION.NOT_FOUND);
        }
        gr.save(context.getBuckets());
    }

    /**
     * Every failure is logged and swallowed, so a failed removal does not fail the surrounding
     * write or the refresh.
     */
    private void deleteData(S3CompatibleDiscoveryItem di, S3CompatibleComparedContext context) {
        try {
            S3CompatibleDiscoveryContext deleteContext = context.getDeleteContext();
            // Maps each inventory type to the ids of that type that are candidates for removal.
            Map<HasTypeId, Set<Long>> plannedForRemoval = deleteContext.toMap();
            if (!plannedForRemoval.isEmpty())
                alerter.l7info(Options.prefixedBy(new Identifiable[]{di}), "s3compatible.services.discovery.removal.dump1", new SerializationUtils.PrettyPrintingMap(plannedForRemoval).toString());

            filterRemoveListOperation.run(plannedForRemoval);
            if (!plannedForRemoval.isEmpty())
                alerter.l7info(Options.prefixedBy(new Identifiable[]{di}), "s3compatible.services.discovery.removal.dump2", new SerializationUtils.PrettyPrintingMap(plannedForRemoval).toString());

            // Each type with a non-empty id set is resolved to its entity class and removed by id;
            // null or empty sets are skipped.
            for (Map.Entry<HasTypeId, Set<Long>> entry : plannedForRemoval.entrySet()) {
                Set<Long> list = entry.getValue();
                if (list != null && !list.isEmpty()) {
                    alerter.info(Options.prefixedBy(new Identifiable[]{di}), MessageFormat.format("Removing {0}. ID={1}", InventoryTypeService.getTypeInfo(entry.getKey()).getClazz(), entry.getValue()));
                    gr.remove(InventoryTypeService.getTypeInfo(entry.getKey()).getClazz(), entry.getValue());
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Builds the stored "before" state in new lists, so later changes to the context do not alter
     * the lists the services returned.
     */
    private S3CompatibleDiscoveryContext createInitialContext(S3CompatibleDiscoveryItem di) throws S3CompatibleRegionServiceException, S3CompatibleBucketServiceException {
        List<S3CompatibleRegion> oldRegions = new ArrayList<>(s3CompatibleRegionService.get(di));
        List<S3CompatibleBucket> oldBuckets = new ArrayList<>(s3CompatibleBucketService.getByDiscoveryItem(di));

        return new S3CompatibleDiscoveryContext()
                .setRegions(oldRegions)
                .setBuckets(oldBuckets);
    }

    /**
     * Classifies the root cause of a refresh failure into a specific alarm and reports it to the
     * preferred target.
     */
    private void handleFailure(S3CompatibleDiscoveryItem di, AbstractRequest.ERROR_TARGET preferredErrorTarget, Throwable originalException) {
        alerter.l7info(Options.prefixedBy(new Identifiable[]{di}),
                "s3compatible.services.discovery.handle.exception.starting",
                di.getName(),
                di.getAccessKey(),
                di.getId()
        );

        // Flags are read from the item as it stands after the failed refresh and choose the same
        // titles as in run.
        boolean hasChanges = di.getStateInfo().getChangeStatus().hasChanges();
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();

        Throwable rootCause = Utils.getRootCause(originalException);

        // In debug mode the root cause is logged in full as well as turned into an alarm.
        if (GlobalSettingsService.isDebugMode()) {
            alerter.error(rootCause);
        }
        // If reattaching fails, the error is logged and reporting continues with the unattached
        // item.
        try {
            di = gr.reattach(di);
        } catch (Throwable e) {
            alerter.error(e);
        }
        AbstractEvent alarm;
        // Checks run in order and the first match wins; for example, an
        // S3CompatibleExpiredCertificateException gives EventError343 even though a
        // CertificateException root cause maps to the invalid-endpoint alarm further down.
        if (rootCause instanceof S3CompatibleDuplicateAccountException) {
            alarm = new S3CompatibleDuplicateAccountAlarm(di);
        } else if (rootCause instanceof S3CompatibleExpiredCertificateException) {
            alarm = new EventError343(di);
        } else if (S3CompatibleUtils.isInvalidEndpointException(rootCause) || rootCause instanceof S3CompatibleInvalidEndpointException || rootCause instanceof CertificateException) {
            alarm = new S3CompatibleInvalidEndpointAlarm(di);
        } else if (rootCause instanceof S3CompatibleInvalidRegionException) {
            alarm = new S3CompatibleInvalidRegionAlarm(di);
        } else if (AwsUtils.isNotAuthorizedException(rootCause) || S3CompatibleUtils.isInsufficientPermissionsS3Exception(rootCause) || AwsUtils.isInsufficientPermissionsException(rootCause)) {
            alarm = new S3CompatibleCredentialsIncorrectAlarm(di);
        } else if (Utils.isConnectionException(rootCause)) {
            alarm = new S3CompatibleInternetConnectionAlarm(di);
        } else {
            // Anything not matched above falls back to the generic error event built from the root
            // cause.
            alarm = new EventError63(di, getDiTypeName(), Utils.getDescription(rootCause), getLearnMoreLinkForError63());
        }

        try {
            if (preferredErrorTarget.isAlarm()) {
                alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
            } else {
                hypervisorDiscoveryService.attachAlert(di, new Alert(0L, Lang.get(
                        isNew ? "s3compatible.event.di.cannot.add.title" :
                                hasChanges ? "s3compatible.event.di.cannot.edit.title" :
                                        "s3compatible.event.di.cannot.refresh.title"),
                        alarm.getDescription()));
            }
            // For an item still pending creation, its contents are removed after the failure is
            // reported.
            if (isNew) {
                removeS3CompatibleDiscoveryItemOperation.removeDiscoveryItemContents(di);
            }
        } catch (Exception e) {
            alerter.error(e);
        }

    }

    /**
     * Updated and inserted items are saved, while deleted buckets are only marked; actual removal
     * waits for deleteData, which runs after ICT.
     */
    private void handleContext(S3CompatibleComparedContext comparedModel) {
        saveData(comparedModel.getUpdateContext());
        saveData(comparedModel.getInsertContext());
        markNotFound(comparedModel.getDeleteContext());
    }

    /**
     * Called twice per refresh: with null it logs and emits the start event and returns it; with
     * the start event it emits the updated event with the elapsed seconds and returns the same
     * event.
     */
    private Event handleEvent(DateTime startTime, S3CompatibleDiscoveryItem di, boolean isNew, Event event) {
        if (event == null) {
            String accountName = di.getName();
            alerter.l7info(Options.prefixedBy(new Identifiable[]{di}), "s3compatible.services.discovery.starting",
                    accountName,
                    di.getAccessKey(),
                    di.getEndpoint(),
                    di.getId());
            event = alerter.eventInfo(EventConstants.SOURCE.DISCOVERY, new S3CompatibleDiscoveryItemUpdateStartedEvent(accountName));
        } else {
            DateTime endTime = DatetimeUtils.getCurrentDatetime();
            DiscoveryItemEventInfo discoveryItemEventInfo = new DiscoveryItemEventInfo();
            discoveryItemEventInfo.setItemType(Lang.get("name.s3_compatible.di"))
                    .setName(di.getName())
                    .setTitle(Lang.get("name.s3_compatible"));

            alerter.eventInfo(EventConstants.SOURCE.DISCOVERY, new DiscoveryItemUpdatedEvent(discoveryItemEventInfo, Seconds.secondsBetween(startTime, endTime).getSeconds(), di, isNew));
        }
        return event;
    }

    /**
     * Any candidate whose id differs from the item's own id is a duplicate and causes a throw
     * naming it; the item's own record is ignored, and an empty list passes.
     */
    private void verifyExistedDiscoveryItem(S3CompatibleDiscoveryItem di, List<S3CompatibleDiscoveryItem> sameKeyItemList) throws S3CompatibleDuplicateAccountException {
        for (S3CompatibleDiscoveryItem candidate : sameKeyItemList) {
            if (!candidate.getId().equals(di.getId())) {
                throw new S3CompatibleDuplicateAccountException(candidate);
            }
        }
    }

    private static String getDiTypeName() {
        return Lang.get("name.s3_compatible.di");
    }

    private static String getLearnMoreLinkForError63() {
        return Lang.get("notification.error63.text.s3_compatible.learn.more");
    }
}
