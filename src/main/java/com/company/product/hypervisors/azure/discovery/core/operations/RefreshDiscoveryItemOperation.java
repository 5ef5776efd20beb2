/*
 * Refreshes one Azure discovery item by locking it exclusively, rediscovering its blob containers
 * and storing the result. A new item's discovered containers are saved as they are, while an
 * existing item's containers are compared with the stored ones and then updated, inserted or
 * flagged and removed. run owns the lock and the outer error path, and doRefresh does the work
 * inside its own catch, which reports a failed event, raises an alarm through handleFailure and
 * marks the item inaccessible. doRefresh does not rethrow, so run's catch mostly sees lock
 * failures and failures in doRefresh's own failure reporting.
 */
package com.company.product.hypervisors.azure.discovery.core.operations;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.azure.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.azure.discovery.core.event.AzureAccountNonExistentAlarm;
import com.company.product.hypervisors.azure.discovery.core.event.AzureAccountTypeNotSupportedAlarm;
import com.company.product.hypervisors.azure.discovery.core.event.AzureCredentialsIncorrectAlarm;
import com.company.product.hypervisors.azure.discovery.core.event.AzureExpiredClientSecretAlarm;
import com.company.product.hypervisors.azure.discovery.core.event.AzureStorageAccountMissingRequiredRoleAlarm;
import com.company.product.hypervisors.azure.discovery.core.event.AzureSubscriptionNotEnabledAlarm;
import com.company.product.hypervisors.azure.discovery.core.exception.AzureAccountTypeException;
import com.company.product.hypervisors.azure.discovery.core.exception.AzureBlobContainerServiceException;
import com.company.product.hypervisors.azure.discovery.core.exception.AzureDiscoveryServiceException;
import com.company.product.hypervisors.azure.discovery.core.exception.AzureDuplicateAccountException;
import com.company.product.hypervisors.azure.discovery.core.exception.AzureSubscriptionNotEnabledException;
import com.company.product.hypervisors.azure.discovery.core.model.AzureBlobContainer;
import com.company.product.hypervisors.azure.discovery.core.model.AzureDiscoveryItem;
import com.company.product.hypervisors.azure.discovery.core.model.StateInfo;
import com.company.product.hypervisors.azure.discovery.core.services.AzureBlobContainerService;
import com.company.product.hypervisors.azure.discovery.core.services.AzureDiscoveryItemService;
import com.company.product.hypervisors.azure.discovery.core.util.AzureBlobUtils;
import com.company.product.hypervisors.azure.discovery.core.util.AzureComparedContext;
import com.company.product.hypervisors.azure.discovery.core.util.AzureDiscoveryContext;
import com.company.product.hypervisors.azure.discovery.core.util.DiscoveryUtils;
import com.company.product.services.core.event.EventError63;
import com.company.product.services.core.event.EventError64;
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

@Component(value = "AzureRefreshDiscoveryItemOperation")
public class RefreshDiscoveryItemOperation extends AbstractAzureDiscoveryOperation {
    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    @Autowired
    private AzureDiscoveryItemService azureDiscoveryItemService;

    @Autowired
    private AzureBlobContainerService azureBlobContainerService;

    @Autowired
    private IctService ictService;

    /**
     * The qualifier selects the Azure FilterRemoveListOperation bean, which deleteData uses to
     * filter the removal map.
     */
    @Autowired
    @Qualifier(value = "AzureFilterRemoveListOperation")
    private FilterRemoveListOperation filterRemoveListOperation;

    @Autowired
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;

