/*
 * Hands Azure discovery items to RefreshDiscoveryItemOperation one by one. Each refresh is a
 * synchronous request, so one item ends before the next begins. run refreshes every item without a
 * pending edit, using the caller's error target, silence and lock-fail choice.
 * refreshOrphanedDiscoveryItems takes either every item or only the stuck ones. It always reports
 * to the alarm target and skips items it cannot lock. In both paths a failing item is passed to
 * the alerter and the loop goes on. Only failures outside the loop become an
 * AzureDiscoveryServiceException.
 */
package com.company.product.hypervisors.azure.discovery.core.operations;

import com.company.product.hypervisors.azure.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.azure.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.azure.discovery.core.exception.AzureDiscoveryServiceException;
import com.company.product.hypervisors.azure.discovery.core.model.AzureDiscoveryItem;
import com.company.product.hypervisors.azure.discovery.core.services.AzureDiscoveryItemService;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.multitenancy.MultitenancyConstants;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Refreshes every Azure discovery item, one after the other.
 */
@Component("AzureRefreshAllDiscoveryItemsOperation")
public class RefreshAllDiscoveryItemsOperation extends AbstractAzureDiscoveryOperation {

    /**
     * The single-item refresh that every request built here is handed to.
     */
    @Autowired
    private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;

    /**
     * Supplies the items still in an intermediate status.
     */
    @Autowired
    private AzureDiscoveryItemService azureDiscoveryItemService;

    /**
     * Per-item failures are already caught inside doRefreshAll. What reaches this catch is a
     * failure outside the per-item refreshes, such as loading the item list.
     */
    public void run(RefreshAllDiscoveryItemsRequest request) throws AzureDiscoveryServiceException {
        try {
            doRefreshAll(request);
        } catch (Throwable t) {
            throw new AzureDiscoveryServiceException(t);
        }
    }

    /**
     * Refreshes the items left in an intermediate status (a refresh that did not end), or every
     * item after an import.
     */
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws AzureDiscoveryServiceException {
        try {
            // Only IMPORT selects every item. Any other reason, null included since
            // IMPORT.equals(null) is false, selects only the items in intermediate statuses.
            Collection<AzureDiscoveryItem> items = MultitenancyConstants.STATE_CHANGE_REASON.IMPORT.equals(reason)
                    ? gr.getAll(AzureDiscoveryItem.class)
                    : azureDiscoveryItemService.getInIntermediateStatuses();

            for (AzureDiscoveryItem di : items) {
                // Unlike the loop in doRefreshAll, items with a pending edit are not skipped here.
                RefreshDiscoveryItemRequest discoveryRequest = new RefreshDiscoveryItemRequest().setDiscoveryItem(di);
                // Errors go to alarms and are not silenced. An item whose lock cannot be had is
                // skipped.
                discoveryRequest.setAsync(false)
                        .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALARM)
                        .setSilent(false)
                        .setSkipOnLockFail(true);
                // One failing item is reported and does not stop the refresh of the rest.
                try {
                    refreshDiscoveryItemOperation.run(discoveryRequest);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        } catch (Throwable t) {
            throw new AzureDiscoveryServiceException(t);
        }
    }

    /**
     * Items are refreshed in name order; items whose edit waits to be applied or rolled back are
     * skipped. A failing item does not stop the others.
     */
    private void doRefreshAll(RefreshAllDiscoveryItemsRequest request) {
        // The name order sets which items are refreshed first, because each refresh ends before
        // the next starts.
        Collection<AzureDiscoveryItem> diList = gr.getAllSortedByName(AzureDiscoveryItem.class);

        for (AzureDiscoveryItem di : diList) {
            if (di.getStateInfo().getChangeStatus().hasChanges()) {
                continue;
            }

            RefreshDiscoveryItemRequest discoveryRequest = new RefreshDiscoveryItemRequest().setDiscoveryItem(di);
            // Error target, silence and lock-fail handling are copied from the caller's request.
            // async is always false.
            discoveryRequest.setAsync(false)
                    .setPreferredErrorTarget(request.getPreferredErrorTarget())
                    .setSilent(request.isSilent())
                    .setSkipOnLockFail(request.isSkipOnLockFail());
            try {
                refreshDiscoveryItemOperation.run(discoveryRequest);
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }
}