    /**
     * Takes the exclusive lock with the REFRESH reason and then runs doRefresh. The finally block
     * always calls unlock, and it passes null when the lock was never obtained.
     */
    public void run(RefreshDiscoveryItemRequest request) throws AzureDiscoveryServiceException {
        // lock stays null until lockExclusively returns, and the catch uses this to tell a failed
        // lock attempt from a later failure.
        LockResult lock = null;
        AzureDiscoveryItem di = request.getDiscoveryItem();
        // The change flags are read before locking, so the catch can still choose the add, edit or
        // refresh title when locking itself fails.
        boolean hasChanges = di.getStateInfo().getChangeStatus().hasChanges();
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
        try {
            lock = this.lockExclusively(
                    di,
                    LockOwner.create(
                            Lang.get("azure.services.discovery.item.lock.discovery")
                    ),
                    LockingConstants.LOCK_REASON.REFRESH
            );

            doRefresh(di, request.getPreferredErrorTarget());
        } catch (Throwable t) {
            // The error is dropped without an alarm or exception only when all three hold: no lock
            // was obtained, the failure is a LockServiceException, and the request asks to skip on
            // lock failure.
            if ((lock == null)
                    && (t instanceof LockServiceException)
                    && request.isSkipOnLockFail()
                    ) {
                return;
            }

            try {
                // The generic error event describes the outer throwable t, not its root cause, and
                // the same event serves as both the alarm and the alert text.
                AbstractEvent alarm = new EventError63(di, getDiTypeName(), Utils.getDescription(t));
                // The request's error target chooses between raising an alarm and attaching an
                // alert to the item. For the alert title, with isNew false and hasChanges true,
                // the edit title is used.
                if (request.getPreferredErrorTarget().isAlarm()) {
                    this.alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
                } else {
                    String title = Lang.get(
                            isNew ?
                                    "azure.event.di.cannot.add.title"
                                    :
                                    (
                                            hasChanges ?
                                                    "azure.event.di.cannot.edit.title"
                                                    :
                                                    "azure.event.di.cannot.refresh.title"
                                    )
                    );
                    this.hypervisorDiscoveryService.attachAlert(
                            di,
                            new Alert(
                                    0L,
                                    title,
                                    alarm.getDescription()
                            )
                    );
                }
            } catch (Exception e) {
                // A reporting failure is only logged, so the state change and the rethrow below
                // still happen.
                this.alerter.error(e);
            }

            // The state is changed only when this call held the lock, so a failed lock attempt
            // leaves the item's state as it was.
            if (lock != null) {
                try {
                    this.azureDiscoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE, false);
                } catch (Exception e) {
                    this.alerter.error(e);
                }
            }
            // Except in the skip case above, the caller always gets the original throwable
            // wrapped, even when reporting succeeded.
            throw new AzureDiscoveryServiceException(t);
        } finally {
            this.lockService.unlock(lock);
        }
    }

    private static String getDiTypeName() {
        return Lang.get("name.azure.di");
    }

    /**
     * Stamps the start time and reads the item's fields before reattaching, for event durations
     * and the starting log. It then runs these steps in order: started event, UPDATING status,
     * duplicate check, discovery, write, OK state and success event. Any throwable ends in the
     * catch below and is never rethrown.
     */
    private void doRefresh(AzureDiscoveryItem di, AbstractRequest.ERROR_TARGET preferredErrorTarget) {
        DateTime startTime = DatetimeUtils.getCurrentDatetime();
        // isNew is read from the item as passed in, and it is effectively final so the write
        // lambda can use it.
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
        String accountName = di.getName();
        String tenantId = di.getTenantId();
        String clientId = di.getClientId();
        String storageAccount = di.getStorageAccount();

        DiscoveryItemEventInfo discoveryItemEventInfo = new DiscoveryItemEventInfo();
        discoveryItemEventInfo
                .setItemType(getDiTypeName())
                .setName(accountName)
                .setTitle(Lang.get("name.azure"));

        try {
            // reattach
            di = gr.reattach(di);
            this.alerter.l7info(
                    Options.prefixedBy(di),
                    "azure.services.discovery.starting2",
                    di.getStorageAccount(),
                    tenantId,
                    clientId,
                    di.getId()
            );

            // The started event is kept so its progress can be set to 100 once the write succeeds.
            Event event = this.alerter.eventInfo(
                    EventConstants.SOURCE.DISCOVERY,
                    new DiscoveryItemUpdateStartedEvent(discoveryItemEventInfo)
            );

            this.azureDiscoveryItemService.setStatus(di, StateInfo.STATUS.UPDATING);

            // 1.) check duplication
            List<AzureDiscoveryItem> discoveryItemsExist = azureDiscoveryItemService.getByStorageAccount(storageAccount);
            // Any stored item with the same storage account and a different id counts as a
            // duplicate, and the first one found is thrown. An empty list, or one holding only
            // this item, passes.
            for (AzureDiscoveryItem candidate : discoveryItemsExist) {
                if (!candidate.getId().equals(di.getId())) {
                    throw new AzureDuplicateAccountException(candidate);
                }
            }

            // 2.) discover data
            final AzureDiscoveryItem finalDi = di;
            // Discovery runs before gr.write, so only the saving steps happen inside the write
            // block.
            AzureDiscoveryContext newContext = DiscoveryUtils.discover(
                    finalDi, this.hypervisorDiscoveryService, startTime, this.alerter
            );

            // 3.) save data
            gr.write(() -> {
                // For a new item, all discovered containers are saved without being compared with
                // stored ones, and no deletion, state reset or ICT run takes place.
                if (isNew) {
                    saveData(newContext);
                } else {
                    // For an existing item, the stored containers are loaded and compared with the
                    // discovered ones, giving update, insert and delete contexts.
                    AzureDiscoveryContext initialContext = createInitialContext(finalDi);
                    AzureComparedContext comparedModel = DiscoveryUtils.compare(newContext, initialContext, this.alerter);
                    saveData(comparedModel.getUpdateContext());
                    saveData(comparedModel.getInsertContext());
                    // Containers missing from discovery are first flagged NOT_FOUND and saved, and
                    // then deleteData removes whatever the filter leaves in the removal map.
                    markNotFound(comparedModel.getDeleteContext());
                    // An item that was not accessible is set back to OK inside the same write
                    // block.
                    if (!finalDi.isAccessible()) {
                        finalDi.getStateInfo().setState(Stateful.STATE.OK);
                        gr.save(finalDi);
                    }
                    // ICT runs synchronously here, and its failures are only logged so that
                    // deletion and the item save still take place.
                    try {
                        this.ictService.runIctOnAllJobs(
                                RunIctOnAllJobsRequest.sync(
                                        IctService.REASON.AFTER_HYPERVISOR_DISCOVERY,
                                        CommonConstants.HvType.AZURE
                                )
                        );
                    } catch (Throwable t2) {
                        alerter.error(t2);
                    }
                    // deleteData catches its own errors, so a failed removal does not fail the
                    // refresh.
                    deleteData(finalDi, comparedModel);
                }
                // The item is saved in both branches, after any state change made above.
                gr.save(finalDi);
            });

            this.alerter.updateProgressAndDescription(event, 100, null);
            // setState returns the item that the storage account type check and the updated event
            // use.
            di = this.azureDiscoveryItemService.setState(di, Stateful.STATE.OK, false);

            // A missing storage account type raises a warning alarm only, and the refresh still
            // counts as a success.
            if (di.getStorageAccountType() == null) {
                this.alerter.alarmWarning(
                        EventConstants.SOURCE.DISCOVERY,
                        new AzureStorageAccountMissingRequiredRoleAlarm(di, storageAccount)
                );
            }

            // The duration is in whole seconds. For example, a start at 10:00:00 and an end at
            // 10:01:30 give 90.
            DateTime endTime = DatetimeUtils.getCurrentDatetime();
            this.alerter.eventInfo(
                    EventConstants.SOURCE.DISCOVERY,
                    new DiscoveryItemUpdatedEvent(
                            discoveryItemEventInfo,
                            Seconds
                                    .secondsBetween(startTime, endTime)
                                    .getSeconds(),
                            di,
                            isNew
                    )
            );
        } catch (Throwable t) {
            // Logs the error and emits the failed event. It then calls handleFailure and sets
            // INACCESSIBLE, each in its own try, so a failure in one does not skip the other. di
            // is the reattached instance if reattach succeeded, and otherwise the original.
            this.alerter.error(t);
            this.alerter.eventInfo(
                    EventConstants.SOURCE.DISCOVERY,
                    new DiscoveryItemUpdateFailedEvent(
                            discoveryItemEventInfo,
                            Seconds
                                    .secondsBetween(startTime, DatetimeUtils.getCurrentDatetime())
                                    .getSeconds(),
                            di,
                            isNew
                    )
            );
            try {
                handleFailure(di, preferredErrorTarget, t);
            } catch (Throwable t1) {
                this.alerter.error(t1);
            }
            try {
                this.azureDiscoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE, false);
            } catch (Throwable t1) {
                this.alerter.error(t1);
            }
        }
    }

    private void saveData(AzureDiscoveryContext context) {
        // All of the context's containers are saved in a single call.
        gr.save(context.getAzureBlobContainers());
    }

    private void markNotFound(AzureDiscoveryContext context) {
        // Each container's condition is set before the whole list is saved in one call.
        for (AzureBlobContainer azureBlobContainer : context.getAzureBlobContainers()) {
            azureBlobContainer.setCondition(Hierarchical.CONDITION.NOT_FOUND);
        }
        gr.save(context.getAzureBlobContainers());
    }

    /**
     * Converts the delete context into a map from type to ids and passes the map to the filter
     * operation. It then removes each type's ids through the entity class that
     * InventoryTypeService resolves. Any error is logged and not propagated.
     */
    private void deleteData(AzureDiscoveryItem di, AzureComparedContext context) {
        try {
            AzureDiscoveryContext deleteContext = context.getDeleteContext();
            Map<HasTypeId, Set<Long>> plannedForRemoval = deleteContext.toMap();
            // The map is dumped only when it is non-empty. The second dump runs after the filter,
            // so it shows the map as the filter leaves it.
            if (!plannedForRemoval.isEmpty()) {
                this.alerter.l7info(
                        Options.prefixedBy(di),
                        "azure.services.discovery.removal.dump1",
                        new SerializationUtils.PrettyPrintingMap(plannedForRemoval).toString()
                );
            }

            this.filterRemoveListOperation.run(plannedForRemoval);

            if (!plannedForRemoval.isEmpty()) {
                this.alerter.l7info(
                        Options.prefixedBy(di),
                        "azure.services.discovery.removal.dump2",
                        new SerializationUtils.PrettyPrintingMap(plannedForRemoval).toString()
                );
            }

            for (Map.Entry<HasTypeId, Set<Long>> entry : plannedForRemoval.entrySet()) {
                Set<Long> list = entry.getValue();
                // A type whose id set is null or empty is skipped, so gr.remove is never called
                // with nothing to remove.
                if (list == null || list.isEmpty()) {
                    continue;
                }
                gr.remove(
                        InventoryTypeService.getTypeInfo(entry.getKey()).getClazz(),
                        entry.getValue()
                );
            }
        } catch (Throwable t) {
            this.alerter.error(t);
        }
    }

    /**
     * Copies the stored containers of the item into a new ArrayList and wraps them in a context of
     * the same shape as discovery output, so DiscoveryUtils.compare can match the two sides.
     */
    private AzureDiscoveryContext createInitialContext(
            AzureDiscoveryItem di
    ) throws AzureBlobContainerServiceException {
        // get all
        List<AzureBlobContainer> azureBlobContainers = new ArrayList<>(
                this.azureBlobContainerService.getByDiscoveryItem(di)
        );
        AzureDiscoveryContext azureDiscoveryContext = new AzureDiscoveryContext();
        azureDiscoveryContext.setAzureBlobContainers(azureBlobContainers);
        return azureDiscoveryContext;
    }

    /**
     * Picks a specific alarm from the root cause of the failure, and if none matches, uses the
     * generic error event built from the root cause's description, not from the outer throwable as
     * in run. The change flags are read before reattaching, from the instance that doRefresh
     * passes in.
     */
    private void handleFailure(
            AzureDiscoveryItem di,
            AbstractRequest.ERROR_TARGET
                    preferredErrorTarget,
            Throwable
                    originalException
    ) {
        boolean hasChanges = di.getStateInfo().getChangeStatus().hasChanges();
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();

        Throwable rootCause = Utils.getRootCause(originalException);
        // reattach
        try {
            // If reattach fails, the error is logged and di stays the instance that was passed in.
            di = gr.reattach(di);
        } catch (Throwable t) {
            this.alerter.error(t);
        }

        AbstractEvent alarm;
        // The checks run in order and the first match wins. For example, a duplicate account
        // exception wraps into EventError64 naming the existing item, even if it would also match
        // a later check.
        if (rootCause instanceof AzureDuplicateAccountException) {
            alarm = new EventError64(
                    di,
                    getDiTypeName(),
                    ((AzureDuplicateAccountException) rootCause).getExistingDi()
            );
        } else if (AzureBlobUtils.isNotAuthorizedException(rootCause)) {
            alarm = new AzureCredentialsIncorrectAlarm(di);
        } else if (AzureBlobUtils.isNonExistent(rootCause)) {
            alarm = new AzureAccountNonExistentAlarm(di);
        } else if (AzureBlobUtils.isExpiredClientSecret(rootCause)) {
            alarm = new AzureExpiredClientSecretAlarm(di);
        } else if (rootCause instanceof AzureAccountTypeException) {
            alarm = new AzureAccountTypeNotSupportedAlarm(di);
        } else if (rootCause instanceof AzureSubscriptionNotEnabledException) {
            String subscriptionName = ((AzureSubscriptionNotEnabledException) rootCause).getSubscriptionName();
            alarm = new AzureSubscriptionNotEnabledAlarm(di, subscriptionName);
        } else {
            alarm = new EventError63(di, getDiTypeName(), Utils.getDescription(rootCause));
        }

        try {
            if (preferredErrorTarget.isAlarm()) {
                this.alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
            } else {
                this.hypervisorDiscoveryService.attachAlert(
                        di,
                        new Alert(
                                0L,
                                Lang.get(
                                        isNew ?
                                                "azure.event.di.cannot.add.title"
                                                :
                                                (
                                                        hasChanges ?
                                                                "azure.event.di.cannot.edit.title"
                                                                :
                                                                "azure.event.di.cannot.refresh.title"
                                                )
                                ),
                                alarm.getDescription()
                        )
                );
            }
            // Contents are removed only for an item that was being created. Because this runs
            // inside the try after reporting, a reporting exception skips the removal.
            if (isNew) {
                this.removeDiscoveryItemOperation.removeDiscoveryItemContents(di);
            }
        } catch (Exception e) {
            // Failures in reporting or in removing contents are logged and not rethrown.
            this.alerter.error(e);
        }
    }
}
